/*
 * Drives the app through Robolectric to check the sleep timer and the daily alarm end to end. Each
 * test calls open to start the app with a chosen skin, opens the timer dialog from the main menu,
 * and sets a TimePicker. It then takes the one alarm in the shadow alarm manager and sends its
 * PendingIntent to see which activity starts. The shared properties service is read to confirm the
 * stored on/off flags and time, and ACTION_BOOT_COMPLETED is replayed after the alarm list is
 * cleared. open must run first in every test, since it assigns main and player, and the @After
 * method destroys player.
 */
package ru.symedor.radiocent.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.TimePicker;

import java.time.Duration;
import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowToast;

import ru.symedor.radiocent.R;
import ru.symedor.radiocent.domain.IPlayable;
import ru.symedor.radiocent.domain.IRadioStation;
import ru.symedor.radiocent.impl.player.PlayerService;
import ru.symedor.radiocent.impl.service.FactoryService;
import ru.symedor.radiocent.impl.service.PropertiesManagementService;
import ru.symedor.radiocent.impl.utils.AlarmManagerBroadcastReceiver;
import ru.symedor.radiocent.impl.utils.BootReceiver;
import ru.symedor.radiocent.impl.utils.TimerManagerBroadcastReceiver;
import ru.symedor.radiocent.stub.StationFeedServer;
import ru.symedor.radiocent.view.fragment.TimerDialogFragment;

/**
 * The sleep timer and the alarm: TimerDialogFragment's tabs (skin 1) and MainActivity's alarm dialog (skin 0) set them
 * in the alarm manager, which at their time hands them to their receivers; off cancels them; BootReceiver sets the
 * alarm again after a reboot
 */
@RunWith(RobolectricTestRunner.class)
public class TimerAndAlarmJobTest {

    /**
     * JUnit builds a new instance for each test, so these are looked up again per test; the
     * properties object is read after each UI action to check what the app stored.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final PropertiesManagementService properties = FactoryService.getInstance(app).getPropertiesMS();
    private final AlarmManager alarmManager = (AlarmManager) app.getSystemService(Application.ALARM_SERVICE);
    /**
     * Assigned only in open; stopPlayer destroys it without a null check, so a test that never
     * calls open would fail in teardown.
     */
    private ServiceController<PlayerService> player;
    private Activity main;

    @After
    public void stopPlayer() {
        // Destroying the bound PlayerService keeps one test's player from carrying into the next.
        player.destroy();
    }

    @Test
    public void theTimerTabSetsTheSleepTimerWhichOpensTimerActivityAtItsTime() throws Exception {
        open(1);
        TimerDialogFragment dialog = timerDialog(R.id.timerItem, TimerDialogFragment.TAB_TIMER);
        Calendar at = setTimer(dialog);
        ScheduledAlarm alarm = scheduled(TimerManagerBroadcastReceiver.class);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        // Compared in whole seconds because setTimer zeroes the seconds but keeps the current
        // milliseconds, e.g. 23:59:00.437 from the Calendar against 23:59:00.000 scheduled: both
        // give the same value after /1000.
        assertEquals(at.getTimeInMillis() / 1000, alarm.triggerAtTime / 1000);
        // An interval of 0 makes the timer one-shot, unlike the alarm's INTERVAL_DAY below.
        assertEquals(0, alarm.interval);
        assertTrue(properties.isTimerOn());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Timer in "));
        assertTrue(shadowOf(main).getOptionsMenu().findItem(R.id.timerItem).isChecked());

        // Sending the PendingIntent plays the alarm manager's part at trigger time; idle then runs
        // the receiver on the main looper.
        alarm.operation.send();
        idle();
        assertEquals(TimerActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void turningTheTimerOffCancelsIt() throws Exception {
        open(1);
        // The timer is set in one opening of the dialog, and the menu item is clicked again so the
        // status is read from the dialog shown with the timer already on.
        setTimer(timerDialog(R.id.timerItem, TimerDialogFragment.TAB_TIMER));
        TimerDialogFragment dialog = timerDialog(R.id.timerItem, TimerDialogFragment.TAB_TIMER);
        assertEquals(main.getString(R.string.on_title), text(dialog, R.id.timerStatus));
        dialog.getView().findViewById(R.id.disableTimer).performClick();
        idle();
        assertTrue(shadowOf(alarmManager).getScheduledAlarms().isEmpty());
        assertFalse(properties.isTimerOn());
        assertEquals(main.getString(R.string.timer_off), ShadowToast.getTextOfLatestToast());
        assertFalse(shadowOf(main).getOptionsMenu().findItem(R.id.timerItem).isChecked());
    }

    @Test
    public void aTimerTimeThatHasPassedTodayIsRefused() throws Exception {
        open(1);
        TimerDialogFragment dialog = timerDialog(R.id.timerItem, TimerDialogFragment.TAB_TIMER);
        TimePicker picker = (TimePicker) dialog.getView().findViewById(R.id.timerTimePicker);
        // 00:00 today is already past at almost any time the test runs, which selects the refusal
        // branch.
        picker.setCurrentHour(0);
        picker.setCurrentMinute(0);
        dialog.getView().findViewById(R.id.enableTimer).performClick();
        idle();
        assertEquals(main.getString(R.string.error_timer_in_past), ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(alarmManager).getScheduledAlarms().isEmpty());
        assertFalse(properties.isTimerOn());
        // On refusal the dialog stays open so another time can be picked.
        assertTrue(dialog.getDialog().isShowing());
    }

    @Test
    public void theAlarmTabSetsADailyAlarmForTheStationPickedInTheSourcesWhichOpensAlarmActivity() throws Exception {
        open(1);
        // the station's menu in the sources: set as alarm
        StationFeedServer.start();
        main.findViewById(R.id.sourcesBtn).performClick();
        ModernSourcesActivity sources = Robolectric.buildActivity(ModernSourcesActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        ListView list = (ListView) sources.findViewById(R.id.radioList);
        // Waits until the station list has loaded more than one row.
        ModernSourcesJobTest.await(() -> list.getChildCount() > 1);
        // Opens that station row's menu and picks set-as-alarm; the same station id is stored
        // directly in the classic-skin test.
        ModernSourcesJobTest.menu(list, ModernSourcesJobTest.row(list, "034252"), R.id.item_set_alarm);
        assertEquals("Alarm station: Norland Pop FM", ShadowToast.getTextOfLatestToast());
        // Closing the sources screen returns control to the main screen, whose menu opens the
        // alarm tab next.
        sources.finish();

        TimerDialogFragment dialog = timerDialog(R.id.alarmItem, TimerDialogFragment.TAB_ALARM);
        assertEquals("Norland Pop FM", text(dialog, R.id.alarmSource));
        assertEquals(main.getString(R.string.off_title), text(dialog, R.id.alarmStatus));
        setAlarm(dialog, 6, 30);
        ScheduledAlarm alarm = scheduled(AlarmManagerBroadcastReceiver.class);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
        // next gives tomorrow's 06:30 if today's has passed, in seconds to match the trigger time.
        assertEquals(next(6, 30), alarm.triggerAtTime / 1000);
        assertTrue(properties.isAlarmOn());
        assertEquals(6, (int) properties.getAlarmHour());
        assertEquals(30, (int) properties.getAlarmMinute());
        // The boot receiver component is enabled while the alarm is on, so a reboot can restore
        // it, as the boot test shows.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(app, BootReceiver.class)));
        assertTrue(shadowOf(main).getOptionsMenu().findItem(R.id.alarmItem).isChecked());

        // fire waits for the receiver, which starts the activity off the main thread.
        fire(alarm);
        Intent alarmActivity = shadowOf(app).getNextStartedActivity();
        assertEquals(AlarmActivity.class.getName(), alarmActivity.getComponent().getClassName());
        // Exactly NEW_TASK, which Android requires when an activity is started from a receiver's
        // context rather than an activity.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, alarmActivity.getFlags());
    }

    @Test
    public void turningTheAlarmOffInItsTabCancelsItAndTheBootReceiver() throws Exception {
        open(1);
        setAlarm(timerDialog(R.id.alarmItem, TimerDialogFragment.TAB_ALARM), 6, 30);
        TimerDialogFragment dialog = timerDialog(R.id.alarmItem, TimerDialogFragment.TAB_ALARM);
        // the tab shows the alarm's time
        TimePicker picker = (TimePicker) dialog.getView().findViewById(R.id.alarmTimePicker);
        // Reopening the tab shows the stored 6:30.
        assertEquals(6, (int) picker.getCurrentHour());
        assertEquals(30, (int) picker.getCurrentMinute());
        dialog.getView().findViewById(R.id.disableAlarm).performClick();
        idle();
        assertTrue(shadowOf(alarmManager).getScheduledAlarms().isEmpty());
        assertFalse(properties.isAlarmOn());
        // With the component disabled, later boot broadcasts no longer reach BootReceiver.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(app, BootReceiver.class)));
        assertEquals(main.getString(R.string.alarm_off), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void afterARebootTheBootReceiverSetsTheAlarmAgainOnlyWhenItIsOn() throws Exception {
        open(1);
        // 00:00 is usually already past, so the restored alarm is expected for the next midnight;
        // e.g. at 14:00 next(0, 0) is tomorrow's 00:00.
        setAlarm(timerDialog(R.id.alarmItem, TimerDialogFragment.TAB_ALARM), 0, 0);
        // the reboot clears the alarm manager
        alarmManager.cancel(scheduled(AlarmManagerBroadcastReceiver.class).operation);
        // Clearing lets the assertion below see only the service the boot broadcast starts.
        shadowOf(app).clearStartedServices();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        ScheduledAlarm alarm = scheduled(AlarmManagerBroadcastReceiver.class);
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
        assertEquals(next(0, 0), alarm.triggerAtTime / 1000);
        assertEquals("stop_service", shadowOf(app).getNextStartedService().getStringExtra("action"));

        alarmManager.cancel(alarm.operation);
        // The flag is turned off directly, so the BootReceiver component stays enabled and still
        // gets the broadcast; only the flag decides that nothing is scheduled.
        properties.setAlarmOn(false);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertTrue(shadowOf(alarmManager).getScheduledAlarms().isEmpty());
        assertEquals("stop_service", shadowOf(app).getNextStartedService().getStringExtra("action"));
    }

    @Test
    public void theClassicAlarmDialogSetsTheAlarmWhichPlaysItsStationThenTheAlarmSongAndTheMenuTurnsItOff() throws Exception {
        // Stored before open so the classic dialog reads them when it is prepared.
        properties.setAlarmSource("034252");
        properties.setAlarmHour(6);
        properties.setAlarmMinute(30);
        open(0);
        // The dialog hooks are called by hand in the order the activity would use: create,
        // prepare, show.
        Dialog dialog = ((MainActivity) main).onCreateDialog(MainActivity.ALARM_DIALOG);
        dialog.create();
        ((MainActivity) main).onPrepareDialog(MainActivity.ALARM_DIALOG, dialog);
        dialog.show();
        idle();
        assertEquals("\"Norland Pop FM\"", ((TextView) dialog.findViewById(R.id.alarm_source_title)).getText().toString());
        ((CompoundButton) dialog.findViewById(R.id.alarm_on_off)).setChecked(true);
        // The alarm is scheduled only once the dialog is dismissed, not when the switch is
        // checked.
        dialog.dismiss();
        idle();
        ScheduledAlarm alarm = scheduled(AlarmManagerBroadcastReceiver.class);
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
        assertEquals(next(6, 30), alarm.triggerAtTime / 1000);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Alarm in "));

        fire(alarm);
        // Setting up AlarmActivity is what starts the classic main screen checked next.
        Robolectric.buildActivity(AlarmActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        Intent classic = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), classic.getComponent().getClassName());
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Cleared so lastService returns a request from the woken screen only.
        shadowOf(app).clearStartedServices();
        MainActivity woken = Robolectric.buildActivity(MainActivity.class, classic).setup().get();
        idle();
        assertEquals("034252", ((IRadioStation) lastService().getParcelableExtra("source_param")).getId());
        // the station request is not handed to the player, which stays stopped
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertEquals("Alarm", ((IPlayable) lastService().getParcelableExtra("source_param")).getName());

        MenuItem alarmItem = shadowOf(woken).getOptionsMenu().findItem(R.id.alarm_menu_item);
        // The alarm menu item is visible only while the alarm is on.
        assertTrue(alarmItem.isVisible());
        shadowOf(woken).clickMenuItem(R.id.alarm_menu_item);
        assertTrue(shadowOf(alarmManager).getScheduledAlarms().isEmpty());
        assertFalse(properties.isAlarmOn());
        assertFalse(alarmItem.isVisible());
    }

    // the app's first start with this skin: the splash opens the main screen, whose bindService gets the player
    private void open(int skin) throws Exception {
        // The skin is stored before AppStart.run so the splash starts the main screen for that
        // skin.
        properties.setCurrentSkin(skin);
        AppStart.run();
        player = AppStart.bindPlayer();
        Intent start = shadowOf(app).getNextStartedActivity();
        // The class is taken from the splash's intent, so skin 0 and skin 1 each get their own
        // main activity.
        main = Robolectric.buildActivity(Class.forName(start.getComponent().getClassName()).asSubclass(Activity.class),
                start).setup().get();
        idle();
    }

    // the main screen's menu item opens the dialog on its tab
    private TimerDialogFragment timerDialog(int item, String tab) {
        // The cast below to ModernMainActivity means this helper works only after open(1).
        shadowOf(main).clickMenuItem(item);
        idle();
        TimerDialogFragment dialog = (TimerDialogFragment) ((ModernMainActivity) main).getSupportFragmentManager()
                .findFragmentByTag("timer_dialog");
        // Checks the dialog opened on the tab that matches the clicked menu item.
        assertEquals(tab, ((TabHost) dialog.getView().findViewById(android.R.id.tabhost)).getCurrentTabTag());
        return dialog;
    }

    // sets the timer to 23:59 today (at 23:59 itself after midnight) and returns that time
    private Calendar setTimer(TimerDialogFragment dialog) throws InterruptedException {
        // During the minute 23:59 the target 23:59:00 today has already passed and would be
        // refused, so the loop waits until after midnight.
        while (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) == 23 && Calendar.getInstance().get(Calendar.MINUTE) == 59) {
            Thread.sleep(1000);
        }
        TimePicker picker = (TimePicker) dialog.getView().findViewById(R.id.timerTimePicker);
        picker.setCurrentHour(23);
        picker.setCurrentMinute(59);
        dialog.getView().findViewById(R.id.enableTimer).performClick();
        idle();
        // Built after the click so it falls on the same day as the dialog's choice; the
        // milliseconds stay those of the current time.
        Calendar at = Calendar.getInstance();
        at.set(Calendar.HOUR_OF_DAY, 23);
        at.set(Calendar.MINUTE, 59);
        at.set(Calendar.SECOND, 0);
        return at;
    }

    private void setAlarm(TimerDialogFragment dialog, int hour, int minute) {
        TimePicker picker = (TimePicker) dialog.getView().findViewById(R.id.alarmTimePicker);
        picker.setCurrentHour(hour);
        picker.setCurrentMinute(minute);
        dialog.getView().findViewById(R.id.enableAlarm).performClick();
        idle();
    }

    // the next hour:minute to come, in seconds
    private static long next(int hour, int minute) {
        Calendar at = Calendar.getInstance();
        at.set(Calendar.HOUR_OF_DAY, hour);
        at.set(Calendar.MINUTE, minute);
        at.set(Calendar.SECOND, 0);
        // Example: at 07:00 today's 06:30 is in the past, so one day is added.
        if (at.getTimeInMillis() < System.currentTimeMillis()) {
            at.add(Calendar.DATE, 1);
        }
        // Seconds, so comparisons ignore the milliseconds.
        return at.getTimeInMillis() / 1000;
    }

    // the only alarm scheduled, which is for this receiver
    private ScheduledAlarm scheduled(Class<?> receiver) {
        List<ScheduledAlarm> alarms = shadowOf(alarmManager).getScheduledAlarms();
        // Requires exactly one alarm, so a leftover or duplicate alarm fails the test.
        assertEquals(1, alarms.size());
        // The receiver is identified by the component of the intent saved in the PendingIntent.
        assertEquals(receiver.getName(), shadowOf(alarms.get(0).operation).getSavedIntent().getComponent().getClassName());
        return alarms.get(0);
    }

    // the alarm manager hands the alarm to its receiver, which waits 9 s for the screen to wake, off the main thread
    private void fire(ScheduledAlarm alarm) throws Exception {
        long sent = System.currentTimeMillis();
        alarm.operation.send();
        idle();
        // send and idle must return within 5 s, proving the receiver's wait does not block the
        // main thread.
        assertTrue(System.currentTimeMillis() - sent < 5000);
        // Polls for up to 30 s so the receiver's 9 s wait has time to start the activity.
        while (shadowOf(app).peekNextStartedActivity() == null && System.currentTimeMillis() - sent < 30000) {
            Thread.sleep(50);
        }
    }

    private Intent lastService() {
        // Throws if no service has been started, since get(-1) is out of range.
        List<Intent> started = shadowOf(app).getAllStartedServices();
        return started.get(started.size() - 1);
    }

    private static String text(TimerDialogFragment dialog, int id) {
        return ((TextView) dialog.getView().findViewById(id)).getText().toString();
    }

    private static void idle() {
        // Runs the tasks already due on the main looper; delayed ones need idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
