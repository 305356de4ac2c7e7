/*
 * Stores the station catalogue in one table and answers lookups on it. setUp creates the table
 * with genre and country indexes; save inserts stations one row at a time; update rewrites name,
 * genre and bitrate for a station id, and update(List) flags the listed ids active and all others
 * inactive. Reads go through getCursor or rawQuery and map rows to RadioStation objects using
 * column indexes cached on the first read. Database calls hold the BaseDao class lock, and each
 * cursor opened here is closed in a finally block except the one getStationsCursor returns to its
 * caller.
 */
package ru.symedor.radiocent.impl.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;

import java.util.ArrayList;
import java.util.List;

import ru.symedor.radiocent.dao.IRadioStationDao;
import ru.symedor.radiocent.domain.IRadioStation;
import ru.symedor.radiocent.impl.domain.RadioStation;
import ru.obnolio.utilcommons.StringUtils;

public class RadioStationDao extends BaseDao implements IRadioStationDao {
    public RadioStationDao(Context context) {
        initializing(context, "RadioStations");
    }

    private Integer nameIdx;
    private Integer stationIdIdx;
    private Integer genreIdIdx;
    private Integer bitrateIdx;
    private Integer genreNameIdx;
    /**
     * Unlike the other index fields this is a primitive int; it is set together with them only
     * while nameIdx is still null.
     */
    private int countryIdIdx;

    @Override
    public void delete(IRadioStation station) {

    }

    @Override
    public List<IRadioStation> getAll() {
        return null;
    }

    @Override
    public int getCountStation(String filter) {
        StringBuilder query = new StringBuilder();
        query.append("select count(_id) from ").append(TABLE_NAME);
        // The filter is pasted in as a where clause, so it must be a valid SQL condition; an empty
        // filter, as judged by StringUtils.isEmpty, counts every row.
        if (!StringUtils.isEmpty(filter)) {
            query.append(" where ").append(filter);
        }
        Cursor c;
        synchronized (BaseDao.class) {
            c = DB.rawQuery(query.toString(), null);
        }
        int count = 0;
        try {
            // An aggregate without group by returns exactly one row, so the value is read from it;
            // the 0 default applies only if no row comes back.
            if (c.moveToFirst()) {
                count = c.getInt(0);
            }
        } finally {
            c.close();
        }
        return count;
    }

    @Override
    public int getMaxStationId() {
        StringBuilder query = new StringBuilder();
        // The alias 'count' is not used; the value is read by position 0.
        query.append("select max(_id) 'count' from ").append(TABLE_NAME);
        Cursor c;
        synchronized (BaseDao.class) {
            c = DB.rawQuery(query.toString(), null);
        }
        int maxId = 0;
        try {
            if (c.moveToFirst()) {
                maxId = c.getInt(0);
            }
        } finally {
            c.close();
        }
        return maxId;
    }

    @Override
    public int getMinStationId() {
        StringBuilder query = new StringBuilder();
        // Same shape as getMaxStationId but with min, and the -1 default is kept only if no row is
        // returned.
        query.append("select min(_id) 'count' from ").append(TABLE_NAME);
        Cursor c;
        synchronized (BaseDao.class) {
            c = DB.rawQuery(query.toString(), null);
        }
        int minId = -1;
        try {
            if (c.moveToFirst()) {
                minId = c.getInt(0);
            }
        } finally {
            c.close();
        }
        return minId;
    }

    @Override
    public IRadioStation getStationById(String stationId) {
        Cursor cursor;
        synchronized (BaseDao.class) {
            // sqlEscapeString wraps the id in single quotes and doubles inner quotes, e.g. ab'c
            // becomes 'ab''c', so any string stays a literal.
            cursor = getCursor(TABLE_NAME, null, "StationID=" + DatabaseUtils.sqlEscapeString(stationId));
        }
        IRadioStation result = null;
        try {
            // setIndexes runs before moveToFirst, so indexes are cached even from an empty result.
            setIndexes(cursor);
            if (cursor.moveToFirst()) {
                // Each row overwrites result, so when several rows share a StationID the last one
                // is returned; no match leaves null.
                while (!cursor.isAfterLast()) {
                    String name = cursor.getString(nameIdx);
                    String id = cursor.getString(stationIdIdx);
                    Integer genre = cursor.getInt(genreIdIdx);
                    String bitrate = cursor.getString(bitrateIdx);
                    String genreName = null;
                    // Unless the cursor supplies a genre_name column its index is -1 and genreName
                    // stays null.
                    if(genreNameIdx != -1) {
                        genreName = cursor.getString(genreNameIdx);
                    }
                    result = new RadioStation(id, name, genre, null, bitrate, genreName);
                    cursor.moveToNext();
                }
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    @Override
    public IRadioStation getStationByNativeId(int stationId) {
        Cursor cursor;
        synchronized (BaseDao.class) {
            // The int is concatenated directly, e.g. 42 gives the selection _id=42.
            cursor = getCursor(TABLE_NAME, null, "_id=" + stationId);
        }
        IRadioStation result = null;
        try {
            setIndexes(cursor);
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    String name = cursor.getString(nameIdx);
                    String id = cursor.getString(stationIdIdx);
                    String bitrate = cursor.getString(bitrateIdx);
                    int genreId = cursor.getInt(genreIdIdx);
                    int countryId = cursor.getInt(countryIdIdx);
                    // This lookup fills the country id and leaves the genre name null, the reverse
                    // of getStationById and getStations.
                    result = new RadioStation(id, name, genreId, countryId, bitrate, null);
                    cursor.moveToNext();
                }
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    @Override
    public List<IRadioStation> getStations(String filter) {
        List<IRadioStation> stations = new ArrayList<IRadioStation>();
        Cursor cursor;
        synchronized (BaseDao.class) {
            // The filter is passed to getCursor as the selection, so it must already be valid SQL.
            cursor = getCursor(TABLE_NAME, null, filter);
        }
        try {
            setIndexes(cursor);
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    String name = cursor.getString(nameIdx);
                    String id = cursor.getString(stationIdIdx);
                    Integer genre = cursor.getInt(genreIdIdx);
                    String bitrate = cursor.getString(bitrateIdx);
                    String genreName = null;
                    if(genreNameIdx != -1) {
                        genreName = cursor.getString(genreNameIdx);
                    }
                    IRadioStation station = new RadioStation(id, name, genre, null, bitrate, genreName);
                    stations.add(station);
                    cursor.moveToNext();
                }
            }
        } finally {
            cursor.close();
        }
        return stations;
    }

    @Override
    public Cursor getStationsCursor(String filter) {
        StringBuilder query = new StringBuilder();
        // The caller owns the returned open cursor and must close it; the filter is joined with
        // "and" to the join conditions, so it must be a non-empty condition that may use the rs, g
        // and c aliases.
        query.append("select rs._id, rs.StationName, rs.StationID, rs.StationGenre, rs.Bitrate, rs.StationCountry, c.NAME 'country_name', g.NAME 'genre_name' from ");
        query.append(TABLE_NAME).append(" rs, Genries g, Countries c");
        query.append(" where ").append(filter).append(" and g._id = rs.StationGenre and c._id = rs.StationCountry");
        synchronized (BaseDao.class) {
            return DB.rawQuery(query.toString(), null);
        }
    }


    @Override
    public long save(IRadioStation station) {
        ContentValues cv = new ContentValues();
        cv.put("StationID", station.getId());
        cv.put("StationName", station.getName());
        cv.put("Bitrate", station.getBitrate());
        cv.put("StationGenre", station.getGenreId());
        cv.put("StationCountry", station.getCountryId());
        // SearchName holds the name lower-cased in the default locale; a null name throws here
        // before anything is inserted.
        cv.put("SearchName", station.getName().toLowerCase());
        // New stations start active.
        cv.put("Active", true);
        synchronized (BaseDao.class) {
            // insert returns the new row id, or -1 on failure.
            return DB.insert(TABLE_NAME, null, cv);
        }
    }

    @Override
    public void save(List<IRadioStation> stations) {
        // Each station is inserted by its own call with no enclosing transaction, and the row ids
        // are discarded.
        for (IRadioStation s : stations) {
            save(s);
        }
    }

    @Override
    public void setUp() {
        StringBuilder query = new StringBuilder();
        query.append("CREATE TABLE IF NOT EXISTS ").append(TABLE_NAME);
        query.append("  (");
        query.append("_id INTEGER PRIMARY KEY AUTOINCREMENT");
        query.append(", StationID VARCHAR(20) NOT NULL");
        query.append(", StationName VARCHAR(100)");
        query.append(", StationGenre INTEGER");
        query.append(", SearchName VARCHAR(100)");
        query.append(", StationCountry INTEGER");
        query.append(", Bitrate VARCHAR(255)");
        query.append(", Active BOOLEAN");
        query.append(")");
        synchronized (BaseDao.class) {
            DB.execSQL(query.toString());
        }
        StringBuilder query1 = new StringBuilder();
        // The index statements run only after the table statement, since an index needs its table.
        query1.append("CREATE INDEX IF NOT EXISTS genre ON ").append(TABLE_NAME).append(" (StationGenre)");
        synchronized (BaseDao.class) {
            DB.execSQL(query1.toString());
        }
        StringBuilder query2 = new StringBuilder();
        query2.append("CREATE INDEX IF NOT EXISTS country ON ").append(TABLE_NAME).append(" (StationCountry)");
        synchronized (BaseDao.class) {
            DB.execSQL(query2.toString());
        }
    }


    @Override
    public long update(IRadioStation station) {
        StringBuilder query = new StringBuilder();
        query.append("update ").append(TABLE_NAME).append(" set StationName = ?");
        query.append(", StationGenre = ?");
        query.append(", Bitrate = ?");
        // StationID is matched with LIKE and all values are bound, so quotes in names stay
        // literal; the method returns 0 rather than a row count.
        query.append(" where StationID like ?");
        synchronized (BaseDao.class) {
            DB.execSQL(query.toString(), new Object[]{station.getName(), station.getGenreId(),
                    station.getBitrate(), station.getId()});
        }
        return 0;
    }

    @Override
    public long update(List<String> actual) {
        // The class lock is held across the whole transaction so no other call locking on BaseDao
        // interleaves with it.
        synchronized (BaseDao.class) {
            openTransaction();
            int i = 0;
            // Builds a comma list of quoted ids, e.g. ids a and b'c give 'a', 'b''c'.
            StringBuilder list = new StringBuilder();
            for (String id : actual) {
                if (i > 0) {
                    list.append(", ");
                }
                DatabaseUtils.appendEscapedSQLString(list, id);
                i++;
            }

            StringBuilder query = new StringBuilder();
            query.append("update ").append(TABLE_NAME).append(" set Active = 1 where StationID in (").append(list).append(")");
            // Both updates run between openTransaction and closeSuccessTransaction; afterwards a
            // row has Active 1 if its id is listed and 0 otherwise.
            DB.execSQL(query.toString());

            StringBuilder query1 = new StringBuilder();
            query1.append("update ").append(TABLE_NAME).append(" set Active = 0 where StationID not in (").append(list).append(")");
            DB.execSQL(query1.toString());

            closeSuccessTransaction();
        }
        return 0;
    }

    /**
     * Fills all six indexes from the first cursor only; later cursors must have the same column
     * layout.
     */
    private void setIndexes(Cursor cursor) {
        if (nameIdx == null) {
            nameIdx = cursor.getColumnIndex("StationName");
            stationIdIdx = cursor.getColumnIndex("StationID");
            genreIdIdx = cursor.getColumnIndex("StationGenre");
            bitrateIdx = cursor.getColumnIndex("Bitrate");
            genreNameIdx = cursor.getColumnIndex("genre_name");
            countryIdIdx = cursor.getColumnIndex("StationCountry");
        }
    }
}
