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
