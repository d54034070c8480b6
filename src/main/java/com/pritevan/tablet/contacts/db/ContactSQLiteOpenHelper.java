/*
 * Creates the contacts table the first time the database is opened. ContactDataSource uses this
 * helper to get readable and writable handles.
 */
package com.pritevan.tablet.contacts.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the "pritevan" database at version 1. All columns are TEXT, and there is no key or
 * uniqueness constraint.
 */
public class ContactSQLiteOpenHelper extends SQLiteOpenHelper {

    public static final String TABLE_NAME = "contacts";


    /**
     * The table's column order differs from ContactDataSource's columns array. This is harmless
     * because queries name their columns explicitly.
     */
    private static final String TABLE_CREATE = "CREATE TABLE "
            + TABLE_NAME
            + " ("
            + ContactTableColumns.CONTACTID.toString() + " TEXT, "
            + ContactTableColumns.CONTACTNAME.toString() + " TEXT, "
            + ContactTableColumns.PHONENUMBER.toString() + " TEXT, "
            + ContactTableColumns.PHONENUMBERCLEAN.toString() + " TEXT, "
            + ContactTableColumns.PHONENUMTYPE.toString() + " TEXT, "
            + ContactTableColumns.PHOTOURL.toString() + " TEXT" + ");";



    public ContactSQLiteOpenHelper(Context context) {
        super(context, "pritevan", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL(TABLE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {

    }
}
