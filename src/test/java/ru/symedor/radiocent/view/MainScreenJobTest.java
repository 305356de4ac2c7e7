/*
 * Drives the app's main screens under Robolectric, starting from the first start: which main
 * activity each skin opens, the notification and sleep-timer entry points, the sources tabs,
 * playing a station and what the modern screen then shows, and the alarm, bitrate, recording and
 * station-update features. Each screen is built by open() from the Intent the previous step
 * started. open() also binds PlayerService and keeps its controller in player, so tearDown can
 * send it a stop and destroy it. Playback runs on real threads, so waitFor and the tab loop poll
 * with short sleeps while idling the main looper.
 */
package ru.symedor.radiocent.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import ru.symedor.radiocent.R;
import ru.symedor.radiocent.domain.IPlayable;
import ru.symedor.radiocent.domain.IRadioStation;
import ru.symedor.radiocent.impl.player.PlayerMode;
import ru.symedor.radiocent.impl.player.PlayerService;
import ru.symedor.radiocent.impl.player.PlayerUtils;
import ru.symedor.radiocent.impl.player.RecMode;
import ru.symedor.radiocent.impl.service.FactoryService;
import ru.symedor.radiocent.impl.service.PropertiesManagementService;
import ru.symedor.radiocent.impl.utils.TimerManagerBroadcastReceiver;
import ru.symedor.radiocent.stub.StationFeedServer;
import ru.symedor.radiocent.view.fragment.DownloadFragment;
import ru.symedor.radiocent.view.fragment.FavoriteFragment;
import ru.symedor.radiocent.view.fragment.HistoryFragment;
import ru.symedor.radiocent.view.fragment.SearchFragment;
import ru.symedor.radiocent.view.fragment.UpdateStationsFragment;

@RunWith(RobolectricTestRunner.class)
public class MainScreenJobTest {

    private Application app;
    private PropertiesManagementService properties;
    /**
     * Set by open(); stays null when a test opens no screen, and then tearDown does nothing.
     */
    private ServiceController<PlayerService> player;
    /**
     * The screen open() built last, kept so a test can recreate, pause or stop it through its
     * controller.
     */
    private ActivityController<? extends Activity> screen;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        properties = FactoryService.getInstance(app).getPropertiesMS();
    }

    @After
    public void tearDown() {
        if (player != null) {
            // The stop action goes through onStartCommand before destroy, so the service handles a
            // stop request before it is torn down.
            player.withIntent(new Intent(app, PlayerService.class).putExtra("action", "stop")).startCommand(0, 1).destroy();
        }
    }

    @Test
    public void firstStartOpensMainActivityForSkin0() throws Exception {
        // firstStart(0) only returns the started intent; no screen is built here.
        assertEquals(MainActivity.class.getName(), firstStart(0).getComponent().getClassName());
    }

    @Test
    public void firstStartOpensModernMainActivityForSkin1() throws Exception {
        // The activity is built from the class named in the started intent, so this compares the
        // class the start chose for skin 1.
        assertEquals(ModernMainActivity.class, modernMain().getClass());
    }

    @Test
    public void notificationTapOpensTheModernMainScreenForSkin1() {
        properties.setCurrentSkin(1);
        // setup() runs the screen's create and resume; the intent it starts is then read back from
        // the application's shadow.
        Robolectric.buildActivity(NotificationClickActivity.class).setup();
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(ModernMainActivity.class.getName(), main.getComponent().getClassName());
        // The flags are compared exactly, so any extra flag on the intent fails the test.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, main.getFlags());
    }

    @Test
    public void sleepTimerEndsInTheModernMainScreenWhichStopsThePlayer() {
        // The receiver is called directly with the timer marked on; it starts TimerActivity, which
        // in turn starts the modern main screen.
        properties.setTimerStatus(true);
        // the alarm manager's part
        new TimerManagerBroadcastReceiver().onReceive(app, new Intent(app, TimerManagerBroadcastReceiver.class));
        Robolectric.buildActivity(TimerActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(ModernMainActivity.class.getName(), main.getComponent().getClassName());
        // Only create() is run: the screen must finish during creation, turn the timer off and
        // send PlayerService a stop_service request.
        Activity modern = Robolectric.buildActivity(ModernMainActivity.class, main).create().get();
        assertTrue(modern.isFinishing());
        assertFalse(properties.isTimerOn());
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals(PlayerService.class.getName(), stop.getComponent().getClassName());
        assertEquals("stop_service", stop.getStringExtra("action"));
    }

    @Test
    public void modernMainOpensTheSourcesWithFourTabsWhereAPickedStationPlays() throws Exception {
        // The feed server is started before the screen opens, since the tabs' lists may load as
        // soon as they are shown.
        StationFeedServer.start();
        Activity main = modernMain();
        main.findViewById(R.id.sourcesBtn).performClick();
        ModernSourcesActivity sources = Robolectric.buildActivity(ModernSourcesActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        // The three arrays are parallel: entry i gives the tab button, the fragment it must put in
        // sourceFrame, and the list that fragment shows. Only the download tab uses songsList.
        int[] tabs = {R.id.favoriteActionBarBtn, R.id.historyActionBarBtn, R.id.downloadActionBarBtn, R.id.searchActionBarBtn};
        Class<?>[] fragments = {FavoriteFragment.class, HistoryFragment.class, DownloadFragment.class, SearchFragment.class};
        int[] lists = {R.id.radioList, R.id.radioList, R.id.songsList, R.id.radioList};
        ListView list = null;
        for (int i = 0; i < tabs.length; i++) {
            sources.getSupportActionBar().getCustomView().findViewById(tabs[i]).performClick();
            idle();
            assertEquals(fragments[i], sources.getSupportFragmentManager().findFragmentById(R.id.sourceFrame).getClass());
            // the tab's list is shown once loaded
            list = (ListView) sources.findViewById(lists[i]);
            // Polls up to 200 times at 50 ms (about 10 s) for the adapter, idling each time so
            // results posted from other threads are delivered.
            for (int j = 0; j < 200 && list.getAdapter() == null; j++) {
                Thread.sleep(50);
                idle();
            }
        }

        // the system's part: the network is up
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        // list is now the last tab's radioList. The scan starts at 1 and walks on until station
        // 034252 is found, so an absent station ends in an exception rather than a failed
        // assertion.
        int position = 1;
        while (!"034252".equals(((IRadioStation) list.getItemAtPosition(position)).getId())) {
            position++;
        }
        // Clearing first makes the next started service the play request caused by the click, not
        // an earlier start.
        shadowOf(app).clearStartedServices();
        list.performItemClick(null, position, 0);
        Intent play = shadowOf(app).getNextStartedService();
        assertEquals("play", play.getStringExtra("action"));
        assertEquals("034252", ((IRadioStation) play.getParcelableExtra("source_param")).getId());
        // The play intent is handed to the bound service by hand, because Robolectric only records
        // service starts.
        player.withIntent(play).startCommand(0, 1);
        idle();
        // The current-source fragment is found by its tag; its title must reach the station's name
        // within waitFor's polling.
        waitFor((TextView) sources.getSupportFragmentManager().findFragmentByTag("current_source_fragment").getView()
                .findViewById(R.id.currentSourceTitle), "Norland Pop FM");
        // The played station must also be the newest history entry, at index 0.
        List<?> history = FactoryService.getInstance(app).getRadioStationMS().getAllHistory();
        assertEquals("034252", ((IRadioStation) history.get(0)).getId());
    }

    @Test
    public void afterAPlayTheModernMainScreenShowsTheStationWhenTurnedOrOpenedFromTheNotification() throws Exception {
        // After the play, the screen is rebuilt as on a turn and then reopened through the active
        // notification's content intent; both times it must show the station title.
        playOn(modernMain());
        // the system's part: the turned screen is created again
        assertEquals("Norland Pop FM", text(screen.recreate().get(), R.id.currentSourceTitle));
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications()[0]
                .getNotification().contentIntent.send();
        // Sending the content intent starts NotificationClickActivity; setting that up starts the
        // main screen, which open() builds afresh.
        Robolectric.buildActivity(NotificationClickActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        assertEquals("Norland Pop FM", text(open(shadowOf(app).getNextStartedActivity()), R.id.currentSourceTitle));
    }

    @Test
    public void theModernMenuLeadsBackToTheClassicSkinWhichTheNextStartKeeps() throws Exception {
        Activity modern = modernMain();
        // The classic-skin menu item must finish the modern screen and start MainActivity.
        shadowOf(modern).clickMenuItem(R.id.classicSkinItem);
        assertTrue(modern.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // A new start opening MainActivity shows that the skin choice was stored.
        AppStart.run();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void alarmOnTheModernSkinPlaysItsStationAndTheAlarmSongIfNothingPlays20sLater() throws Exception {
        // firstStart(1) stores skin 1 and runs the start; the alarm source is set afterwards to
        // the station to play.
        firstStart(1);
        properties.setAlarmSource("034252");
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Robolectric.buildActivity(AlarmActivity.class).setup();
        // AlarmActivity starts the main screen, which open() builds; the newest PlayerService
        // request must carry the alarm station.
        open(shadowOf(app).getNextStartedActivity());
        assertEquals("034252", ((IRadioStation) playRequest().getParcelableExtra("source_param")).getId());
        // the station request is not handed to the player, which stays stopped
        shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.SECONDS);
        // After 20 s of looper time with the player still stopped, the newest request carries a
        // playable named Alarm instead.
        assertEquals("Alarm", ((IPlayable) playRequest().getParcelableExtra("source_param")).getName());
    }

    @Test
    public void aPlayOffersTheStationUpdateWhenTheLastIsOlderThanThePeriod() throws Exception {
        Activity main = modernMain();
        // Setting the update date UPDATE_PERIOD plus one minute in the past makes the last update
        // older than the period, so the play must put UpdateStationsFragment first among the
        // screen's fragments.
        properties.setUpdateStationsDate(new Date(System.currentTimeMillis() - PropertiesManagementService.UPDATE_PERIOD - 60000));
        playOn(main);
        assertTrue(((ModernMainActivity) main).getSupportFragmentManager().getFragments().get(0) instanceof UpdateStationsFragment);
    }

    @Test
    public void aPickedBitratePlaysThatAddressOfTheStation() throws Exception {
        Activity main = modernMain();
        playOn(main);
        Spinner bitrates = (Spinner) main.findViewById(R.id.bitrateSpinner);
        // The test station has two bitrates, with 128 kbps selected first; choosing index 1 must
        // send a new play request for the station's other stream address.
        assertEquals(2, bitrates.getCount());
        assertEquals("128 kbps", ((TextView) bitrates.getSelectedView().findViewById(R.id.bitrateValue)).getText());
        bitrates.setSelection(1);
        idle();
        assertEquals("http://stream.station-feed.example/stream/101/64",
                ((IRadioStation) playRequest().getParcelableExtra("source_param")).getUrl());
    }

    @Test
    public void recordModePickedInThePanelIsStoredAndRecordingStarts() throws Exception {
        Activity main = modernMain();
        playOn(main);
        // Clicking rec must show recTypesPanel within 1 s of looper time; picking stream recording
        // must hide it, store REC_STREAM, switch the bound player to PLAY_AND_REC and leave the
        // rec toggle checked.
        main.findViewById(R.id.recBtn).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, main.findViewById(R.id.recTypesPanel).getVisibility());
        main.findViewById(R.id.recStreamBtn).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertEquals(View.INVISIBLE, main.findViewById(R.id.recTypesPanel).getVisibility());
        assertEquals(RecMode.REC_STREAM, properties.getCurrentRecMode());
        // onBind(null) returns the service's binder directly, so the player mode is read without a
        // client connection.
        assertEquals(PlayerMode.PLAY_AND_REC, ((PlayerService.PlayerBinder) player.get().onBind(null)).getPlayerMode());
        assertTrue(((ToggleButton) main.findViewById(R.id.recBtn)).isChecked());
    }

    // The last request the app started PlayerService with
    private Intent playRequest() {
        // Takes the last entry of all started services; if nothing was started, index -1 throws.
        List<Intent> started = shadowOf(app).getAllStartedServices();
        return started.get(started.size() - 1);
    }

    // The first start after the install, with this skin: the splash opens the main screen
    private Intent firstStart(int skin) throws Exception {
        // The skin is stored before the run so the start opens the main screen for that skin.
        properties.setCurrentSkin(skin);
        AppStart.run();
        return shadowOf(app).getNextStartedActivity();
    }

    private Activity modernMain() throws Exception {
        return open(firstStart(1));
    }

    private Activity open(Intent intent) throws Exception {
        // The player is bound before the screen is built; each call replaces the controller kept
        // in player.
        player = AppStart.bindPlayer();
        // The activity class is loaded from the intent's component name, so open() builds
        // whichever screen the previous step started.
        screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class),
                intent).setup();
        return screen.get();
    }

    // Plays the station on the main screen as the sources do, and waits until the main screen shows it
    private void playOn(Activity main) throws Exception {
        StationFeedServer.start();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // main serves as the context for playSource; AppStart.deliver(player) is what gets the
        // request to the service in this setup.
        PlayerUtils.playSource(FactoryService.getInstance(app).getRadioStationMS().getRadioStationById("034252"), main);
        AppStart.deliver(player);
        waitFor((TextView) main.findViewById(R.id.currentSourceTitle), "Norland Pop FM");
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Polls up to 200 times at 50 ms (about 10 s), idling the main looper so UI updates posted by
     * playback threads run, then asserts so a timeout reports the last text shown.
     */
    private static void waitFor(TextView view, String text) throws InterruptedException {
        for (int i = 0; i < 200 && !view.getText().toString().equals(text); i++) {
            Thread.sleep(50);
            idle();
        }
        assertEquals(text, view.getText().toString());
    }

    /**
     * Runs the main-looper tasks already due without advancing the clock, unlike idleFor in the
     * timed steps.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theStationUpdateEndingAfterTheUserLeftTheScreenClosesItsDialog() throws Exception {
        Activity main = modernMain();
        properties.setUpdateStationsDate(new Date(System.currentTimeMillis() - PropertiesManagementService.UPDATE_PERIOD - 60000));
        playOn(main);
        // The update fragment is taken first from the manager; OK on its dialog starts the update.
        // The screen is then paused, its state saved and stopped before the update ends.
        Fragment update = ((ModernMainActivity) main).getSupportFragmentManager().getFragments().get(0);
        ((DialogFragment) update).getDialog().findViewById(R.id.okBtn).performClick();
        // the user leaves the app before the update ends
        screen.pause().saveInstanceState(new Bundle()).stop();
        // Even with the screen stopped, the fragment must be removed when the update ends, and a
        // success toast must be the latest one.
        ClassicScreen.await(() -> !update.isAdded());
        assertEquals(app.getString(R.string.success_refresh_stations), ShadowToast.getTextOfLatestToast());
    }
}
