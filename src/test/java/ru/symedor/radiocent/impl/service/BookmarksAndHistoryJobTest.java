/*
 * Robolectric tests of the station service's bookmark and history storage on an app started
 * through AppStart, using station 034250. They check that the bookmark toggle works both ways,
 * that history keeps one entry per station, that a history entry survives a Parcel round trip, and
 * that the loaders hand an already finished result to a listener set after run().
 */
package ru.symedor.radiocent.impl.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.symedor.radiocent.domain.IRadioStation;
import ru.symedor.radiocent.impl.domain.HistoryRadio;
import ru.symedor.radiocent.service.IRadioStationManagementService;
import ru.symedor.radiocent.view.AppStart;

@RunWith(RobolectricTestRunner.class)
public class BookmarksAndHistoryJobTest {

    private IRadioStationManagementService radioMS;
    private IRadioStation jazzCafe;

    @Before
    public void installed() throws Exception {
        AppStart.run();
        radioMS = FactoryService.getInstance(RuntimeEnvironment.getApplication()).getRadioStationMS();
        jazzCafe = radioMS.getRadioStationById("034250");
    }

    @Test
    public void bookmarkIsAddedThenRemoved() {
        // addOrRemoveBookmark returns true when it adds and false when it removes, so the second
        // identical call leaves no bookmarks.
        assertTrue(radioMS.addOrRemoveBookmark(jazzCafe));
        List<IRadioStation> bookmarks = radioMS.getAllBookmarks();
        assertEquals(1, bookmarks.size());
        assertEquals("Jazz Cafe Radio", bookmarks.get(0).getName());
        assertEquals("Estovia", bookmarks.get(0).getCountryName());

        assertFalse(radioMS.addOrRemoveBookmark(jazzCafe));
        assertTrue(radioMS.getAllBookmarks().isEmpty());
    }

    @Test
    public void playedStationIsAddedToHistory() {
        radioMS.addHistory(jazzCafe);
        // Adding the same station twice still gives one entry, and its creation date must be
        // within 60 s of now.
        radioMS.addHistory(jazzCafe);
        List<HistoryRadio> history = radioMS.getAllHistory();
        assertEquals(1, history.size());
        assertEquals("034250", history.get(0).getId());
        assertEquals("Jazz", history.get(0).getGenreName());
        assertTrue(System.currentTimeMillis() - history.get(0).getCreationDate().getTime() < 60000);
    }

    @Test
    public void aHistoryEntryEqualsItselfAndKeepsItsDateThroughAParcel() {
        radioMS.addHistory(jazzCafe);
        HistoryRadio entry = radioMS.getAllHistory().get(0);
        Parcel parcel = Parcel.obtain();
        entry.writeToParcel(parcel, 0);
        // Rewinding to the start makes CREATOR read from where writeToParcel began; without it,
        // reading would start at the end of the written data.
        parcel.setDataPosition(0);
        HistoryRadio back = HistoryRadio.CREATOR.createFromParcel(parcel);
        assertEquals(entry, back);
        // The date is checked on its own because equals alone does not show that it was carried
        // through the parcel.
        assertEquals(entry.getCreationDate(), back.getCreationDate());
    }

    @Test
    public void listenersSetAfterTheLoadsGetTheBookmarksAndTheHistory() {
        radioMS.addBookmark(jazzCafe);
        radioMS.addHistory(jazzCafe);
        final List<String> got = new ArrayList<String>();
        BookmarksLoader bookmarks = new BookmarksLoader(radioMS, null);
        bookmarks.run();
        // run() finishes on this thread before the listener exists, so the listener only gets data
        // if the loader keeps its result and delivers it on set; the expected list has no
        // "waiting", so startLoad is not replayed.
        bookmarks.setListener(new BookmarksLoader.LoadBookmarksListener() {
            public void startLoad() { got.add("waiting"); }
            public void finishLoad(List<IRadioStation> result) { got.add(result.get(0).getName()); }
        });
        HistoryLoader history = new HistoryLoader(radioMS, null);
        history.run();
        history.setListener(new HistoryLoader.LoadHistoryListener() {
            public void startLoad() { got.add("waiting"); }
            public void finishLoad(List<HistoryRadio> result) { got.add(result.get(0).getName()); }
        });
        assertEquals(Arrays.asList("Jazz Cafe Radio", "Jazz Cafe Radio"), got);
    }
}
