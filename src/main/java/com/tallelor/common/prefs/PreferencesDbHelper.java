/*
 * Creates and versions the SQLite database behind the preferences provider: one table of text rows
 * plus a unique index on file and key, so each key appears at most once per file.
 */
package com.tallelor.common.prefs;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class PreferencesDbHelper extends SQLiteOpenHelper {

    private static final int DB_VERSION = 3;

    static final String DB_NAME = "TrackRPreferences.db";

    private static final String SQL_CREATE_DB =
        "CREATE TABLE " + PreferencesContract.TABLE_NAME +
            " (" + PreferencesContract.Columns.ID + " INTEGER PRIMARY KEY" + ", " +
                    PreferencesContract.Columns.FILE + " TEXT" + ", " +
                    PreferencesContract.Columns.KEY + " TEXT" + ", " +
                    PreferencesContract.Columns.VALUE + " TEXT" + " )";

    private static final String SQL_CREATE_INDEX =
        "CREATE UNIQUE INDEX file_key ON " + PreferencesContract.TABLE_NAME + " ("
                + PreferencesContract.Columns.FILE + ", " + PreferencesContract.Columns.KEY + ")";

    PreferencesDbHelper(Context context)
    {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database)
    {
        database.execSQL(SQL_CREATE_DB);
        database.execSQL(SQL_CREATE_INDEX);
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion)
    {
        // Versions 0 to 2 fall through to one drop-and-recreate, discarding every stored
        // preference; an upgrade from 3 or later matches no case and leaves the data alone.
        // Dropping the table also drops its index, so recreating file_key does not clash.
        switch(oldVersion)
        {
            case 0:
                // no upgrade path existed, just drop the table and recreate
            case 1:
            case 2:
                database.execSQL("DROP TABLE IF EXISTS " + PreferencesContract.TABLE_NAME);
                database.execSQL(SQL_CREATE_DB);
                database.execSQL(SQL_CREATE_INDEX);
        }
    }
}
