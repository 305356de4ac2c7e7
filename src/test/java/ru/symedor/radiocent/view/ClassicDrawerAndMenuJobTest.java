/*
 * Robolectric tests cover the classic screen's navigation drawer and options menu: updating the
 * station list, a random station, the new-design switch, the about dialog, the station popup's
 * share entry, the rate dialog, and the banner layout on a landscape tablet and with ads removed.
 * Each test builds MainActivity itself through launch(): AppStart.run prepares the app as it is at
 * startup, AppStart.bindPlayer gives a PlayerService controller, and the activity is built from
 * the intent the splash started. setUp fetches the application and the properties service, and
 * stopPlayer destroys the service after each test. The rate tests set the rate date between
 * AppStart.run and launch, so the date is already in place when the screen is built.
 */
package ru.symedor.radiocent.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ru.symedor.radiocent.R;
import ru.symedor.radiocent.domain.IRadioStation;
import ru.symedor.radiocent.impl.player.PlayerService;
import ru.symedor.radiocent.impl.service.FactoryService;
import ru.symedor.radiocent.impl.service.PropertiesManagementService;
import ru.symedor.radiocent.stub.StationFeedServer;

/**
 * The classic main screen's (skin 0) drawer, its menu, the station update and the rate dialog
 */
@RunWith(RobolectricTestRunner.class)
public class ClassicDrawerAndMenuJobTest {

    /**
     * One day in milliseconds, 86,400,000, used to place rate dates 6 or 8 days in the past.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    private Application app;
    private PropertiesManagementService properties;
    private MainActivity main;
    /**
     * Set by launch(), so it stays null in tests that never launch and stopPlayer skips it.
     */
    private ServiceController<PlayerService> player;

    @BeforeClass
    public static void feed() throws Exception {
        StationFeedServer.start();
    }

    @Before
    public void setUp() {
        // setUp runs before each test, so app and properties are fresh for every test.
        app = RuntimeEnvironment.getApplication();
        properties = FactoryService.getInstance(app).getPropertiesMS();
    }

    @After
    public void stopPlayer() {
        if (player != null) {
            player.destroy();
        }
    }

    @Test
    public void menuRefreshAsksThenUpdatesTheStationsFromTheFeedWithProgress() throws Exception {
        start();
        // The connectivity broadcast is what lets the screen see the network; the refresh test
        // without it gets the no-network toast.
        networkUp();
        shadowOf(main).clickMenuItem(R.id.update_radio_list);
        idle();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // Confirming starts the update, which runs off the main thread.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // the progress dialog is the one shown now (the update may already be done on a fast machine)
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        // Polls for up to 400 × 50 ms = 20 s while the dialog shows, idling the looper so the
        // update's posted steps run.
        for (int i = 0; i < 400 && progress.isShowing(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertFalse(progress.isShowing());
        // The progress ends at 10 once the update is done.
        assertEquals(10, progress.getProgress());
        assertEquals(main.getString(R.string.success_refresh_stations), ShadowToast.getTextOfLatestToast());
        // A successful update stamps the last update date within the past minute.
        assertTrue(System.currentTimeMillis() - properties.getLastUpdateStationsDate().getTime() < 60000);
    }

    @Test
    public void drawerRefreshAsksAndWithoutTheNetworkSaysSo() throws Exception {
        start();
        // Drawer entry 6 is the station update; it asks first.
        drawer(6);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.confirm_update_text), shadowOf(confirm).getMessage());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Without the connectivity broadcast the screen reports no network and no update is left
        // running.
        assertEquals(main.getString(R.string.intenet_not_available), ShadowToast.getTextOfLatestToast());
        assertFalse(FactoryService.getInstance(app).getNetworkMS().isUpdating());
    }

    @Test
    public void playingAfterTheUpdatePeriodAsksForTheUpdateAndNoPutsItOff() throws Exception {
        start();
        networkUp();
        // The station comes from the service by its id, and play() starts it the way a click on
        // its row does.
        IRadioStation station = FactoryService.getInstance(app).getRadioStationMS().getRadioStationById("034252");
        // the list was updated at the install: no question
        play(station);
        assertNull(ShadowDialog.getLatestDialog());
        // Puts the last update one minute past the update period, so the next play finds the list
        // overdue.
        properties.setUpdateStationsDate(new Date(System.currentTimeMillis() - PropertiesManagementService.UPDATE_PERIOD - 60000));
        play(station);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(ask);
        assertEquals(main.getString(R.string.need_update_stations), shadowOf(ask).getMessage());
        // Answering no closes the dialog and restamps the update date, which puts the question
        // off.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(ask.isShowing());
        assertTrue(System.currentTimeMillis() - properties.getLastUpdateStationsDate().getTime() < 60000);
        // Stopping starts the service with a stop intent, which is then handed to PlayerService as
        // the system would.
        main.stopPlayer();
        player.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 3);
    }

    @Test
    public void drawerRandomStationPlaysOneAndShowsItInTheFilter() throws Exception {
        start();
        networkUp();
        // Clears earlier service starts so the next one read is the one the random entry makes.
        shadowOf(app).clearStartedServices();
        drawer(3);
        Intent play = shadowOf(app).getNextStartedService();
        assertEquals("play", play.getStringExtra("action"));
        IRadioStation station = play.getParcelableExtra("source_param");
        // The randomly chosen station's name goes into the search field and the filter panel is
        // shown.
        assertEquals(station.getName(), ((TextView) main.findViewById(R.id.search_text)).getText().toString());
        assertTrue(main.findViewById(R.id.filter).isShown());
    }

    @Test
    public void drawerEntriesOpenTheirDialogsAndScreens() throws Exception {
        start();
        // Entry 4 toggles the filter panel: the first press shows it, the second hides it.
        drawer(4);
        assertTrue(main.findViewById(R.id.filter).isShown());
        drawer(4);
        assertFalse(main.findViewById(R.id.filter).isShown());
        drawer(5);
        assertEquals(main.getString(R.string.history), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle());
        // Entry 1 opens the alarm dialog and entry 5 the history dialog, told apart by their
        // titles.
        drawer(1);
        assertEquals(main.getString(R.string.alarm_title), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle());
        drawer(7);
        // Entry 7 opens the add-station address with a view intent.
        Intent site = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals(MainActivity.ADD_STATION_URL, site.getDataString());
        drawer(8);
        assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // Clears earlier starts so the stop intent that the exit entry sends is the next one read.
        shadowOf(app).clearStartedServices();
        drawer(9);
        // Entry 9 finishes the screen and stops the player service.
        assertTrue(main.isFinishing());
        assertEquals("stop_service", shadowOf(app).getNextStartedService().getStringExtra("action"));
    }

    @Test
    public void menuNewDesignSwitchesToSkin1AndTheModernScreen() throws Exception {
        start();
        // The switch is offered on the classic skin.
        assertTrue(shadowOf(main).getOptionsMenu().findItem(R.id.newDesignItem).isVisible());
        shadowOf(main).clickMenuItem(R.id.newDesignItem);
        assertEquals(ModernMainActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // The switch saves skin 1 and the sky-blue design before the modern screen opens, and the
        // classic one finishes.
        assertEquals(1, properties.getCurrentSkin());
        assertTrue(properties.haveSkyBlueDesign());
        assertTrue(main.isFinishing());
    }

    @Test
    public void menuAboutShowsTheVersion() throws Exception {
        start();
        shadowOf(main).clickMenuItem(R.id.about);
        idle();
        // The about dialog is a support fragment that can be found by its tag.
        DialogFragment about = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("about_dialog");
        assertEquals("Version 2.5.0 (build 250)", ((TextView) about.getView().findViewById(R.id.version)).getText().toString());
    }

    @Test
    public void stationPopupMenuSharesTheStationsName() throws Exception {
        start();
        ListView list = (ListView) main.findViewById(R.id.radio_list);
        // Waits up to 100 × 20 ms = 2 s for at least two children, a header and a station row.
        for (int i = 0; i < 100 && list.getChildCount() < 2; i++) {
            Thread.sleep(20);
            idle();
        }
        int position = list.getHeaderViewsCount();
        IRadioStation station = (IRadioStation) list.getItemAtPosition(position);
        // Calls the long-click listener directly, turning the position into a child index by
        // subtracting the first visible position.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position - list.getFirstVisiblePosition()), position, 0);
        idle();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        ((ViewGroup) ((ViewGroup) popup.getContentView()).getChildAt(0)).getChildAt(1).performClick();
        idle();
        Intent share = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The share text is the app's string formatted with the station's name.
        assertEquals(main.getString(R.string.share_current_radio_text, station.getName()), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void rateDialogShowsSevenDaysAfterTheRateDateAndItsButtonsWork() throws Exception {
        AppStart.run();
        // Eight days back passes the seven-day mark, so building the screen starts the rate
        // activity.
        properties.setRateDate(new Date(System.currentTimeMillis() - 8 * DAY));
        launch();
        Intent rate = shadowOf(main).getNextStartedActivity();
        assertEquals(RateDialog.class.getName(), rate.getComponent().getClassName());
        // The rate activity is built from the intent the screen started.
        RateDialog dialog = Robolectric.buildActivity(RateDialog.class, rate).setup().get();
        button(dialog, R.string.share).performClick();
        Intent share = shadowOf(dialog).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(dialog.getString(R.string.share_app_text), share.getStringExtra(Intent.EXTRA_TEXT));
        // Sharing leaves the rate dialog open.
        assertFalse(dialog.isFinishing());
        button(dialog, R.string.rate).performClick();
        assertEquals("market://details?id=ru.symedor.radiocent", shadowOf(dialog).getNextStartedActivity().getDataString());
        // Rating opens the store page, marks the rate as shown and finishes the dialog.
        assertTrue(properties.shownRate());
        assertTrue(dialog.isFinishing());
    }

    @Test
    public void rateDialogLaterPutsItOffAWeekAndTheTickStopsIt() throws Exception {
        AppStart.run();
        properties.setRateDate(new Date(System.currentTimeMillis() - 6 * DAY));
        launch();
        // Six days back is under seven, so no rate activity starts.
        assertNull(shadowOf(main).getNextStartedActivity());
        properties.setRateDate(new Date(System.currentTimeMillis() - 8 * DAY));
        // The dialog is built directly, without the screen's intent, after moving the date past
        // seven days.
        RateDialog dialog = Robolectric.buildActivity(RateDialog.class).setup().get();
        button(dialog, R.string.later).performClick();
        assertTrue(dialog.isFinishing());
        assertFalse(properties.shownRate());
        // Later only moves the rate date to now, so the count of seven days starts over.
        assertTrue(System.currentTimeMillis() - properties.getRateDate().getTime() < 60000);
        dialog = Robolectric.buildActivity(RateDialog.class).setup().get();
        ((CheckBox) dialog.findViewById(R.id.dont_show)).setChecked(true);
        // With the box checked, going back marks the rate as shown.
        dialog.onBackPressed();
        assertTrue(properties.shownRate());
    }

    @Test
    @Config(qualifiers = "sw600dp-w960dp-h600dp-land-ldpi")
    public void landscapeTabletWithoutAVerticalBannerStillBuildsTheScreen() throws Exception {
        start();
        // The banner block is hidden, yet the screen still builds and its filter panel opens.
        assertEquals(View.GONE, main.findViewById(R.id.bannerBlock).getVisibility());
        drawer(4);
        assertTrue(main.findViewById(R.id.all_genres_btn).isShown());
    }

    @Test
    @Config(qualifiers = "sw600dp-w960dp-h600dp-land")
    public void removedAdsLoadNoVerticalBanner() throws Exception {
        AppStart.run();
        properties.setRemoveAds(true);
        launch();
        // With ads removed, the block stays in the layout but holds no views.
        assertEquals(0, ((ViewGroup) main.findViewById(R.id.bannerBlock)).getChildCount());
    }

    @Test
    public void removedAdsLoadNoBannerInTheStationLists() throws Exception {
        AppStart.run();
        properties.setRemoveAds(true);
        launch();
        // the list's header is the banner block
        ListView list = (ListView) main.findViewById(R.id.radio_list);
        assertEquals(1, list.getHeaderViewsCount());
        // Position 0 is that header, and getView returns it empty, with no banner loaded.
        assertEquals(0, ((ViewGroup) list.getAdapter().getView(0, null, list)).getChildCount());
    }

    private void start() throws Exception {
        AppStart.run();
        launch();
    }

    // MainActivity as the splash opens it; its bindService gets PlayerService's binder
    private void launch() {
        player = AppStart.bindPlayer();
        // Builds the screen from the intent AppStart.run left as started, after the player was
        // bound.
        main = Robolectric.buildActivity(MainActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        idle();
    }

    // plays the station as a click on its row does, and lets the player's "play" event reach the screen
    private void play(IRadioStation station) throws Exception {
        // A one-slot array lets the anonymous receiver count into a local.
        final int[] played = {0};
        BroadcastReceiver events = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("play".equals(intent.getStringExtra("action"))) {
                    played[0]++;
                }
            }
        };
        app.registerReceiver(events, new IntentFilter("ru.symedor.radiocent.MainActivity"));
        // Clears earlier starts so the next started service is this play's intent.
        shadowOf(app).clearStartedServices();
        main.playSource(station);
        // Hands the play intent to PlayerService with no flags and start id 1, as the system
        // would.
        player.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
        // Waits up to 200 × 50 ms = 10 s for the event, idling so the broadcast reaches the
        // receiver.
        for (int i = 0; i < 200 && played[0] == 0; i++) {
            Thread.sleep(50);
            idle();
        }
        // Unregistered before the assert, so a later play is not counted here and the receiver is
        // gone even if the assert fails.
        app.unregisterReceiver(events);
        // Exactly one play event is expected, so a play that sends two also fails.
        assertEquals(1, played[0]);
    }

    private static Button button(Activity activity, int text) {
        // The buttons sit in the third child of the checkbox's parent, and they are matched by
        // their text.
        ViewGroup buttons = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.dont_show).getParent()).getChildAt(2);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            if (activity.getString(text).equals(((Button) buttons.getChildAt(i)).getText().toString())) {
                return (Button) buttons.getChildAt(i);
            }
        }
        // Fails the test when no button has that text.
        throw new AssertionError("no button " + activity.getString(text));
    }

    private void networkUp() {
        // The screen learns that the network is up from this broadcast, and idling runs its
        // receiver.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
    }

    // an entry of the navigation drawer
    private void drawer(int position) {
        ListView navigation = (ListView) main.findViewById(R.id.navigation_list);
        // The child index equals the position because the drawer list starts at its top.
        navigation.performItemClick(navigation.getChildAt(position), position, position);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
