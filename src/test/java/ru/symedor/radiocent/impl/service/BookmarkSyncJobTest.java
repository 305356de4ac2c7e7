/*
 * Robolectric tests of bookmark synchronisation against a stub drive server. Each test starts the
 * app through AppStart, adds a device account and a receiver that records the "action" extra of
 * broadcasts to the main screen, and then asks for an upload, a download, a merge or a sync with
 * no account. The app only starts SynchronizeService by intent, so runService replays the last
 * such intent into a newly built service. The await helpers then poll the stub file, the recorded
 * actions or the Bookmarks tab rows, idling the main looper, until the expected state appears or a
 * retry cap runs out.
 */
package ru.symedor.radiocent.impl.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.preference.Preference;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TabHost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import ru.symedor.radiocent.R;
import ru.symedor.radiocent.domain.IRadioStation;
import ru.symedor.radiocent.impl.player.PlayerService;
import ru.symedor.radiocent.service.IRadioStationManagementService;
import ru.symedor.radiocent.stub.DriveServer;
import ru.symedor.radiocent.view.AppStart;
import ru.symedor.radiocent.view.MainActivity;
import ru.symedor.radiocent.view.SettingsActivity;

@RunWith(RobolectricTestRunner.class)
public class BookmarkSyncJobTest {

    private static final String ACCOUNT = "listener@gmail.com";
    /**
     * Name of the stub drive file that uploads write and downloads read; the tests treat null
     * content as not written yet.
     */
    private static final String FILE = "Radiocent_Bookmarks";

    private Application app;
    private PropertiesManagementService propertiesMS;
    private IRadioStationManagementService radioMS;
    /**
     * Filled by the receiver registered in installed(), which runs on the main looper, so entries
     * only arrive while awaitActions idles it; JUnit builds a new instance per test, so counts
     * start from zero in each test.
     */
    private final List<String> actions = new ArrayList<String>();

    @Before
    public void installed() throws Exception {
        AppStart.run();
        DriveServer.start();
        // Emptying the stub here means the file holds only what this test puts there or what the
        // app uploads.
        DriveServer.clear();
        app = RuntimeEnvironment.getApplication();
        // Gives the device an account of the one type that the settings picker is later required
        // to allow.
        shadowOf(AccountManager.get(app)).addAccount(new Account(ACCOUNT, "com.google"));
        propertiesMS = FactoryService.getInstance(app).getPropertiesMS();
        radioMS = FactoryService.getInstance(app).getRadioStationMS();
        // Records every broadcast to the main screen's action, in arrival order, for awaitActions
        // to return.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                actions.add(intent.getStringExtra("action"));
            }
        }, new IntentFilter("ru.symedor.radiocent.MainActivity"));
    }

    @Test
    public void accountIsPickedInSettings() {
        Preference accountPref = pickAccount();
        assertEquals(ACCOUNT, propertiesMS.getSyncAccount());
        // Picking an account also marks it as changed, not just stored.
        assertTrue(propertiesMS.syncAccountIsChange());
        assertEquals(ACCOUNT, accountPref.getSummary());
    }

    /**
     * Drives the account preference the way a user does: the click must start a picker limited to
     * one account type, and the test then returns RESULT_OK with the account name as the picker's
     * answer.
     */
    private Preference pickAccount() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Preference accountPref = settings.findPreference("sync_account");
        accountPref.getOnPreferenceClickListener().onPreferenceClick(accountPref);
        ShadowActivity.IntentForResult picker = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(Arrays.asList("com.google"),
                Arrays.asList(picker.intent.getStringArrayExtra("allowableAccountTypes")));

        shadowOf(settings).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, ACCOUNT));
        return accountPref;
    }

    @Test
    public void bookmarksAreUploaded() throws Exception {
        propertiesMS.setSyncAccount(ACCOUNT);
        radioMS.addBookmark(radioMS.getRadioStationById("034250"));
        radioMS.addBookmark(radioMS.getRadioStationById("034252"));
        // uploadBookmarks only starts SynchronizeService, so nothing reaches the stub until
        // runService; lines are compared as a set because their order is not asserted.
        SynchronizeFavoritesUtils.uploadBookmarks(app);
        runService();
        assertEquals(set("034250", "034252"), set(awaitContent(null).split("\n")));
    }

    @Test
    public void addedBookmarkGoesUp() throws Exception {
        propertiesMS.setSyncAccount(ACCOUNT);
        // With a sync account set, running the handler is enough to bookmark the station and start
        // an upload; the exact text shows one bookmark is written as its id plus a newline.
        new BookmarkHandler(radioMS.getRadioStationById("034259"), propertiesMS, radioMS, app, null).run();
        runService();
        assertEquals("034259\n", awaitContent(null));
    }

    @Test
    public void bookmarksDownloadedAtTheFirstStartAreWhatTheBookmarksTabLists() throws Exception {
        propertiesMS.setSyncAccount(ACCOUNT);
        radioMS.addBookmark(radioMS.getRadioStationById("034250"));
        // The blank line must be skipped, and the local 034250 is replaced rather than merged, so
        // the result is only 034251 and 034258.
        String onDrive = "034251\n\n034258\n";
        DriveServer.putFile(FILE, onDrive);
        // The tab is opened before the service runs, so awaitRows later shows the visible list
        // refreshing in place.
        ListView tab = bookmarksTab(classicScreen());
        runService();
        // This first-start download sends exactly one broadcast, refresh_bookmarks.
        assertEquals(Arrays.asList("refresh_bookmarks"), awaitActions(1));
        assertEquals(set("034251", "034258"), ids(radioMS.getAllBookmarks()));
        // The stub is then awaited until it differs from the text put there, which shows the app
        // wrote it back.
        awaitRows(tab, set("034251", "034258"));
        // then the list goes back up as the app wrote it
        assertEquals(set("034251", "034258"), set(awaitContent(onDrive).split("\n")));
    }

    @Test
    public void anAccountPickedInSettingsMergesBothSidesIntoTheBookmarksTab() throws Exception {
        // Marks this as a later start, so the picked account leads to a merge rather than the
        // first-start replace.
        propertiesMS.setSecondLoad();
        radioMS.addBookmark(radioMS.getRadioStationById("034250"));
        radioMS.addBookmark(radioMS.getRadioStationById("034251"));
        DriveServer.putFile(FILE, "034251\n034252\n");
        ActivityController<MainActivity> main = classicScreen();
        ListView tab = bookmarksTab(main);
        // Pausing and then resuming around the settings screen matches leaving the main screen and
        // coming back to it.
        main.pause();
        pickAccount();
        main.resume();
        runService();
        // A merge after an account change broadcasts refresh_source, not refresh_bookmarks.
        assertEquals(Arrays.asList("refresh_source"), awaitActions(1));
        // The union counts 034251 once: local 034250, 034251 plus drive 034251, 034252 gives three
        // ids.
        assertEquals(set("034250", "034251", "034252"), ids(radioMS.getAllBookmarks()));
        awaitRows(tab, set("034250", "034251", "034252"));
        assertEquals(set("034250", "034251", "034252"), set(DriveServer.getContent(FILE).split("\n")));
    }

    @Test
    public void withoutAccountSyncFails() throws Exception {
        // No sync account is set, so the download and the synchronize request both fail; each
        // runService comes right after its request because it replays only the last one.
        SynchronizeFavoritesUtils.downloadBookmarks(app);
        runService();
        SynchronizeFavoritesUtils.synchronizeBookmarks(app);
        runService();
        // The two failure actions are compared as a set, so their order is not asserted, and the
        // stub file must never be created.
        assertEquals(set("error", "fail_synchronization"), new HashSet<String>(awaitActions(2)));
        assertNull(DriveServer.getContent(FILE));
    }

    // the main screen that the start opened, with PlayerService's binder handed over (the system's part of bindService)
    private ActivityController<MainActivity> classicScreen() {
        AppStart.bindPlayer();
        // getNextStartedActivity takes the intent the loader opened the main screen with;
        // bindPlayer must come first so the binder is in place when setup binds.
        return Robolectric.buildActivity(MainActivity.class, shadowOf(app).getNextStartedActivity()).setup();
    }

    // the classic screen's Bookmarks tab (the second), with the rows that it lists at the start
    private ListView bookmarksTab(ActivityController<MainActivity> main) throws InterruptedException {
        ((TabHost) ((ViewGroup) main.get().findViewById(R.id.header)).getChildAt(0)).setCurrentTab(1);
        ListView tab = (ListView) main.get().findViewById(R.id.bookmarks_list);
        // Waits for the tab's first load, which must show the bookmarks stored now.
        awaitRows(tab, ids(radioMS.getAllBookmarks()));
        return tab;
    }

    /**
     * Polls up to 300 times, 30 ms apart (about 9 s), idling the main looper so posted list
     * updates apply; rows starts null so at least one read happens, even for an empty expected
     * set, and header views are skipped.
     */
    private static void awaitRows(ListView tab, Set<String> expected) throws InterruptedException {
        Set<String> rows = null;
        for (int i = 0; i < 300 && !expected.equals(rows); i++) {
            Thread.sleep(30);
            shadowOf(Looper.getMainLooper()).idle();
            rows = new HashSet<String>();
            for (int j = tab.getHeaderViewsCount(); j < tab.getCount(); j++)
                rows.add(((IRadioStation) tab.getItemAtPosition(j)).getId());
        }
        assertEquals(expected, rows);
    }

    // hands the last request that the app started SynchronizeService with to the service
    private void runService() {
        // A new service is built on each call, so two calls share only what the app has stored.
        Robolectric.buildService(SynchronizeService.class, AppStart.lastStartedService(SynchronizeService.class))
                .create().startCommand(0, 1);
    }

    /**
     * Polls up to 300 times at 100 ms (about 30 s) until the file exists and differs from
     * previous; with null, any content ends the wait, since equals(null) is false. After the cap
     * it returns the last read, which may be null.
     */
    private String awaitContent(String previous) throws InterruptedException {
        String content = DriveServer.getContent(FILE);
        for (int i = 0; i < 300 && (content == null || content.equals(previous)); i++) {
            Thread.sleep(100);
            content = DriveServer.getContent(FILE);
        }
        return content;
    }

    /**
     * Returns the shared list itself once it holds at least count entries or after about 30 s;
     * extra entries make the callers' equality checks fail.
     */
    private List<String> awaitActions(int count) throws InterruptedException {
        for (int i = 0; i < 300 && actions.size() < count; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return actions;
    }

    private static Set<String> ids(List<IRadioStation> stations) {
        Set<String> ids = new HashSet<String>();
        for (IRadioStation rs : stations)
            ids.add(rs.getId());
        return ids;
    }

    private static Set<String> set(String... values) {
        return new HashSet<String>(Arrays.asList(values));
    }
}
