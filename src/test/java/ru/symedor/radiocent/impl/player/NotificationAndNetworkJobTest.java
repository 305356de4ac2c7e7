/*
 * Starts the station feed and the app, creates PlayerService, and saves the active NetworkInfo so
 * network(true) can put it back after network(false) clears it. Each test starts the player with
 * PlayerUtils.playSource plus deliver. It then polls the service's broadcasts with await and its
 * posted notifications with notification(). network() imitates a connectivity change by swapping
 * the shadow's active network and sending CONNECTIVITY_ACTION.
 */
package ru.symedor.radiocent.impl.player;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.app.NotificationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.symedor.radiocent.LoopbackStream;
import ru.symedor.radiocent.domain.IRadioStation;
import ru.symedor.radiocent.impl.service.FactoryService;
import ru.symedor.radiocent.stub.StationFeedServer;
import ru.symedor.radiocent.view.AppStart;
import ru.symedor.radiocent.view.NotificationClickActivity;

/**
 * PlayerService's notification, and the player when the network goes and comes back (ConnectivityReceiverTest
 * covers the network service's part).
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationAndNetworkJobTest extends DrivenPlayerService {

    /**
     * Saved before any test changes connectivity; it is the only non-null value network(true) can
     * put back.
     */
    private NetworkInfo network;

    @Before
    public void startService() throws Exception {
        StationFeedServer.start();
        AppStart.run();
        createService();
        network = ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
    }

    @After
    public void stopService() {
        // A stop command with startId 1 goes in before destroy, so the player stops even when a
        // test leaves it playing.
        service.withIntent(new Intent(app, PlayerService.class).putExtra("action", "stop")).startCommand(0, 1).destroy();
    }

    @Test
    public void theNotificationShowsWhatPlaysItsStopStopsAndATapOpensTheMainScreen() throws Exception {
        PlayerUtils.playSource(station("034252"), activity);
        deliver();
        // notification() polls, because the service posts its notification after its broadcasts.
        Notification playing = notification("Aurora Lane - Northern Lights");
        assertEquals("Radiocent", playing.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Stop", playing.actions[0].title.toString());

        // Sends the Stop action's PendingIntent; deliver() then hands the service the intent that
        // this started.
        playing.actions[0].actionIntent.send();
        deliver();
        await("stop", null);
        // onBind(null) returns the service's binder, which the test queries directly for the
        // player mode.
        assertEquals(PlayerMode.STOPPED, ((PlayerService.PlayerBinder) service.get().onBind(null)).getPlayerMode());
        // Cleared so the next getNextStartedActivity returns the activity the content intent
        // starts, not an earlier one.
        shadowOf(app).clearNextStartedActivities();
        notification(null).contentIntent.send();
        assertEquals(NotificationClickActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aStationWhoseNetworkWentRestartsWhenTheNetworkComesBack() throws Exception {
        LoopbackStream stream = new LoopbackStream();
        IRadioStation station = station("034251");
        // The station's address is pointed at the local server, so the test can cut the stream
        // with drop().
        station.setUrl("http://127.0.0.1:" + stream.port() + "/rock");
        PlayerUtils.playSource(station, activity);
        deliver();
        await("play", null);
        network(false);
        // Closing the open socket makes the player's read fail while the network reads as down.
        stream.drop();
        await("stop", null);
        // Cleared so the await for "play" below can only match a restart, not a broadcast left
        // from before.
        events.clear();
        // the player's observer tries again every 5 s (play refuses a station while the network is gone)
        network(true);
        assertEquals("Rock Wave", ((IRadioStation) await("play", null).getParcelableExtra("source_param")).getName());
        // Two requests: the first play and the one reconnect.
        assertEquals(2, stream.requests.size());
        // a stream without song titles shows the station's name
        notification("Rock Wave");
        stream.close();
    }

    @Test
    public void aStationPickedWhileTheNetworkIsGoneGivesTheNetworkError() throws Exception {
        PlayerUtils.playSource(station("034252"), activity);
        deliver();
        await("play", null);
        network(false);
        PlayerUtils.playSource(station("034250"), activity);
        deliver();
        // The station picked while the network is gone yields an error broadcast with
        // ERROR_NETWORK; -1 stands for a missing extra.
        assertEquals(Player.ERROR_NETWORK, await("error", null).getIntExtra("error_code", -1));
        // The current source is still the station that was playing before the failed pick.
        assertEquals("034252", ((IRadioStation) Player.getInstance(app, null, null, 0).getCurrentSource()).getId());
    }

    // Waits for the notification on show with this text (null: the stopped player's, without text), which the
    // service posts after its broadcasts
    private Notification notification(String text) throws InterruptedException {
        // Polls up to 100 times, 50 ms apart, for about 5 s. String.valueOf turns the CharSequence
        // into a String so that equals compares text.
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (int i = 0; i < 100; i++) {
            for (Notification n : shadowOf(manager).getAllNotifications()) {
                CharSequence shown = n.extras.getCharSequence(Notification.EXTRA_TEXT);
                if (text == null ? shown == null : text.equals(String.valueOf(shown))) {
                    return n;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("No notification " + text);
    }

    private IRadioStation station(String id) {
        return FactoryService.getInstance(app).getRadioStationMS().getRadioStationById(id);
    }

    // The system's part: the connectivity broadcast when the network goes or comes back
    private void network(boolean up) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the connection reads as gone. idle() delivers the broadcast to
        // receivers on the main looper before the method returns.
        shadowOf(cm).setActiveNetworkInfo(up ? network : null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !up));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
