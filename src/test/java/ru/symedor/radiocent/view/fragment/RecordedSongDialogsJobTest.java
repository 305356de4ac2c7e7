/*
 * Exercises the recorded songs list on the sources screen. openSongs writes 200-byte .mp3 files
 * into radiocent/records on external storage, starts the app with skin 1, opens the sources
 * screen's downloads tab, and waits for the list to fill. A long press on the first song opens its
 * popup menu, and the dialog fragment found by tag is confirmed with its positive button. The
 * tests then check the files on disk, the list adapter and the toast. One test drives
 * DownloadSongLoader directly to check a listener set after the load.
 */
package ru.symedor.radiocent.view.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import ru.symedor.radiocent.R;
import ru.symedor.radiocent.domain.ISong;
import ru.symedor.radiocent.impl.player.PlayerService;
import ru.symedor.radiocent.impl.service.DownloadSongLoader;
import ru.symedor.radiocent.impl.service.FactoryService;
import ru.symedor.radiocent.view.AppStart;
import ru.symedor.radiocent.view.ModernSourcesActivity;

/**
 * The recorded songs' list (DownloadFragment): renaming a song and deleting them all through their dialogs
 */
@RunWith(RobolectricTestRunner.class)
public class RecordedSongDialogsJobTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Songs are listed from this folder; each file name without ".mp3" is the song name, as the
     * rename test checks.
     */
    private final File records = new File(Environment.getExternalStorageDirectory(), "radiocent/records");
    private ServiceController<PlayerService> player;
    private ModernSourcesActivity sources;
    private ListView songs;

    @After
    public void stopPlayer() {
        // No null check: every test calls openSongs first, which assigns player.
        player.destroy();
    }

    @Test
    public void aSongIsRenamedButNotToABlankName() throws Exception {
        openSongs("Night show");
        // A name of spaces only is refused, so the file and the list keep the old name.
        rename("   ");
        assertTrue(new File(records, "Night show.mp3").exists());
        assertEquals("Night show", ((ISong) songs.getItemAtPosition(0)).getName());
        // Surrounding spaces are trimmed, so "  Evening show " gives Evening show.mp3.
        rename("  Evening show ");
        assertFalse(new File(records, "Night show.mp3").exists());
        assertTrue(new File(records, "Evening show.mp3").exists());
        assertEquals("Evening show", ((ISong) songs.getItemAtPosition(0)).getName());
    }

    @Test
    public void aListenerSetAfterTheLoadGetsTheSongs() throws Exception {
        openSongs("First");
        DownloadSongLoader loader = new DownloadSongLoader(FactoryService.getInstance(app).getSongMS(), null);
        // run is called on the test thread, so the load is over before the listener exists.
        loader.run();
        final String[] got = {null};
        loader.setListener(new DownloadSongLoader.DownloadSongListener() {
            public void processLoad() { got[0] = "waiting"; }
            public void loadFinish(java.util.List<ISong> result) { got[0] = result.get(0).getName(); }
        });
        // Holds only if setListener hands the already loaded list to loadFinish at once; a
        // processLoad call alone would leave "waiting".
        assertEquals("First", got[0]);
    }

    @Test
    public void allSongsAreDeletedAfterTheConfirmation() throws Exception {
        openSongs("First", "Second");
        menuItem(R.id.item_delete_all);
        AlertDialog dialog = dialog("delete_name_dialog");
        assertEquals(app.getString(R.string.confirm_delete_all_songs_text),
                shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Both files are gone from disk, not just from the list.
        assertEquals(0, records.list().length);
        assertEquals(0, songs.getAdapter().getCount());
        assertEquals(app.getString(R.string.files_deleted), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aListReloadedWhileShownTakesATapBeforeItShowsTheNewSong() throws Exception {
        openSongs("First", "Second");
        // The third file is written after the list is already shown.
        Files.write(new File(records, "Third.mp3").toPath(), new byte[200]);
        ((DownloadFragment) sources.getSupportFragmentManager().findFragmentById(R.id.sourceFrame)).reloadData();
        // Joining the loader thread by its name makes sure its result has been posted before the
        // tap.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("Download songs Loader")) {
                thread.join();
            }
        }
        // a tap on the list before the screen has run what the loader handed it
        long now = SystemClock.uptimeMillis();
        songs.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 5, 0));
        songs.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 5, 0));
        idle();
        // After the tap and idle the adapter holds all three songs.
        assertEquals(3, songs.getAdapter().getCount());
    }

    // the app's start with the new design, then its sources screen on the recorded songs' tab
    private void openSongs(String... names) throws Exception {
        // mkdirs lets the files be written when the folder does not exist yet.
        records.mkdirs();
        for (String name : names) {
            FileOutputStream out = new FileOutputStream(new File(records, name + ".mp3"));
            out.write(new byte[200]);
            out.close();
        }
        // Skin 1 gives the main screen that has the sources button.
        FactoryService.getInstance(app).getPropertiesMS().setCurrentSkin(1);
        AppStart.run();
        player = AppStart.bindPlayer();
        // The main screen's class comes from the intent the splash started.
        Activity main = Robolectric.buildActivity(Activity.class.getClassLoader()
                .loadClass(shadowOf(app).getNextStartedActivity().getComponent().getClassName())
                .asSubclass(Activity.class)).setup().get();
        main.findViewById(R.id.sourcesBtn).performClick();
        sources = Robolectric.buildActivity(ModernSourcesActivity.class, shadowOf(main).getNextStartedActivity())
                .setup().get();
        // The downloads button in the action bar's custom view switches the screen to the recorded
        // songs.
        sources.getSupportActionBar().getCustomView().findViewById(R.id.downloadActionBarBtn).performClick();
        idle();
        songs = (ListView) sources.findViewById(R.id.songsList);
        // Polls up to 200 times 20 ms, about 4 s, for the adapter and one row per file; it does
        // not fail itself, and later assertions catch a list that never filled.
        for (int i = 0; i < 200 && (songs.getAdapter() == null || songs.getChildCount() < names.length); i++) {
            Thread.sleep(20);
            idle();
        }
    }

    private void rename(String name) {
        menuItem(R.id.item_rename);
        AlertDialog dialog = dialog("get_name_dialog");
        EditText nameET = (EditText) shadowOf(dialog).getView();
        // The dialog opens prefilled with the first song's current name.
        assertEquals(((ISong) songs.getItemAtPosition(0)).getName(), nameET.getText().toString());
        nameET.setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    // a long press on the first song opens its menu
    private void menuItem(int id) {
        long now = SystemClock.uptimeMillis();
        // Only ACTION_DOWN is sent; advancing the clock 1 s past the long-press timeout turns it
        // into a long press.
        songs.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, songs.getWidth() / 2,
                songs.getChildAt(0).getTop() + 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The menu is shown as a popup window whose content is a ListView of MenuItems.
        ListView menu = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
        for (int i = 0; i < menu.getCount(); i++) {
            if (((MenuItem) menu.getItemAtPosition(i)).getItemId() == id) {
                menu.performItemClick(null, i, 0);
            }
        }
        idle();
    }

    private AlertDialog dialog(String tag) {
        // The AlertDialog is reached through the DialogFragment registered under the tag.
        return (AlertDialog) ((DialogFragment) sources.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
