/*
 * Checks the settings screen opened from the modern main screen's menu, and what its settings do
 * to the player and that screen. Before each test the app starts with skin 1, binds the player
 * service and sets up the main screen. openSettings pauses the main screen and builds
 * SettingsActivity, and backToMain finishes settings and resumes it. tap clicks a preference's
 * list row, and type fills its dialog and presses OK. Results are read from stored properties, the
 * player, the BASS config map or the main screen's views.
 */
package ru.symedor.radiocent.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Environment;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ToggleButton;

import com.un4seen.bass.BASS;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Date;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import ru.obnolio.utilcommons.filesystem.filedialog.FileDialog;
import ru.symedor.radiocent.LoopbackStream;
import ru.symedor.radiocent.R;
import ru.symedor.radiocent.impl.domain.Song;
import ru.symedor.radiocent.impl.player.Player;
import ru.symedor.radiocent.impl.player.PlayerService;
import ru.symedor.radiocent.impl.player.PlayerUtils;
import ru.symedor.radiocent.impl.player.RecMode;
import ru.symedor.radiocent.impl.service.FactoryService;
import ru.symedor.radiocent.impl.service.PropertiesManagementService;
import ru.symedor.radiocent.stub.StationFeedServer;

/**
 * SettingsActivity opened from the modern main screen's menu, and what its settings do to the player and that screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobTest {

    /**
     * All these fields are set again before each test.
     */
    private Application app;
    private PropertiesManagementService properties;
    private ServiceController<PlayerService> player;
    private ActivityController<ModernMainActivity> main;
    private SettingsActivity settings;

    @Before
    public void openMainScreen() throws Exception {
        app = RuntimeEnvironment.getApplication();
        properties = FactoryService.getInstance(app).getPropertiesMS();
        properties.setCurrentSkin(1);
        AppStart.run();
        player = AppStart.bindPlayer();
        main = Robolectric.buildActivity(ModernMainActivity.class, shadowOf(app).getNextStartedActivity()).setup();
    }

    @After
    public void stopPlayer() {
        // Sends a stop request, then destroys the service, after every test.
        player.withIntent(new Intent(app, PlayerService.class).putExtra("action", "stop")).startCommand(0, 1).destroy();
    }

    @Test
    public void recordModeAndNetBufferSetInTheSettingsReachThePlayer() throws Exception {
        openSettings();
        tap("rec_mode");
        // The third choice of the record-mode dialog is the stream mode.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        idle();
        assertEquals(RecMode.REC_STREAM, ((Player) Player.getInstance(app, null, null, 0)).getRecMode());
        type("net_buffer", "12");
        // The buffer is entered in seconds and passed to BASS in milliseconds: 12 becomes 12000.
        assertEquals(12000, bassConfig(BASS.BASS_CONFIG_NET_BUFFER));
    }

    @Test
    public void aSongLengthThatIsNotANumberAndANetBufferOfMoreThanFourCharactersAreRefused() throws Exception {
        Song song = new Song("Song", null, null, 0L);
        // A song made 40 s ago: the stored length accepts it, a length of 45 does not.
        song.setCreatedDate(new Date(System.currentTimeMillis() - 40000));
        openSettings();
        EditTextPreference length = (EditTextPreference) settings.findPreference("length_song");
        String before = length.getText();
        // A length that is not a number is refused, so the stored text stays as it was.
        type("length_song", "abc");
        assertEquals(before, length.getText());
        assertTrue(FactoryService.getInstance(app).getSongMS().songIsValid(song));
        type("length_song", "45");
        assertFalse(FactoryService.getInstance(app).getSongMS().songIsValid(song));

        // "12000" has five characters and "abcd" is not a number, so both are refused and the
        // value stays 5, given to BASS as 5000 ms.
        type("net_buffer", "12000");
        type("net_buffer", "abcd");
        assertEquals("5", ((EditTextPreference) settings.findPreference("net_buffer")).getText());
        assertEquals(5000, bassConfig(BASS.BASS_CONFIG_NET_BUFFER));
    }

    @Test
    public void theRecordsFolderIsPickedWithTheFileDialogAndStored() throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), "radiocent/records/Mine");
        folder.mkdirs();
        openSettings();
        tap("storage");
        ShadowActivity.IntentForResult pick = shadowOf(settings).getNextStartedActivityForResult();
        Activity dialog = Robolectric.buildActivity(FileDialog.class, pick.intent).setup().get();
        ViewGroup layout = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        // Child 2 of the dialog's layout holds the folder rows, and child 1 is the button that
        // returns the current folder.
        ListView folders = (ListView) layout.getChildAt(2);
        // it opens in the records folder, whose rows are ".." and "Mine"
        folders.performItemClick(null, 1, 1);
        layout.getChildAt(1).performClick();
        // The dialog's result is handed to the settings activity by hand.
        shadowOf(settings).receiveResult(pick.intent, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
        assertEquals(folder.getAbsolutePath(), properties.getSongSavedDirertory());
        // The chosen folder is also shown as the preference's summary.
        assertEquals(folder.getAbsolutePath(), settings.findPreference("storage").getSummary());
    }

    @Test
    public void theProxySetInTheSettingsCarriesTheStreamsOnceTheMainScreenIsBack() throws Exception {
        LoopbackStream proxy = new LoopbackStream();
        openSettings();
        tap("proxy_enabled");
        tap("proxy_authorization_enabled");
        type("proxy_address", "127.0.0.1");
        type("proxy_port", String.valueOf(proxy.port()));
        type("proxy_login", "user");
        type("proxy_password", "secret");
        // The password's summary is masked, not the typed text.
        assertEquals("******", settings.findPreference("proxy_password").getSummary());
        backToMain();
        StationFeedServer.start();
        // Plays station "034252" through the main screen once its resume has read the proxy
        // settings.
        PlayerUtils.playSource(FactoryService.getInstance(app).getRadioStationMS().getRadioStationById("034252"), main.get());
        AppStart.deliver(player);
        // Waits up to 200 times 50 ms, about 10 s, for the proxy's first request.
        for (int i = 0; i < 200 && proxy.requests.isEmpty(); i++) {
            Thread.sleep(50);
        }
        String request = proxy.requests.get(0);
        // Through the proxy the request line holds the stream's whole URL.
        assertTrue(request, request.startsWith("GET http://stream.station-feed.example/stream/101/128 HTTP/1.0\n"));
        // user:secret
        assertTrue(request, request.contains("\nProxy-Authorization: Basic dXNlcjpzZWNyZXQ=\n"));
        proxy.close();
    }

    @Test
    public void theProxyCheckboxesEnableAndDisableTheirFields() {
        openSettings();
        // Both checkboxes start unchecked, so all five fields are disabled.
        assertEnabled(false, "proxy_address", "proxy_port", "proxy_authorization_enabled", "proxy_login", "proxy_password");
        tap("proxy_enabled");
        assertEnabled(true, "proxy_address", "proxy_port", "proxy_authorization_enabled");
        // Login and password stay disabled until authorization is checked as well.
        assertEnabled(false, "proxy_login", "proxy_password");
        tap("proxy_authorization_enabled");
        assertEnabled(true, "proxy_login", "proxy_password");
        tap("proxy_enabled");
        assertEnabled(false, "proxy_address", "proxy_port", "proxy_authorization_enabled", "proxy_login", "proxy_password");
        // the stored flags set them when the screen opens again
        tap("proxy_enabled");
        backToMain();
        openSettings();
        // The second tap of proxy_enabled checks it again, and authorization stays checked, so all
        // five fields open enabled.
        assertEnabled(true, "proxy_address", "proxy_port", "proxy_authorization_enabled", "proxy_login", "proxy_password");
    }

    @Test
    public void theOrientationAndRecordLocksTakeEffectOnTheMainScreen() {
        openSettings();
        tap("orientation_lock");
        tap("record_lock");
        // The record lock disables the record-mode preference at once.
        assertFalse(settings.findPreference("rec_mode").isEnabled());
        backToMain();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, main.get().getRequestedOrientation());
        main.get().findViewById(R.id.recBtn).performClick();
        // With the lock on, the record button shows a toast, stays unchecked and leaves its panel
        // hidden.
        assertEquals(app.getString(R.string.record_is_locked), ShadowToast.getTextOfLatestToast());
        assertFalse(((ToggleButton) main.get().findViewById(R.id.recBtn)).isChecked());
        assertEquals(View.INVISIBLE, main.get().findViewById(R.id.recTypesPanel).getVisibility());

        openSettings();
        tap("orientation_lock");
        backToMain();
        // Turning the orientation lock off returns the main screen to the sensor orientation.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, main.get().getRequestedOrientation());
    }

    // The main screen's menu opens the settings, and the main screen goes to the background
    private void openSettings() {
        // Settings is built from the intent the menu item started.
        shadowOf(main.get()).clickMenuItem(R.id.settingsItem);
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        main.pause();
        settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        idle();
    }

    private void backToMain() {
        // The main screen is resumed, so it reads the settings again.
        settings.finish();
        main.resume();
        idle();
    }

    // Taps the preference's row in the settings list
    private void tap(String key) {
        ListView list = settings.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Rows are matched by identity with the preference object; a key with no row clicks
            // nothing.
            if (adapter.getItem(i) == settings.findPreference(key)) {
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
            }
        }
        idle();
    }

    // Types the text in the preference's dialog and presses OK
    private void type(String key, String text) {
        tap(key);
        EditTextPreference pref = (EditTextPreference) settings.findPreference(key);
        // The new text goes into the dialog's edit field; the OK button decides whether it is
        // stored.
        pref.getEditText().setText(text);
        ((AlertDialog) pref.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private void assertEnabled(boolean enabled, String... keys) {
        for (String key : keys) {
            assertEquals(key, enabled, settings.findPreference(key).isEnabled());
        }
    }

    // A setting the player gave the BASS stand-in
    private static Object bassConfig(int option) {
        try {
            Field config = BASS.class.getDeclaredField("config");
            config.setAccessible(true);
            return ((Map<?, ?>) config.get(null)).get(option);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void idle() {
        // Runs the main-looper tasks that are already due, without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
