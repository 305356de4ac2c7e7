/*
 * Exercises MainActivity's classic screen with synthetic touch events: the alarm and sleep
 * dialogs' wheels, the equalizer sliders, and the station list's filtering, click, edge scrolling
 * and long-press popup. start() runs the app start, binds PlayerService and builds MainActivity
 * from the intent the splash started, which sets main and player for the test. stopPlayer destroys
 * the service afterwards. turnTo and touch drive views by dispatching MotionEvents at the view's
 * horizontal centre, and idle runs the pending main-looper work after each step.
 */
package ru.symedor.radiocent.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.text.ClipboardManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import ru.obnolio.viewcommons.views.wheel.WheelView;
import ru.symedor.radiocent.R;
import ru.symedor.radiocent.domain.IRadioStation;
import ru.symedor.radiocent.impl.player.PlayerService;
import ru.symedor.radiocent.impl.service.FactoryService;
import ru.symedor.radiocent.impl.service.PropertiesManagementService;

/**
 * The wheels, sliders, station list and popup menu of MainActivity's screens
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenViewsJobTest {

    private Application app;
    private PropertiesManagementService properties;
    /**
     * Set by start(); stays null until a test calls it.
     */
    private MainActivity main;
    /**
     * Set by start(); stopPlayer destroys it only when the test reached start().
     */
    private ServiceController<PlayerService> player;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        properties = FactoryService.getInstance(app).getPropertiesMS();
    }

    @Test
    public void alarmDialogWheelsSetTheStoredAlarmTime() throws Exception {
        // The stored 7:00 is where the wheels start; hours is turned with direction -1 until it
        // shows 9.
        properties.setAlarmHour(7);
        properties.setAlarmMinute(0);
        start();
        Dialog dialog = showDialog(MainActivity.ALARM_DIALOG);
        turnTo((WheelView) dialog.findViewById(R.id.hours), 9, -1);
        // the minutes wheel is cyclic: down from 0 comes 59
        turnTo((WheelView) dialog.findViewById(R.id.mins), 55, 1);
        // The values are only asserted after the dismiss, and idle lets the dismiss handling run
        // before the properties are read.
        dialog.dismiss();
        idle();
        assertEquals(9, (int) properties.getAlarmHour());
        assertEquals(55, (int) properties.getAlarmMinute());
    }

    @Test
    public void sleepDialogWheelsSetTheSleepTimer() throws Exception {
        start();
        // Drawer item 2 opens the sleep dialog, the latest dialog shown.
        menu(2);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        turnTo((WheelView) dialog.findViewById(R.id.hour), 1, -1);
        turnTo((WheelView) dialog.findViewById(R.id.mins), 30, -1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(properties.sleepIsOn());
        shadowOf(app).clearStartedServices();
        // With 1 h 30 min set, 89 minutes of looper time must leave the screen open, and one more
        // minute must finish it, turn sleep off and send stop_service. Clearing the started
        // services first makes that stop the next service read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(89));
        assertFalse(main.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertTrue(main.isFinishing());
        assertFalse(properties.sleepIsOn());
        assertEquals("stop_service", shadowOf(app).getNextStartedService().getStringExtra("action"));
    }

    @Test
    public void equalizerSlidersStoreEachBandAndRefreshThePlayer() throws Exception {
        start();
        // Drawer item 0 shows the equalizer dialog fragment tagged equalizer_dialog.
        menu(0);
        View view = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("equalizer_dialog")).getView();
        // The sliders and bands are parallel arrays. Even indexes are pressed at y=0 for +10 and
        // odd ones at the slider's height for -10, so band 100 gets 10, band 310 gets -10, and so
        // on.
        int[] sliders = { R.id.eq2, R.id.eq3, R.id.eq4, R.id.eq5, R.id.eq6, R.id.eq8 };
        int[] bands = { 100, 310, 600, 1000, 5000, 13000 };
        for (int i = 0; i < sliders.length; i++) {
            View slider = view.findViewById(sliders[i]);
            // the top is +10 dB, the bottom -10 dB
            boolean top = i % 2 == 0;
            // Broadcasts are cleared for each slider so the refresh found afterwards belongs to
            // this touch.
            shadowOf(app).clearBroadcastIntents();
            touch(slider, MotionEvent.ACTION_DOWN, top ? 0 : slider.getHeight());
            touch(slider, MotionEvent.ACTION_UP, top ? 0 : slider.getHeight());
            assertEquals(top ? 10 : -10, properties.getEQParam(bands[i]));
            // the player's own broadcasts to the screen may come in between
            Intent refresh = shadowOf(app).getBroadcastIntents().stream()
                    .filter(b -> "ru.symedor.radiocent.PlayerService".equals(b.getAction())).findFirst().get();
            assertEquals("refresh_eq", refresh.getStringExtra("action"));
        }
    }

    @Test
    public void stationListShowsTheFilteredStationsAndAClickPlaysOne() throws Exception {
        // With genre 3 chosen, the list must hold exactly the two stations named below.
        properties.setCurrentGenre(3);
        ListView list = stationList();
        Set<String> names = new HashSet<String>();
        // after the stations comes the adapter's empty "more" row
        for (int i = list.getHeaderViewsCount(); i < list.getCount() - 1; i++) {
            names.add(((IRadioStation) list.getItemAtPosition(i)).getName());
        }
        assertEquals(new HashSet<String>(Arrays.asList("Jazz Cafe Radio", "Night Jazz")), names);

        // Connectivity is announced and the started services are cleared, so the click's play
        // request is the next started service.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        shadowOf(app).clearStartedServices();
        int position = list.getHeaderViewsCount();
        IRadioStation station = (IRadioStation) list.getItemAtPosition(position);
        // The row view's index is the position minus the first visible position, because
        // getChildAt counts only the rows on screen.
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, 0);
        Intent play = shadowOf(app).getNextStartedService();
        assertEquals(PlayerService.class.getName(), play.getComponent().getClassName());
        assertEquals("play", play.getStringExtra("action"));
        assertEquals(station.getId(), ((IRadioStation) play.getParcelableExtra("source_param")).getId());
    }

    @Test
    public void aDragHeldAtTheStationListsBottomEdgeScrollsToItsEnd() throws Exception {
        ListView list = stationList();
        // The list's end starts off screen. The drag goes from mid-height to one pixel above the
        // bottom edge and is held for 100 ms of looper time before release.
        assertTrue(list.getLastVisiblePosition() < list.getCount() - 1);
        touch(list, MotionEvent.ACTION_DOWN, list.getHeight() / 2);
        touch(list, MotionEvent.ACTION_MOVE, list.getHeight() - 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        touch(list, MotionEvent.ACTION_UP, list.getHeight() - 1);
        idle();
        assertEquals(list.getCount() - 1, list.getLastVisiblePosition());
    }

    @Test
    public void stationPopupMenuCopiesTheStationsName() throws Exception {
        properties.setCurrentGenre(3);
        ListView list = stationList();
        int position = list.getHeaderViewsCount();
        IRadioStation station = (IRadioStation) list.getItemAtPosition(position);
        // a long press on the row
        touch(list, MotionEvent.ACTION_DOWN, list.getChildAt(position - list.getFirstVisiblePosition()).getTop() + 5);
        // Holding the press for 1 s of looper time with no UP event makes it a long press, which
        // shows the popup.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        // The popup's items sit in the first child of its content view; there must be three of
        // them, with the copy item first.
        ViewGroup items = (ViewGroup) ((ViewGroup) popup.getContentView()).getChildAt(0);
        assertEquals(3, items.getChildCount());
        TextView copyItem = (TextView) items.getChildAt(0);
        assertEquals(main.getString(R.string.copy_to_clipboard), copyItem.getText().toString());
        copyItem.performClick();
        idle();
        // The copy must both close the popup and put the station's name on the clipboard.
        assertFalse(popup.isShowing());
        assertEquals(station.getName(), ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getText());
    }

    @After
    public void stopPlayer() {
        if (player != null) {
            player.destroy();
        }
    }

    // the app's start: the splash opens MainActivity, whose bindService gets PlayerService's binder
    private void start() throws Exception {
        AppStart.run();
        player = AppStart.bindPlayer();
        // The activity is built from the intent the splash started, so it gets that intent's
        // extras.
        main = Robolectric.buildActivity(MainActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        idle();
    }

    // as the platform's showDialog does it (Robolectric's prepares a dialog before creating it)
    private Dialog showDialog(int id) {
        // Because the dialog hooks are called directly, the activity does not manage the dialog,
        // and the caller dismisses it.
        Dialog dialog = main.onCreateDialog(id);
        dialog.create();
        main.onPrepareDialog(id, dialog);
        dialog.show();
        idle();
        return dialog;
    }

    // an item of the navigation drawer
    private void menu(int position) {
        ListView navigation = (ListView) main.findViewById(R.id.navigation_list);
        // getChildAt(position) relies on the drawer's rows starting at the first visible item;
        // position is also passed as the row id.
        navigation.performItemClick(navigation.getChildAt(position), position, position);
        idle();
    }

    private ListView stationList() throws Exception {
        start();
        ListView list = (ListView) main.findViewById(R.id.radio_list);
        // Polls up to 100 times at 20 ms (about 2 s) until at least two rows are laid out, idling
        // so the loaded stations are delivered.
        for (int i = 0; i < 100 && list.getChildCount() < 2; i++) {
            Thread.sleep(20);
            idle();
        }
        return list;
    }

    // drags the wheel a few px at a time (up = -1: the next items) until it shows the value
    private static void turnTo(WheelView wheel, int value, int direction) {
        // Starts at y=200 and moves 3 px per step for at most 5000 steps (15000 px); the final
        // assert fails if the value is never reached.
        float y = 200;
        touch(wheel, MotionEvent.ACTION_DOWN, y);
        for (int i = 0; i < 5000 && wheel.getCurrentItem() != value; i++) {
            y += 3 * direction;
            touch(wheel, MotionEvent.ACTION_MOVE, y);
        }
        touch(wheel, MotionEvent.ACTION_UP, y);
        assertEquals(value, wheel.getCurrentItem());
    }

    private static void touch(View view, int action, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, x is the view's horizontal centre, and metaState
        // is 0.
        MotionEvent event = MotionEvent.obtain(now, now, action, view.getWidth() / 2, y, 0);
        view.dispatchTouchEvent(event);
        // The event is recycled once dispatched, since it was obtained from the pool.
        event.recycle();
    }

    private static void idle() {
        // Runs only the tasks already due; the timed steps use idleFor to move the looper clock.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
