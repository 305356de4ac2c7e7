/*
 * Keeps a log of station plays in its own table: save(station, date) inserts one row holding a
 * station id and a time in epoch milliseconds, delete removes a station's rows, and getAll or
 * getAllHitories join the log with RadioStations, Genries and Countries to build HistoryRadio
 * objects, newest first. setUp must run before the other methods so that the table exists. Each
 * database call runs while holding the BaseDao class lock, which is shared by every DAO that locks
 * on it. Column positions are looked up once and cached in fields for all later reads.
 */
package ru.symedor.radiocent.impl.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.symedor.radiocent.dao.IHistoryDao;
import ru.symedor.radiocent.domain.IRadioStation;
import ru.symedor.radiocent.impl.domain.HistoryRadio;

public class HistoryDao extends BaseDao implements IHistoryDao {
    public HistoryDao(Context context) {
        initializing(context, "HistoryMarks");
    }

    @Override
    public void delete(IRadioStation station) {
        StringBuilder where = new StringBuilder();
        where.append("StationID").append(" like ?");
        synchronized (BaseDao.class) {
            DB.delete(TABLE_NAME, where.toString(), new String[]{String.valueOf(station.getId())});
        }
    }

    @Override
    public List<IRadioStation> getAll() {
        List<IRadioStation> stations = new ArrayList<>();
        StringBuilder query = new StringBuilder();
        query.append("select rs.StationName, rs.StationID, rs.StationGenre, rs.Bitrate, b.Date, g.NAME 'genre_name', c.NAME 'country_name' ");
        query.append("from RadioStations rs, ");
        query.append(TABLE_NAME).append(" b, Genries g, Countries c");
        // Inner joins drop any mark whose station, genre or country row is missing, and group by
        // rs.StationID leaves one row per station even after several plays.
        query.append(" where b.StationID = rs.StationID and rs.StationGenre = g._id and rs.StationCountry = c._id group by rs.StationID order by b.Date desc");
        Cursor cursor;
        // Only the query runs under the lock; rows are read after it is released.
        synchronized (BaseDao.class) {
            cursor = DB.rawQuery(query.toString(), null);
        }
        try {
            if (cursor.moveToFirst()) {
                // Indexes are resolved only once per instance, so later cursors must keep this
                // query's column layout.
                setIndexes(cursor);
                while (!cursor.isAfterLast()) {
                    String name = cursor.getString(nameIdx);
                    String stationID = cursor.getString(stationIdIdx);
                    Integer genre = cursor.getInt(genreIdx);
                    String bitrate = cursor.getString(bitrateIdx);
                    // Date holds epoch milliseconds as written by save(station, date).
                    Date date = new Date(cursor.getLong(dateIdx));
                    String genreName = null;
                    // getColumnIndex gives -1 for a missing column; the query's alias supplies it,
                    // so the guard leaves the name null only if the layout changes.
                    if (genreNameIdx != -1) {
                        genreName = cursor.getString(genreNameIdx);
                    }
                    String countryName = null;
                    if (countryNameIdx != -1) {
                        countryName = cursor.getString(countryNameIdx);
                    }
                    // The fourth argument, the country id, is not selected, so it is passed as
                    // null.
                    IRadioStation station = new HistoryRadio(stationID, name, genre, null, bitrate, date, genreName, countryName);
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
    public List<HistoryRadio> getAllHitories() {
        List<HistoryRadio> stations = new ArrayList<>();
        StringBuilder query = new StringBuilder();
        query.append("select rs.StationName, rs.StationID, rs.StationGenre, rs.Bitrate, b.Date, g.NAME 'genre_name', c.NAME 'country_name' ");
        query.append("from RadioStations rs, ");
        query.append(TABLE_NAME).append(" b, Genries g, Countries c");
        query.append(" where b.StationID = rs.StationID and rs.StationGenre = g._id and rs.StationCountry = c._id group by rs.StationID order by b.Date desc");
        Cursor cursor;
        synchronized (BaseDao.class) {
            cursor = DB.rawQuery(query.toString(), null);
        }
        try {
            if (cursor.moveToFirst()) {
                setIndexes(cursor);
                while (!cursor.isAfterLast()) {
                    String name = cursor.getString(nameIdx);
                    String stationID = cursor.getString(stationIdIdx);
                    Integer genre = cursor.getInt(genreIdx);
                    String bitrate = cursor.getString(bitrateIdx);
                    Date date = new Date(cursor.getLong(dateIdx));
                    String genreName = null;
                    if (genreNameIdx != -1) {
                        genreName = cursor.getString(genreNameIdx);
                    }
                    String countryName = null;
                    if (countryNameIdx != -1) {
                        countryName = cursor.getString(countryNameIdx);
                    }
                    HistoryRadio station = new HistoryRadio(stationID, name, genre, null, bitrate, date, genreName, countryName);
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
    public long save(IRadioStation station) {
        return -1;
    }

    @Override
    public long save(IRadioStation station, Date date) {
        ContentValues cv = new ContentValues();
        cv.put("StationID", station.getId());
        // getTime stores milliseconds since the epoch, e.g. a Date built from 1500L is stored as
        // 1500 and getAll rebuilds an equal Date from it.
        cv.put("Date", date.getTime());
        synchronized (BaseDao.class) {
            // insert returns the new row id, or -1 when the insert fails.
            return DB.insert(TABLE_NAME, null, cv);
        }
    }

    @Override
    public void setUp() {
        // IF NOT EXISTS lets setUp run on every start without error, and the autoincrement _id
        // lets one station be marked many times.
        String query = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "StationID VARCHAR(20) NOT NULL, Date INTEGER NOT NULL)";
        synchronized (BaseDao.class) {
            DB.execSQL(query);
        }

    }

    @Override
    public long update(IRadioStation station) {
        return 0;
    }

    private Cursor getCursor(String tableName, String[] coloumns, String selection, String orderBy) {
        return DB.query(TABLE_NAME,
                coloumns,
                selection,
                null,
                null,
                null,
                orderBy);
    }

    private Integer nameIdx;
    private Integer stationIdIdx;
    private Integer genreIdx;
    private Integer bitrateIdx;
    private Integer dateIdx;
    private Integer genreNameIdx;
    private Integer countryNameIdx;

    /**
     * The null check on nameIdx makes this run only for the first cursor; all seven fields are
     * filled together.
     */
    private void setIndexes(Cursor cursor) {
        if (nameIdx == null) {
            nameIdx = cursor.getColumnIndex("StationName");
            stationIdIdx = cursor.getColumnIndex("StationID");
            genreIdx = cursor.getColumnIndex("StationGenre");
            bitrateIdx = cursor.getColumnIndex("Bitrate");
            dateIdx = cursor.getColumnIndex("Date");
            genreNameIdx = cursor.getColumnIndex("genre_name");
            countryNameIdx = cursor.getColumnIndex("country_name");
        }
    }
}
