/*
 * Stores trace log rows in the SQLite table defined by TraceLogSQLiteHelper and reads them back as
 * cursors. Each static method is a one-shot entry point: it builds a new instance, opens a
 * writable database, runs the matching protected method and closes in finally, logging any
 * exception instead of throwing it. The reading methods need open() called first on an instance
 * the caller keeps. Each successful insert notifies one process-wide OnChangeListener. An insert
 * whose row id is a multiple of 100 also trims old rows and sends a reminder broadcast.
 */
package com.pritevan.library.log;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.pritevan.library.util.LibraryLog;

public class TraceLogDataSource {

    /**
     * Only open() sets this, and every instance query and delete uses it, so open() must come
     * first.
     */
    private SQLiteDatabase database;
    private TraceLogSQLiteHelper dbHelper;
    /**
     * Column order matters: index 4 is the date, which deleteOldLogs reads by position.
     */
    private String[] allColumns = { TraceLogSQLiteHelper.COLUMN_ID, TraceLogSQLiteHelper.COLUMN_TAG,
            TraceLogSQLiteHelper.COLUMN_CLASS, TraceLogSQLiteHelper.COLUMN_MESSAGE, TraceLogSQLiteHelper.COLUMN_DATE };

    /**
     * This is static, so every instance shares one listener and setting a new one replaces the
     * old.
     */
    private static OnChangeListener onChangeListener = null;
    private Context mContext = null;

    /**
     * Callback for when data changes.
     */
    public interface OnChangeListener {
        public void onChange();
    }

    public TraceLogDataSource(Context context) {
        dbHelper = new TraceLogSQLiteHelper(context);
        mContext = context;
    }

    public void open() {
        database = dbHelper.getWritableDatabase();
    }

    public void close() {
        dbHelper.close();
    }

    public static void createTraceLog(Context context, TraceLog traceLog) {
        TraceLogDataSource dataSource = new TraceLogDataSource(context);
        try {
            dataSource.open();
            dataSource.createTraceLog(traceLog);
        } catch (Exception ex) {
            Log.e("TraceLogDataSource", "createTraceLog - error", ex);
        } finally {
            dataSource.close();
        }
    }

    protected boolean createTraceLog(TraceLog traceLog) {
        //Keep only the first 200 characters of the message
        String message = traceLog.getMessage();
        // A 450-character message is stored as its first 200 characters; messages of 200
        // characters or fewer are stored whole.
        if (message.length() > 200) message = message.substring(0, 200);

        ContentValues values = new ContentValues();
        values.put(TraceLogSQLiteHelper.COLUMN_TAG, traceLog.getTag());
        values.put(TraceLogSQLiteHelper.COLUMN_CLASS, traceLog.getClassName());
        values.put(TraceLogSQLiteHelper.COLUMN_MESSAGE, message);
        // The date is stored as epoch milliseconds, so date ordering and purging compare plain
        // numbers.
        values.put(TraceLogSQLiteHelper.COLUMN_DATE, traceLog.getLogDate().getTime());
        long insertId = database.insert(TraceLogSQLiteHelper.TABLE_TRACELOG,
                null, values);
        // SQLiteDatabase.insert returns -1 on failure, so only rows that were actually written
        // reach the purge and the listener.
        if (insertId > 0) {
            // Row ids come from autoincrement, so ids 100, 200, 300 and so on trigger a purge; for
            // example, id 300 gives 300 % 100 == 0, which keeps only the newest 5000 rows.
            if (insertId % 100 == 0) {
                //Purge every so often
                deleteOldLogs(mContext, 5000);
                //Broadcast the trace logging reminder
                Intent intent = new Intent("com.pritevan.library.intent.TraceLoggingReminder");
                mContext.sendBroadcast(intent);
            }
            // The listener runs on the inserting thread, which for queued logs is a
            // TraceLogRunnable worker rather than the UI thread.
            notifyOnChangeListener();
            return true;
        } else {
            return false;
        }
    }

    public static synchronized void deleteTraceLog(Context context, TraceLog traceLog) {
        TraceLogDataSource dataSource = new TraceLogDataSource(context);
        try {
            dataSource.open();
            dataSource.deleteTraceLog(traceLog);
        } catch (Exception ex) {
            Log.e("TraceLogDataSource", "deleteTraceLog - error", ex);
        } finally {
            dataSource.close();
        }
    }

    protected void deleteTraceLog(TraceLog traceLog) {
        long id = traceLog.getId();
        // Deletes by the log's id only; the other fields of traceLog play no part.
        database.delete(TraceLogSQLiteHelper.TABLE_TRACELOG, TraceLogSQLiteHelper.COLUMN_ID
                + " = " + id, null);
    }

    public static synchronized void clearTraceLog(Context context) {
        TraceLogDataSource dataSource = new TraceLogDataSource(context);
        try {
            dataSource.open();
            dataSource.clearTraceLog();
        } catch (Exception ex) {
            Log.e("TraceLogDataSource", "clearTraceLog - error", ex);
        } finally {
            dataSource.close();
        }
    }

    protected void clearTraceLog() {
        // A null where clause removes every row.
        database.delete(TraceLogSQLiteHelper.TABLE_TRACELOG, null, null);
    }

    public synchronized Cursor getTraceLogsByClassName(String className) {
        return getTraceLogsByClassName(className, TraceLogSQLiteHelper.COLUMN_DATE + " DESC");
    }

    public synchronized Cursor getTraceLogsByClassName(String className, String orderBy) {
        Cursor cursor = database.
                query(TraceLogSQLiteHelper.TABLE_TRACELOG,
                        allColumns, TraceLogSQLiteHelper.COLUMN_CLASS + " like ?", new String[] { "%" + className + "%" }, null, null, orderBy);

        return cursor;
    }

    public synchronized Cursor getAllTraceLogs() {
        return getAllTraceLogs(TraceLogSQLiteHelper.COLUMN_DATE + " DESC");
    }

    /**
     * The caller owns the returned cursor and must close it, and the database must still be open
     * while it is read.
     */
    public Cursor getAllTraceLogs(String orderBy) {
        Cursor cursor = database.
                query(TraceLogSQLiteHelper.TABLE_TRACELOG,
                        allColumns, null, null, null, null, orderBy);

        return cursor;
    }

    public synchronized void deleteOldLogs(Context context, int keepCount) {
        // Works on its own new connection rather than this instance's database, so it also works
        // before open() has been called.
        TraceLogDataSource dataSource = new TraceLogDataSource(context);
        try {
            dataSource.open();
            dataSource.deleteOldLogs(keepCount);
        } catch (Exception ex) {
            Log.e("TraceLogDataSource", "clearTraceLog - error", ex);
        } finally {
            dataSource.close();
        }
    }

    /**
     * Sorts all rows newest first, finds the date of the keepCount-th row and deletes every row
     * older than that date.
     */
    protected void deleteOldLogs(int keepCount) {
        Cursor cursor = null;
        try {
            cursor = database.
                    query(TraceLogSQLiteHelper.TABLE_TRACELOG,
                            allColumns, null, null, null, null, TraceLogSQLiteHelper.COLUMN_DATE + " DESC");
            if (cursor != null) {
                int total = cursor.getCount();
                // With keepCount 5000 and 5200 rows, total - keepCount is 200, so the purge runs;
                // with 5000 rows or fewer, nothing is deleted.
                if ((total - keepCount) > 0) {
                    // The cursor starts before the first row, so move(5000) lands on index 4999,
                    // the 5000th newest row.
                    cursor.move(keepCount);

                    // Because the delete removes only rows strictly older than this date, rows
                    // with the same date survive and slightly more than keepCount rows can remain.
                    long cutOffDate = cursor.getLong(4);
                    //Now that we have the cutoff date, delete all older than the cutoff date
                    database.delete(TraceLogSQLiteHelper.TABLE_TRACELOG,
                            TraceLogSQLiteHelper.COLUMN_DATE + " < " + cutOffDate,
                            null);
                }
            } else {
                LibraryLog.e("com.migtytext.library",
                        "TraceLogDataSource",
                        "deleteOldLogs - got back null cursor");
            }
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * @return the onChangeListener
     */
    public static OnChangeListener getOnChangeListener() {
        return onChangeListener;
    }

    /**
     * @param onChangeListener the onChangeListener to set
     */
    public static void setOnChangeListener(OnChangeListener onChangeListener) {
        TraceLogDataSource.onChangeListener = onChangeListener;
    }

    /**
      * Notify the change listener that a change has occurred, if it isn't null
     */
    public static void notifyOnChangeListener()
    {
        // Reading the field once into a local means a concurrent setOnChangeListener(null) cannot
        // clear it between the null check and the call.
        OnChangeListener changeListener = getOnChangeListener();
        if (changeListener != null)
        {
            changeListener.onChange();
        }
    }
}
