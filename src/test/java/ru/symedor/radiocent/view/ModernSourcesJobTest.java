/*
 * Drives the sources screen under Robolectric, from the app's first start with skin 1 to taps on
 * its tabs, filter dialogs, star, menus and seek bar. Each test calls open(), which starts the
 * feed server, runs the first start, binds the player service and opens the sources activity from
 * the main screen. Lists and dialog counts fill from background threads, so the helpers poll with
 * await, which sleeps and advances the main looper together. filter reads the genre or country
 * dialog's counts once every row has one, and row, menu and touch scroll a station into view and
 * send touches. The bound player service is destroyed after each test.
 */
package ru.symedor.radiocent.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import ru.symedor.radiocent.R;
import ru.symedor.radiocent.domain.IFilter;
import ru.symedor.radiocent.domain.IRadioStation;
import ru.symedor.radiocent.domain.ISong;
import ru.symedor.radiocent.impl.dao.BaseDao;
import ru.symedor.radiocent.impl.player.PlayerService;
import ru.symedor.radiocent.impl.service.FactoryService;
import ru.symedor.radiocent.impl.service.PropertiesManagementService;
import ru.symedor.radiocent.impl.service.SynchronizeService;
import ru.symedor.radiocent.stub.StationFeedServer;
import ru.symedor.radiocent.view.fragment.SearchFragment;

/**
 * ModernSourcesActivity (skin 1): the search tab's filters and name search, a station's star, the favorites,
 * history and downloads tabs, the current source dialogs and the station popup menu
 */
@RunWith(RobolectricTestRunner.class)
public class ModernSourcesJobTest {

    /**
     * Key under which filter stores the count of the row whose filter id is negative, so a test
     * can remove it and compare it with the sum of the other rows.
     */
    private static final String ALL = "all";

    private final Application app = RuntimeEnvironment.getApplication();
    private final PropertiesManagementService properties = FactoryService.getInstance(app).getPropertiesMS();
    /**
     * Set only by open, so it stays null in a test that fails before then.
     */
    private ServiceController<PlayerService> player;
    /**
     * Kept so tests can pause and resume the sources screen; sources is its activity.
     */
    private ActivityController<ModernSourcesActivity> controller;
    private ModernSourcesActivity sources;

    @After
    public void stopPlayer() {
        // A test that failed before open has no bound service to destroy.
        if (player != null) {
            player.destroy();
        }
    }

    @Test
    public void theGenreAndCountryDialogsCountTheStationsOfTheOtherFilterAndFilterTheList() throws Exception {
        open();
        ListView list = list(R.id.radioList);
        // The feed server's list gives 12 stations with no filter picked.
        assertEquals(12, stations(list).size());
        Map<String, Integer> countries = filter(R.id.countryBlock, "get_country_dialog", null);
        assertEquals(12, (int) countries.remove(ALL));
        // Each station is counted under exactly one country, so the country rows add up to the
        // "all" row.
        assertEquals(12, sum(countries));

        Map<String, Integer> genres = filter(R.id.genreBlock, "get_genre_dialog", "Jazz");
        assertEquals(12, (int) genres.remove(ALL));
        assertEquals(12, sum(genres));
        // Waits until the list, header excluded, has as many stations as the Jazz row counted.
        awaitCount(list, genres.get("Jazz"));
        assertEquals(new HashSet<String>(Arrays.asList("Jazz Cafe Radio", "Night Jazz")), names(list));
        assertEquals("Genre: Jazz", text(list, R.id.genreLabel));

        // the country counts are counted again for the picked genre
        countries = filter(R.id.countryBlock, "get_country_dialog", null);
        // Any station left belongs to Jazz, so its country has at least one jazz station to pick.
        String country = stations(list).get(0).getCountryName();
        assertEquals(2, (int) countries.remove(ALL));
        assertEquals(2, sum(countries));
        filter(R.id.countryBlock, "get_country_dialog", country);
        awaitCount(list, countries.get(country));
        for (IRadioStation station : stations(list)) {
            assertEquals(country, station.getCountryName());
            assertEquals("Jazz", station.getGenreName());
        }
        assertEquals("Country: " + country, text(list, R.id.countryLabel));
    }

    @Test
    public void aNameSearchShowsTheMatchingStationsAndTheGenreCountsFollowIt() throws Exception {
        open();
        // Snapshot of the running threads, so the final check only looks at threads started after
        // it.
        Set<Thread> before = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
        ListView list = list(R.id.radioList);
        ((EditText) list.findViewById(R.id.searchText)).setText(" ROCK ");
        awaitCount(list, 2);
        assertEquals(new HashSet<String>(Arrays.asList("Rock Wave", "Metro Rock")), names(list));
        assertEquals("ROCK", properties.getCurrentNameFilter());
        Map<String, Integer> genres = filter(R.id.genreBlock, "get_genre_dialog", null);
        assertEquals(2, (int) genres.remove(ALL));
        assertEquals(2, sum(genres));
        // the closed dialog ends its count thread
        await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(thread -> !before.contains(thread)
                && thread.getClass().getName().endsWith("CountLoader$FiltersLoader")));
    }

    @Test
    public void aStarredStationIsInTheFavoritesTabWhereItPlaysAlsoAfterThePausedScreenResumesThenInTheHistoryTab() throws Exception {
        open();
        ListView list = list(R.id.radioList);
        // The bookmark block of the row for station "034252", after row has scrolled it into view.
        View star = row(list, "034252").findViewById(R.id.addBookmarkBtnBlock);
        star.performClick();
        // The star icon switches to the active drawable as soon as it is clicked, before the
        // bookmark is stored.
        assertEquals(R.drawable.ic_modern_favorite_station_active,
                shadowOf(((ImageView) star.findViewById(R.id.addBookmarkBtn)).getDrawable()).getCreatedFromResId());
        await(() -> bookmarks().contains("034252"));
        // the handler's thread asks for the upload after it has stored the bookmark
        await(() -> "add_bookmark".equals(AppStart.lastStartedService(SynchronizeService.class).getStringExtra("action")));

        tab(R.id.favoriteActionBarBtn);
        list = list(R.id.radioList);
        assertEquals("Norland Pop FM", ((IRadioStation) list.getItemAtPosition(0)).getName());
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        // Tapping the first favorite asks PlayerService to play it; the intent carries the station
        // as the "source_param" extra.
        list.performItemClick(null, 0, 0);
        Intent play = AppStart.lastStartedService(PlayerService.class);
        assertEquals("034252", ((IRadioStation) play.getParcelableExtra("source_param")).getId());
        idle();
        View current = fragment("current_source_fragment").getView();

        // the screen goes off and on again before the player answers
        controller.pause().resume();
        // The start command reaches the service only after the pause and resume, so the resumed
        // screen has to pick up the player's state.
        player.withIntent(play).startCommand(0, 1);
        await(() -> "Norland Pop FM".equals(((TextView) current.findViewById(R.id.currentSourceTitle)).getText().toString()));
        // the sources screen marks the playing station in its list
        final ListView favorites = list;
        await(() -> favorites.getChildAt(0).findViewById(R.id.playingLabel).getVisibility() == View.VISIBLE);
        current.findViewById(R.id.stopBtn).performClick();
        // The stop button sends PlayerService a request whose "action" extra is "stop".
        assertEquals("stop", AppStart.lastStartedService(PlayerService.class).getStringExtra("action"));
        tab(R.id.historyActionBarBtn);
        // After playing, the station heads the history tab.
        assertEquals("Norland Pop FM", ((IRadioStation) list(R.id.radioList).getItemAtPosition(0)).getName());
    }

    @Test
    public void aSecondTapOnTheStarRemovesTheBookmark() throws Exception {
        open();
        ListView list = list(R.id.radioList);
        row(list, "034252").findViewById(R.id.addBookmarkBtnBlock).performClick();
        await(() -> bookmarks().contains("034252"));
        // The row is looked up again, so the check uses the view the list shows after the change.
        View star = row(list, "034252").findViewById(R.id.addBookmarkBtnBlock);
        star.performClick();
        await(() -> !bookmarks().contains("034252"));
        assertEquals(R.drawable.ic_modern_favorite_station,
                shadowOf(((ImageView) star.findViewById(R.id.addBookmarkBtn)).getDrawable()).getCreatedFromResId());
        // Removing the bookmark is followed by an upload request with the "remove_bookmark"
        // action.
        await(() -> "remove_bookmark".equals(AppStart.lastStartedService(SynchronizeService.class).getStringExtra("action")));
    }

    @Test
    public void aDownloadedSongPlaysInItsDialogWhoseSeekBarFollowsAndMovesThePlayer() throws Exception {
        File records = new File(Environment.getExternalStorageDirectory(), "radiocent/records");
        records.mkdirs();
        // 30 s at the player's 128 kbit/s
        FileOutputStream out = new FileOutputStream(new File(records, "Night show.mp3"));
        // 128 kbit/s is 16000 bytes a second, so 480000 bytes make 480000 / 16000 = 30 s.
        out.write(new byte[480000]);
        out.close();
        open();
        tab(R.id.downloadActionBarBtn);
        ListView songs = list(R.id.songsList);
        songs.performItemClick(null, 0, 0);
        Intent play = AppStart.lastStartedService(PlayerService.class);
        assertEquals("Night show", ((ISong) play.getParcelableExtra("source_param")).getName());
        idle();
        View current = fragment("current_source_fragment").getView();
        controller.pause().resume();
        player.withIntent(play).startCommand(0, 1);
        await(() -> "Night show".equals(((TextView) current.findViewById(R.id.currentSongTitle)).getText().toString()));
        SeekBar seekBar = (SeekBar) current.findViewById(R.id.seekBar);
        // Progress starts to move once the song plays, and stays under 40 shortly after the start.
        await(() -> seekBar.getProgress() > 0);
        assertTrue(seekBar.getProgress() < 40);

        // the user drags the seek bar to the middle: the player goes on from there
        touch(seekBar, MotionEvent.ACTION_DOWN, seekBar.getWidth() / 2, seekBar.getHeight() / 2);
        touch(seekBar, MotionEvent.ACTION_UP, seekBar.getWidth() / 2, seekBar.getHeight() / 2);
        await(() -> seekBar.getProgress() > 52);
        assertTrue(seekBar.getProgress() < 70);
    }

    @Test
    public void aDownloadedSongShowsItsWholeLengthAlsoInAHalfHourTimeZone() throws Exception {
        File song = new File(Environment.getExternalStorageDirectory(), "radiocent/records/Long show.mp3");
        song.getParentFile().mkdirs();
        Files.write(song.toPath(), new byte[1000]);
        // The retriever reports 3905000 ms for this path: 3905 s, that is 65 min 5 s, shown as
        // "65.05".
        ShadowMediaMetadataRetriever.addMetadata(song.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "3905000");
        TimeZone zone = TimeZone.getDefault();
        // A zone with a half-hour offset; the old default is put back in finally so later tests
        // keep it.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        try {
            open();
            tab(R.id.downloadActionBarBtn);
            assertEquals("65.05", text(list(R.id.songsList), R.id.duration));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void theStationMenuSharesAndCopiesTheStationsName() throws Exception {
        open();
        ListView list = list(R.id.radioList);
        menu(list, row(list, "034252"), R.id.item_share);
        // The share item starts an ACTION_SEND activity whose text names the station.
        Intent share = shadowOf(sources).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("I am listening to Norland Pop FM on Radiocent", share.getStringExtra(Intent.EXTRA_TEXT));
        menu(list, row(list, "034252"), R.id.item_copy_name);
        assertEquals("Norland Pop FM", ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText().toString());
        // Copying also shows a toast that repeats the copied name.
        assertEquals("Copied: Norland Pop FM", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aTabLeftBeforeItsListHasLoadedDoesNotCrashTheScreen() throws Exception {
        open();
        // Parallel arrays: the loader thread named loaders[i] fills the list of tabs[i].
        int[] tabs = {R.id.downloadActionBarBtn, R.id.favoriteActionBarBtn, R.id.historyActionBarBtn};
        String[] loaders = {"Download songs Loader", "Bookmarks Loader", "History Loader"};
        for (int i = 0; i < tabs.length; i++) {
            // the list's loader hands its list to the screen only after the user has tapped another tab
            synchronized (Looper.getMainLooper().getQueue()) {
                tab(tabs[i]);
                sources.getSupportActionBar().getCustomView().findViewById(R.id.searchActionBarBtn).performClick();
            }
            // Threads are found by name and joined, so each loader has posted its result before
            // idle runs it.
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (thread.getName().equals(loaders[i])) {
                    thread.join();
                }
            }
            idle();
            // The late result must not replace the search fragment the user went back to.
            assertEquals(SearchFragment.class, sources.getSupportFragmentManager().findFragmentById(R.id.sourceFrame).getClass());
        }
    }

    // the app's first start with skin 1, then the main screen's sources button
    private void open() throws Exception {
        // The feed server runs before the app's first start.
        StationFeedServer.start();
        // Set before AppStart.run, so the first start opens ModernMainActivity.
        properties.setCurrentSkin(1);
        AppStart.run();
        player = AppStart.bindPlayer();
        // The main screen is built from the intent the app's start launched.
        Activity main = Robolectric.buildActivity(ModernMainActivity.class, shadowOf(app).getNextStartedActivity())
                .setup().get();
        main.findViewById(R.id.sourcesBtn).performClick();
        // The sources screen is built from the intent the sources button started.
        controller = Robolectric.buildActivity(ModernSourcesActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        sources = controller.get();
        idle();
    }

    private void tab(int button) {
        // Idling afterwards lets the tab's fragment change take place.
        sources.getSupportActionBar().getCustomView().findViewById(button).performClick();
        idle();
    }

    private ListView list(int id) throws InterruptedException {
        ListView list = (ListView) sources.findViewById(id);
        // Waits for an adapter and at least one laid-out row; an empty list fails the test once
        // await gives up.
        await(() -> list.getAdapter() != null && list.getChildCount() > 0);
        return list;
    }

    private Fragment fragment(String tag) {
        return sources.getSupportFragmentManager().findFragmentByTag(tag);
    }

    // opens the filter dialog, reads the count of each row once all are counted and picks the named row, if any
    private Map<String, Integer> filter(int block, String tag, String pick) throws InterruptedException {
        ListView stations = (ListView) sources.findViewById(R.id.radioList);
        // Scrolling to the top makes the header with the filter blocks a child again, so
        // findViewById can reach it.
        stations.setSelection(0);
        idle();
        stations.findViewById(block).performClick();
        idle();
        DialogFragment dialog = (DialogFragment) fragment(tag);
        ListView filters = (ListView) dialog.getDialog().findViewById(R.id.filterList);
        await(() -> {
            // Counts arrive from a background loader, so this waits until every adapter row has a
            // child view with a non-empty count.
            if (filters.getAdapter() == null || filters.getChildCount() < filters.getAdapter().getCount()) {
                return false;
            }
            for (int i = 0; i < filters.getChildCount(); i++) {
                if (((TextView) filters.getChildAt(i).findViewById(R.id.count)).getText().length() == 0) {
                    return false;
                }
            }
            return true;
        });
        Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
        for (int i = 0; i < filters.getChildCount(); i++) {
            View row = filters.getChildAt(i);
            // the first row (id -1) stands for all of them
            counts.put(((IFilter) filters.getItemAtPosition(i)).getId() < 0 ? ALL : ((TextView) row.findViewById(R.id.name)).getText().toString(),
                    Integer.valueOf(((TextView) row.findViewById(R.id.count)).getText().toString()));
        }
        // A pick that names no row clicks nothing; with a null pick the dialog is dismissed below,
        // with a name it is not.
        for (int i = 0; i < filters.getCount(); i++) {
            if (((IFilter) filters.getItemAtPosition(i)).getName().equals(pick)) {
                filters.performItemClick(filters.getChildAt(i), i, i);
            }
        }
        if (pick == null) {
            dialog.dismiss();
        }
        idle();
        return counts;
    }

    private static int sum(Map<String, Integer> counts) {
        // Used after ALL is removed, so it adds up only the real filter rows.
        int sum = 0;
        for (int count : counts.values()) {
            sum += count;
        }
        return sum;
    }

    // the stations of the search list, after its header
    private static List<IRadioStation> stations(ListView list) {
        List<IRadioStation> stations = new ArrayList<IRadioStation>();
        for (int i = list.getHeaderViewsCount(); i < list.getCount(); i++) {
            stations.add((IRadioStation) list.getItemAtPosition(i));
        }
        return stations;
    }

    private static HashSet<String> names(ListView list) {
        HashSet<String> names = new HashSet<String>();
        for (IRadioStation station : stations(list)) {
            names.add(station.getName());
        }
        return names;
    }

    /**
     * Counts only station rows; a null count, for a name missing from the map, throws when unboxed
     * to int.
     */
    private static void awaitCount(ListView list, int count) throws InterruptedException {
        await(() -> list.getCount() - list.getHeaderViewsCount() == count);
    }

    /**
     * Scrolls to the top first, so the header holding the label is a child that findViewById can
     * reach.
     */
    private static String text(ListView list, int id) {
        list.setSelection(0);
        idle();
        return ((TextView) list.findViewById(id)).getText().toString();
    }

    // the row of the station, scrolled into view
    static View row(ListView list, String id) {
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof IRadioStation && ((IRadioStation) item).getId().equals(id)) {
                list.setSelection(i);
                idle();
                return list.getChildAt(i - list.getFirstVisiblePosition());
            }
        }
        throw new AssertionError("no row of " + id);
    }

    // a long press on the row opens its popup menu, where the item is tapped
    static void menu(ListView list, View row, int item) {
        touch(list, MotionEvent.ACTION_DOWN, list.getWidth() / 2, row.getTop() + 5);
        // Advances the main looper's clock by 1 s between down and up, past the long-press
        // timeout, so the popup menu opens.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        touch(list, MotionEvent.ACTION_UP, list.getWidth() / 2, row.getTop() + 5);
        // The application's latest popup window is taken, and its content view holds the menu
        // items; an id not in it clicks nothing.
        ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < menu.getCount(); i++) {
            if (((MenuItem) menu.getItemAtPosition(i)).getItemId() == item) {
                menu.performItemClick(null, i, 0);
            }
        }
        idle();
    }

    /**
     * Reads the stored bookmarks afresh on each call, so tests can poll it while the handler's
     * thread saves them.
     */
    private List<String> bookmarks() {
        List<String> ids = new ArrayList<String>();
        for (Object station : FactoryService.getInstance(app).getRadioStationMS().getAllBookmarks()) {
            ids.add(((IRadioStation) station).getId());
        }
        return ids;
    }

    // the last request the app started the service with
    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * Tries up to 400 rounds of 25 ms, about 10 s; the last assert fails the test if the condition
     * still does not hold.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // the main loop runs on meanwhile, screen frames included
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            // The real sleep lets background threads run, and the looper's clock is advanced by
            // the same 25 ms, so timed posts fire.
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
        }
        assertTrue(condition.getAsBoolean());
    }

    private static void idle() {
        // Runs only the main-looper tasks that are already due; the clock does not move.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theGenreDialogClosedWhileItsGenresLoadDoesNotCrashTheApp() throws Exception {
        open();
        ListView list = list(R.id.radioList);
        // One-element array, so the lambda can record the loader's uncaught exception.
        Throwable[] crash = {null};
        List<Thread> loaders = new ArrayList<Thread>();
        // the genres are read only after the user has closed the dialog
        synchronized (BaseDao.class) {
            list.findViewById(R.id.genreBlock).performClick();
            idle();
            ((DialogFragment) fragment("get_genre_dialog")).dismiss();
            idle();
            // The loader thread is found by name while the lock is still held, so it cannot have
            // finished yet.
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (thread.getName().equals("Filter Loader")) {
                    thread.setUncaughtExceptionHandler((t, e) -> crash[0] = e);
                    loaders.add(thread);
                }
            }
        }
        // Only one "Filter Loader" thread is running, and it ends without an uncaught exception.
        assertEquals(1, loaders.size());
        loaders.get(0).join();
        assertEquals(null, crash[0]);
    }
}
