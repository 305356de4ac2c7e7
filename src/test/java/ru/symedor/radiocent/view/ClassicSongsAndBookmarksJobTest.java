package ru.symedor.radiocent.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import ru.symedor.radiocent.R;
import ru.symedor.radiocent.domain.IRadioStation;
import ru.symedor.radiocent.impl.player.PlayerService;
import ru.symedor.radiocent.impl.player.PlayerUtils;
import ru.symedor.radiocent.impl.service.FactoryService;
import ru.symedor.radiocent.stub.StationFeedServer;

/**
 * The classic main screen (skin 0): recording, the recorded songs' tab and the bookmarks' tab
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ClassicSongsAndBookmarksJobTest.PlatformShowDialog.class)
public class ClassicSongsAndBookmarksJobTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final File records = new File(Environment.getExternalStorageDirectory(), "radiocent/records");
    private MainActivity main;
    private ServiceController<PlayerService> player;

    @BeforeClass
    public static void feed() throws Exception {
        System.setProperty("feed.titlePeriod", "3000");
        StationFeedServer.start();
    }

    @After
    public void stopPlayer() {
        PlayerUtils.stopPlayer(main);
        deliver();
        player.destroy();
    }

    @Test
    public void theRecordButtonRecordsThePlayingSongIntoTheSongsTab() throws Exception {
        start();
        FactoryService.getInstance(app).getSongMS().setValidLengthSong(2);
        // the platform's part: the retriever reads the saved file's length
        ShadowMediaMetadataRetriever.addMetadata(new File(records, "Aurora Lane - Northern Lights.mp3").getPath(),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");
        ListView stations = (ListView) main.findViewById(R.id.radio_list);
        stations.performItemClick(null, stations.getHeaderViewsCount(), 0);
        deliver();
        awaitText(R.id.titleSource, "Aurora Lane - Northern Lights");
        ToggleButton rec = (ToggleButton) main.findViewById(R.id.rec_btn);
        rec.performClick();
        assertTrue(rec.isChecked());
        awaitToast(R.string.rec_song_done);
        // one song: recording ends with it
        assertFalse(rec.isChecked());
        assertTrue(new File(records, "Aurora Lane - Northern Lights.mp3").length() > 16000);

        ListView songs = tab(2, R.id.songs_list);
        assertEquals(1, songs.getCount() - songs.getHeaderViewsCount());
        View row = songs.getChildAt(songs.getHeaderViewsCount());
        assertEquals("Aurora Lane - Northern Lights", text(row, R.id.title));
        assertTrue(text(row, R.id.duration), text(row, R.id.duration).endsWith(".03"));
    }

    @Test
    public void recordingIsRefusedWithNoStationPlayingAndWithoutFreeSpace() throws Exception {
        start();
        ToggleButton rec = (ToggleButton) main.findViewById(R.id.rec_btn);
        rec.performClick();
        awaitToast(R.string.need_start_radio);
        assertFalse(rec.isChecked());

        // the card is gone: no free bytes left
        ShadowEnvironment.setExternalStorageDirectory(Paths.get(records.getPath(), "missing"));
        rec.performClick();
        assertEquals(main.getString(R.string.alert_not_free_space), ShadowToast.getTextOfLatestToast());
        assertFalse(rec.isChecked());
    }

    @Test
    public void aRecordedSongPlaysWithTheSeekBarMoving() throws Exception {
        song("Second", 0);
        song("First", 1000);
        start();
        ListView songs = tab(2, R.id.songs_list);
        songs.performItemClick(null, songs.getHeaderViewsCount(), 0);
        deliver();
        awaitText(R.id.titleSource, "First");
        final SeekBar seekBar = (SeekBar) main.findViewById(R.id.progress_current_source);
        for (int i = 0; i < 30; i++) { Thread.sleep(200); idle(); System.out.println("DBG p=" + seekBar.getProgress() + " " + text(main.getWindow().getDecorView(), R.id.titleSource)); }
        await(new Callable<Boolean>() {
            public Boolean call() {
                return seekBar.getProgress() > 0;
            }
        });
        final int progress = seekBar.getProgress();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return seekBar.getProgress() > progress;
            }
        });
    }

    @Test
    public void recordedSongsAreRenamedButNotToBlanksDeletedAndAllDeletedAfterTheConfirmation() throws Exception {
        song("Second", 0);
        song("First", 1000);
        start();
        ListView songs = tab(2, R.id.songs_list);

        popup(songs, 0, R.string.rename_song);
        rename("  ");
        assertEquals("First", text(songs.getChildAt(songs.getHeaderViewsCount()), R.id.title));
        popup(songs, 0, R.string.rename_song);
        rename(" Morning show ");
        assertEquals(Arrays.asList("Morning show.mp3", "Second.mp3"), files());
        final View first = songs.getChildAt(songs.getHeaderViewsCount());
        await(new Callable<Boolean>() {
            public Boolean call() {
                return "Morning show".equals(text(first, R.id.title));
            }
        });

        popup(songs, 1, R.string.delete);
        assertEquals(main.getString(R.string.file_deleted), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Morning show.mp3"), files());
        assertEquals(1, songs.getCount() - songs.getHeaderViewsCount());

        popup(songs, 0, R.string.delete_all);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.confirm_delete_all_songs_text), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(main.getString(R.string.files_deleted), ShadowToast.getTextOfLatestToast());
        assertTrue(files().isEmpty());
        assertEquals(0, songs.getCount() - songs.getHeaderViewsCount());
    }

    @Test
    public void starsAndThePopupMenuAddAndRemoveBookmarksWhichTheBookmarksTabListsAndPlays() throws Exception {
        start();
        ListView stations = (ListView) main.findViewById(R.id.radio_list);
        // Rock Wave, then Jazz Cafe Radio
        star(stations, 1, R.string.add_bookmark_done);
        star(stations, 2, R.string.add_bookmark_done);
        star(stations, 1, R.string.remove_bookmark_done);
        assertEquals(R.drawable.star, starImage(stations, 1));
        assertEquals(R.drawable.star_on, starImage(stations, 2));

        ListView bookmarks = tab(1, R.id.bookmarks_list);
        assertEquals(1, bookmarks.getCount() - bookmarks.getHeaderViewsCount());
        View row = bookmarks.getChildAt(bookmarks.getHeaderViewsCount());
        assertEquals("Jazz Cafe Radio", text(row, R.id.title));
        assertEquals("Jazz / Estovia", text(row, R.id.genre));
        bookmarks.performItemClick(row, bookmarks.getHeaderViewsCount(), 0);
        deliver();
        awaitText(R.id.titleSource, "Aurora Lane - Northern Lights");
        assertEquals("034250", ((IRadioStation) FactoryService.getInstance(app).getPropertiesMS().getCurrentSource()).getId());

        popup(bookmarks, 0, R.string.delete);
        awaitToast(R.string.remove_bookmark_done);
        assertEquals(0, bookmarks.getCount() - bookmarks.getHeaderViewsCount());
        assertTrue(FactoryService.getInstance(app).getRadioStationMS().getAllBookmarks().isEmpty());
    }

    /**
     * Activity.showDialog as the platform runs it: Robolectric's own prepares a new dialog before creating it (so
     * MainActivity's rename dialog finds no name field) and never again
     */
    @Implements(Activity.class)
    public static class PlatformShowDialog extends ShadowActivity {

        @RealObject
        private Activity activity;

        @Implementation
        @Override
        protected boolean showDialog(int id, Bundle args) {
            return reflector(ActivityReflector.class, activity).showDialog(id, args);
        }

        @ForType(Activity.class)
        interface ActivityReflector {

            @Direct
            boolean showDialog(int id, Bundle args);
        }
    }

    // the app's start: the splash opens MainActivity, whose bindService gets PlayerService's binder; the network is up
    private void start() throws Exception {
        AppStart.run();
        player = Robolectric.buildService(PlayerService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlayerService.class),
                player.get().onBind(null));
        main = Robolectric.buildActivity(MainActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        final ListView stations = (ListView) main.findViewById(R.id.radio_list);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return stations.getChildCount() > 2;
            }
        });
    }

    // a recorded song of 4 s (64000 bytes at 128 kbit/s)
    private void song(String name, long age) throws Exception {
        records.mkdirs();
        File song = new File(records, name + ".mp3");
        Files.write(song.toPath(), new byte[64000]);
        song.setLastModified(1000000000000L + age);
    }

    private List<String> files() {
        List<String> names = new ArrayList<String>(Arrays.asList(records.list()));
        java.util.Collections.sort(names);
        return names;
    }

    // taps a tab (as its indicator does: Robolectric's TabHost keeps no indicator views) and waits for its list
    private ListView tab(int index, int listId) throws Exception {
        ((TabHost) ((ViewGroup) main.findViewById(R.id.header)).getChildAt(0)).setCurrentTab(index);
        idle();
        final ListView list = (ListView) main.findViewById(listId);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return list.isShown() && list.getChildCount() > list.getCount() - 1;
            }
        });
        return list;
    }

    // a tap on the star of this row of the station list
    private void star(ListView stations, int index, int toast) throws Exception {
        View row = stations.getChildAt(stations.getHeaderViewsCount() + index - stations.getFirstVisiblePosition());
        row.findViewById(R.id.add_bookmark_btn_wrapper).performClick();
        awaitToast(toast);
    }

    private int starImage(ListView stations, int index) {
        View row = stations.getChildAt(stations.getHeaderViewsCount() + index - stations.getFirstVisiblePosition());
        return shadowOf(((ImageView) row.findViewById(R.id.add_bookmark_btn)).getDrawable()).getCreatedFromResId();
    }

    // a long press on this row, then the item with this title in its popup menu
    private void popup(ListView list, int index, int title) {
        View row = list.getChildAt(list.getHeaderViewsCount() + index - list.getFirstVisiblePosition());
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, list.getWidth() / 2, row.getTop() + 5, 0);
        list.dispatchTouchEvent(down);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        MotionEvent up = MotionEvent.obtain(now, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, list.getWidth() / 2,
                row.getTop() + 5, 0);
        list.dispatchTouchEvent(up);
        ViewGroup items = (ViewGroup) ((ViewGroup) shadowOf(app).getLatestPopupWindow().getContentView()).getChildAt(0);
        for (int i = 0; i < items.getChildCount(); i++) {
            if (main.getString(title).equals(((TextView) items.getChildAt(i)).getText().toString())) {
                items.getChildAt(i).performClick();
            }
        }
        idle();
    }

    // the rename dialog shows the song's name; this one is typed in instead and confirmed
    private void rename(String name) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // MainActivity's CHANGE_NAME_SONG_EDIT_TEXT
        EditText nameField = (EditText) dialog.findViewById(5);
        assertTrue(dialog.isShowing());
        assertEquals("First", nameField.getText().toString());
        nameField.setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
    }

    // hands the intents that the screen started PlayerService with to the service
    private void deliver() {
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null;
                intent = shadowOf(app).getNextStartedService()) {
            if (PlayerService.class.getName().equals(intent.getComponent().getClassName())) {
                player.withIntent(intent).startCommand(0, 1);
            }
        }
    }

    private void awaitText(final int id, final String text) throws Exception {
        await(new Callable<Boolean>() {
            public Boolean call() {
                return text.equals(text(main.getWindow().getDecorView(), id));
            }
        });
    }

    private void awaitToast(final int text) throws Exception {
        await(new Callable<Boolean>() {
            public Boolean call() {
                return main.getString(text).equals(ShadowToast.getTextOfLatestToast());
            }
        });
        ShadowToast.reset();
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 300 && !condition.call(); i++) {
            Thread.sleep(30);
            idle();
        }
        idle();
        assertTrue(condition.call());
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
