/*
 * Runs under Robolectric to check how connectivity broadcasts reach network state. The first test
 * sends CONNECTIVITY_ACTION broadcasts to the application and reads the outcome through the
 * network service from FactoryService. The second registers a ConnectivityReceiver after a sticky
 * broadcast and checks that its observer is told at once. After each broadcast the test idles the
 * main looper so that queued receivers run before the assertion.
 */
package ru.obnolio.utilcommons.network;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.symedor.radiocent.impl.service.FactoryService;
import ru.symedor.radiocent.service.INetworkManagementService;

@RunWith(RobolectricTestRunner.class)
public class ConnectivityReceiverTest {

    @Test
    public void networkServiceLearnsWhetherTheNetworkIsUp() {
        Context app = RuntimeEnvironment.getApplication();
        INetworkManagementService networkMS = FactoryService.getInstance(app).getNetworkMS();
        // Before any broadcast the service reports no internet.
        assertFalse(networkMS.internetIsAvailable());

        // With the shadow ConnectivityManager left as it is, this plain broadcast is expected to
        // switch the state to available.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(networkMS.internetIsAvailable());

        // Clearing the active network and also setting EXTRA_NO_CONNECTIVITY make the next
        // broadcast read as offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(networkMS.internetIsAvailable());
    }

    @Test
    public void stickyStateIsToldAtRegistration() {
        Context app = RuntimeEnvironment.getApplication();
        // A one-element array lets the anonymous observer store a result the test can read
        // afterwards.
        final boolean[] told = {false};
        // Sent before the receiver exists, so told[0] can become true only if the sticky intent is
        // delivered again when the receiver registers.
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        app.registerReceiver(new ConnectivityReceiver(new INetworkObserver() {
            @Override
            public void setNetworkAvailable(boolean available) {
                told[0] = available;
            }
        }), new android.content.IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(told[0]);
    }
}
