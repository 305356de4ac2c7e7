/*
 * Keeps the app's settings and session state in two stores: values persisted in the default
 * SharedPreferences, and in-memory fields that live only as long as this object. Each persisted
 * setter writes one key through the shared editor and commits at once, and each getter reads back
 * with a fixed default. As a BroadcastReceiver it reacts to media mount and unmount broadcasts by
 * rescanning or clearing the removable storage path. That path, together with the stored storage
 * type, decides the base folder used by the cache directory and by getOldSaveDir.
 */
package ru.symedor.radiocent.impl.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import ru.symedor.radiocent.domain.IFilter;
import ru.symedor.radiocent.domain.IPlayable;
import ru.symedor.radiocent.domain.IRadioStation;
import ru.symedor.radiocent.domain.ISong;
import ru.symedor.radiocent.impl.domain.Device;
import ru.symedor.radiocent.impl.player.RecMode;
import ru.symedor.radiocent.impl.utils.StorageType;
import ru.symedor.radiocent.service.IPropertiesManagementService;
import ru.obnolio.viewcommons.listeners.StartActivityListener;

public class PropertiesManagementService extends BroadcastReceiver implements IPropertiesManagementService {
    private static final String PROGRAM_VERSION = "version";
    private static final String CURRENT_SKIN = "current_skin";
    private static final String CURRENT_COUNTRY_FILTER = "current_country_filter";
    private static final String CURRENT_GENRE_FILTER = "current_genre_filter";
    private static final String CURRENT_NAME_FILTER = "current_name_filter";
    private static final String ALARM_HOUR = "alarm_hour";
    private static final String ALARM_MINUTE = "alarm_minute";
    private static final String ALARM_SOURCE_ID = "alarm_source_id";
    private static final String ALARM_CHECK = "alarm_check";
    private static final String EQ_PREFIX_PARAM = "eq_";
    private static final String EQ_REVERB_PARAM = "eq_reverb";
    private static final String PARAM_CURRENT_VOLUME = "current_volume";
    private static final String PARAM_SHOWED_REMOVE_ADS = "showed_remove_ads";
    private static final String PARAM_SHOWED_NEW_DESIGN = "showed_new_design";
    private static final String HAVE_SKY_BLUE_DESIGN = "have_sky_blue_design";
    private static final String REMOVED_ADS = "removed_ads";
    private static final String RATE_DATE_PARAM = "rate_date";
    private static final String RATE_SHOWN_PARAM = "rate_shown";
    private static final String SONG_STORAGE_PATH_PARAM = "song_storage_path";
    private static final String TIMER_CHECK = "timer_status";
    private static final String UPDATE_STATIONS_TIME = "update_stations_time";
    private static final String ID_SYNC_BOOKMARKS_FILE = "id_sync_bookmarks_file";
    public static final String PROXY_ENABLE = "proxy_enabled";
    public static final String PROXY_AUTH_ENABLE = "proxy_authorization_enabled";
    public static final String PROXY_ADDRESS = "proxy_address";
    public static final String PROXY_PORT = "proxy_port";
    public static final String PROXY_LOGIN = "proxy_login";
    public static final String PROXY_PASSWORD = "proxy_password";
    public static final int OLD_SKIN = 0;
    public static final int IPHONE_SKIN = 1;
    /**
     * The first product, 1000*60*60*24 = 86,400,000, fits in an int, and the last step multiplies
     * by a long 3, giving 259,200,000 ms, which is three days.
     */
    public static final Long UPDATE_PERIOD = 1000 * 60 * 60 * 24 * (long)3;

    private final SharedPreferences preferences;
    /**
     * One editor is obtained once and shared by every persisted setter, so each setter's put is
     * written by the commit() that follows it.
     */
    private final SharedPreferences.Editor editor;

    private String externalStoragePath;
    /**
     * Kept only in memory and never persisted, so setMinFreeSpace lasts only for the life of this
     * object.
     */
    private int minFreeSpace = 50000000;

    /**
     * Static, so the value is shared by every instance, and setUserAgent restores this literal
     * when given null.
     */
    private static String userAgent="RadioCent";
    private final File cacheDirectory;

    private boolean playerRec = false;

    /**
     * These lists are returned by reference from their getters, so callers fill and change them
     * directly; this class only touches the two filter lists, in clearCounts.
     */
    private final List<IFilter> countries = new ArrayList<IFilter>();
    private final List<IFilter> genries = new ArrayList<IFilter>();

    private final List<IRadioStation> bookmarks = new ArrayList<IRadioStation>();
    private final List<ISong> songs= new ArrayList<ISong>();
    private final List<IRadioStation> histoties = new ArrayList<IRadioStation>();
    /**
     * Sleep timer settings are in memory only, starting at 0 hours and 10 minutes, unlike the
     * alarm values, which are persisted.
     */
    private int sleepHour=0,sleepMinute=10;
    private boolean firstLoad = true;
    /**
     * currentTab starts at 0, and each selected position starts at -1 until its setter is called.
     */
    private int currentTab, radioSelectedPosition = -1;
    private boolean waitingForRadio = false;
    private int bookmarkSelectedPosition = -1;
    private boolean waitingForBookmarks = false, waitingForSongs = false;
    private int songsSelectedPosition = -1;
    private boolean syncAccountChangeed = false;
    private boolean orientationLockChange = false;
    private boolean sleepOn =false;
    private boolean needReloadBookmarks;
    private int firstVisiblePositionRadioList=0;
    private int firstVisiblePositionBookmarksList=0;
    private int firstVisiblePositionSongsList = 0;
    private StartActivityListener startActivityListener;
    private IPlayable currentSource;
    private boolean proxyChanged=false;
    private Cursor radioCursor;

    private Integer holderCurrentCountryId, holderCurrentGenreId;
    private Device device;
    private final Handler handler;

    /**
     * The field externalStoragePath is still null at this point, so with this class's getter the
     * else branch runs and the cache directory is placed under the primary external storage
     * directory, whatever storage type is saved.
     */
    protected PropertiesManagementService(Context context, Handler handler) {
        super();
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        editor = preferences.edit();
        this.handler = handler;

        StringBuilder path = new StringBuilder();
        if(getStorageType().equals(StorageType.EXTERNAL)&&getExternalStoragePath()!=null){
            path.append(getExternalStoragePath());
        }else {
            path.append(Environment.getExternalStorageDirectory());
        }
        path.append("/radiocent");
        path.append(File.separator).append("temp");
        cacheDirectory = new File(path.toString());

        // mkdirs also creates missing parent folders such as radiocent; its result is not checked,
        // so the File is kept whether or not creation succeeded.
        if (!cacheDirectory.exists()) {
            cacheDirectory.mkdirs();
        }
    }

    @Override
    public void clearCounts() {
        // Setting counts to null on both genre and country filters leaves the filter entries
        // themselves in place.
        for (final IFilter filter : genries) {
            filter.setCount(null);
        }

        for (final IFilter filter : countries) {
            filter.setCount(null);
        }
    }

    @Override
    public Integer getAlarmHour() {
        // With no saved alarm, the hour and minute default to the current time at the moment of
        // the call.
        return preferences.getInt(ALARM_HOUR, Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
    }

    @Override
    public Integer getAlarmMinute() {
        return preferences.getInt(ALARM_MINUTE, Calendar.getInstance().get(Calendar.MINUTE));
    }

    @Override
    public String getAlarmSource() {
        return preferences.getString(ALARM_SOURCE_ID, null);
    }

    @Override
    public List<IRadioStation> getBookmarks() {
        return bookmarks;
    }

    @Override
    public int getBookmarkSelectedPosition() {
        return bookmarkSelectedPosition;
    }

    @Override
    public File getCachDirectory() {
        return cacheDirectory;
    }

    @Override
    public List<IFilter> getCountries() {
        return countries;
    }

    @Override
    public int getCurrentCountry() {
        // Country and genre use different fallback values, -100 and -1, when nothing has been
        // stored.
        return preferences.getInt(CURRENT_COUNTRY_FILTER, -100);
    }

    @Override
    public int getCurrentGenre() {
        return preferences.getInt(CURRENT_GENRE_FILTER, -1);
    }

    @Override
    public String getCurrentNameFilter() {
        return preferences.getString(CURRENT_NAME_FILTER, "");
    }

    @Override
    public int getCurrentProgramVersion() {
        // The version is stored as a string and its dots are stripped before parsing: "2.0"
        // becomes "20", "1.5" becomes "15", and a value written by setProgrammVersion such as
        // "210" is left as is.
        String codeS = preferences.getString(PROGRAM_VERSION, "1").replace(".", "");
        int code;

        try {
            // A stripped value of exactly 20 is mapped to 200, so "2.0" and "20" both read as 200,
            // while any text that does not parse falls back to 1.
            code = Integer.parseInt(codeS) == 20? 200: Integer.parseInt(codeS);

        } catch (NumberFormatException e) {
            code = 1;
        }

        return code;
    }

    @Override
    public RecMode getCurrentRecMode(){
        // valueOf throws IllegalArgumentException if the stored text is not the name of a RecMode
        // constant; setRecMode always writes a constant's name.
        return RecMode.valueOf(preferences.getString("rec_mode", RecMode.REC_ONCE_SONG.name()));
    }

    public int getCurrentSkin() {
        return preferences.getInt(CURRENT_SKIN, OLD_SKIN);
    }

    @Override
    public IPlayable getCurrentSource() {
        return currentSource;
    }

    @Override
    public int getCurrentTab() {
        return currentTab;
    }

    public int getCurrentVolume() {
        return preferences.getInt(PARAM_CURRENT_VOLUME, 100);
    }

    @Override
    public Device getDevice() {
        return device;
    }

    @Override
    public int getEQParam(int freq) {
        // The key is the prefix joined with the frequency, so freq 60 reads "eq_60"; a band that
        // was never set reads as 0.
        return preferences.getInt(EQ_PREFIX_PARAM + freq, 0);
    }

    @Override
    public int getEQReverb() {
        return preferences.getInt(EQ_REVERB_PARAM, 0);
    }

    @Override
    public String getExternalStoragePath(){
        return externalStoragePath;
    }

    @Override
    public int getFisrtVisiblePositionBookmarksList() {
        return firstVisiblePositionBookmarksList;
    }

    @Override
    public int getFisrtVisiblePositionRadioList() {
        return firstVisiblePositionRadioList;
    }

    @Override
    public int getFisrtVisiblePositionSongsList() {
        return firstVisiblePositionSongsList;
    }

    @Override
    public List<IFilter> getGenries() {
        return genries;
    }

    @Override
    public List<IRadioStation> getHistories() {
        return histoties;
    }

    @Override
    public Integer getHolderCurrentCountryId() {
        return holderCurrentCountryId;
    }

    @Override
    public Integer getHolderCurrentGenreId() {
        return holderCurrentGenreId;
    }

    @Override
    public String getIdSyncBookmarkFile() {
        return preferences.getString(ID_SYNC_BOOKMARKS_FILE, null);
    }

    @Override
    public Date getLastUpdateStationsDate() {
        // When nothing is stored, the result is 1 ms after the epoch, a date earlier than any real
        // update time.
        return new Date(preferences.getLong(UPDATE_STATIONS_TIME, 1));
    }

    @Override
    public int getMinFreeSpace() {
        return minFreeSpace;
    }

    @Override
    public int getNetBuffer() {
        int buffer;

        try {
            // The buffer is stored as text, as setNetBuffer writes it; an unparsable value falls
            // back to 5 on every read and is left unchanged in storage.
            buffer = Integer.parseInt(preferences.getString("net_buffer", "5"));

        } catch (NumberFormatException e) {
            buffer = 5;
        }

        return buffer;
    }

    /**
     * This resolves the base folder at call time, so unlike the cache directory it uses the
     * current externalStoragePath when the storage type is EXTERNAL and that path is set, giving
     * base + "/radiocent/records".
     */
    @Override
    public String getOldSaveDir() {
        StringBuilder path = new StringBuilder();
        if(getStorageType().equals(StorageType.EXTERNAL)&&getExternalStoragePath()!=null){
            path.append(getExternalStoragePath());
        }else {
            path.append(Environment.getExternalStorageDirectory());
        }
        path.append("/radiocent").append("/records");

        return path.toString();
    }

    @Override
    public String getProxyAddress() {
        return preferences.getString(PROXY_ADDRESS, null);
    }

    @Override
    public String getProxyAuthLogin() {
        return preferences.getString(PROXY_LOGIN, null);
    }

    @Override
    public String getProxyAuthPassword() {
        return preferences.getString(PROXY_PASSWORD, null);
    }

    @Override
    public String getProxyPort() {
        return preferences.getString(PROXY_PORT, null);
    }

    @Override
    public Cursor getRadioCursor() {
        return radioCursor;
    }

    @Override
    public int getRadioSelectedPosition() {
        return radioSelectedPosition;
    }

    @Override
    public Date getRateDate() {
        // With no saved rate date, each call returns the current time, so the result keeps moving
        // until setRateDate stores one.
        long timeMS = preferences.getLong(RATE_DATE_PARAM, (new Date()).getTime());
        return new Date(timeMS);
    }

    @Override
    public int getSleepHour() {
        return sleepHour;
    }

    @Override
    public int getSleepMinute() {
        return sleepMinute;
    }

    @Override
    public List<ISong> getSongs() {
        return songs;
    }

    @Override
    public String getSongSavedDirertory() {
        return preferences.getString(SONG_STORAGE_PATH_PARAM, null);
    }

    @Override
    public int getSongSelectedPosition() {
        return songsSelectedPosition;
    }

    @Override
    public StartActivityListener getStartActivityListener() {
        return startActivityListener;
    }

    @Override
    public StorageType getStorageType() {
        // As with rec_mode, a stored name that is not a StorageType constant makes valueOf throw;
        // the default is INTERNAL.
        return StorageType.valueOf(preferences.getString("storage", StorageType.INTERNAL.name()));
    }

    @Override
    public String getSyncAccount() {
        return preferences.getString("sync_account", null);
    }

    @Override
    public String getUserAgent() {
        return userAgent;
    }

    @Override
    public int getValigLengthSong() {
        int length;

        try {
            // A missing value gives the default "30".
            length = Integer.parseInt(preferences.getString("length_song", "30"));
        } catch (NumberFormatException e) {
            // replace the unparsable stored value and read it again
            setValidLengthSong(3);
            // The value written just before is 3, so this second parse returns 3 rather than the
            // default 30.
            length = Integer.parseInt(preferences.getString("length_song", "30"));
        }

        return length;
    }

    @Override
    public boolean haveSkyBlueDesign() {
        return preferences.getBoolean(HAVE_SKY_BLUE_DESIGN, false);
    }

    @Override
    public boolean isAlarmOn() {
        return preferences.getBoolean(ALARM_CHECK, false);
    }

    @Override
    public boolean isFirstLoad() {
        return firstLoad;
    }

    @Override
    public boolean isNeedReloadBookmarks() {
        return needReloadBookmarks;
    }

    @Override
    public boolean isOrientationLock() {
        return preferences.getBoolean("orientation_lock", false);
    }

    @Override
    public boolean isOrientationLockChange() {
        return orientationLockChange;
    }

    @Override
    public boolean isPlayerRec() {
        return playerRec;
    }

    @Override
    public boolean isRemovedAds() {
        return preferences.getBoolean(REMOVED_ADS, false);
    }

    public boolean isTimerOn() {
        return preferences.getBoolean(TIMER_CHECK, false);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // On mount, the mount table is rescanned and, if a handler was given, it gets an empty
        // Message as a signal.
        if(intent.getAction().equals(Intent.ACTION_MEDIA_MOUNTED)){
            writeStoragePath();
            if(handler!=null){
                handler.sendMessage(new Message());
            }
        }
        if(intent.getAction().equals(Intent.ACTION_MEDIA_UNMOUNTED)){
            // The field is cleared directly because setExternalStoragePath ignores null and could
            // not reset it.
            externalStoragePath =null;
        }
    }

    @Override
    public boolean proxyAuthIsEnabled() {
        return preferences.getBoolean(PROXY_AUTH_ENABLE, false);
    }

    @Override
    public boolean proxyIsChanged() {
        return proxyChanged;
    }

    @Override
    public Boolean proxyIsEnabled() {
        return preferences.getBoolean(PROXY_ENABLE, false);
    }

    @Override
    public boolean recordIsLocked() {
        return preferences.getBoolean("record_lock", false);
    }

    @Override
    public void setAlarmHour(int hourOfDay){
        editor.putInt(ALARM_HOUR, hourOfDay);
        editor.commit();
    }

    @Override
    public void setAlarmMinute(int minute){
        editor.putInt(ALARM_MINUTE, minute);
        editor.commit();
    }

    @Override
    public void setAlarmOn(boolean isChecked){
        editor.putBoolean(ALARM_CHECK, isChecked);
        editor.commit();
    }

    @Override
    public void setAlarmSource(String id){
        editor.putString(ALARM_SOURCE_ID, id);
        editor.commit();
    }

    @Override
    public void setBookmarkSelectedPosition(int selectedPositionBookmarks) {
        bookmarkSelectedPosition = selectedPositionBookmarks;
    }

    @Override
    public void setChangeOrientationLock(boolean change) {
        orientationLockChange = change;
    }

    @Override
    public void setChangeSyncAccount(boolean change) {
        syncAccountChangeed = change;
    }

    @Override
    public void setCurrentCountry(Integer currentCountry) {
        // A null country leaves the stored filter unchanged, and the same holds for a null genre
        // below.
        if (currentCountry != null) {
            editor.putInt(CURRENT_COUNTRY_FILTER, currentCountry);
            editor.commit();
        }
    }

    @Override
    public void setCurrentGenre(Integer currentGenre) {
        if (currentGenre != null) {
            editor.putInt(CURRENT_GENRE_FILTER, currentGenre);
            editor.commit();
        }
    }

    @Override
    public void setCurrentNameFilter(String currentNameFilter) {
        editor.putString(CURRENT_NAME_FILTER, currentNameFilter);
        editor.commit();
    }

    @Override
    public void setCurrentSkin(int currentSkin) {
        editor.putInt(CURRENT_SKIN, currentSkin);
        editor.commit();
    }

    @Override
    public void setCurrentSource(IPlayable currentSource) {
        this.currentSource = currentSource;
    }

    @Override
    public void setCurrentTab(int currentTab) {
        this.currentTab=currentTab;
    }

    @Override
    public void setCurrentVolume(int volume) {
        editor.putInt(PARAM_CURRENT_VOLUME, volume);
        editor.commit();
    }

    public void setDevice(Device device) {
        this.device = device;
    }

    @Override
    public void setEQ(int freq, int value) {
        editor.putInt(EQ_PREFIX_PARAM + freq, value);
        editor.commit();
    }

    @Override
    public void setEQReverb(int reverb) {
        editor.putInt(EQ_REVERB_PARAM, reverb);
        editor.commit();
    }

    @Override
    public void setExternalStoragePath(String externalStoragePath) {
        // A null argument is ignored, so a scan that finds nothing keeps the previous path; only
        // the unmount broadcast sets it back to null.
        if(externalStoragePath!=null){
            this.externalStoragePath = externalStoragePath;
        }
    }

    @Override
    public void setFirstVisiblePositionBookmarksList(int firstVisiblePositionBookmarksList) {
        this.firstVisiblePositionBookmarksList = firstVisiblePositionBookmarksList;
    }

    @Override
    public void setFirstVisiblePositionRadioList(int firstVisiblePositionRadioList) {
        this.firstVisiblePositionRadioList = firstVisiblePositionRadioList;
    }

    @Override
    public void setFirstVisiblePositionSongsList(int firstVisiblePosition) {
        this.firstVisiblePositionSongsList = firstVisiblePosition;
    }

    @Override
    public void setHaveSkyBlueDesign(boolean have) {
        editor.putBoolean(HAVE_SKY_BLUE_DESIGN, have);
        editor.commit();
    }

    @Override
    public void setHolderCurrentCountryId(Integer holderCurrentCountryId) {
        this.holderCurrentCountryId = holderCurrentCountryId;
    }

    @Override
    public void setHolderCurrentGenreId(Integer holderCurrentGenreId) {
        this.holderCurrentGenreId = holderCurrentGenreId;
    }

    @Override
    public void setIdSyncBookmarkFile(String idFile) {
        editor.putString(ID_SYNC_BOOKMARKS_FILE, idFile);
        editor.commit();
    }

    @Override
    public void setMinFreeSpace(int minFreeSpace) {
        this.minFreeSpace = minFreeSpace;
    }

    @Override
    public void setNeedReloadBookmarks(boolean value) {
        this.needReloadBookmarks = value;
    }

    @Override
    public void setNetBuffer(int netBuffer) {
        // Stored as a decimal string, which getNetBuffer parses back to an int.
        editor.putString("net_buffer", netBuffer + "");
        editor.commit();
    }

    @Override
    public void setPlayerRec(boolean playerRec) {
        this.playerRec = playerRec;
    }

    @Override
    public void setProgrammVersion(int version) {
        // Stored as text, so 210 is saved as "210" and read back by getCurrentProgramVersion with
        // the dots removed.
        editor.putString(PROGRAM_VERSION, version + "");
        editor.commit();
    }

    @Override
    public void setProxyChanged(boolean proxyChanged) {
        this.proxyChanged = proxyChanged;
    }

    @Override
    public void setRadioCursor(Cursor cursor) {
        this.radioCursor = cursor;
    }

    @Override
    public void setRadioSelectedPosition(int selectedPositionRadioList) {
        this.radioSelectedPosition = selectedPositionRadioList;
    }

    @Override
    public void setRateDate(Date date) {
        // The date must not be null, because getTime() is called on it.
        editor.putLong(RATE_DATE_PARAM, date.getTime());
        editor.commit();
    }

    @Override
    public void setRecMode(RecMode mode) {
        editor.putString("rec_mode", mode.name());
        editor.commit();
    }

    @Override
    public void setRemoveAds(boolean removed) {
        editor.putBoolean(REMOVED_ADS, removed);
        editor.commit();
    }

    @Override
    public void setSecondLoad() {
        firstLoad = false;
    }

    @Override
    public void setShowedBuyNewDesign(boolean showed) {
        editor.putBoolean(PARAM_SHOWED_NEW_DESIGN, showed);
        editor.commit();
    }

    @Override
    public void setShowedRemoveAds(boolean showed) {
        editor.putBoolean(PARAM_SHOWED_REMOVE_ADS, showed);
        editor.commit();
    }

    @Override
    public void setShowRate(boolean showed) {
        editor.putBoolean(RATE_SHOWN_PARAM, showed);
        editor.commit();
    }

    public void setSkin(int skin) {
        // This writes the same key as setCurrentSkin, so the two setters are interchangeable.
        editor.putInt(CURRENT_SKIN, skin);
        editor.commit();
    }

    @Override
    public void setSleepHour(int sleepHour) {
        this.sleepHour = sleepHour;
    }

    @Override
    public void setSleepMinute(int sleepMinute) {
        this.sleepMinute = sleepMinute;
    }

    @Override
    public void setSleepOn(boolean sleepOn) {
        this.sleepOn = sleepOn;
    }

    @Override
    public void setSongSavedDirertory(String songSavedDirertory) {
        editor.putString(SONG_STORAGE_PATH_PARAM, songSavedDirertory);
        editor.commit();
    }

    @Override
    public void setSongsSelectedPosition(int selectedPositionSongs) {
        this.songsSelectedPosition = selectedPositionSongs;
    }

    @Override
    public void setStartActivityListener(StartActivityListener startActivityListener) {
        this.startActivityListener = startActivityListener;
    }

    @Override
    public void setStorageType(StorageType storage) {
        editor.putString("storage", storage.name());
        editor.commit();
    }

    @Override
    public void setSyncAccount(String account) {
        editor.putString("sync_account", account);
        editor.commit();
    }

    public void setTimerStatus(boolean on) {
        editor.putBoolean(TIMER_CHECK, on);
        editor.commit();
    }

    @Override
    public void setUpdateStationsDate(Date time) {
        // A null time is ignored, so the last stored update date stays.
        if (time != null) {
            editor.putLong(UPDATE_STATIONS_TIME, time.getTime());
            editor.commit();
        }
    }

    @Override
    public void setUserAgent(String uA) {
        // Null restores the built-in agent; since the field is static, the change is seen by every
        // instance.
        if(uA==null){
            userAgent="RadioCent";
        } else {
            userAgent = uA;
        }
    }

    @Override
    public void setValidLengthSong(int length) {
        // Stored as text and parsed by getValigLengthSong, which writes 3 here when the stored
        // value cannot be parsed.
        editor.putString("length_song", length + "");
        editor.commit();
    }

    @Override
    public void setWaitingForBookmarks(Boolean show) {
        this.waitingForBookmarks = show;
    }

    @Override
    public void setWaitingForRadio(boolean show) {
        this.waitingForRadio = show;
    }

    @Override
    public void setWaitingForSongs(Boolean show) {
        this.waitingForSongs = show;
    }

    @Override
    public boolean showedBuyNewDesign() {
        return preferences.getBoolean(PARAM_SHOWED_NEW_DESIGN, false);
    }

    @Override
    public boolean showedBuyRemoveAds() {
        return preferences.getBoolean(PARAM_SHOWED_REMOVE_ADS, false);
    }

    @Override
    public boolean shownRate() {
        return preferences.getBoolean(RATE_SHOWN_PARAM, false);
    }

    @Override
    public boolean sleepIsOn() {
        return sleepOn;
    }

    @Override
    public boolean syncAccountIsChange() {
        return syncAccountChangeed;
    }

    @Override
    public boolean waitingForBookmarksIsShow() {
        return waitingForBookmarks;
    }

    @Override
    public boolean waitingForRadioIsShow() {
        return waitingForRadio;
    }

    @Override
    public boolean waitingForSongsIsShow() {
        return waitingForSongs;
    }

    @Override
    public void writeStoragePath(){
        // Each line of /proc/mounts lists the device, mount point, filesystem type and options,
        // separated by whitespace.
        File fstab=new File("/proc/mounts");
        String path = null;
        if(fstab.exists()){
            BufferedReader reader;
            List<String> storages=new ArrayList<String>();
            try {
                reader=new BufferedReader(new FileReader(fstab));
                String line;
                while ((line=reader.readLine())!=null){
                    // The match is on "vfat" anywhere in the line, not only in the filesystem type
                    // field.
                    if(line.indexOf("vfat")!=-1){
                        // Index 1 is the mount point, because the line is split on each single
                        // whitespace character.
                        String[] parsedLine=line.split("\\s");
                        storages.add(parsedLine[1]);
                    }
                }
                reader.close();
            } catch (FileNotFoundException e) {
                Log.e("myLog", "PropertiesMS.writeStoragePath(). file not found");
            } catch (IOException e) {
                Log.e("myLog", "PropertiesMS.writeStoragePath(). io exception");
            }

            // With exactly one vfat mount the method returns early, leaving the current
            // externalStoragePath and writing no log entry.
            if(storages.size()==1){
                return;
            }
            // A candidate must contain the primary storage path as a substring and differ from it;
            // if several match, the last one wins. For example, with mounts "/mnt/sdcard" and
            // "/mnt/sdcard/external_sd" and a primary path of "/mnt/sdcard", the result is
            // "/mnt/sdcard/external_sd".
            String externalFolder= Environment.getExternalStorageDirectory().getPath();
            for (String storage:storages){
                if(!externalFolder.equals(storage)){
                    if(storage.indexOf(externalFolder)!=-1){
                        path=storage;
                    }
                }
            }
        }
        if(path!=null){
            File file=new File(path);
            // The candidate is dropped unless it is both readable and writable.
            if(!(file.canRead()&&file.canWrite())){
                path=null;
            }
        }
        Log.d("myLog", "path: " + path);
        // A null result from any branch is ignored by the setter, so the previous path stays in
        // place.
        setExternalStoragePath(path);
    }
}
