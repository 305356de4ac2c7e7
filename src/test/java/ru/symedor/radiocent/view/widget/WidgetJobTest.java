/*
 * Drives the home-screen widget under Robolectric along the routes the launcher and the system
 * use. The shadow AppWidgetManager creates the widget. The bookmarks list is filled from
 * BookmarkWidgetService's factory, clicks go to the widget's own views, and now-playing text
 * arrives as broadcasts with the widget action. setUp starts StationFeedServer, runs AppStart and
 * creates PlayerService before the widget exists, and tearDown stops and destroys that service.
 * Later effects are awaited by waitFor, which idles the main looper between polls, while
 * widgetBroadcast idles it once so the receiver has run before the check.
 */
package ru.symedor.radiocent.view.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import ru.symedor.radiocent.R;
import ru.symedor.radiocent.impl.domain.Song;
import ru.symedor.radiocent.impl.player.PlayerService;
import ru.symedor.radiocent.impl.service.FactoryService;
import ru.symedor.radiocent.service.IRadioStationManagementService;
import ru.symedor.radiocent.stub.StationFeedServer;
import ru.symedor.radiocent.view.AppStart;

/**
 * The home screen widget as the launcher shows it: its bookmarks list, a tap on a station, its play/stop button and
 * the now-playing lines that follow PlayerService's broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetJobTest {

    private Application app;
    private IRadioStationManagementService radioMS;
    /**
     * Created in setUp and destroyed in tearDown; passed to AppStart.deliver after each click that
     * should reach the player.
     */
    private ServiceController<PlayerService> player;
    private AppWidgetManager widgets;
    /**
     * Id the shadow manager returned for the widget made in setUp; every widgetView lookup and the
     * bookmark service intent use it.
     */
    private int widgetId;

    @Before
    public void setUp() throws Exception {
        StationFeedServer.start();
        AppStart.run();
        app = RuntimeEnvironment.getApplication();
        radioMS = FactoryService.getInstance(app).getRadioStationMS();
        player = Robolectric.buildService(PlayerService.class).create();
        widgets = AppWidgetManager.getInstance(app);
        // the launcher's part: the user puts the widget on the home screen
        widgetId = shadowOf(widgets).createWidget(RadiocentWidgetProvider.class, R.layout.widget_layout);
    }

    @After
    public void tearDown() {
        // Sends the player the stop action as a start command, then destroys the service, so each
        // test ends with it stopped.
        player.withIntent(new Intent(app, PlayerService.class).putExtra("action", "stop")).startCommand(0, 1).destroy();
    }

    @Test
    public void aTappedBookmarkPlaysItsSongsShowAndTheButtonStopsAndPlaysItAgain() throws Exception {
        // Two bookmarks, so the count check shows both reach the factory; their order in the list
        // is not assumed.
        radioMS.addBookmark(radioMS.getRadioStationById("034250"));
        radioMS.addBookmark(radioMS.getRadioStationById("034252"));
        ListView list = showBookmarks();
        assertEquals(2, list.getCount());
        // Picks whichever of the two rows has the title Norland Pop FM, for example 1 when row 0
        // holds the other station; the same index is passed below as position and id.
        int row = ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().equals("Norland Pop FM") ? 0 : 1;
        assertEquals("128kbps", ((TextView) list.getChildAt(row).findViewById(R.id.bitrate)).getText().toString());
        list.performItemClick(list.getChildAt(row), row, row);
        AppStart.deliver(player);
        // The song line comes later, through the player, so it is polled; the station line and the
        // stop image are checked only after it shows.
        waitFor(R.id.current_source_meta, "Aurora Lane - Northern Lights");
        assertEquals("Norland Pop FM", text(R.id.current_source_title));
        assertEquals(R.drawable.stop, playButtonImage());

        widgetView(R.id.play_btn).performClick();
        AppStart.deliver(player);
        // After stop the meta line empties; the button then shows the play image.
        waitFor(R.id.current_source_meta, "");
        assertEquals(R.drawable.play, playButtonImage());
        // the button now plays the last station again
        widgetView(R.id.play_btn).performClick();
        AppStart.deliver(player);
        waitFor(R.id.current_source_meta, "Aurora Lane - Northern Lights");
    }

    @Test
    public void theNowPlayingLinesShowTheLoadingAStationWithoutTitlesAndASong() throws Exception {
        // Each broadcast is checked right after widgetBroadcast idles the looper, with no polling,
        // so the receiver must update the views on the main thread.
        widgetBroadcast(new Intent().putExtra("action", "connection"));
        assertEquals("Connecting…", text(R.id.current_source_meta));
        widgetBroadcast(new Intent().putExtra("action", "load"));
        assertEquals("Loading…", text(R.id.current_source_meta));
        // a station that sends no song title shows its own name; a meta change without a source is dropped
        widgetBroadcast(new Intent().putExtra("action", "change_meta")
                .putExtra("source_param", (Parcelable) radioMS.getRadioStationById("034251")));
        assertEquals("Rock Wave", text(R.id.current_source_meta));
        widgetBroadcast(new Intent().putExtra("action", "change_meta").putExtra("meta_info", "Other"));
        assertEquals("Rock Wave", text(R.id.current_source_title));
        // a recorded song has no station line
        widgetBroadcast(new Intent().putExtra("action", "play").putExtra("source_param", (Parcelable) new Song("Song", null, null, 0L)));
        assertEquals("", text(R.id.current_source_title));
        assertEquals("Song", text(R.id.current_source_meta));
    }

    @Test
    public void aSecondWidgetOnTheHomeScreenStartsNoSecondWorkerThread() {
        // Counted before the second widget exists; the test needs only that the count does not
        // grow, whatever it starts at.
        long workers = workers();
        // the system makes a new provider for it, as for every broadcast
        shadowOf(widgets).createWidget(RadiocentWidgetProvider.class, R.layout.widget_layout);
        assertEquals(workers, workers());
    }

    private static long workers() {
        // Threads are matched by exact name across the whole JVM, so the count includes any live
        // thread with that name.
        return Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread.getName().equals("WeatherWidgetProvider-worker")).count();
    }

    // The launcher's part: it binds BookmarkWidgetService for the widget's list and shows the rows of its factory
    private ListView showBookmarks() {
        ListView list = (ListView) widgetView(R.id.bookmarks_list);
        // The widget id extra is what the system puts on the intent when it binds the service for
        // a collection.
        Intent intent = new Intent(app, BookmarkWidgetService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // The factory is taken from a service built with the same intent it is asked for.
        final RemoteViewsService.RemoteViewsFactory factory = Robolectric.buildService(BookmarkWidgetService.class, intent)
                .create().get().onGetViewFactory(intent);
        // onCreate runs before any getCount or getViewAt, the order the factory lifecycle expects.
        factory.onCreate();
        // Stands in for the launcher's adapter; getItem is never needed, so it gives null.
        list.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return factory.getCount();
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return factory.getItemId(position);
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                RemoteViews row = factory.getViewAt(position);
                // Marks each row as a collection child before it is inflated into the list.
                row.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
                return row.apply(app, parent);
            }
        });
        // A ListView makes its child rows only on layout, so without measure and layout at 480 by
        // 800 getChildAt would give null.
        View widget = shadowOf(widgets).getViewFor(widgetId);
        widget.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        widget.layout(0, 0, 480, 800);
        return list;
    }

    // Sends the widget what PlayerService sends it
    private void widgetBroadcast(Intent intent) {
        // The action is set here, so callers pass only the extras.
        app.sendBroadcast(intent.setAction("ru.symedor.radiocent.widget"));
        // Runs the queued receiver before returning.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View widgetView(int id) {
        return shadowOf(widgets).getViewFor(widgetId).findViewById(id);
    }

    private String text(int id) {
        return ((TextView) widgetView(id)).getText().toString();
    }

    private int playButtonImage() {
        // The resource id the shown drawable was created from, compared with R.drawable.stop or
        // R.drawable.play.
        return shadowOf(((ImageView) widgetView(R.id.play_btn)).getDrawable()).getCreatedFromResId();
    }

    private void waitFor(int id, String text) throws InterruptedException {
        // At most 200 polls of 50 ms, about 10 seconds; each poll idles the main looper so pending
        // broadcasts are delivered.
        for (int i = 0; i < 200 && !text(id).equals(text); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Asserted after the loop so a timeout fails with the last text shown.
        assertEquals(text, text(id));
    }
}
