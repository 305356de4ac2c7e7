/*
 * Reads and writes the Countries table of id and name pairs used as filters. Both getAll variants
 * run two queries: first the row with _id -1, then every other row, so that row leads the list
 * when it exists. The two-argument variant also counts active stations in RadioStations per
 * country, narrowed by search text and genre. saveAll replaces the table contents in one
 * transaction, and statements lock BaseDao.class like the other DAOs.
 */
package ru.symedor.radiocent.impl.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import ru.symedor.radiocent.dao.ICountryDao;
import ru.symedor.radiocent.domain.IFilter;
import ru.symedor.radiocent.impl.domain.Country;
import ru.obnolio.utilcommons.StringUtils;

public class CountryDao extends BaseDao implements ICountryDao {

    private Integer nameIdx;
    private Integer idIdx;
    /**
     * Cached column positions; setIndexes keeps them between cursors once a cursor with a count
     * column has been seen.
     */
    private Integer countIdx;
    /*TABLE Countries
    (_id INTEGER PRIMARY KEY AUTOINCREMENT,NAME VARCHAR(100))*/

    public CountryDao(Context context) {
        initializing(context, "Countries");
    }

    @Override
    public void setUp() {
        String query = "CREATE TABLE IF NOT EXISTS "+ TABLE_NAME+" (_id INTEGER PRIMARY KEY AUTOINCREMENT,"+
                "NAME VARCHAR(100))";
        synchronized (BaseDao.class) {
            DB.execSQL(query);
        }
    }

    @Override
    public List<IFilter> getAll() {
        List<IFilter> res = new ArrayList<>();
        StringBuilder query = new StringBuilder();
        query.append("select _id, NAME from ");
        query.append(TABLE_NAME);
        query.append(" where _id=-1");
        Cursor c;
        synchronized (BaseDao.class) {
            c = DB.rawQuery(query.toString(), null);        }
        try {
            if (c.moveToFirst())
            {
                setIndexes(c);
                while (!c.isAfterLast())
                {
                    String name = c.getString(nameIdx);
                    int id = c.getInt(idIdx);
                    IFilter country = new Country(id, name, null);
                    res.add(country);
                    c.moveToNext();
                }
            }
        }
        finally {
            c.close();
        }
        // The remaining countries come back sorted by NAME, whereas the two-argument getAll orders
        // them by _id.
        StringBuilder query1 = new StringBuilder();
        query1.append("select _id, NAME from ");
        query1.append(TABLE_NAME);
        query1.append(" where _id!=-1");
        query1.append(" order by NAME");
        synchronized (BaseDao.class) {
            c = DB.rawQuery(query1.toString(), null);        }
        try {
            if (c.moveToFirst())
            {
                setIndexes(c);
                while (!c.isAfterLast())
                {
                    String name = c.getString(nameIdx);
                    int id = c.getInt(idIdx);
                    IFilter country = new Country(id, name, null);
                    res.add(country);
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
    public List<IFilter> getAll(String search, Integer genreId) {
        List<IFilter> filters = new ArrayList<>();
        String[] args = null;
        StringBuilder query = new StringBuilder();
        query.append("select c._id, c.NAME, ");
        query.append("(select count(rs._id) from RadioStations rs where ");
        query.append("rs.Active = 1");
        // Search text is lowercased and wrapped in %, so "Rock" binds as %rock% and matches any
        // SearchName containing it.
        if (!StringUtils.isEmpty(search)) {
            search = search.toLowerCase();
            query.append(" and rs.SearchName LIKE ?");
            args = new String[]{"%" + search + "%"};
        }
        // A null or negative genreId means no genre filter; otherwise the number is appended to
        // the SQL text, so 5 gives rs.StationGenre = 5.
        if (genreId != null && genreId > -1) {
            query.append(" and rs.StationGenre = ");
            query.append(genreId);
        }
        query.append(") 'count' from ");
        query.append(TABLE_NAME);
        // The count subquery for the -1 row is not tied to c._id, so it totals every active
        // station that matches the search and genre filters.
        query.append(" c where c._id = -1 order by _id");
        Cursor c;
        synchronized (BaseDao.class) {
            c = DB.rawQuery(query.toString(), args);
        }
        try {
            if (c.moveToFirst()) {
                setIndexes(c);
                // At most one -1 row exists because _id is the primary key, so a single read
                // suffices.
                if (!c.isAfterLast()) {
                    String name = c.getString(nameIdx);
                    int id = c.getInt(idIdx);
                    int count = 0;
                    // count stays 0 when the cursor has no count column.
                    if (countIdx != -1)
                        count = c.getInt(countIdx);
                    IFilter country = new Country(id, name, count);
                    filters.add(country);
                }
            }
        }
        finally {
            c.close();
        }
        StringBuilder query1 = new StringBuilder();
        query1.append("select c._id, c.NAME, ");
        query1.append("(select count(rs._id) from RadioStations rs where ");
        query1.append("rs.Active = 1");
        // Correlating on c._id restricts each country's count to its own stations; a country with
        // none still appears, with count 0.
        query1.append(" and rs.StationCountry = c._id");
        if (!StringUtils.isEmpty(search)) {
            search = search.toLowerCase();
            query1.append(" and rs.SearchName LIKE ?");
            // args is rebuilt with the same value; when search is empty it stays null, which
            // matches a query with no placeholder.
            args = new String[]{"%" + search + "%"};
        }
        if (genreId != null && genreId > -1) {
            query1.append(" and rs.StationGenre = ");
            query1.append(genreId);
        }
        query1.append(") 'count' from ");
        query1.append(TABLE_NAME);
        query1.append(" c where c._id != -1 order by _id");
        synchronized (BaseDao.class) {
            c = DB.rawQuery(query1.toString(), args);        }
        try {
            if (c.moveToFirst())
            {
                setIndexes(c);
                while (!c.isAfterLast())
                {
                    String name = c.getString(nameIdx);
                    int id = c.getInt(idIdx);
                    int count = 0;
                    if (countIdx != -1)
                        count = c.getInt(countIdx);
                    IFilter country = new Country(id, name, count);
                    filters.add(country);
                    c.moveToNext();
                }
            }
        }
        finally {
            c.close();
        }
        return filters;
    }

    @Override
    public IFilter getById(int searchId) {
        IFilter res = null;
        Cursor c;
        synchronized (BaseDao.class) {
            // searchId is an int, so the concatenated clause is always a numeric comparison; when
            // no row matches, the method returns null.
            c = getCursor(TABLE_NAME,null,"_id="+searchId);
        }
        try
        {
            if( c.moveToFirst())
            {
                setIndexes(c);
                String name = c.getString(nameIdx);
                int id = c.getInt(idIdx);
                res = new Country(id,name, 0);
            }
        }
        finally
        {
            c.close();
        }
        return  res;
    }

    @Override
    public void delete(IFilter object) {

    }

    @Override
    public long save(IFilter object) {
        ContentValues cv = new ContentValues();
        // The id is inserted explicitly, so ids from the input are kept. An id already in the
        // table makes insert return -1, and that row is skipped.
        cv.put("_id", object.getId());
        cv.put("NAME", object.getName());
        synchronized (BaseDao.class) {
            return DB.insert(TABLE_NAME, null, cv);
        }
    }

    @Override
    public long update(IFilter object) {
        return 0;
    }

    @Override
    public void saveAll(List<IFilter> filters) {
        // Holding the lock across the whole sequence keeps other DAOs from running statements
        // between the delete and the inserts. The commit happens after every save has been
        // attempted, including saves that returned -1.
        synchronized (BaseDao.class) {
            openTransaction();
            deleteAll();
            for (IFilter f : filters) {
                save(f);
            }
            closeSuccessTransaction();
        }
    }

    private void setIndexes(Cursor cursor) {
        // Indexes are read on the first call and again whenever the cached count index is -1. Once
        // a counted cursor has set them, later cursors reuse those positions, which works because
        // every query here selects _id first and NAME second.
        if(nameIdx==null || countIdx==-1) {
            nameIdx = cursor.getColumnIndex("NAME");
            idIdx = cursor.getColumnIndex("_id");
            countIdx = cursor.getColumnIndex("count");
        }
    }
}
