package com.tallelor.itemtracker.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.tallelor.itemtracker.provider.PhContract;

/**
 * Opens the legacy item tracker database, which the provider's 5 to 6 upgrade reads once through
 * RemoveItemTrackerHelper. Where the file is missing, its two tables are created empty, so that
 * upgrade finds nothing to move.
 */
public class ItemTrackerDBHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "item_tracker";

    private static final int DATABASE_VERSION = 1;

    /**
     * Columns of peripheral_location_table, in the order LocationRow reads them.
     */
    public static final String[] ALL_COLUMN_KEYS_PERIPHERAL_LOCATION = {
            "address", "latitude", "longitude", "accuracy"
    };

    public ItemTrackerDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE peripheral_prefs_table ("
                + TextUtils.join(", ", PhContract.Item.ALL_COLUMN_KEYS_PERIPHERAL_PREFS) + ")");
        db.execSQL("CREATE TABLE peripheral_location_table (address TEXT, latitude DOUBLE, "
                + "longitude DOUBLE, accuracy FLOAT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
