/*
 * Defines the tracelog table schema and creates it in library.db through SQLiteOpenHelper. The
 * column name constants are public so TraceLogDataSource builds its queries from them. Raising
 * DATABASE_VERSION makes onUpgrade drop the table and recreate it empty.
 */
package com.pritevan.library.log;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.pritevan.library.util.LibraryLog;

public class TraceLogSQLiteHelper extends SQLiteOpenHelper{

    public static final String TABLE_TRACELOG = "tracelog";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_TAG = "tag";
    public static final String COLUMN_CLASS = "className";
    public static final String COLUMN_MESSAGE = "message";
    public static final String COLUMN_DATE = "logDate";

    private static final String DATABASE_NAME = "library.db";
    /**
     * A value higher than the installed database version makes SQLiteOpenHelper call onUpgrade.
     */
    private static final int DATABASE_VERSION = 2;

    // Database creation sql statement
    private static final String DATABASE_CREATE = "create table "
            + TABLE_TRACELOG + "(" + COLUMN_ID
            + " integer primary key autoincrement, " + COLUMN_TAG + " text not null, "
            + COLUMN_CLASS + " text not null, "
            + COLUMN_MESSAGE + " text not null, "
            + COLUMN_DATE + " integer not null"
            + ");";

    public TraceLogSQLiteHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        try {
            // Autoincrement ids are never reused after deletes, so new row ids keep rising; every
            // column is not null, so an insert missing any value fails.
            database.execSQL(DATABASE_CREATE);
        } catch (SQLiteException e) {
            // The error is logged, not rethrown, so opening the database still completes.
            LibraryLog.w("com.pritevan.library", TraceLogSQLiteHelper.class.getName(), "onCreate - error creating table " + TABLE_TRACELOG, e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        LibraryLog.i("com.pritevan.library", TraceLogSQLiteHelper.class.getName(), "Upgrading database from version "
                + oldVersion + " to " + newVersion
                + ", which will destroy all old data");
        // Every stored log is lost on upgrade; no rows are carried over to the new table.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_TRACELOG);
        onCreate(db);
    }

}
