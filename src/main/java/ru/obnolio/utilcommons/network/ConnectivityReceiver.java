package ru.obnolio.utilcommons.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Registered for android.net.conn.CONNECTIVITY_CHANGE; tells its observer whether a network is up.
 * The broadcast is sticky, so the observer also learns the state when the receiver is registered.
 */
public class ConnectivityReceiver extends BroadcastReceiver {

    private INetworkObserver observer;

    public ConnectivityReceiver(INetworkObserver observer) {
        this.observer = observer;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean available = !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
        if (available) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            available = info != null && info.isConnected();
        }
        observer.setNetworkAvailable(available);
    }
}
