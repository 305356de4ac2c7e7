/*
 * Robolectric tests, on the station list the app holds after AppStart.run, of station filtering by
 * name, country and genre, the order of the country and genre filters, the per-filter station
 * counts the DAOs compute, and a cursor loader that gives its finished cursor to a listener set
 * afterwards.
 */
package ru.symedor.radiocent.impl.service;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.symedor.radiocent.domain.IFilter;
import ru.symedor.radiocent.impl.dao.CountryDao;
import ru.symedor.radiocent.impl.dao.GenreDao;
import ru.symedor.radiocent.impl.domain.Country;
import ru.symedor.radiocent.impl.domain.Genre;
import ru.symedor.radiocent.service.IFactoryService;
import ru.symedor.radiocent.view.AppStart;

@RunWith(RobolectricTestRunner.class)
public class StationListsJobTest {

    private IFactoryService factory;

    @Before
    public void installed() throws Exception {
        AppStart.run();
        factory = FactoryService.getInstance(RuntimeEnvironment.getApplication());
    }

    @Test
    public void stationsAreFilteredByNameCountryAndGenre() {
        assertEquals(12, names(factory.getRadioStationMS().getFilteredStationsCursor(null, -1, -1)).size());
        // "JAZZ" in upper case finds both jazz stations, so name matching ignores case; null
        // country and genre filter nothing here, like -1 does elsewhere.
        assertEquals(Arrays.asList("Jazz Cafe Radio", "Night Jazz"),
                names(factory.getRadioStationMS().getFilteredStationsCursor("JAZZ", null, null)));
        // country 2 = Estovia, genre 5 = Classical
        assertEquals(Arrays.asList("Baroque Radio"), names(factory.getRadioStationMS().getFilteredStationsCursor(null, 2, 5)));
    }

    @Test
    public void countriesAndGenresComeWithTheAllEntryFirst() {
        assertEquals(Arrays.asList("All Countries", "Estovia", "Meridia", "Norland", "Valtoria"),
                names(factory.getFiltersMS().getCountries()));
        assertEquals(Arrays.asList("All Genres", "Classical", "Jazz", "News", "Pop", "Rock"),
                names(factory.getFiltersMS().getGenries()));
    }

    @Test
    public void filtersCountTheirActiveStationsAfterTheDaosOtherQueriesAndWithoutTheAllEntry() {
        CountryDao countries = new CountryDao(RuntimeEnvironment.getApplication());
        GenreDao genres = new GenreDao(RuntimeEnvironment.getApplication());
        // Other queries run first so the counted getAll comes after the DAOs have served them,
        // which the counts must not depend on.
        countries.getById(2);
        genres.getAll();
        // by id from -1 (all): the countries' Classical (5) stations, the genres' Estovian (2) ones
        assertEquals(Arrays.asList(2, 0, 1, 1, 0), counts(countries.getAll(null, 5)));
        // The first entry is the total of the rest: 0+1+1+0 = 2 Classical stations across
        // countries, and 1+0+1+1+1 = 4 Estovian stations across genres.
        assertEquals(Arrays.asList(4, 1, 0, 1, 1, 1), counts(genres.getAll(null, 2)));

        // After saving one country and one genre, new DAOs return one entry each with no All
        // entry, with 4 stations for Estovia and 2 for Jazz.
        factory.getFiltersMS().saveAllCountries(Arrays.<IFilter>asList(new Country(2, "Estovia")));
        factory.getFiltersMS().saveAllGenries(Arrays.<IFilter>asList(new Genre(3, "Jazz")));
        assertEquals(Arrays.asList(4), counts(new CountryDao(RuntimeEnvironment.getApplication()).getAll(null, null)));
        assertEquals(Arrays.asList(2), counts(new GenreDao(RuntimeEnvironment.getApplication()).getAll(null, null)));
    }

    @Test
    public void aListenerSetAfterTheLoadGetsTheStations() {
        RadioStationCursorLoader loader = new RadioStationCursorLoader("jazz", null, null, factory.getRadioStationMS(), null);
        // run() finishes before setListener, and the expected list holds neither "start" nor
        // "waiting", so only finishLoad is delivered, with the kept cursor.
        loader.run();
        final List<String> got = new ArrayList<String>();
        loader.setListener(new RadioStationCursorLoader.LoadRadioCursorListener() {
            public void startLoad() { got.add("start"); }
            public void processLoad() { got.add("waiting"); }
            public void finishLoad(Cursor cursor) { got.addAll(names(cursor)); }
        });
        assertEquals(Arrays.asList("Jazz Cafe Radio", "Night Jazz"), got);
    }

    private static List<Integer> counts(List<IFilter> filters) {
        List<Integer> counts = new ArrayList<Integer>();
        for (IFilter f : filters) {
            counts.add(f.getCount());
        }
        return counts;
    }

    /**
     * Reads the "StationName" column of each row and closes the cursor, so a cursor passed here
     * cannot be read again.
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
