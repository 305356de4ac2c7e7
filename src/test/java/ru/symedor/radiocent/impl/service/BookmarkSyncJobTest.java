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
import org.robolectric.shadows.ShadowActivity;

import ru.symedor.radiocent.domain.IRadioStation;
import ru.symedor.radiocent.service.IRadioStationManagementService;
import ru.symedor.radiocent.stub.DriveServer;
import ru.symedor.radiocent.view.AppStart;
import ru.symedor.radiocent.view.SettingsActivity;

@RunWith(RobolectricTestRunner.class)
public class BookmarkSyncJobTest {

    private static final String ACCOUNT = "listener@gmail.com";
    private static final String FILE = "Radiocent_Bookmarks";

    private Application app;
    private PropertiesManagementService propertiesMS;
    private IRadioStationManagementService radioMS;
    private final List<String> actions = new ArrayList<String>();

    @Before
    public void installed() throws Exception {
        AppStart.run();
        DriveServer.start();
        DriveServer.clear();
        app = RuntimeEnvironment.getApplication();
        shadowOf(AccountManager.get(app)).addAccount(new Account(ACCOUNT, "com.google"));
        propertiesMS = FactoryService.getInstance(app).getPropertiesMS();
        radioMS = FactoryService.getInstance(app).getRadioStationMS();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                actions.add(intent.getStringExtra("action"));
            }
        }, new IntentFilter("ru.symedor.radiocent.MainActivity"));
    }

    @Test
    public void accountIsPickedInSettings() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Preference accountPref = settings.findPreference("sync_account");
        accountPref.getOnPreferenceClickListener().onPreferenceClick(accountPref);
        ShadowActivity.IntentForResult picker = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(Arrays.asList("com.google"),
                Arrays.asList(picker.intent.getStringArrayExtra("allowableAccountTypes")));

        shadowOf(settings).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, ACCOUNT));
        assertEquals(ACCOUNT, propertiesMS.getSyncAccount());
        assertTrue(propertiesMS.syncAccountIsChange());
        assertEquals(ACCOUNT, accountPref.getSummary());
    }

    @Test
    public void bookmarksAreUploaded() throws Exception {
        propertiesMS.setSyncAccount(ACCOUNT);
        radioMS.addBookmark(radioMS.getRadioStationById("034250"));
        radioMS.addBookmark(radioMS.getRadioStationById("034252"));
        SynchronizeFavoritesUtils.uploadBookmarks(app);
        runService();
        assertEquals(set("034250", "034252"), set(awaitContent(null).split("\n")));
    }

    @Test
    public void addedBookmarkGoesUp() throws Exception {
        propertiesMS.setSyncAccount(ACCOUNT);
        new BookmarkHandler(radioMS.getRadioStationById("034259"), propertiesMS, radioMS, app, null).run();
        runService();
        assertEquals("034259\n", awaitContent(null));
    }

    @Test
    public void bookmarksAreDownloadedIntoFreshDatabase() throws Exception {
        propertiesMS.setSyncAccount(ACCOUNT);
        String onDrive = "034251\n\n034258\n";
        DriveServer.putFile(FILE, onDrive);
        SynchronizeFavoritesUtils.downloadBookmarks(app);
        runService();
        assertEquals(Arrays.asList("refresh_bookmarks"), awaitActions(1));
        assertEquals(set("034251", "034258"), ids(radioMS.getAllBookmarks()));
        // then the list goes back up as the app wrote it
        assertEquals(set("034251", "034258"), set(awaitContent(onDrive).split("\n")));
    }

    @Test
    public void synchronizeMergesBothSides() throws Exception {
        propertiesMS.setSyncAccount(ACCOUNT);
        radioMS.addBookmark(radioMS.getRadioStationById("034250"));
        radioMS.addBookmark(radioMS.getRadioStationById("034251"));
        DriveServer.putFile(FILE, "034251\n034252\n");
        SynchronizeFavoritesUtils.synchronizeBookmarks(app);
        runService();
        assertEquals(Arrays.asList("refresh_source"), awaitActions(1));
        assertEquals(set("034250", "034251", "034252"), ids(radioMS.getAllBookmarks()));
        assertEquals(set("034250", "034251", "034252"), set(DriveServer.getContent(FILE).split("\n")));
    }

    @Test
    public void withoutAccountSyncFails() throws Exception {
        SynchronizeFavoritesUtils.downloadBookmarks(app);
        runService();
        SynchronizeFavoritesUtils.synchronizeBookmarks(app);
        runService();
        assertEquals(set("error", "fail_synchronization"), new HashSet<String>(awaitActions(2)));
        assertNull(DriveServer.getContent(FILE));
    }

    private void runService() {
        Intent intent = shadowOf(app).getNextStartedService();
        Robolectric.buildService(SynchronizeService.class, intent).create().startCommand(0, 1);
    }

    private String awaitContent(String previous) throws InterruptedException {
        String content = DriveServer.getContent(FILE);
        for (int i = 0; i < 300 && (content == null || content.equals(previous)); i++) {
            Thread.sleep(100);
            content = DriveServer.getContent(FILE);
        }
        return content;
    }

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
