package ru.symedor.radiocent.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ru.symedor.radiocent.R;
import ru.symedor.radiocent.domain.IRadioStation;
import ru.symedor.radiocent.impl.player.PlayerService;
import ru.symedor.radiocent.impl.player.PlayerUtils;
import ru.symedor.radiocent.stub.StationFeedServer;

/**
 * The classic main screen (skin 0): browsing the station list with the filter panel, and playing from it
 */
@RunWith(RobolectricTestRunner.class)
public class ClassicBrowseAndPlayJobTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity main;
    private ServiceController<PlayerService> player;
    private ListView stations;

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
    public void theListShowsTheStationsAndTheFilterPanelNarrowsThemByCountryAndGenre() throws Exception {
        start();
        View first = row(stations.getHeaderViewsCount());
        assertEquals("Norland Pop FM", text(first, R.id.title));
        assertEquals("Pop / Norland", text(first, R.id.genre));
        assertEquals("128kbps", text(first, R.id.bitrate));
        assertEquals(12, names().size());

        shadowOf(main).clickMenuItem(R.id.filters_menu_item);
        ListView countries = pick(R.id.all_countries_btn, R.id.all_countries_list, -1);
        assertEquals(Arrays.asList("All Countries 12", "Estovia 4", "Meridia 3"), counts(countries));
        pick(R.id.all_countries_btn, R.id.all_countries_list, 3);
        assertNames("Norland Pop FM", "Rock Wave", "City News 24");
        assertEquals("Norland", text(main.getWindow().getDecorView(), R.id.all_countries_btn));
        // the genres are counted within Norland
        ListView genres = pick(R.id.all_genres_btn, R.id.all_genres_list, -1);
        assertEquals(Arrays.asList("All Genres 3", "Classical 0", "Jazz 0"), counts(genres));
        pick(R.id.all_genres_btn, R.id.all_genres_list, 4);
        assertNames("Norland Pop FM");
        // the first entries, "all", reset each filter
        pick(R.id.all_countries_btn, R.id.all_countries_list, 0);
        assertNames("Norland Pop FM", "Sunny Hits", "Coast FM", "Pop Express");
        assertEquals(main.getString(R.string.all_countries), text(main.getWindow().getDecorView(), R.id.all_countries_btn));
        pick(R.id.all_genres_btn, R.id.all_genres_list, 0);
        assertEquals(12, names().size());
    }

    @Test
    public void aSearchFindsStationsByPartOfTheNameAndAnEmptyOneBringsBackTheFilters() throws Exception {
        start();
        shadowOf(main).clickMenuItem(R.id.filters_menu_item);
        pick(R.id.all_countries_btn, R.id.all_countries_list, 3);
        assertNames("Norland Pop FM", "Rock Wave", "City News 24");
        ((EditText) main.findViewById(R.id.search_text)).setText("JAZZ ");
        main.findViewById(R.id.search_by_name_btn).performClick();
        // the whole list is searched
        assertNames("Jazz Cafe Radio", "Night Jazz");
        assertEquals(main.getString(R.string.all_countries), text(main.getWindow().getDecorView(), R.id.all_countries_btn));
        main.findViewById(R.id.remove_btn).performClick();
        assertEquals("", text(main.getWindow().getDecorView(), R.id.search_text));
        assertNames("Norland Pop FM", "Rock Wave", "City News 24");
        assertEquals("Norland", text(main.getWindow().getDecorView(), R.id.all_countries_btn));
    }

    @Test
    public void aStationPlaysWithItsSongTitleAndTimerAnotherBitrateIsPickedAndStopStops() throws Exception {
        final List<String> played = new ArrayList<String>();
        start();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("play".equals(intent.getStringExtra("action"))) {
                    played.add(((IRadioStation) intent.getParcelableExtra("source_param")).getUrl());
                }
            }
        }, new IntentFilter("ru.symedor.radiocent.MainActivity"));
        final TextView title = (TextView) main.findViewById(R.id.titleSource);
        final List<String> shown = new ArrayList<String>();
        title.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            public void afterTextChanged(Editable s) {
                shown.add(s.toString());
            }
        });
        ToggleButton play = (ToggleButton) main.findViewById(R.id.play_btn);
        stations.performItemClick(null, stations.getHeaderViewsCount(), 0);
        deliver();
        await(title, "Aurora Lane - Northern Lights");
        assertEquals(Arrays.asList("Norland Pop FM", "Aurora Lane - Northern Lights"),
                shown.subList(shown.indexOf("Norland Pop FM"), shown.size()));
        assertTrue(play.isChecked());
        Chronometer timer = (Chronometer) main.findViewById(R.id.timer);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("00:02", timer.getText().toString());

        // the playing row offers the feed's bitrates, the one playing checked
        View row = row(stations.getHeaderViewsCount());
        assertEquals(View.VISIBLE, row.findViewById(R.id.select_bitrate_btn).getVisibility());
        row.findViewById(R.id.select_bitrate_btn).performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView bitrates = dialog.getListView();
        assertEquals("128 kbps", ((CheckedTextView) bitrates.getChildAt(0)).getText().toString());
        assertTrue(((CheckedTextView) bitrates.getChildAt(0)).isChecked());
        assertEquals("64 kbps", ((CheckedTextView) bitrates.getChildAt(1)).getText().toString());
        tap(bitrates.getChildAt(1));
        bitrates.performItemClick(bitrates.getChildAt(1), 1, 1);
        assertFalse(dialog.isShowing());
        deliver();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return played.contains("http://stream.station-feed.example/stream/101/64");
            }
        });
        await(title, "Aurora Lane - Northern Lights");

        play.performClick();
        deliver();
        await(title, "");
        assertFalse(play.isChecked());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("00:00", timer.getText().toString());
    }

    @Test
    public void aStationWhoseStreamsFailShowsTheNetworkError() throws Exception {
        start();
        // Pop Express, the last one, is off the air
        stations.performItemClick(null, stations.getHeaderViewsCount() + 11, 0);
        deliver();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return main.getString(R.string.network_error).equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertEquals("", text(main.getWindow().getDecorView(), R.id.titleSource));
    }

    // the app's start: the splash opens MainActivity, whose bindService gets PlayerService's binder; the network is up
    private void start() throws Exception {
        AppStart.run();
        player = Robolectric.buildService(PlayerService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlayerService.class),
                player.get().onBind(null));
        main = Robolectric.buildActivity(MainActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        // the system's part: the window is on screen (Robolectric leaves it GONE, and a Chronometer then does not tick)
        main.getWindow().getDecorView().dispatchWindowVisibilityChanged(View.VISIBLE);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        stations = (ListView) main.findViewById(R.id.radio_list);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return stations.getChildCount() > 2;
            }
        });
    }

    // opens a filter list with its button (unless open) and, unless position is -1, picks that entry
    private ListView pick(int button, int listId, int position) throws Exception {
        final ListView list = (ListView) main.findViewById(listId);
        if (list.getVisibility() != View.VISIBLE) {
            main.findViewById(button).performClick();
        }
        assertEquals(View.VISIBLE, list.getVisibility());
        if (position >= 0) {
            list.performItemClick(null, position, position);
            idle();
            assertEquals(View.INVISIBLE, list.getVisibility());
        }
        return list;
    }

    // "name count" of the shown rows of a filter list, once CountLoader has counted them
    private List<String> counts(final ListView list) throws Exception {
        final List<String> rows = new ArrayList<String>();
        await(new Callable<Boolean>() {
            public Boolean call() {
                rows.clear();
                for (int i = 0; i < list.getChildCount(); i++) {
                    String count = text(list.getChildAt(i), R.id.count);
                    if (count.isEmpty()) {
                        return false;
                    }
                    rows.add(text(list.getChildAt(i), R.id.name) + " " + count);
                }
                return true;
            }
        });
        return rows;
    }

    private void assertNames(String... expected) throws Exception {
        final List<String> names = Arrays.asList(expected);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return names.equals(names());
            }
        });
    }

    private View row(int position) {
        return stations.getChildAt(position - stations.getFirstVisiblePosition());
    }

    private List<String> names() {
        List<String> names = new ArrayList<String>();
        for (int i = stations.getHeaderViewsCount(); i < stations.getCount(); i++) {
            Object station = stations.getItemAtPosition(i);
            if (station != null) {
                names.add(((IRadioStation) station).getName());
            }
        }
        return names;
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

    private static void await(final TextView view, final String text) throws Exception {
        await(new Callable<Boolean>() {
            public Boolean call() {
                return text.equals(view.getText().toString());
            }
        });
        assertEquals(text, view.getText().toString());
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

    // a finger put on the view and lifted
    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(now, now, action, 1, 1, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
