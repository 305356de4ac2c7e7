/*
 * Brings the app's data up to date after an install or upgrade, given the previous version number.
 * unpack() is the entry point: a fall-through switch runs each migration step from the old
 * version's entry onward. The steps copy bundled assets into the app data directory, move old
 * bookmarks into the station service, write default settings through the properties service, and
 * replace the station table from a bundled database. The updating flag is true while unpack()
 * runs, so callers can poll isUpdating().
 */
package ru.symedor.radiocent.impl.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import ru.symedor.radiocent.domain.IRadioStation;
import ru.symedor.radiocent.impl.domain.RadioStation;
import ru.symedor.radiocent.impl.player.RecMode;
import ru.symedor.radiocent.impl.service.FactoryService;
import ru.symedor.radiocent.service.IFactoryService;
import ru.symedor.radiocent.service.IPropertiesManagementService;
import ru.symedor.radiocent.service.IRadioStationManagementService;
import ru.obnolio.utilcommons.filesystem.FileOperations;

/**
 * The Class Unpacker.
 */
public class Unpacker {
    /**
     * The Constant PART.
     */
    public static final String PART = "S3iiJ0G4MjUQZoXEYMYbfEYPQ57odM8dDcNUl0g50eStJRDt7eMdSJy82MB9fgO"
            + "vqNKCV+p1TtWsmlX368WkSvWfVGBfkwW6i1YMOinGJrQMV2b8IVnP4u6AM2el2EaGMEeihtWNNuwWYNAdJ8Hmggwv";
    /**
     * The Constant BASE_NAME.
     */
    private static final String BASE_NAME = "RadioStations";
    /**
     * The Constant BASE_NAME_NEW.
     */
    private static final String BASE_NAME_NEW = "RadioStations_new";
    /**
     * The Constant OLD_BOOKMARK_BASE_NAME.
     */
    private static final String OLD_BOOKMARK_BASE_NAME = "Bookmarks";
    /**
     * The Context.
     */
    private Context context;
    /**
     * The OldVersion.
     */
    private int oldVersion;
    /**
     * The assetManager.
     */
    private AssetManager assetManager;

    /**
     * Fetched from the factory only when changeBase finds at least one old bookmark row; no other
     * method here reads it.
     */
    private IRadioStationManagementService radioMS;
    private IPropertiesManagementService propertiesMS;
    private IFactoryService factory;
    private boolean updating;

    public Unpacker(Context context, int oldVersion) {
        this.context = context;
        this.oldVersion = oldVersion;
        assetManager = context.getAssets();
        factory = FactoryService.getInstance(context);
        propertiesMS = factory.getPropertiesMS(null);
    }

    /**
     * Reports true only while unpack() is executing; it is false before the first call and after
     * each call returns normally.
     */
    public boolean isUpdating() {
        return updating;
    }

    public void unpack() {
        updating = true;
        // Any version below 200 is mapped to 1, so it enters the switch at its first case and runs
        // every step below it.
        if (oldVersion < 200) {
            oldVersion = 1;
        }
        // Guards the station-table refresh, which appears in three fall-through blocks, so that it
        // runs at most once per call. Case 1 clears it because it has just copied the full bundled
        // databases.
        boolean stationsOutdated = true;
        // The cases have no breaks, so execution starts at the matching version and continues
        // downward. For example, 203 sets INTERNAL storage and refreshes stations at 204. It then
        // copies the alarm assets at 205, skips the refresh at 210 because the flag is now false,
        // and sets the rate date. Version 1 runs every step but never refreshes stations. Versions
        // with no case, such as 206 to 209 or 250 and up, hit default and change nothing.
        switch (oldVersion) {
            case 1:
                copyFiles("databases");
                printDebug("Copy base Done");
                // Moves every row of the old Bookmarks table into the station service as a
                // bookmark.
                changeBase();
                printDebug("Changed base Done");
                // config
                propertiesMS.setRecMode(RecMode.REC_ONCE_SONG);
                propertiesMS.setValidLengthSong(3);
                stationsOutdated = false;
            case 200:
                // config
                propertiesMS.setNetBuffer(5);
            case 201:
            case 202:
            case 203:
                propertiesMS.setStorageType(StorageType.INTERNAL);
            case 204:
                if (stationsOutdated) {
                    updateRadioStations();
                    stationsOutdated = false;
                }
            case 205:
                // config
                copyFiles("alarm");
            case 210:
            case 211:
            case 212:
            case 213:
            case 214:
                if (stationsOutdated) {
                    updateRadioStations();
                    stationsOutdated = false;
                }
            case 215:
            case 216:
            case 217:
            case 218:
            case 219:
            case 220:
            case 221:
            case 222:
            case 223:
            case 224:
            case 225:
            case 226:
            case 227:
            case 228:
            case 229:
            case 230:
            case 231:
            case 232:
            case 233:
            case 234:
            case 235:
            case 236:
            case 237:
            case 238:
            case 239:
            case 240:
            case 241:
            case 242:
            case 243:
            case 244:
            case 245:
            case 246:
            case 247:
            case 248:
            case 249: {
                // config
                propertiesMS.setRateDate(new Date());
                if (stationsOutdated) {
                    updateRadioStations();
                }
            }
            // This is the only break that ends the chain; every case above falls through to it.
            break;
            default:
                break;
        }
        updating = false;
    }

    /**
     * Reads all rows of the Bookmarks table and adds each one as a bookmark. An empty result adds
     * nothing and never fetches radioMS. Any SQLiteException is only logged, so unpack goes on
     * with its next steps.
     */
    private void changeBase() {
        Cursor cursor = null;
        SQLiteDatabase dbOld = null;
        IRadioStation station;
        try {
            DBHelper dbHelperOldBookmarks = new DBHelper(context, OLD_BOOKMARK_BASE_NAME);
            dbOld = dbHelperOldBookmarks.getReadableDatabase();
            cursor = dbOld.query(OLD_BOOKMARK_BASE_NAME, null, null, null, null, null, null);
            if (cursor.moveToFirst()) {
                if (radioMS == null) {
                    radioMS = factory.getRadioStationMS();
                }
                // определяем номера столбцов по имени в выборке
                int nameIdx = cursor.getColumnIndex("StationName");
                int stationIdIdx = cursor.getColumnIndex("StationID");
                int genreIdx = cursor.getColumnIndex("StationGenre");
                int bitrateIdx = cursor.getColumnIndex("StationBitrate");
                while (!cursor.isAfterLast()) {
                    String name = cursor.getString(nameIdx);
                    String stationId = cursor.getString(stationIdIdx);
                    Integer genre = cursor.getInt(genreIdx);
                    String bitrate = cursor.getString(bitrateIdx);
                    // The stored id is the decoded station number in lowercase hex with a leading
                    // zero; for example, a decoded value of 255 gives "0ff".
                    String id = "0" + Integer.toHexString(DecoderValue.decodeStationID(stationId));
                    station = new RadioStation(id, name, genre, null, bitrate, null);
                    radioMS.addBookmark(station);
                    cursor.moveToNext();
                }
            }
            dbHelperOldBookmarks.close();
        } catch (SQLiteException e) {
            Log.e("RadioLog", "Bookmarks not found or " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (dbOld != null) {
                dbOld.close();
            }
        }
    }

    /**
     * Recursively copies an asset path to the same relative path under the app data directory,
     * creating folders as needed. A null result from assetManager.list is taken to mean that path
     * is a single file. An IOException is logged and stops only the current level; a parent call
     * keeps looping.
     */
    private void copyFiles(String path) {
        try {
            File dir = new File(context.getApplicationInfo().dataDir + "/" + path);

            if (!dir.exists()) {
                dir.mkdirs();

            }
            String[] assets = assetManager.list(path);
            // Is this a dir?
            if (assets == null) {
                // Copy the file
                InputStream in = assetManager.open(path);
                File file = new File(dir.getPath() + File.separator + path);
                FileOperations.copyFile(in, file);
            } else {
                for (String s : assets) {
                    File file = new File(dir.getPath() + File.separator + s);
                    if (file.isDirectory()) {
                        copyFiles(path + File.separator + s);
                    } else {
                        InputStream in = assetManager.open(path + File.separator + s);
                        FileOperations.copyFile(in, file);
                        in.close();
                    }
                }
            }

        } catch (IOException e) {
            Log.e("RadioLog", e.getMessage());
        }
    }

    /**
     * Walks the assets the same way as copyFiles, except that each file directly under path is
     * written to RadioStations_new in that folder. If several files are listed, the last one wins.
     * Subfolders still go through copyFiles under their own names.
     */
    private void copyForUpdateBase(String path) {
        try {
            File dir = new File(context.getApplicationInfo().dataDir + "/" + path);

            if (!dir.exists()) {
                dir.mkdirs();

            }
            String[] assets = assetManager.list(path);
            // Is this a dir?
            if (assets == null) {
                // Copy the file
                InputStream in = assetManager.open(path);
                File file = new File(dir.getPath() + File.separator + path);
                FileOperations.copyFile(in, file);
                in.close();
            } else {
                for (String s : assets) {
                    File file = new File(dir.getPath() + File.separator + s);
                    if (file.isDirectory()) {
                        copyFiles(path + File.separator + s);
                    } else {
                        File newBase = new File(dir.getPath() + File.separator + BASE_NAME_NEW);
                        InputStream in = assetManager.open(path + File.separator + s);
                        FileOperations.copyFile(in, newBase);
                        in.close();
                    }
                }
            }

        } catch (IOException e) {
            Log.e("RadioLog", e.getMessage());
        }
    }

    /**
     * Replaces all rows of the installed RadioStations table with those of the bundled copy, then
     * deletes the copy.
     */
    private void updateRadioStations() {
        copyForUpdateBase("databases");

        SQLiteDatabase dbNew = null;
        try {
            DBHelper dbHelperNewDatabase = new DBHelper(context, BASE_NAME_NEW);
            dbNew = dbHelperNewDatabase.getReadableDatabase();
            // ATTACH makes the installed database reachable under the schema name current while
            // the bundled copy stays main, so one connection can move rows between the two files.
            dbNew.execSQL("ATTACH '" + context.getApplicationInfo().dataDir
                    + File.separator + "databases" + File.separator + BASE_NAME + "' AS "
                    + "current");

            StringBuilder query = new StringBuilder();

            // Удаляем данные с текущей базы
            query.append("delete from current." + BASE_NAME);
            // The delete and the insert share one transaction, so a failed insert rolls back the
            // delete instead of leaving the table empty.
            dbNew.beginTransaction();
            dbNew.execSQL(query.toString());
            // Добавляем новую базу в удаленную!
            query = new StringBuilder();
            // select * copies columns by position, so both tables must have the same column count
            // and order.
            query.append("insert into current." + BASE_NAME + " select * from main." + BASE_NAME);
            dbNew.execSQL(query.toString());
            dbNew.setTransactionSuccessful();
            dbNew.endTransaction();

            dbHelperNewDatabase.close();
        } catch (SQLiteException e) {
            Log.e("RadioLog", "New database not found or... " + e.getMessage());
        } finally {
            if (dbNew != null) {
                // If an exception fired between beginTransaction and endTransaction, the
                // transaction is still open here. Ending it without setTransactionSuccessful rolls
                // it back before the database is closed.
                if (dbNew.isOpen() && dbNew.inTransaction()) {
                    dbNew.endTransaction();
                }
                dbNew.close();
            }
        }
        // The bundled copy is deleted whether or not the update succeeded.
        File f = new File(context.getApplicationInfo().dataDir
                + File.separator + "databases" + File.separator + BASE_NAME_NEW);
        f.delete();

    }

    private void printDebug(Object obj) {
    }

}
