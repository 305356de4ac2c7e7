/*
 * Robolectric tests drive the classic main screen through ClassicScreen against a stub station
 * feed that is started once for the class. They check the rows of the station list, the filter
 * panel's counts and narrowing, search by name, playback with its song title, timer and bitrate
 * switch, a failing stream's error toast, and the history dialog. Each test calls start() to build
 * a fresh ClassicScreen and caches its activity and station list in fields, and close() stops the
 * player after each test. The helpers pick, counts, names and assertNames poll through
 * ClassicScreen.await, which idles the main looper between checks, because loaders and the player
 * work on other threads.
 */
package ru.symedor.radiocent.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.symedor.radiocent.view.ClassicScreen.await;
import static ru.symedor.radiocent.view.ClassicScreen.idle;
import static ru.symedor.radiocent.view.ClassicScreen.row;
import static ru.symedor.radiocent.view.ClassicScreen.text;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ru.symedor.radiocent.R;
import ru.symedor.radiocent.domain.IRadioStation;
import ru.symedor.radiocent.impl.service.FactoryService;
import ru.symedor.radiocent.service.IRadioStationManagementService;
import ru.symedor.radiocent.stub.StationFeedServer;

/**
 * The classic main screen (skin 0): browsing the station list with the filter panel, playing from it, the history
 */
@RunWith(RobolectricTestRunner.class)
public class ClassicBrowseAndPlayJobTest {

    /**
     * Stays null until start() runs, so close() has nothing to stop when a test fails before
     * building the screen.
     */
    private ClassicScreen screen;
    private MainActivity main;
    private ListView stations;

    @BeforeClass
    public static void feed() throws Exception {
        // the first song title stays while the checks wait for it, even on a slow machine
        System.setProperty("feed.titlePeriod", "60000");
        // The server starts once for the whole class, after the title period property is already
        // set.
        StationFeedServer.start();
    }

    @After
    public void close() {
        // Guards against a test that threw before start() assigned the screen.
        if (screen != null) {
            screen.close();
        }
    }

    @Test
    public void theListShowsTheStationsAndTheFilterPanelNarrowsThemByCountryAndGenre() throws Exception {
        start();
        // Header views take the first list positions, so the first station sits at
        // getHeaderViewsCount().
        View first = row(stations, stations.getHeaderViewsCount());
        assertEquals("Norland Pop FM", text(first, R.id.title));
        assertEquals("Pop / Norland", text(first, R.id.genre));
        assertEquals("128kbps", text(first, R.id.bitrate));
        // The feed's full list holds 12 stations, which is the count the later resets must bring
        // back.
        assertEquals(12, names().size());

        shadowOf(main).clickMenuItem(R.id.filters_menu_item);
        // Position -1 only opens the country list; counts() then waits until every shown row has
        // its number.
        ListView countries = pick(R.id.all_countries_btn, R.id.all_countries_list, -1);
        // Only the rows the list has laid out as children are read, so entries further down, such
        // as Norland at position 3, are not in this list.
        assertEquals(Arrays.asList("All Countries 12", "Estovia 4", "Meridia 3"), counts(countries));
        // Position 3 is Norland, as the button text asserted below confirms.
        pick(R.id.all_countries_btn, R.id.all_countries_list, 3);
        assertNames("Norland Pop FM", "Rock Wave", "City News 24");
        assertEquals("Norland", screen.text(R.id.all_countries_btn));
        // the genres are counted within Norland
        ListView genres = pick(R.id.all_genres_btn, R.id.all_genres_list, -1);
        // Norland has three stations, so All Genres shows 3, and genres with none of them show 0.
        assertEquals(Arrays.asList("All Genres 3", "Classical 0", "Jazz 0"), counts(genres));
        // Genre entry 4 together with Norland leaves only the pop station.
        pick(R.id.all_genres_btn, R.id.all_genres_list, 4);
        assertNames("Norland Pop FM");
        // the first entries, "all", reset each filter
        pick(R.id.all_countries_btn, R.id.all_countries_list, 0);
        // Resetting only the country keeps the genre filter, so the four pop stations of every
        // country remain.
        assertNames("Norland Pop FM", "Sunny Hits", "Coast FM", "Pop Express");
        assertEquals(main.getString(R.string.all_countries), screen.text(R.id.all_countries_btn));
        pick(R.id.all_genres_btn, R.id.all_genres_list, 0);
        // With both filters back at "all", all 12 stations return once the list reloads.
        await(() -> names().size() == 12);
    }

    @Test
    public void leavingTheScreenEndsTheFilterListsCountThread() throws Exception {
        // Threads alive before the screen exists are taken off later, so only the screen's new
        // threads are left.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        start();
        shadowOf(main).clickMenuItem(R.id.filters_menu_item);
        counts(pick(R.id.all_countries_btn, R.id.all_countries_list, -1));
        List<Thread> counters = new ArrayList<Thread>(Thread.getAllStackTraces().keySet());
        counters.removeAll(before);
        // Keeps only the nested FiltersLoader threads of CountLoader, the ones counting filter
        // entries.
        counters.removeIf(thread -> !thread.getClass().getName().endsWith("CountLoader$FiltersLoader"));
        // The counting thread is still alive after its counts are shown, so the test can check
        // that leaving the screen ends it.
        assertFalse(counters.isEmpty());
        // Drives the activity through pause, stop and destroy in the order the system uses when
        // the screen is left.
        screen.controller.pause().stop().destroy();
        await(() -> counters.stream().noneMatch(Thread::isAlive));
    }

    @Test
    public void aSearchFindsStationsByPartOfTheNameAndAnEmptyOneBringsBackTheFilters() throws Exception {
        start();
        shadowOf(main).clickMenuItem(R.id.filters_menu_item);
        pick(R.id.all_countries_btn, R.id.all_countries_list, 3);
        assertNames("Norland Pop FM", "Rock Wave", "City News 24");
        ((EditText) main.findViewById(R.id.search_text)).setText("JAZZ ");
        // The expected result requires the match to ignore case and the trailing blank in "JAZZ ".
        main.findViewById(R.id.search_by_name_btn).performClick();
        // the whole list is searched
        assertNames("Jazz Cafe Radio", "Night Jazz");
        // A search replaces the country filter, so the button goes back to its "all" label.
        assertEquals(main.getString(R.string.all_countries), screen.text(R.id.all_countries_btn));
        // Clearing the search empties the field and brings back the Norland filter that was active
        // before it.
        main.findViewById(R.id.remove_btn).performClick();
        assertEquals("", screen.text(R.id.search_text));
        assertNames("Norland Pop FM", "Rock Wave", "City News 24");
        assertEquals("Norland", screen.text(R.id.all_countries_btn));
    }

    @Test
    public void aStationPlaysWithItsSongTitleAndTimerAnotherBitrateIsPickedAndStopStops() throws Exception {
        start();
        List<String> addresses = new ArrayList<String>();
        // Records the stream address of every "play" event the screen broadcasts, so the bitrate
        // switch can be checked by its URL.
        screen.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("play".equals(intent.getStringExtra("action"))) {
                    addresses.add(((IRadioStation) intent.getParcelableExtra("source_param")).getUrl());
                }
            }
        }, new IntentFilter("ru.symedor.radiocent.MainActivity"));
        List<String> shown = new ArrayList<String>();
        ((TextView) main.findViewById(R.id.titleSource)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            public void afterTextChanged(Editable s) {
                shown.add(s.toString());
            }
        });
        // A null view is enough for the list's click listener; the position picks the first
        // station.
        stations.performItemClick(null, stations.getHeaderViewsCount(), 0);
        // Hands PlayerService the intents the click started, as the system would.
        screen.deliver();
        screen.awaitText(R.id.titleSource, "Aurora Lane - Northern Lights");
        // From the first showing of the station name on, only the name and then the song title may
        // appear, with nothing between or after them.
        assertEquals(Arrays.asList("Norland Pop FM", "Aurora Lane - Northern Lights"),
                shown.subList(shown.indexOf("Norland Pop FM"), shown.size()));
        ToggleButton play = (ToggleButton) main.findViewById(R.id.play_btn);
        assertTrue(play.isChecked());
        // the timer runs (its base comes from the player's own clock, so the exact count varies)
        String started = screen.text(R.id.timer);
        // Advancing the looper clock two seconds makes the chronometer tick; ClassicScreen made
        // the window visible for this.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNotEquals(started, screen.text(R.id.timer));

        // the playing row offers the feed's bitrates, the one playing checked
        View bitrate = row(stations, stations.getHeaderViewsCount()).findViewById(R.id.select_bitrate_btn);
        assertEquals(View.VISIBLE, bitrate.getVisibility());
        bitrate.performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView bitrates = dialog.getListView();
        // The first entry is the 128 kbps stream that the row showed while playing, so it is the
        // checked one.
        assertEquals("128 kbps", ((CheckedTextView) bitrates.getChildAt(0)).getText().toString());
        assertTrue(((CheckedTextView) bitrates.getChildAt(0)).isChecked());
        assertEquals("64 kbps", ((CheckedTextView) bitrates.getChildAt(1)).getText().toString());
        // A real touch goes to the row before the item click picks index 1, the 64 kbps stream.
        tap(bitrates.getChildAt(1));
        bitrates.performItemClick(bitrates.getChildAt(1), 1, 1);
        // Picking a bitrate closes the dialog on its own.
        assertFalse(dialog.isShowing());
        screen.deliver();
        // Waits for the new play event, whose address ends with the chosen bitrate, /64.
        await(() -> addresses.contains("http://stream.station-feed.example/stream/101/64"));
        // The song title is shown again after the stream switch.
        screen.awaitText(R.id.titleSource, "Aurora Lane - Northern Lights");

        // Pressing the checked play toggle stops playback.
        play.performClick();
        screen.deliver();
        screen.awaitText(R.id.titleSource, "");
        assertFalse(play.isChecked());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // After the stop, the timer reads 00:00 and stays there even when the clock advances.
        assertEquals("00:00", screen.text(R.id.timer));
    }

    @Test
    public void aStationWhoseStreamsFailShowsTheNetworkError() throws Exception {
        start();
        // Pop Express, the last one, is off the air
        stations.performItemClick(null, stations.getHeaderViewsCount() + 11, 0);
        screen.deliver();
        // The failing streams end in the network error toast; the loop waits for it because the
        // player reports from another thread.
        await(() -> main.getString(R.string.network_error).equals(ShadowToast.getTextOfLatestToast()));
        // the player's stop may reach the screen after its error
        screen.awaitText(R.id.titleSource, "");
    }

    @Test
    public void theHistoryListsThePlayedStationsNewestFirstAndPlaysOne() throws Exception {
        start();
        // Rock Wave was played before
        IRadioStationManagementService radioMS = FactoryService.getInstance(main).getRadioStationMS();
        radioMS.addHistory(radioMS.getRadioStationById("034251"));
        // Keeps the two history entries apart in time so the newest-first order is fixed.
        Thread.sleep(10);
        stations.performItemClick(null, stations.getHeaderViewsCount(), 0);
        screen.deliver();
        screen.awaitText(R.id.titleSource, "Aurora Lane - Northern Lights");

        ListView navigation = (ListView) main.findViewById(R.id.navigation_list);
        // Navigation entry 5 opens the history dialog.
        navigation.performItemClick(navigation.getChildAt(5), 5, 5);
        idle();
        ListView history = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The history rows load after the dialog opens, so the test waits for both rows.
        await(() -> history.getChildCount() == 2);
        assertEquals("Norland Pop FM", text(history.getChildAt(0), R.id.title));
        assertEquals("Rock Wave", text(history.getChildAt(1), R.id.title));
        assertEquals("Rock / Norland", text(history.getChildAt(1), R.id.genre));
        // Clicking the older entry plays Rock Wave.
        history.performItemClick(history.getChildAt(1), 1, 1);
        screen.deliver();
        // Rock Wave is the second station row in the main list.
        int rockWave = stations.getHeaderViewsCount() + 1;
        await(() -> row(stations, rockWave).findViewById(R.id.playing_label).getVisibility() == View.VISIBLE);
        // Only the playing row shows the label, so it is gone from Norland Pop FM.
        assertEquals(View.GONE, row(stations, rockWave - 1).findViewById(R.id.playing_label).getVisibility());
    }

    private void start() throws Exception {
        screen = new ClassicScreen();
        main = screen.main;
        stations = screen.stations;
    }

    // opens a filter list with its button (unless open) and, unless position is -1, picks that entry
    private ListView pick(int button, int listId, int position) {
        ListView list = (ListView) main.findViewById(listId);
        // The button is clicked only while the list is hidden, so a list that is already open
        // stays open.
        if (list.getVisibility() != View.VISIBLE) {
            main.findViewById(button).performClick();
        }
        assertEquals(View.VISIBLE, list.getVisibility());
        if (position >= 0) {
            // The position doubles as the id; a null view is enough for the list's listener.
            list.performItemClick(null, position, position);
            idle();
            // A pick hides the list as INVISIBLE, not GONE.
            assertEquals(View.INVISIBLE, list.getVisibility());
        }
        return list;
    }

    // "name count" of the shown rows of a filter list, once CountLoader has counted them
    private static List<String> counts(ListView list) throws Exception {
        List<String> rows = new ArrayList<String>();
        // The rows are collected again on each poll because the counts arrive later.
        await(() -> {
            rows.clear();
            for (int i = 0; i < list.getChildCount(); i++) {
                rows.add(text(list.getChildAt(i), R.id.name) + " " + text(list.getChildAt(i), R.id.count));
            }
            // An empty result means no rows are laid out yet; the pattern finds a blank count, for
            // example "[All Countries , Estovia 4]" has a space before a comma, so the wait goes
            // on.
            return !rows.isEmpty() && !rows.toString().matches(".* [,\\]].*");
        });
        return rows;
    }

    private void assertNames(String... expected) throws Exception {
        await(() -> Arrays.asList(expected).equals(names()));
    }

    private List<String> names() {
        List<String> names = new ArrayList<String>();
        // after the stations comes the adapter's empty "more" row
        for (int i = stations.getHeaderViewsCount(); i < stations.getCount() - 1; i++) {
            // getItemAtPosition counts the header views too, so the same positions as the rows are
            // used.
            names.add(((IRadioStation) stations.getItemAtPosition(i)).getName());
        }
        return names;
    }

    // a finger put on the view and lifted
    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // Down and up go to point (1, 1) in the view's own coordinates, both at the same
            // moment, which makes a short tap.
            MotionEvent event = MotionEvent.obtain(now, now, action, 1, 1, 0);
            view.dispatchTouchEvent(event);
            // Returns the event to MotionEvent's pool once it has been dispatched.
            event.recycle();
        }
    }
}
