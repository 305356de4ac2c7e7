/*
 * Wakes the device when a broadcast arrives and opens TimerActivity: a wake lock is taken, the
 * activity is started, then the lock is dropped.
 */
package ru.symedor.radiocent.impl.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import ru.symedor.radiocent.view.TimerActivity;

/**
 * The Class TimerManagerBroadcastReceiver.
 */
public class TimerManagerBroadcastReceiver extends BroadcastReceiver {

    /*
    * (non-Javadoc)
    *
    * @see android.content.BroadcastReceiver#onReceive(android.content.Context,
    * android.content.Intent)
    */
    @Override
    public void onReceive(Context context, Intent intent) {
        PowerManager pm = (PowerManager) context
                .getSystemService(Context.POWER_SERVICE);
        // ACQUIRE_CAUSES_WAKEUP makes acquire() switch the screen on rather than only keep an
        // already lit screen on.
        PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK
                | PowerManager.ACQUIRE_CAUSES_WAKEUP, "Radiocent wake up");
        wakeLock.acquire();

        Intent activityIntent = new Intent(context, TimerActivity.class);
        // A receiver's context is not an activity, so starting an activity from it requires a new
        // task.
        activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(activityIntent);

        wakeLock.release();
    }

}
