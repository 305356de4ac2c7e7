/*
 * Shared base for the table DAOs. initializing opens a writable database named by BASE_NAME
 * through DBHelper and fixes the table that deleteAll targets. The transaction helpers all work on
 * that same handle.
 */
package ru.symedor.radiocent.impl.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import ru.symedor.radiocent.impl.utils.DBHelper;

public abstract class BaseDao {

    private static final String BASE_NAME = "RadioStations";
    protected DBHelper dbHelper;
    protected SQLiteDatabase DB;
    protected String TABLE_NAME;
    public void closeConnection() {
        DB.close();
    }
    public void closeSuccessTransaction()
    {
        DB.setTransactionSuccessful();
        DB.endTransaction();
    }
    public void deleteAll()
    {
        DB.delete(TABLE_NAME, null, null);
    }
    protected abstract void setUp();
    public void openTransaction()
    {
        DB.beginTransaction();
    }
    /**
     * Ending the transaction without setTransactionSuccessful makes SQLite roll it back.
     */
    public void rollbackTransaction()
    {
        DB.endTransaction();
    }
    protected Cursor getCursor(String table,String[] columns,String whereClause){
        return DB.query(table,columns,whereClause,null,null,null,null);
    }

    /**
     * Subclass constructors must call this first, because every other method uses DB and
     * TABLE_NAME.
     */
    protected void initializing(Context context, String tableName)
    {
        TABLE_NAME = tableName;
        dbHelper = new DBHelper(context, BASE_NAME);
        DB = dbHelper.getWritableDatabase();
    }
}
