/*
 * Inflates each layout in LAYOUTS under AppTheme and checks that every listed id finds a view of
 * its paired class. Failures are reported as "layout/id is a <view>". A second test checks the
 * structure the code depends on: the drawer's gravity, the TabHost children, the equalizer tags
 * read as band numbers, and the widget layouts built through RemoteViews. A third builds
 * SettingsActivity and checks the Preference subclass behind each key, and that every rec_mode
 * value names a RecMode constant. The table rows and the widget check both go through assertViews,
 * so they use the same lookup and the same failure message.
 */
package ru.symedor.radiocent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.obnolio.viewcommons.views.VerticalSeekBar;
import ru.obnolio.viewcommons.views.draglistview.DragSortListView;
import ru.obnolio.viewcommons.views.wheel.WheelView;
import ru.symedor.radiocent.impl.player.RecMode;
import ru.symedor.radiocent.view.SettingsActivity;

/**
 * Each layout inflates in the app's theme with the views its code looks up, of the classes the code casts them to.
 */
@RunWith(RobolectricTestRunner.class)
public class LayoutsInflateTest {

    // layout, then pairs of id and class
    private static final Object[][] LAYOUTS = {
        {R.layout.main, R.id.bannerBlock, LinearLayout.class, R.id.filter, LinearLayout.class, R.id.content, LinearLayout.class,
            R.id.pager, ViewPager.class, R.id.header, LinearLayout.class, R.id.play_btn, ToggleButton.class,
            R.id.play_btn_wrapper, LinearLayout.class, R.id.rec_btn, ToggleButton.class, R.id.rec_btn_wrapper, LinearLayout.class,
            R.id.titleSource, TextView.class, R.id.progress_current_source, SeekBar.class, R.id.timer, Chronometer.class,
            R.id.navigation_list, ListView.class},
        {R.layout.filters, R.id.all_countries_btn, TextView.class, R.id.all_countries_list, ListView.class,
            R.id.all_genres_btn, TextView.class, R.id.all_genres_list, ListView.class, R.id.remove_btn, ImageView.class,
            R.id.search_by_name_btn, ImageView.class, R.id.search_by_name_btn_wrapper, LinearLayout.class, R.id.search_text, EditText.class},
        {R.layout.tab_indicator, R.id.tab_indicator_img, ImageView.class, R.id.tab_indicator_title, TextView.class},
        {R.layout.navigation_menu_item, R.id.icon, ImageView.class, R.id.item_text, TextView.class},
        {R.layout.radio_fragment_layout, R.id.radio_list, DragSortListView.class, R.id.waiting, RelativeLayout.class},
        {R.layout.bookmark_fragment_layout, R.id.bookmarks_list, ListView.class, R.id.waiting, RelativeLayout.class},
        {R.layout.song_fragment_layout, R.id.songs_list, ListView.class, R.id.waiting, RelativeLayout.class},
        {R.layout.radio_list_item, R.id.row_index, TextView.class, R.id.title, TextView.class, R.id.bitrate, TextView.class,
            R.id.genre, TextView.class, R.id.add_bookmark_btn, ImageView.class, R.id.add_bookmark_btn_wrapper, LinearLayout.class,
            R.id.playing_label, ImageView.class, R.id.select_bitrate_btn, Button.class, R.id.show_more_stations, LinearLayout.class},
        {R.layout.bookmark_list_item, R.id.bookmark_list_item, View.class, R.id.row_index, TextView.class, R.id.title, TextView.class,
            R.id.bitrate, TextView.class, R.id.genre, TextView.class, R.id.playing_label, ImageView.class,
            R.id.select_bitrate_btn, Button.class},
        {R.layout.song_list_item, R.id.row_index, TextView.class, R.id.title, TextView.class, R.id.duration, TextView.class,
            R.id.playing_label, ImageView.class},
        {R.layout.filter_list_item, R.id.name, TextView.class, R.id.count, TextView.class},
        {R.layout.context_item, R.id.item_img, ImageView.class, R.id.item_title, TextView.class},
        {R.layout.bitrate_item_layout, R.id.bitrateValue, TextView.class},
        {R.layout.about_layout, R.id.logo, View.class, R.id.site, View.class, R.id.version, TextView.class},
        {R.layout.alarm_activity_layout, R.id.currentSongTitle, TextView.class, R.id.currentSourceTitle, TextView.class},
        {R.layout.alarm_dialog_layout, R.id.alarm_on_off, ToggleButton.class, R.id.alarm_source_title, TextView.class,
            R.id.hours, WheelView.class, R.id.mins, WheelView.class},
        {R.layout.sleep_dialog_layout, R.id.hour, WheelView.class, R.id.mins, WheelView.class},
        {R.layout.loader_layout, R.id.loadingActionLabel, TextView.class, R.id.loadAppLabel, TextView.class},
        {R.layout.current_net_source_fragment_layout, R.id.currentSourceTitle, TextView.class, R.id.currentSongTitle, TextView.class,
            R.id.timer, Chronometer.class, R.id.playBtn, View.class, R.id.stopBtn, View.class},
        {R.layout.current_downloaded_source_fragment_layout, R.id.currentSongTitle, TextView.class, R.id.timer, Chronometer.class,
            R.id.seekBar, SeekBar.class, R.id.playBtn, View.class, R.id.stopBtn, View.class},
        {R.layout.equalizer_layout, R.id.eq2, VerticalSeekBar.class, R.id.eq3, VerticalSeekBar.class, R.id.eq4, VerticalSeekBar.class,
            R.id.eq5, VerticalSeekBar.class, R.id.eq6, VerticalSeekBar.class, R.id.eq8, VerticalSeekBar.class,
            R.id.reverb, SeekBar.class, R.id.spinnerPresets, Spinner.class},
        {R.layout.update_stations_dialog_layout, R.id.questionBlock, View.class, R.id.okBtn, View.class, R.id.cancelBtn, View.class,
            R.id.progressBlock, View.class, R.id.progressBar, ProgressBar.class, R.id.progressLabel, TextView.class},
        {R.layout.timer_layout, android.R.id.tabhost, TabHost.class, R.id.timerTimePicker, TimePicker.class,
            R.id.timerStatus, TextView.class, R.id.enableTimer, View.class, R.id.disableTimer, View.class,
            R.id.alarmTimePicker, TimePicker.class, R.id.alarmStatus, TextView.class, R.id.alarmSource, TextView.class,
            R.id.enableAlarm, View.class, R.id.disableAlarm, View.class},
        {R.layout.remove_ads_buy_layout, R.id.buyBtn, Button.class, R.id.cancelBtn, View.class},
        {R.layout.new_design_buy_layout, R.id.buyBtn, Button.class, R.id.cancelBtn, View.class, R.id.pager, ViewPager.class},
        {R.layout.modern_sources_layout, R.id.sourceFrame, FrameLayout.class},
        {R.layout.sources_action_bar_custom_view, R.id.searchActionBarBtn, ToggleButton.class, R.id.favoriteActionBarBtn, ToggleButton.class,
            R.id.historyActionBarBtn, ToggleButton.class, R.id.downloadActionBarBtn, ToggleButton.class},
        {R.layout.modern_search_fragment, R.id.radioList, ListView.class, R.id.waiting, View.class},
        {R.layout.modern_favorite_fragment, R.id.radioList, ListView.class, R.id.waiting, View.class},
        {R.layout.modern_history_fragment, R.id.radioList, ListView.class, R.id.waiting, View.class},
        {R.layout.modern_download_fragment, R.id.songsList, ListView.class, R.id.waiting, View.class},
        {R.layout.modern_filter_dialog_fragment, R.id.filterList, ListView.class, R.id.waiting, View.class},
        {R.layout.modern_filter_layout, R.id.searchText, EditText.class, R.id.countryBlock, View.class, R.id.countryLabel, TextView.class,
            R.id.genreBlock, View.class, R.id.genreLabel, TextView.class},
        {R.layout.modern_filter_list_item, R.id.name, TextView.class, R.id.count, TextView.class},
        {R.layout.modern_radio_list_item, R.id.title, TextView.class, R.id.genre, TextView.class, R.id.addBookmarkBtn, ImageView.class,
            R.id.addBookmarkBtnBlock, LinearLayout.class, R.id.playingLabel, View.class},
        {R.layout.modern_favorite_list_item, R.id.title, TextView.class, R.id.genre, TextView.class, R.id.playingLabel, View.class},
        {R.layout.modern_history_list_item, R.id.title, TextView.class, R.id.genre, TextView.class, R.id.date, TextView.class,
            R.id.playingLabel, View.class},
        {R.layout.modern_song_list_item, R.id.title, TextView.class, R.id.duration, TextView.class, R.id.playingLabel, View.class},
        {R.layout.widget_layout, R.id.logo, View.class, R.id.play_btn, ImageView.class, R.id.current_source_meta, TextView.class,
            R.id.current_source_title, TextView.class, R.id.bookmarks_list, ListView.class},
    };

    /**
     * Every row goes through one loop, so a single bad layout stops the test at the first failing
     * row, and later rows are not checked in that run.
     */
    @Test
    public void eachLayoutHasTheViewsItsCodeLooksUp() {
        // The ContextThemeWrapper lets attributes the layouts take from AppTheme resolve; the bare
        // application context does not carry that theme.
        Context themed = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        for (Object[] row : LAYOUTS) {
            // row[0] holds the autoboxed R.layout int, so the (Integer) cast unboxes it. With a
            // null parent, inflate returns the layout's own root view and attaches it to nothing.
            View root = LayoutInflater.from(themed).inflate((Integer) row[0], null);
            // Each root is checked right after it is inflated; no view is shared between rows.
            assertViews(row, root);
        }
        // rate_layout is not in the table. It is inflated under the platform's Holo light dialog
        // theme instead of AppTheme.
        Context dialog = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), android.R.style.Theme_Holo_Light_Dialog);
        // A missing dont_show gives null, and null instanceof CheckBox is false, so a missing view
        // fails the same way as a wrong class.
        assertTrue(LayoutInflater.from(dialog).inflate(R.layout.rate_layout, null).findViewById(R.id.dont_show) instanceof CheckBox);
    }

    /**
     * Each check below inflates a fresh copy of its layout from the same themed inflater, so no
     * check depends on state left by another.
     */
    @Test
    public void structuresTheCodeReliesOn() {
        Context themed = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        LayoutInflater inflater = LayoutInflater.from(themed);
        // the drawer list is the DrawerLayout's start drawer
        DrawerLayout main = (DrawerLayout) inflater.inflate(R.layout.main, null);
        // findViewById searches the whole tree, but the LayoutParams cast on the next line only
        // holds if the list's parent is a DrawerLayout; otherwise it throws ClassCastException.
        View drawer = main.findViewById(R.id.navigation_list);
        // GravityCompat.START is relative, so an absolute LEFT gravity in the layout would fail
        // this equality even though it places the drawer on the same side in left-to-right
        // locales.
        assertEquals(GravityCompat.START, ((DrawerLayout.LayoutParams) drawer.getLayoutParams()).gravity);
        // TabHosts: tabs and tabcontent, the timer's tab contents inside tabcontent
        ((TabHost) inflater.inflate(R.layout.tabs, null)).setup();
        // TabHost.setup() throws if it finds no android.R.id.tabs or tabcontent child, so the
        // setup calls on this line and the next, like the one on the tabs layout above, are
        // themselves the check that both children exist.
        TabHost timer = (TabHost) inflater.inflate(R.layout.timer_layout, null).findViewById(android.R.id.tabhost);
        timer.setup();
        // getParent must be exactly the tabcontent frame: a tab body nested one level deeper still
        // fails here, even though findViewById would still reach it.
        assertEquals(android.R.id.tabcontent, ((View) timer.findViewById(R.id.tabTimer).getParent()).getId());
        assertEquals(android.R.id.tabcontent, ((View) timer.findViewById(R.id.tabAlarm).getParent()).getId());
        // the equalizer's bars carry the band numbers as String tags, and alarm_on_off no tag
        View eq = inflater.inflate(R.layout.equalizer_layout, null);
        // bars and bands are parallel arrays read by index: eq2 pairs with 1, eq3 with 2, up to
        // eq6 with 5; then eq8 with 7 and reverb with 10. The two arrays must stay the same length
        // and order.
        int[] bars = {R.id.eq2, R.id.eq3, R.id.eq4, R.id.eq5, R.id.eq6, R.id.eq8, R.id.reverb};
        int[] bands = {1, 2, 3, 4, 5, 7, 10};
        for (int i = 0; i < bars.length; i++) {
            // (String) of a null tag passes, but Integer.parseInt(null) throws
            // NumberFormatException. A non-String tag throws ClassCastException. So a missing or
            // malformed tag fails the test as surely as a wrong number.
            assertEquals(bands[i], Integer.parseInt((String) eq.findViewById(bars[i]).getTag()));
        }
        // Only alarm_on_off is checked here, and it must carry no tag at all.
        assertEquals(null, inflater.inflate(R.layout.alarm_dialog_layout, null).findViewById(R.id.alarm_on_off).getTag());
        // the widget and its list rows inflate as RemoteViews
        Application app = RuntimeEnvironment.getApplication();
        // LAYOUTS[length - 1] is the widget_layout row, so that row must stay last; moving it
        // would check other ids against the RemoteViews tree. apply builds the view with the plain
        // application context, not AppTheme.
        assertViews(LAYOUTS[LAYOUTS.length - 1], new RemoteViews(app.getPackageName(), R.layout.widget_layout).apply(app, null));
        // findViewById also matches the view it is called on, so bookmark_list_item passes whether
        // it is the root's id or a child's.
        assertNotNull(new RemoteViews(app.getPackageName(), R.layout.bookmark_list_item).apply(app, null)
                .findViewById(R.id.bookmark_list_item));
    }

    /**
     * Nothing here inflates layouts by hand; the activity's own startup builds the preference
     * hierarchy that findPreference searches.
     */
    @Test
    public void settingsHoldThePreferencesTheCodeReads() {
        // setup() takes the activity through create, start and resume, so its preferences are
        // loaded before the lookups below.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Key and class pairs in the same order as the table rows, without the leading layout: an
        // even index holds a key and the next index holds its class.
        Object[] prefs = {"length_song", EditTextPreference.class, "net_buffer", EditTextPreference.class,
            "orientation_lock", CheckBoxPreference.class, "record_lock", CheckBoxPreference.class, "rec_mode", ListPreference.class,
            "proxy_enabled", CheckBoxPreference.class, "proxy_authorization_enabled", CheckBoxPreference.class,
            "proxy_address", EditTextPreference.class, "proxy_port", EditTextPreference.class,
            "proxy_login", EditTextPreference.class, "proxy_password", EditTextPreference.class, "storage", Preference.class};
        // The step of 2 needs prefs to have even length; an unpaired last key would make prefs[i +
        // 1] go out of bounds.
        for (int i = 0; i < prefs.length; i += 2) {
            Preference pref = settings.findPreference((String) prefs[i]);
            // isInstance(null) is false, so a key missing from the screen fails with the message
            // "key is a null".
            assertTrue(prefs[i] + " is a " + pref, ((Class<?>) prefs[i + 1]).isInstance(pref));
        }
        // Preference.class accepts any subclass for storage, so this line narrows it: storage must
        // not be a DialogPreference.
        assertFalse(settings.findPreference("storage") instanceof android.preference.DialogPreference);
        for (CharSequence mode : ((ListPreference) settings.findPreference("rec_mode")).getEntryValues()) {
            // valueOf throws IllegalArgumentException for any entry value that does not exactly
            // match a constant name (case counts); the returned constant is not used.
            RecMode.valueOf(mode.toString());
        }
    }

    /**
     * i starts at 1 because row[0] is the layout id; each step reads an id at i and its class at i
     * + 1.
     */
    private static void assertViews(Object[] row, View root) {
        for (int i = 1; i < row.length; i += 2) {
            View view = root.findViewById((Integer) row[i]);
            // The failure message uses resource entry names, such as "main/pager", instead of raw
            // ints. It is built for every pair, not only for failing ones.
            String name = root.getResources().getResourceEntryName((Integer) row[0]) + "/"
                    + root.getResources().getResourceEntryName((Integer) row[i]);
            // A missing id gives null, which fails isInstance just as a view of the wrong class
            // does.
            assertTrue(name + " is a " + view, ((Class<?>) row[i + 1]).isInstance(view));
        }
    }
}
