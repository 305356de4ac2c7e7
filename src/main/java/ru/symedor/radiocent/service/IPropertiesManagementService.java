/*
 * Contract for the application's settings and shared session state, read and written through
 * paired getters and setters. It covers first launch, tabs, filters, the current source, proxy
 * settings, equalizer, recording, storage, alarm and sleep timers, list scroll positions, ads,
 * rating and sync. Besides plain values, the implementation hands out live objects: cached song,
 * bookmark and history lists, a Cursor and a StartActivityListener. The string constants at the
 * end are key names that implementers and callers share.
 */
package ru.symedor.radiocent.service;

import android.database.Cursor;

import java.io.File;
import java.util.Date;
import java.util.List;

import ru.symedor.radiocent.domain.IFilter;
import ru.symedor.radiocent.domain.IPlayable;
import ru.symedor.radiocent.domain.IRadioStation;
import ru.symedor.radiocent.domain.ISong;
import ru.symedor.radiocent.impl.domain.Device;
import ru.symedor.radiocent.impl.player.RecMode;
import ru.symedor.radiocent.impl.utils.StorageType;
import ru.obnolio.viewcommons.listeners.StartActivityListener;

public interface IPropertiesManagementService {
    void writeStoragePath();
    /**
     * Interface fields are implicitly public static final, so this flag and the tag below are
     * compile-time constants visible to every implementer without qualification.
     */
    boolean DEBUG_MODE = false;
    String DEBUG_TAG = "RadioLog";
    /**
     * Takes no argument, so this interface can only move out of the first-load state and never
     * back into it.
     */
    void setSecondLoad();
    boolean isFirstLoad();
    void setCurrentTab(int position);
    int getCurrentTab();

    void setCurrentVolume(int currentVolume);

    String getCurrentNameFilter();

    void setCurrentNameFilter(String currentNameFilter);

    void setCurrentSource(IPlayable currentSource);

    void setCurrentSkin(int skin);

    void clearCounts();

    Date getRateDate();

    /**
     * Returns a boxed Boolean, unlike the primitive proxyAuthIsEnabled below, so a null result is
     * possible at the type level.
     */
    Boolean proxyIsEnabled();

    /**
     * The changed flag is kept apart from the proxy values themselves and is cleared only through
     * setProxyChanged, so whoever acts on a proxy change must reset it.
     */
    boolean proxyIsChanged();

    void setProxyChanged(boolean proxyChanged);

    String getProxyAddress();

    String getProxyPort();

    boolean proxyAuthIsEnabled();

    String getProxyAuthLogin();

    String getProxyAuthPassword();

    Device getDevice();
    List<IFilter> getGenries();

    List<IFilter> getCountries();

    void setSongSavedDirertory(String dir);

    /**
     * The holder genre and country ids are nullable Integers, while getCurrentGenre and
     * getCurrentCountry return primitive ints even though their setters accept Integer.
     */
    void setHolderCurrentGenreId(Integer genreId);

    Integer getHolderCurrentGenreId();

    void setHolderCurrentCountryId(Integer countryId);

    Integer getHolderCurrentCountryId();

    void setUpdateStationsDate(Date lastUpdateStationsDate);

    Date getLastUpdateStationsDate();

    File getCachDirectory();

    int getCurrentCountry();

    int getCurrentGenre();

    IPlayable getCurrentSource();

    void setCurrentGenre(Integer currentGenre);

    void setCurrentCountry(Integer currentCountry);

    /**
     * Equalizer levels are stored per band, keyed by the frequency value passed in; reverb has its
     * own single value.
     */
    int getEQParam(int freq);

    void setEQ(int freq, int value);

    int getEQReverb();

    void setEQReverb(int value);

    /**
     * Of the three waiting flags, the bookmark and song setters take a boxed Boolean, and the
     * radio setter takes a primitive.
     */
    void setWaitingForBookmarks(Boolean waitingForBookmarks);

    boolean waitingForBookmarksIsShow();

    void setWaitingForSongs(Boolean waitingForSongs);

    boolean waitingForSongsIsShow();

    void setWaitingForRadio(boolean waitingForRadio);

    boolean waitingForRadioIsShow();

    String getOldSaveDir();
    String getSongSavedDirertory();

    RecMode getCurrentRecMode();

    void setRecMode(RecMode recMode);

    void setPlayerRec(boolean isPlayerRec);

    boolean isPlayerRec();

    boolean recordIsLocked();

    int getMinFreeSpace();

    void setMinFreeSpace(int minFreeSpace);

    int getNetBuffer();

    void setNetBuffer(int netBuffer);

    /**
     * Holds a live database Cursor in the settings object, so other components can read the same
     * radio result set through it.
     */
    Cursor getRadioCursor();
    void setRadioCursor(Cursor radioCursor);

    boolean showedBuyRemoveAds();

    void setShowedRemoveAds(boolean showedRemoveAds);

    void setRemoveAds(boolean removeAds);

    boolean isRemovedAds();

    boolean isOrientationLock();

    boolean isOrientationLockChange();

    void setChangeOrientationLock(boolean changeOrientationLock);

    StartActivityListener getStartActivityListener();

    void setStartActivityListener(StartActivityListener startActivityListener);

    String getIdSyncBookmarkFile();

    void setIdSyncBookmarkFile(String idSyncBookmarkFile);

    StorageType getStorageType();

    void setStorageType(StorageType storageType);

    String getExternalStoragePath();

    void setExternalStoragePath(String externalStorage);

    void setNeedReloadBookmarks(boolean isNeedReload);
    boolean isNeedReloadBookmarks();

    void setSongsSelectedPosition(int songsSelectedPosition);

    int getSongSelectedPosition();

    /**
     * Alarm hour and minute are set as int but returned as Integer, while the sleep timer below
     * uses int both ways.
     */
    void setAlarmHour(int hour);
    Integer getAlarmHour();

    void setAlarmMinute(int minute);
    Integer getAlarmMinute();

    void setAlarmOn(boolean isOn);

    String getAlarmSource();

    boolean isAlarmOn();
    int getSleepHour();
    int getSleepMinute();

    void setSleepHour(int hour);

    void setSleepMinute(int minute);

    void setAlarmSource(String alarmSource);

    void setSleepOn(boolean isOn);

    boolean sleepIsOn();

    void setHaveSkyBlueDesign(boolean isOn);

    boolean haveSkyBlueDesign();

    void setFirstVisiblePositionSongsList(int visiblePosition);

    int getFisrtVisiblePositionSongsList();

    void setFirstVisiblePositionRadioList(int visiblePosition);

    int getFisrtVisiblePositionRadioList();

    void setFirstVisiblePositionBookmarksList(int visiblePosition);

    int getFisrtVisiblePositionBookmarksList();

    void setBookmarkSelectedPosition(int bookmarkSelectedPosition);

    int getBookmarkSelectedPosition();

    void setRadioSelectedPosition(int radioSelectedPosition);

    int getRadioSelectedPosition();

    /**
     * Paired with setProgrammVersion, this lets the stored version be compared against the running
     * one.
     */
    int getCurrentProgramVersion();

    void setProgrammVersion(int newProgrammVer);

    List<ISong> getSongs();

    String getUserAgent();

    void setUserAgent(String userAgent);

    String getSyncAccount();

    void setSyncAccount(String syncAcc);

    List<IRadioStation> getBookmarks();

    List<IRadioStation> getHistories();

    void setRateDate(Date date);

    void setShowRate(boolean isShowed);

    boolean shownRate();

    int getValigLengthSong();

    void setValidLengthSong(int validLengthSong);

    /**
     * Like the proxy flag, the sync-account change flag is set and cleared by callers through
     * setChangeSyncAccount.
     */
    boolean syncAccountIsChange();

    void setChangeSyncAccount(boolean change);

    boolean showedBuyNewDesign();

    void setShowedBuyNewDesign(boolean showedBuyNewDesign);

    /**
     * Key names for individual settings. Interface fields, so they are public static final even
     * where the modifiers are left off.
     */
    public static final String REC_MODE_PARAM = "rec_mode";
    public static final String RECORD_LOCK_PARAM = "record_lock";
    public static final String STORAGE_PARAM = "storage";
    public static final String NET_BUFFER_PARAM = "net_buffer";
    public static final String ORIENTATION_LOCK_PARAM = "orientation_lock";
    public static final String SYNCHRONIZATION_ACCOUNT_PARAM = "sync_account";
    public static final String VALID_LENGTH_SONG_PARAM = "length_song";
}
