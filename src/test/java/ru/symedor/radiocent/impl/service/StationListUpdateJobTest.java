/*
 * Robolectric tests of the station list update against a stub feed server. updateRadioList works
 * asynchronously and reports through a main-looper Handler, and update() records the progress
 * messages until the final status arrives. One test seeds an old country, genre and station and
 * expects the feeds to replace them. The other points the stub at a directory whose stations file
 * is cut short and expects the stored stations and the last-update date to stay unchanged.
 */
package ru.symedor.radiocent.impl.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.symedor.radiocent.domain.IFilter;
import ru.symedor.radiocent.domain.IRadioStation;
import ru.symedor.radiocent.impl.domain.Country;
import ru.symedor.radiocent.impl.domain.Genre;
import ru.symedor.radiocent.impl.domain.RadioStationForUpdating;
import ru.symedor.radiocent.service.IFactoryService;
import ru.symedor.radiocent.service.IRadioStationManagementService;
import ru.symedor.radiocent.stub.StationFeedServer;
import ru.symedor.radiocent.view.AppStart;

@RunWith(RobolectricTestRunner.class)
public class StationListUpdateJobTest {

    @Test
    public void updateReplacesTheStoredCountriesGenresAndStationsWithTheFeeds() throws Exception {
        StationFeedServer.start();
        AppStart.run();
        IFactoryService factory = FactoryService.getInstance(RuntimeEnvironment.getApplication());
        factory.getFiltersMS().saveAllCountries(Arrays.<IFilter>asList(new Country(9, "Oldland")));
        factory.getFiltersMS().saveAllGenries(Arrays.<IFilter>asList(new Genre(9, "Polka")));
        IRadioStationManagementService radioMS = factory.getRadioStationMS();
        // Writes one station between startUpdate and endUpdate, so an "Old Station" row exists
        // that the feed update must remove.
        radioMS.startUpdate();
        radioMS.addStationForUpdate(Arrays.<IRadioStation>asList(
                new RadioStationForUpdating("0342aa", "Old Station", "8A7F", "4683", "64")));
        radioMS.endUpdate();

        // Only PROGRESS_UPDATE counts are recorded, and the update reports exactly two: 5 and then
        // 10.
        assertEquals(Arrays.asList(5, 10), update(factory));
        // The seeded Oldland and Polka are gone, and the All entry comes before the names.
        assertEquals(Arrays.asList("All Countries", "Estovia", "Meridia", "Norland", "Valtoria"),
                names(factory.getFiltersMS().getCountries()));
        assertEquals(Arrays.asList("All Genres", "Classical", "Jazz", "News", "Pop", "Rock"),
                names(factory.getFiltersMS().getGenries()));
        // No name and -1 for country and genre list every stored station.
        List<String> stations = names(radioMS.getFilteredStationsCursor(null, -1, -1));
        assertEquals(12, stations.size());
        assertFalse(stations.contains("Old Station"));
        // genre and country as the feed encodes them: 8A7F = 1 Pop, 4683 = 1 Norland
        assertEquals(Arrays.asList("Norland Pop FM"), names(radioMS.getFilteredStationsCursor(null, 1, 1)));
    }

    @Test
    public void aMalformedStationLineKeepsTheStoredStationsAndTheUpdateDate() throws Exception {
        // A temp directory gets the stub's country and genre feeds and a stations file holding one
        // unterminated object.
        File feed = Files.createTempDirectory("feed").toFile();
        Files.copy(Paths.get("stubs/feed/country.json"), new File(feed, "country.json").toPath());
        Files.copy(Paths.get("stubs/feed/genre.json"), new File(feed, "genre.json").toPath());
        Files.write(new File(feed, "stations.json").toPath(), "{\"id\": \"034252\", \"nm\": \"Norl\n".getBytes("UTF-8"));
        // The feed.dir property points the stub at this directory; the finally block clears it so
        // that later tests get the default feed.
        System.setProperty("feed.dir", feed.getPath());
        try {
            StationFeedServer.start();
            AppStart.run();
            IFactoryService factory = FactoryService.getInstance(RuntimeEnvironment.getApplication());
            // The date set by the first start is read before the update.
            Date date = factory.getPropertiesMS().getLastUpdateStationsDate();
            // update() still requires the final UPDATE_RADIO_STATIONS status, so the failed parse
            // must end with that message too.
            update(factory);
            assertEquals(date, factory.getPropertiesMS().getLastUpdateStationsDate());
            assertEquals(12, names(factory.getRadioStationMS().getFilteredStationsCursor(null, -1, -1)).size());
        } finally {
            System.clearProperty("feed.dir");
        }
    }

    // runs the update as its dialog does and returns the progress it reported before it ended
    private static List<Integer> update(IFactoryService factory) throws Exception {
        final List<Integer> progress = new ArrayList<Integer>();
        // A one-element array lets the anonymous Handler set the flag that the polling loop reads.
        final boolean[] done = {false};
        factory.getNetworkMS().updateRadioList(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.getData().getInt(NetworkManagementService.STATUS_NM) == NetworkManagementService.PROGRESS_UPDATE)
                    progress.add(msg.getData().getInt(NetworkManagementService.PROGRESS_COUNT));
                else done[0] = msg.getData().getInt(NetworkManagementService.STATUS_NM)
                        == NetworkManagementService.UPDATE_RADIO_STATIONS;
            }
        });
        // Up to 400 rounds of 50 ms (about 20 s); each idle dispatches queued messages to
        // handleMessage on this thread.
        for (int i = 0; i < 400 && !done[0]; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done[0]);
        return progress;
    }

    /**
     * Reads the "StationName" column of every row and closes the cursor, so each cursor can be
     * used only once.
     */
    private static List<String> names(Cursor cursor) {
        List<String> names = new ArrayList<String>();
        while (cursor.moveToNext()) {
            names.add(cursor.getString(cursor.getColumnIndex("StationName")));
        }
        cursor.close();
        return names;
    }

    private static List<String> names(List<IFilter> filters) {
        List<String> names = new ArrayList<String>();
        for (IFilter f : filters) {
            names.add(f.getName());
        }
        return names;
    }
}
