/*
 * Robolectric tests cover recording from a playing station into the songs tab, the songs tab's
 * playback, length display, rename and delete, and the bookmarks tab's stars, popup delete and
 * playback, along with lists that are reloaded while they are shown. The feed's title period is
 * set to 3 s, so a song ends within a test and the recording stops with it. Recordings live in
 * records under the external storage directory; songs() writes two files there before the screen
 * is built, so the songs tab loads them. The helpers tab, star, popup and rename drive the screen
 * with clicks, touch events and popup menus, and they wait through ClassicScreen.await.
 */
package ru.symedor.radiocent.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.symedor.radiocent.view.ClassicScreen.await;
import static ru.symedor.radiocent.view.ClassicScreen.idle;
import static ru.symedor.radiocent.view.ClassicScreen.row;
import static ru.symedor.radiocent.view.ClassicScreen.text;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import ru.symedor.radiocent.R;
import ru.symedor.radiocent.domain.IRadioStation;
import ru.symedor.radiocent.impl.service.FactoryService;
import ru.symedor.radiocent.stub.StationFeedServer;
import ru.symedor.radiocent.view.fragment.BookmarksFragment;
import ru.symedor.radiocent.view.fragment.SongsFragment;

/**
 * The classic main screen (skin 0): recording, the recorded songs' tab and the bookmarks' tab
 */
@RunWith(RobolectricTestRunner.class)
public class ClassicSongsAndBookmarksJobTest {

    /**
     * Built from the external storage directory at construction, so a later change of that
     * directory does not move it.
     */
    private final File records = new File(Environment.getExternalStorageDirectory(), "radiocent/records");
    /**
     * Stays null until start() runs, so close() skips a screen that was never built.
     */
    private ClassicScreen screen;
    private MainActivity main;

    @BeforeClass
    public static void feed() throws Exception {
        // Three-second songs keep the recording test short; the property is set before the server
        // starts.
        System.setProperty("feed.titlePeriod", "3000");
        StationFeedServer.start();
    }

    @After
    public void close() {
        if (screen != null) {
            screen.close();
        }
    }

    @Test
    public void theRecordButtonRecordsThePlayingSongIntoTheSongsTab() throws Exception {
        start();
        // Setting the valid length to 1 lets the short song recorded here count as a song.
        FactoryService.getInstance(main).getSongMS().setValidLengthSong(1);
        // the platform's part: the retriever reads the saved file's length
        ShadowMediaMetadataRetriever.addMetadata(new File(records, "Aurora Lane - Northern Lights.mp3").getPath(),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");
        screen.stations.performItemClick(null, screen.stations.getHeaderViewsCount(), 0);
        screen.deliver();
        screen.awaitText(R.id.titleSource, "Aurora Lane - Northern Lights");
        ToggleButton rec = (ToggleButton) main.findViewById(R.id.rec_btn);
        rec.performClick();
        assertTrue(rec.isChecked());
        // awaitToast also resets the toasts, so later checks see only new ones.
        screen.awaitToast(R.string.rec_song_done);
        // one song: recording ends with it
        assertFalse(rec.isChecked());
        // At 128 kbit/s, 16000 bytes is one second of stream, so the file holds more than a
        // second.
        assertTrue(new File(records, "Aurora Lane - Northern Lights.mp3").length() > 16000);

        // Tab 2 is the songs tab, expected to show one row.
        ListView songs = tab(2, R.id.songs_list, 1);
        View row = row(songs, songs.getHeaderViewsCount());
        assertEquals("Aurora Lane - Northern Lights", text(row, R.id.title));
        // A length of 3000 ms shows as minutes.seconds ending in ".03"; the text itself is the
        // failure message.
        assertTrue(text(row, R.id.duration), text(row, R.id.duration).endsWith(".03"));
    }

    @Test
    public void aSongThatCannotBeCopiedIntoTheChosenFolderEndsInTheSaveError() throws Exception {
        start();
        FactoryService.getInstance(main).getSongMS().setValidLengthSong(1);
        // the chosen folder lies under a file, so it can't be made
        File file = new File(Environment.getExternalStorageDirectory(), "songs");
        // A one-byte file takes the place where the folder's parent should be.
        Files.write(file.toPath(), new byte[1]);
        FactoryService.getInstance(main).getPropertiesMS().setSongSavedDirertory(file + "/records");
        screen.stations.performItemClick(null, screen.stations.getHeaderViewsCount(), 0);
        screen.deliver();
        screen.awaitText(R.id.titleSource, "Aurora Lane - Northern Lights");
        main.findViewById(R.id.rec_btn).performClick();
        // The recording ends in the save error toast rather than a saved song.
        screen.awaitToast(R.string.error_save_song);
    }

    @Test
    public void recordingIsRefusedWithNoStationPlayingAndWithoutFreeSpace() throws Exception {
        start();
        ToggleButton rec = (ToggleButton) main.findViewById(R.id.rec_btn);
        rec.performClick();
        // Recording with nothing playing is refused with a toast and the toggle is unchecked
        // again.
        screen.awaitToast(R.string.need_start_radio);
        assertFalse(rec.isChecked());

        // the card is gone: no free bytes left
        ShadowEnvironment.setExternalStorageDirectory(Paths.get(records.getPath(), "missing"));
        rec.performClick();
        // This refusal is immediate, so the toast is read without waiting.
        assertEquals(main.getString(R.string.alert_not_free_space), ShadowToast.getTextOfLatestToast());
        assertFalse(rec.isChecked());
    }

    @Test
    public void aRecordedSongPlaysWithTheSeekBarMoving() throws Exception {
        songs();
        // songs() wrote two files before the screen was built, so two rows are expected.
        ListView songs = tab(2, R.id.songs_list, 2);
        // The first row is First, the newer file.
        songs.performItemClick(null, songs.getHeaderViewsCount(), 0);
        screen.deliver();
        screen.awaitText(R.id.titleSource, "First");
        SeekBar seekBar = (SeekBar) main.findViewById(R.id.progress_current_source);
        // the play itself fills the bar; then it shows the part played
        await(() -> seekBar.getProgress() > 0 && seekBar.getProgress() < 50);
        int progress = seekBar.getProgress();
        // The bar keeps rising while the song plays but stays under full.
        await(() -> seekBar.getProgress() > progress && seekBar.getProgress() < 100);
    }

    @Test
    public void aSongsLengthShowsItsMinutesAlsoInAHalfHourTimeZone() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // Kolkata is UTC+5:30, a zone whose half-hour offset would change the minutes if the
        // length were formatted as a time of day.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        try {
            ShadowMediaMetadataRetriever.addMetadata(new File(records, "First.mp3").getPath(),
                    MediaMetadataRetriever.METADATA_KEY_DURATION, "185000");
            songs();
            ListView songs = tab(2, R.id.songs_list, 2);
            assertEquals("03.05", text(row(songs, songs.getHeaderViewsCount()), R.id.duration));
        } finally {
            // Restores the default zone even when the test fails.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void recordedSongsAreRenamedButNotToBlanksDeletedAndAllDeletedAfterTheConfirmation() throws Exception {
        songs();
        ListView songs = tab(2, R.id.songs_list, 2);
        // A name of blanks is refused: the title and the files stay as they were.
        rename(songs, "  ");
        assertEquals("First", text(row(songs, songs.getHeaderViewsCount()), R.id.title));
        assertEquals(Arrays.asList("First.mp3", "Second.mp3"), files());
        rename(songs, " Morning show ");
        // Leading and trailing blanks are trimmed before the file is renamed.
        assertEquals(Arrays.asList("Morning show.mp3", "Second.mp3"), files());
        // The row's title updates only after the list reloads, so the test waits for it.
        await(() -> "Morning show".equals(text(row(songs, songs.getHeaderViewsCount()), R.id.title)));

        // Deletes the second row, Second, from its popup menu.
        popup(songs, 1, R.string.delete);
        assertEquals(main.getString(R.string.file_deleted), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Morning show.mp3"), files());
        assertEquals(1, songs.getCount() - songs.getHeaderViewsCount());

        // Delete all is reached from the first row's popup and asks for confirmation first.
        popup(songs, 0, R.string.delete_all);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.confirm_delete_all_songs_text), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(main.getString(R.string.files_deleted), ShadowToast.getTextOfLatestToast());
        assertTrue(files().isEmpty());
        // No song rows remain after the confirmed delete.
        assertEquals(0, songs.getCount() - songs.getHeaderViewsCount());
    }

    @Test
    public void starsAndThePopupMenuAddAndRemoveBookmarksWhichTheBookmarksTabListsAndPlays() throws Exception {
        start();
        // Rock Wave, then Jazz Cafe Radio
        star(1, R.string.add_bookmark_done);
        star(2, R.string.add_bookmark_done);
        star(1, R.string.remove_bookmark_done);
        // The first star is off again and the second stays on, as told by the drawables they were
        // made from.
        assertEquals(R.drawable.star, starImage(1));
        assertEquals(R.drawable.star_on, starImage(2));

        // Tab 1 is the bookmarks tab, with one bookmark left.
        ListView bookmarks = tab(1, R.id.bookmarks_list, 1);
        View row = row(bookmarks, bookmarks.getHeaderViewsCount());
        assertEquals("Jazz Cafe Radio", text(row, R.id.title));
        assertEquals("Jazz / Estovia", text(row, R.id.genre));
        bookmarks.performItemClick(row, bookmarks.getHeaderViewsCount(), 0);
        screen.deliver();
        screen.awaitText(R.id.titleSource, "Aurora Lane - Northern Lights");
        // Playing the bookmark makes Jazz Cafe Radio, id 034250, the current source.
        assertEquals("034250", ((IRadioStation) FactoryService.getInstance(main).getPropertiesMS().getCurrentSource()).getId());

        popup(bookmarks, 0, R.string.delete);
        // Deleting from the popup removes the bookmark from the service as well as from the list.
        screen.awaitToast(R.string.remove_bookmark_done);
        assertEquals(0, bookmarks.getCount() - bookmarks.getHeaderViewsCount());
        assertTrue(FactoryService.getInstance(main).getRadioStationMS().getAllBookmarks().isEmpty());
    }

    private void start() throws Exception {
        screen = new ClassicScreen();
        main = screen.main;
    }

    // two recorded songs of 4 s (64000 bytes at 128 kbit/s), First the newer
    private void songs() throws Exception {
        // Creates the folder before writing, since the storage may not have it yet.
        records.mkdirs();
        String[] names = {"Second", "First"};
        for (int i = 0; i < names.length; i++) {
            File song = new File(records, names[i] + ".mp3");
            Files.write(song.toPath(), new byte[64000]);
            // Modified times one second apart make First, written second, the newer file.
            song.setLastModified(1000000000000L + i * 1000);
        }
        // The screen is built only after the files exist, so its songs tab loads them.
        start();
    }

    private List<String> files() {
        String[] names = records.list();
        // Sorting gives a fixed order no matter how the file system lists the folder.
        Arrays.sort(names);
        return Arrays.asList(names);
    }

    // taps a tab (as its indicator does: Robolectric's TabHost keeps no indicator views) and waits for its list's rows
    private ListView tab(int index, int listId, int rows) throws Exception {
        ((TabHost) ((ViewGroup) main.findViewById(R.id.header)).getChildAt(0)).setCurrentTab(index);
        idle();
        ListView list = (ListView) main.findViewById(listId);
        // Waits until the list is shown, has exactly this many rows after its headers, and has
        // laid every item out as a child.
        await(() -> list.isShown() && list.getCount() == list.getHeaderViewsCount() + rows
                && list.getChildCount() == list.getCount());
        return list;
    }

    // a tap on the star of this station's row
    private void star(int index, int toast) throws Exception {
        row(screen.stations, screen.stations.getHeaderViewsCount() + index).findViewById(R.id.add_bookmark_btn_wrapper)
                .performClick();
        // Waits for the toast that the tap should show, add or remove.
        screen.awaitToast(toast);
    }

    private int starImage(int index) {
        View row = row(screen.stations, screen.stations.getHeaderViewsCount() + index);
        // Reads the resource id the star's drawable was made from, so it can be compared with
        // R.drawable ids.
        return shadowOf(((ImageView) row.findViewById(R.id.add_bookmark_btn)).getDrawable()).getCreatedFromResId();
    }

    // a long press on this row, then the item with this title in its popup menu
    private void popup(ListView list, int index, int title) {
        View row = row(list, list.getHeaderViewsCount() + index);
        long now = SystemClock.uptimeMillis();
        // The finger goes down 5 px inside the row's top, 10 px from the left.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, row.getTop() + 5, 0));
        // Holding one second of looper time passes the long-press timeout, so the list fires its
        // long click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The up event keeps the down time with a later event time, ending the same gesture.
        list.dispatchTouchEvent(MotionEvent.obtain(now, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10,
                row.getTop() + 5, 0));
        ViewGroup items = (ViewGroup) ((ViewGroup) shadowOf(main.getApplication()).getLatestPopupWindow()
                .getContentView()).getChildAt(0);
        // Every item with the title is clicked, and no item is clicked if none matches.
        for (int i = 0; i < items.getChildCount(); i++) {
            if (main.getString(title).equals(((TextView) items.getChildAt(i)).getText().toString())) {
                items.getChildAt(i).performClick();
            }
        }
        idle();
    }

    // Rename in the first song's popup menu opens the rename dialog with the song's name; this one is typed in instead
    // and confirmed
    private void rename(ListView songs, String name) {
        popup(songs, 0, R.string.rename_song);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.enter_name_song), shadowOf(dialog).getTitle().toString());
        // MainActivity's CHANGE_NAME_SONG_EDIT_TEXT
        EditText nameField = (EditText) dialog.findViewById(5);
        // The dialog opens filled with the song's current name.
        assertEquals("First", nameField.getText().toString());
        nameField.setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The dialog closes even for a refused name.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void songAndBookmarkListsReloadedWhileShownTakeATapBeforeTheyShowTheNewRows() throws Exception {
        songs();
        ListView songs = tab(2, R.id.songs_list, 2);
        // A third song is written while the songs tab is shown.
        Files.write(new File(records, "Third.mp3").toPath(), new byte[64000]);
        ((SongsFragment) fragment(SongsFragment.class)).reloadListData();
        // Taps the list after the loader ends but before its result is applied, the case this test
        // covers.
        tapAfterTheLoader(songs);
        // After the tap and idling, the list shows all three songs.
        await(() -> songs.getCount() == songs.getHeaderViewsCount() + 3);

        // Rock Wave, the second station, becomes the first bookmark.
        star(1, R.string.add_bookmark_done);
        ListView bookmarks = tab(1, R.id.bookmarks_list, 1);
        FactoryService.getInstance(main).getRadioStationMS()
                .addBookmark((IRadioStation) screen.stations.getItemAtPosition(screen.stations.getHeaderViewsCount() + 2));
        ((BookmarksFragment) fragment(BookmarksFragment.class)).reloadListData();
        tapAfterTheLoader(bookmarks);
        await(() -> bookmarks.getCount() == bookmarks.getHeaderViewsCount() + 2);
    }

    private Fragment fragment(Class<?> type) {
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return fragment;
            }
        }
        // Null when no fragment of that type is attached.
        return null;
    }

    // waits for the lists' loaders to end, then taps the first row before the screen has run what they handed it
    private static void tapAfterTheLoader(ListView list) throws InterruptedException {
        // Joins every thread whose class ends in $DataLoader, so their loading is done while the
        // results they posted still wait on the main looper.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass().getName().endsWith("$DataLoader")) {
                thread.join();
            }
        }
        // Aims 5 px inside the first row, below its top.
        int y = row(list, list.getHeaderViewsCount()).getTop() + 5;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, y, 0));
        // Down and up at the same moment make a short tap, not a long press.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, y, 0));
        // Idling runs the tap and then whatever the loaders posted.
        idle();
    }
}
