/*
 * Stores bookmarked station ids in the Bookmarks table and reads them back as stations. Lookups
 * and deletes match StationID with LIKE, while getAll joins bookmarks with the RadioStations,
 * Genries and Countries tables. setIndexes caches column positions from the cursor it was last
 * given, so each read refreshes them before use. Every statement runs under the BaseDao.class
 * lock, which the other DAOs share.
 */
package ru.symedor.radiocent.impl.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import ru.symedor.radiocent.dao.IBookmarkDao;
import ru.symedor.radiocent.domain.IRadioStation;
import ru.symedor.radiocent.impl.domain.RadioStation;

public class BookmarkDao extends BaseDao implements IBookmarkDao {
    /*TABLE Bookmarks
    (_id INTEGER PRIMARY KEY AUTOINCREMENT, StationID VARCHAR(20) NOT NULL)
     */

    private Integer nameIdx;
    /**
     * Each position is -1 when the current cursor lacks that column; for example, a Bookmarks
     * cursor has only StationID.
     */
    private Integer stationIdIdx;
    private Integer genreIdx;
    private Integer bitrateIdx;
    private Integer genreNameIdx;
    private Integer countryNameIdx;

    public BookmarkDao(Context context) {
        initializing(context, "Bookmarks");
    }

    @Override
    public void setUp() {
        String query = "CREATE TABLE IF NOT EXISTS "+ TABLE_NAME+" (_id INTEGER PRIMARY KEY AUTOINCREMENT,"+
                "StationID VARCHAR(20) NOT NULL)";
        // Locking BaseDao.class serializes this statement with those of every other DAO that takes
        // the same lock.
        synchronized (BaseDao.class) {
            DB.execSQL(query);
        }
    }

    @Override
    public IRadioStation getByRadioStation(IRadioStation radioStation) {
        RadioStation res = null;
        Cursor cursor;
        synchronized (BaseDao.class) {
            // LIKE treats % and _ in the id as wildcards and compares ASCII letters
            // case-insensitively, so several rows can match; only the first is used.
            cursor = DB.query(TABLE_NAME, null, "StationID like ?", new String[]{radioStation.getId()}, null, null, null);
        }
        try {
            setIndexes(cursor);
            if (cursor.moveToFirst() && !cursor.isAfterLast()) {
                String stationId = cursor.getString(stationIdIdx);
                // The Bookmarks table holds only the id, so every other station field is left
                // null.
                res = new RadioStation(stationId, null, null, null, null, null);
                cursor.moveToNext();
                return res;
            }
            else
                return null;
        } finally {
            cursor.close();
        }
    }

    @Override
    public List<IRadioStation> getAll() {
        List<IRadioStation> res = new ArrayList<>();
        StringBuilder query = new StringBuilder();
        // The inner joins drop a bookmarked station whose genre or country id has no row in
        // Genries or Countries. The aliases genre_name and country_name are the names setIndexes
        // looks up.
        query.append("select rs.StationName, rs.StationID, rs.StationGenre, rs.Bitrate, g.NAME 'genre_name', c.NAME 'country_name' ");
        query.append("from RadioStations rs, Genries g, Countries c");
        query.append(" where exists(select b._id from Bookmarks b where b.StationID like rs.StationID)");
        query.append(" and rs.StationGenre = g._id and rs.StationCountry = c._id");
        Cursor c;
        synchronized (BaseDao.class) {
            c = DB.rawQuery(query.toString(), null);        }
        try {
            if (c.moveToFirst())
            {
                setIndexes(c);
                while (!c.isAfterLast())
                {
                    // A row whose value cannot be read raises IllegalStateException and is left
                    // out of the result; the loop then moves on to the next row.
                    try {
                        String name = c.getString(nameIdx);
                        String stationId = c.getString(stationIdIdx);
                        Integer genre = c.getInt(genreIdx);
                        String bitrate = c.getString(bitrateIdx);
                        String genreName = null;
                        if (genreNameIdx != -1)
                            genreName = c.getString(genreNameIdx);
                        String countryName = null;
                        if (countryNameIdx != -1)
                            countryName = c.getString(countryNameIdx);
                        IRadioStation radioStation = new RadioStation(stationId, name, genre, null, bitrate, genreName, countryName);
                        res.add(radioStation);
                    }
                    catch (IllegalStateException ex)
                    {
                        // skip rows that cannot be read
                    }
                    c.moveToNext();
                }
            }
        }
        finally {
            c.close();
        }
        return res;
    }

    @Override
    public void delete(IRadioStation object) {
        String whereClause = "StationID like ?";
        synchronized (BaseDao.class) {
            DB.delete(TABLE_NAME, whereClause, new String[]{object.getId()});
        }
    }

    @Override
    public long save(IRadioStation object) {
        // Returns the new row id, or -1 when the insert fails. The schema has no unique constraint
        // on StationID, so the same station can be saved twice.
        ContentValues cv = new ContentValues();
        cv.put("StationID", object.getId());
        synchronized (BaseDao.class) {
            return DB.insert(TABLE_NAME, null, cv);
        }
    }

    @Override
    public long update(IRadioStation object) {
        return 0;
    }

    /**
     * Looks every column up by name on each call, so the indexes always refer to the cursor passed
     * in; absent columns give -1.
     */
    private void setIndexes(Cursor cursor) {
        nameIdx = cursor.getColumnIndex("StationName");
        stationIdIdx = cursor.getColumnIndex("StationID");
        genreIdx = cursor.getColumnIndex("StationGenre");
        bitrateIdx = cursor.getColumnIndex("Bitrate");
        genreNameIdx = cursor.getColumnIndex("genre_name");
        countryNameIdx = cursor.getColumnIndex("country_name");
    }
}
