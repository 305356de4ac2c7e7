/*
 * Contract for the radio station store. It covers filtered cursors and counts, bookmarks,
 * listening history, bitrate, random selection and bulk station updates, all backed by a database
 * that can be reopened from a Context.
 */
package ru.symedor.radiocent.service;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;

import java.util.List;

import ru.symedor.radiocent.domain.IRadioStation;
import ru.symedor.radiocent.impl.domain.HistoryRadio;

public interface IRadioStationManagementService {
    void reconnectToBase(Context context);
    void rewriteBookmark(List<IRadioStation> radioStations);
    void addStationForUpdate(List<IRadioStation> radioStations);
    IRadioStation getRandomStation();
    void updateRadioStations(List<String> ids);
    /**
     * isFlagUpdate reports whether an update is in progress, bracketed by startUpdate and
     * endUpdate.
     */
    boolean isFlagUpdate();
    void startUpdate();
    void endUpdate();
    void addBookmark(IRadioStation radioStation);
    void saveBitrate(IRadioStation radioStation, Integer bitrate);
    /**
     * Toggles the bookmark in one call, reporting the outcome as a boolean.
     */
    boolean addOrRemoveBookmark(IRadioStation radioStation);
    void removeBookmark(IRadioStation radioStation);
    void removeAllBookmarks();
    /**
     * Parameter order here is name, country, genre, while getCountStation takes genre, country,
     * name, so arguments must be matched by position to each method.
     */
    Cursor getFilteredStationsCursor(final String radioName, final Integer filterCountryChooseId, final Integer filterGenreChooseId);
    Cursor getClearRadioCursor();
    /**
     * SQLiteException is unchecked, so callers are not forced to catch it.
     */
    void addHistory(IRadioStation radioStation) throws SQLiteException;
    void removeHistory(IRadioStation radioStation);
    void removeAllHistory();
    List<HistoryRadio> getAllHistory();
    List<IRadioStation> getAllBookmarks();
    IRadioStation getRadioStationById(String id);
    int getCountStation(Integer filterGenreChooseId, Integer filterCountryChooseId, String radioName);

}
