/*
 * Keeps the local SQLite database named "tracker" at schema version 17, with tables for trackers,
 * items, groups, group members, group trackers and places. A fresh install builds every table at
 * once in onCreate, while an older file walks through the migration methods one version at a time
 * in onUpgrade, or back down in onDowngrade. The 5 to 6 step copies location and item data out of
 * the legacy helper classes into the new tables. Most steps add columns through addColumnToTable,
 * which probes for the column first, so a step that finds its column already present changes
 * nothing.
 */
package com.tallelor.itemtracker.provider;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import com.tallelor.common.Log;
import com.tallelor.itemtracker.db.ItemTrackerDBHelper;
import com.tallelor.itemtracker.db.LocationRow;
import com.tallelor.itemtracker.db.RemoveItemTrackerHelper;
import com.tallelor.trackr.DefaultIcon;
import com.tallelor.trackr.TrackrItem;

import java.util.Locale;
import java.util.Set;

/**
 * SQLiteOpenHelper compares DATABASE_VERSION with the version stored in the file and calls
 * onCreate, onUpgrade or onDowngrade to match. Every other method here is reached only from those
 * three callbacks.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "tracker";

    /**
     * Raising this number needs a matching upgrade method chained at the end of onUpgrade and, if
     * downgrades are wanted, a downgrade case at the top of onDowngrade. Otherwise an existing
     * database is stamped with the new version without the schema change.
     */
    private static final int DATABASE_VERSION = 17;

    private static final String LOG_TAG = "TrackrDb";

    /**
     * These statements describe the current schema, not the schema of the version that first
     * created each table. So any migration that executes one of them creates the table with every
     * column added up to version 17.
     */
    private interface CreateTableSql {
        /**
         * Because trackerId is UNIQUE ON CONFLICT REPLACE, inserting a row with an existing
         * trackerId deletes the old row and inserts a new one with a fresh _id, rather than
         * failing. Battery defaults to -1.
         */
        String TRACKER =
                        "CREATE TABLE tracker(" +
                        "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "trackerId TEXT NOT NULL UNIQUE ON CONFLICT REPLACE, " +
                        "battery NUMBER DEFAULT -1, " +
                        "connected BOOLEAN, " +
                        "lastKnownLat DOUBLE, " +
                        "lastKnownLon DOUBLE, " +
                        "lastTimeUpdated LONG NOT NULL DEFAULT CURRENT_TIMESTAMP, " +
                        "syncStatus TEXT NOT NULL DEFAULT 'unsynchronized', " +
                        "lastLatSyncd DOUBLE, " +
                        "lastLonSyncd DOUBLE, " +
                        "lastTimeSyncd LONG NOT NULL DEFAULT 0, " +
                        "isTracked BOOLEAN NOT NULL DEFAULT 0, " +
                        "itemId TEXT, " +
                        "name TEXT, " +
                        "shouldDelete BOOLEAN NOT NULL DEFAULT 0, " +
                        "accuracy REAL, " +
                        "firmwareVersion TEXT, " +
                        "batteryTimestamp LONG NOT NULL DEFAULT 0, "+
                                "seenByType TEXT, "+
                                "seenByName TEXT"+
                        ")";

        /**
         * The address is the primary key, so one row per address. Nothing enforces a link from
         * tracker_id to the tracker table. canRingPhone and lost have no default, so rows inserted
         * without them hold NULL.
         */
        String ITEM_SQL =
                "CREATE TABLE item(" +
                        "address TEXT primary key not null, " +
                        "peripheral_type INT, " +
                        "peripheral_name TEXT, " +
                        "peripheral_image_uri TEXT, " +
                        "peripheral_alert_duration INTEGER, " +
                        "phone_audible_alert BOOLEAN, " +
                        "phone_vibrate_alert BOOLEAN, " +
                        "phone_alert_duration INTEGER, " +
                        "phone_alert_media TEXT, " +
                        "phone_alert_disabled INTEGER, " +
                        "phone_alert_volume INTEGER, " +
                        "device_connection_status BOOLEAN, " +
                        "peripheral_photo_uri TEXT, " +
                        "peripheral_icon TEXT, " +
                        "tracker_id TEXT, " +
                        "shouldDelete BOOLEAN NOT NULL DEFAULT 0, " +
                        "syncStatus TEXT NOT NULL DEFAULT 'unsynchronized', " +
                        "lastUpdated LONG NOT NULL DEFAULT 0, " +
                        "ownersEmail TEXT, "+
                        "lost BOOLEAN, "+
                            "canRingPhone BOOLEAN, " +
                        "itemHistoryEnabledState INTEGER"+
                        ");";

        String GROUP_SQL =
                "CREATE TABLE groups (" +
                        "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "uuid TEXT, " +
                        "user TEXT NOT NULL, " +
                        "name TEXT, " +
                        "owners_email TEXT, " +
                        "is_deleted BOOLEAN NOT NULL DEFAULT 0" +
                        ");";

        /**
         * group_id and trackr_id, in the next table, hold values that refer to groups and
         * trackers. No foreign key constraint is declared, so deleting a group leaves these rows
         * in place.
         */
        String GROUP_MEMBER_SQL =
                "CREATE TABLE group_members (" +
                        "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "group_id INTEGER NOT NULL, " +
                        "email_address TEXT, " +
                        "is_pending BOOLEAN NOT NULL DEFAULT 1" +
                        ");";

        String GROUP_TRACKR_SQL =
                "CREATE TABLE group_trackrs (" +
                        "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "group_id INTEGER NOT NULL, " +
                        "trackr_id TEXT" +
                        ");";

        String PLACE_SQL =
                "CREATE TABLE places ("+
                        "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "last_seen LONG, "+
                        "count LONG, "+
                        "radius FLOAT, "+
                        "longitude DOUBLE, "+
                        "latitude DOUBLE, "+
                        "first_seen LONG NOT NULL DEFAULT 0, "+
                        "tracker_id TEXT, "+
                        "seen_by_type TEXT, "+
                        "seen_by_name TEXT" +
                        ");";
    }

    /**
     * This is read only by getEnglishString during the 6 to 7 migration.
     */
    private Context context;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    /**
     * Runs only when the file has no database yet. It creates all six tables at version 17
     * directly, so none of the migration methods run for a new install.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CreateTableSql.TRACKER);
        db.execSQL(CreateTableSql.ITEM_SQL);
        db.execSQL(CreateTableSql.GROUP_SQL);
        db.execSQL(CreateTableSql.GROUP_MEMBER_SQL);
        db.execSQL(CreateTableSql.GROUP_TRACKR_SQL);
        db.execSQL(CreateTableSql.PLACE_SQL);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // cases fall through, so each step up to newVersion runs in order
        switch(oldVersion){
            // Each case runs its step and falls into the next until the guard for newVersion
            // breaks. For example, oldVersion 14 with newVersion 17 runs 14→15, 15→16 and 16→17 in
            // that order. The last case has no guard because 17 is the newest version.
            case 1:
                upgrade_db_1_to_2(db);
                if (newVersion < 3) break;
            case 2:
                upgrade_db_2_to_3(db);
                if (newVersion < 4) break;
            case 3:
                upgrade_db_3_to_4(db);
                if (newVersion < 5) break;
            case 4:
                upgrade_db_4_to_5(db);
                if (newVersion < 6) break;
            case 5:
                upgrade_db_5_to_6(db);
                if (newVersion < 7) break;
            case 6:
                upgrade_db_6_to_7(db);
                if (newVersion < 8) break;
            case 7:
                upgrade_db_7_to_8(db);
                if (newVersion < 9) break;
            case 8:
                upgrade_db_8_to_9(db);
                if (newVersion < 10) break;
            case 9:
                upgrade_db_9_to_10(db);
                if (newVersion < 11) break;
            case 10:
                upgrade_db_10_to_11(db);
                if (newVersion < 12) break;
            case 11:
                upgrade_db_11_to_12(db);
                if (newVersion < 13) break;
            case 12:
                upgrade_db_12_to_13(db);
                if (newVersion < 14) break;
            case 13:
                upgrade_db_13_to_14(db);
                if (newVersion < 15) break;
            case 14:
                upgrade_db_14_to_15(db);
                if (newVersion < 16) break;
            case 15:
                upgrade_db_15_to_16(db);
                if (newVersion < 17) break;
            case 16:
                upgrade_db_16_to_17(db);
            // append migration callbacks here..

        }
    }

    /**
     * Downgrade steps exist only for versions 17 down to 11. A downgrade starting below 11, or
     * ending below 10, has no step to run for those versions, and an oldVersion above 17 matches
     * no case.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // cases fall through, so each step down to newVersion runs in order
        switch(oldVersion){
            // The guard is checked before each step, unlike in onUpgrade. For example, oldVersion
            // 17 with newVersion 15 runs 17→16, falls to case 16, runs 16→15, then breaks at case
            // 15 because 15 > 14.
            case 17:
                if (newVersion > 16) break;
                downgrade_db_17_to_16(db);
            case 16:
                if (newVersion > 15) break;
                downgrade_db_16_to_15(db);
            case 15:
                if (newVersion > 14) break;
                downgrade_db_15_to_14(db);
            case 14:
                if (newVersion > 13) break;
                downgrade_db_14_to_13(db);
            case 13:
                if (newVersion > 12) break;
                downgrade_db_13_to_12(db);
            case 12:
                if (newVersion > 11) break;
                downgrade_db_12_to_11(db);
            case 11:
                if (newVersion > 10) break;
                downgrade_db_11_to_10(db);

        }
    }

    /**
     * Steps 1→2 through 4→5 each add one tracker column through the probe in addColumnToTable.
     * They therefore leave a database alone if it already has the column.
     */
    private void upgrade_db_1_to_2(SQLiteDatabase sqLiteDatabase) {
        Log.i(LOG_TAG, "Upgrading database version 1 to 2");
        //check if this column exists, if not, create it
        String columnName = "isTracked";
        String tableName = "tracker";
        String columnDefinition = "BOOLEAN NOT NULL DEFAULT 0";
        addColumnToTable(sqLiteDatabase, tableName, columnName, columnDefinition);
    }

    private void upgrade_db_2_to_3(SQLiteDatabase sqLiteDatabase) {
        Log.i(LOG_TAG, "Upgrading database version 2 to 3");
        //check if this column exists, if not, create it
        String columnName = "itemId";
        String tableName = "tracker";
        String columnDefinition = "TEXT";
        addColumnToTable(sqLiteDatabase, tableName, columnName, columnDefinition);
    }

    private void upgrade_db_3_to_4(SQLiteDatabase sqLiteDatabase) {
        Log.i(LOG_TAG, "Upgrading database version 3 to 4");
        //check if this column exists, if not, create it
        String columnName = "name";
        String tableName = "tracker";
        String columnDefinition = "TEXT";
        addColumnToTable(sqLiteDatabase, tableName, columnName, columnDefinition);
    }

    private void upgrade_db_4_to_5(SQLiteDatabase sqLiteDatabase) {
        Log.i(LOG_TAG, "Upgrading database version 4 to 5");
        //check if this column exists, if not, create it
        String columnName = "shouldDelete";
        String tableName = "tracker";
        String columnDefinition = "BOOLEAN NOT NULL DEFAULT 0";
        addColumnToTable(sqLiteDatabase, tableName, columnName, columnDefinition);
    }

    /**
     * The order matters here. The accuracy column must exist before moveTrackrData writes to it,
     * and the item table must be created before moveItemData inserts into it. ITEM_SQL creates the
     * full current item table, so later item column additions find their columns present and skip.
     */
    void upgrade_db_5_to_6(SQLiteDatabase sqLiteDatabase) {
        Log.i(LOG_TAG, "Upgrading database version 5 to 6");

        addColumnToTable(sqLiteDatabase, "tracker", "accuracy", "REAL");

        moveTrackrData(sqLiteDatabase);

        sqLiteDatabase.execSQL(CreateTableSql.ITEM_SQL);

        moveItemData(sqLiteDatabase);
    }

    /**
     * For each stored location row, this looks up the peripheral settings by device address and
     * copies the latitude, longitude and accuracy onto the tracker row with that item's tracker
     * id. It skips locations without settings, and leaves the row untouched when no tracker row
     * has that id.
     */
    private void moveTrackrData(SQLiteDatabase db) {
        RemoveItemTrackerHelper removeItemTrackerHelper = new RemoveItemTrackerHelper();

        try (Cursor locations = removeItemTrackerHelper.getTrackrLocations()) {

            // One ContentValues object is shared across the loop. That is only correct because
            // each pass puts the same three keys and overwrites them all.
            ContentValues values = new ContentValues();

            if (locations.moveToFirst()) {

                do {
                    LocationRow locationRow = new LocationRow(locations, ItemTrackerDBHelper.ALL_COLUMN_KEYS_PERIPHERAL_LOCATION);
                    TrackrItem item = removeItemTrackerHelper.getPeripheralSettings(locationRow.getDeviceAddress());

                    if (item != null) {
                        values.put("lastKnownLat", locationRow.getLat());
                        values.put("lastKnownLon", locationRow.getLon());
                        values.put("accuracy", locationRow.getAccuracy());

                        db.update("tracker", values, "trackerId" + "=?", new String[]{item.getTrackrId()});
                    }

                } while (locations.moveToNext());
            }
        }
    }

    /**
     * Builds one item row per tracked peripheral from its legacy settings. URI fields are stored
     * as empty strings rather than NULL when absent.
     */
    private void moveItemData(SQLiteDatabase db) {
        RemoveItemTrackerHelper removeItemTrackerHelper = new RemoveItemTrackerHelper();

        java.util.List<String> trackedItems = removeItemTrackerHelper.getTrackedPeripherals();
        for (String tracked : trackedItems) {
            TrackrItem item = removeItemTrackerHelper.getPeripheralSettings(tracked);

            ContentValues values = new ContentValues();

            String itemBluetoothAddress = item.getBluetoothAddress();
            // A peripheral without a Bluetooth address is stored under the literal "NONE". Because
            // address is the primary key, a second such peripheral conflicts, and db.insert does
            // not add that row.
            if (itemBluetoothAddress == null) itemBluetoothAddress = "NONE";
            int itemDeviceType = item.getDeviceType().toInt();

            values.put("address", itemBluetoothAddress);
            values.put("peripheral_type", itemDeviceType);
            values.put("peripheral_name", item.getName());
            values.put("peripheral_alert_duration", item.getAlertSetting().getLinkLossDuration());
            values.put("phone_alert_duration", item.getAudibleAlarmDuration());
            values.put("phone_audible_alert", item.isAudibleAlarmEnabled());
            values.put("tracker_id", item.getTrackrId());

            if (item.getPhotoUri() != null) {
                values.put("peripheral_photo_uri", item.getPhotoUri().toString());
            } else {
                values.put("peripheral_photo_uri", "");
            }

            if (item.getIcon() != null && item.getIcon().getPermanentUri() != null) {
                values.put("peripheral_icon", item.getIcon().getPermanentUri().toString());
            } else {
                values.put("peripheral_icon", "");
            }

            if (item.getPlayableAudibleAlarmUri() != null) {
                values.put("phone_alert_media", item.getPlayableAudibleAlarmUri().toString());
            } else {
                values.put("phone_alert_media", "");
            }

            db.insert("item", null, values);
        }
    }

    /**
     * For each item with an icon, this resolves the icon's DefaultIcon from its URI and compares
     * the stored name with that icon's default name in English. On a match it overwrites the name
     * with the icon's URI path. This marks the name as never customised, and the 8→9 step later
     * clears those names.
     */
    void upgrade_db_6_to_7(SQLiteDatabase db) {
        Log.i(LOG_TAG, "Upgrading database version 6 to 7");

        Cursor cursor = db.query("item", new String[]{"peripheral_icon", "peripheral_name", "address",}, null, null, null, null, null);
        while (cursor.moveToNext()) {
            String address = cursor.getString(cursor.getColumnIndex("address"));
            String originalItemName = cursor.getString(cursor.getColumnIndex("peripheral_name"));
            String icon = cursor.getString(cursor.getColumnIndex("peripheral_icon"));
            if (!TextUtils.isEmpty(icon)) {
                DefaultIcon localDefaultIcon = DefaultIcon.fromPermanentUri(Uri.parse(icon));
                // The comparison uses the English string whatever the device locale is, so a
                // default name saved under an English locale is recognised. A name saved while
                // another locale was active is not recognised.
                String localeName = localDefaultIcon != null ? getEnglishString(localDefaultIcon.getStringIdDefaultName()) : null;
                if (originalItemName != null && originalItemName.equals(localeName)) {
                    updateRow(db, localDefaultIcon.getUriPath(), address);
                }
            }
        }
        cursor.close();
    }

    /**
     * From 7→8 through 13→14, each step makes one schema change: a column through the probe, or a
     * new group table from the current CREATE statement.
     */
    void upgrade_db_7_to_8(SQLiteDatabase db) {
        Log.i(LOG_TAG, "Upgrading database version 7 to 8");
        addColumnToTable(db, "tracker", "firmwareVersion", "TEXT");
    }

    void upgrade_db_8_to_9(SQLiteDatabase db) {
        Log.i(LOG_TAG, "Upgrading database version 8 to 9");
        // ALTER fills existing rows with the default 0. The update that follows then stamps every
        // existing item with the current time in milliseconds, so they no longer read as never
        // updated.
        addColumnToTable(db, "item", "lastUpdated", "LONG NOT NULL DEFAULT 0");
        ContentValues values = new ContentValues();
        values.put("lastUpdated", System.currentTimeMillis());
        db.update("item", values, null, null);
        // This clears names that the 6→7 step replaced with the icon's URI path.
        deleteNonCustomNames(db);
    }

    void upgrade_db_9_to_10(SQLiteDatabase db) {
        Log.i(LOG_TAG, "Upgrading database version 9 to 10");
        addColumnToTable(db, "tracker", "batteryTimestamp", "LONG NOT NULL DEFAULT 0");
    }

    void upgrade_db_10_to_11(SQLiteDatabase db) {
        Log.i(LOG_TAG, "Upgrading database version 10 to 11");
        db.execSQL(CreateTableSql.GROUP_SQL);
    }

    /**
     * Each group downgrade drops the table that the matching upgrade created, including any rows
     * in it.
     */
    private void downgrade_db_11_to_10(SQLiteDatabase db) {
        Log.i(LOG_TAG, "Downgrading database version 11 to 10");
        db.execSQL("DROP TABLE groups");
    }

    void upgrade_db_11_to_12(SQLiteDatabase db) {
        Log.i(LOG_TAG, "Upgrading database version 11 to 12");
        db.execSQL(CreateTableSql.GROUP_MEMBER_SQL);
    }

    private void downgrade_db_12_to_11(SQLiteDatabase db) {
        Log.i(LOG_TAG, "Downgrading database version 12 to 11");
        db.execSQL("DROP TABLE group_members");
    }

    void upgrade_db_12_to_13(SQLiteDatabase db) {
        Log.i(LOG_TAG, "Upgrading database version 12 to 13");
        db.execSQL(CreateTableSql.GROUP_TRACKR_SQL);
    }

    private void downgrade_db_13_to_12(SQLiteDatabase db) {
        Log.i(LOG_TAG, "Downgrading database version 13 to 12");
        db.execSQL("DROP TABLE group_trackrs");
    }

    void upgrade_db_13_to_14(SQLiteDatabase db) {
        Log.i(LOG_TAG, "Upgrading database version 13 to 14");
        String columnName = "ownersEmail";
        String tableName = "item";
        String columnDefinition = "TEXT";
        addColumnToTable(db, tableName, columnName, columnDefinition);
    }

    private void downgrade_db_14_to_13(SQLiteDatabase db) {
        Log.i(LOG_TAG, "Downgrading database version 14 to 13");
        // This removes ownersEmail with ALTER TABLE DROP COLUMN, whereas the 15→14 and 16→15 steps
        // rebuild the table by hand.
        db.execSQL("ALTER TABLE " + "item" + " DROP COLUMN " + "ownersEmail");
    }

    void upgrade_db_14_to_15(SQLiteDatabase db) {
        Log.i(LOG_TAG, "Upgrading database version 14 to 15");
        String columnName = "lost";
        String tableName = "item";
        String columnDefinition = "BOOLEAN";
        addColumnToTable(db, tableName, columnName, columnDefinition);
    }

    /**
     * Rebuilds item without the lost column. The table is renamed aside, recreated with the
     * version 14 columns, and the rows are copied back. The rename has to come first so the new
     * table can take the name item.
     */
    void downgrade_db_15_to_14(SQLiteDatabase db) {
        Log.i(LOG_TAG, "Downgrading database version 15 to 14");
        String oldTable = "item";
        String tempTable = oldTable + "_temp";
        db.execSQL("ALTER TABLE " + oldTable + " RENAME TO " + tempTable);
        db.execSQL("CREATE TABLE item(address TEXT primary key not null, peripheral_type INT, "
                + "peripheral_name TEXT, peripheral_image_uri TEXT, peripheral_alert_duration INTEGER, "
                + "phone_audible_alert BOOLEAN, phone_vibrate_alert BOOLEAN, phone_alert_duration INTEGER, "
                + "phone_alert_media TEXT, phone_alert_disabled INTEGER, phone_alert_volume INTEGER, "
                + "device_connection_status BOOLEAN, peripheral_photo_uri TEXT, peripheral_icon TEXT, "
                + "tracker_id TEXT, shouldDelete BOOLEAN NOT NULL DEFAULT 0, "
                + "syncStatus TEXT NOT NULL DEFAULT 'unsynchronized', lastUpdated LONG NOT NULL DEFAULT 0, ownersEmail TEXT);");
        // INSERT … SELECT fills columns by position, so this SELECT list must follow the CREATE
        // statement above column for column. Adding or reordering a column in one without the
        // other puts values into the wrong columns.
        db.execSQL("INSERT INTO " + oldTable + " " + "SELECT address, peripheral_type, peripheral_name, "
                + "peripheral_image_uri, peripheral_alert_duration, phone_audible_alert, phone_vibrate_alert, "
                + "phone_alert_duration, phone_alert_media, phone_alert_disabled, phone_alert_volume, "
                + "device_connection_status, peripheral_photo_uri, peripheral_icon, tracker_id, shouldDelete, "
                + "syncStatus, lastUpdated, ownersEmail FROM " + tempTable);
        db.execSQL("DROP TABLE " + tempTable);
    }

    void upgrade_db_15_to_16(SQLiteDatabase db) {
        Log.i(LOG_TAG, "Upgrading database version 15 to 16");
        // canRingPhone is added with no default, so the update sets it to true on every existing
        // item. Rows inserted later without a value hold NULL.
        addColumnToTable(db, "item", "canRingPhone", "BOOLEAN");
        ContentValues contentValues = new ContentValues();
        contentValues.put("canRingPhone", true);
        db.update("item", contentValues, null, null);
    }

    /**
     * Same rebuild pattern as 15→14, but it keeps ownersEmail and lost and leaves out
     * canRingPhone. By the time this runs from 17, the 17→16 step has already dropped
     * itemHistoryEnabledState.
     */
    void downgrade_db_16_to_15(SQLiteDatabase db) {
        Log.i(LOG_TAG, "Downgrading database version 16 to 15");
        String oldTable = "item";
        String tempTable = oldTable + "_temp";
        db.execSQL("ALTER TABLE " + oldTable + " RENAME TO " + tempTable);
        db.execSQL("CREATE TABLE item(address TEXT primary key not null, peripheral_type INT, "
                + "peripheral_name TEXT, peripheral_image_uri TEXT, peripheral_alert_duration INTEGER, "
                + "phone_audible_alert BOOLEAN, phone_vibrate_alert BOOLEAN, phone_alert_duration INTEGER, "
                + "phone_alert_media TEXT, phone_alert_disabled INTEGER, phone_alert_volume INTEGER, "
                + "device_connection_status BOOLEAN, peripheral_photo_uri TEXT, peripheral_icon TEXT, "
                + "tracker_id TEXT, shouldDelete BOOLEAN NOT NULL DEFAULT 0, "
                + "syncStatus TEXT NOT NULL DEFAULT 'unsynchronized', lastUpdated LONG NOT NULL DEFAULT 0, "
                + "ownersEmail TEXT, lost BOOLEAN" + " );");
        // Positional copy again: this list must match the CREATE column order above.
        db.execSQL("INSERT INTO " + oldTable + " " + "SELECT address, peripheral_type, peripheral_name, peripheral_image_uri, "
                + "peripheral_alert_duration, phone_audible_alert, phone_vibrate_alert, phone_alert_duration, "
                + "phone_alert_media, phone_alert_disabled, phone_alert_volume, device_connection_status, "
                + "peripheral_photo_uri, peripheral_icon, tracker_id, shouldDelete, syncStatus, lastUpdated, "
                + "ownersEmail, lost FROM " + tempTable);
        db.execSQL("DROP TABLE " + tempTable);
    }

    /**
     * PLACE_SQL creates places with every current column. The three column additions go through
     * the probe, so they also apply cleanly if the step is reached again.
     */
    void upgrade_db_16_to_17(SQLiteDatabase db) {
        Log.i(LOG_TAG, "Upgrading database version 16 to 17");
        db.execSQL(CreateTableSql.PLACE_SQL); // creates new table
        addColumnToTable(db, "tracker", "seenByType", "TEXT");
        addColumnToTable(db, "tracker", "seenByName", "TEXT");
        addColumnToTable(db, "item", "itemHistoryEnabledState", "INTEGER");
    }

    /**
     * This reverses 16→17: the places table is dropped along with its rows, and the three added
     * columns are removed one by one.
     */
    private void downgrade_db_17_to_16(SQLiteDatabase db) {
        Log.i(LOG_TAG, "Downgrading database version 17 to 16");
        db.execSQL("DROP TABLE " + "places");
        db.execSQL("ALTER TABLE " + "tracker" + " DROP COLUMN " + "seenByName");
        db.execSQL("ALTER TABLE " + "tracker" + " DROP COLUMN " + "seenByType");
        db.execSQL("ALTER TABLE " + "item" + " DROP COLUMN " + "itemHistoryEnabledState");
    }

    /**
     * This temporarily switches the shared Resources configuration to the "en" locale, reads the
     * string, then restores the saved locale. Any other code reading these Resources in between
     * sees English strings.
     */
    private String getEnglishString(int id) {
        Resources resources = context.getResources();
        Configuration config = resources.getConfiguration();
        Locale originalLocale = config.locale;

        config.locale = new Locale("en");
        resources.updateConfiguration(config, null);
        String text = resources.getString(id);
        config.locale = originalLocale;
        resources.updateConfiguration(config, null);

        return text;
    }

    /**
     * Sets peripheral_name for the single item row with the given address. Because address is the
     * primary key, at most one row changes.
     */
    private void updateRow(SQLiteDatabase db, String name, String address) {
        ContentValues item = new ContentValues();
        item.put("peripheral_name", name);
        String where = "address" + "=?";
        db.update("item", item, where, new String[]{address});
    }

    /**
     * For each item with an icon, the name is cleared when it equals the path of that icon's
     * DefaultIcon. These are the names that the 6→7 step wrote for items still carrying their
     * default name.
     */
    private void deleteNonCustomNames(SQLiteDatabase db) {
        Cursor cursor = db.query("item", new String[]{"peripheral_icon", "peripheral_name", "address",}, null, null, null, null, null);
        while (cursor.moveToNext()) {
            String address = cursor.getString(cursor.getColumnIndex("address"));
            String originalItemName = cursor.getString(cursor.getColumnIndex("peripheral_name"));
            String icon = cursor.getString(cursor.getColumnIndex("peripheral_icon"));
            if (!TextUtils.isEmpty(icon)) {
                DefaultIcon localDefaultIcon = DefaultIcon.fromPermanentUri(Uri.parse(icon));
                if (localDefaultIcon != null && localDefaultIcon.getUriPath() != null && localDefaultIcon.getUriPath().equals(originalItemName)) {
                    removeName(db, address);
                }
            }
        }
        cursor.close();
    }

    /**
     * Stores NULL rather than an empty string, so the name reads as absent.
     */
    private void removeName(SQLiteDatabase db, String address) {
        ContentValues item = new ContentValues();
        item.put("peripheral_name", (String) null);
        String where = "address" + "=?";
        db.update("item", item, where, new String[]{address});
    }

    /**
     * Selecting a missing column makes SQLite raise "no such column" while the query is compiled,
     * which lands in the catch and adds the column. If the select succeeds, the cursor is closed
     * and nothing changes. This is why a step whose column already exists in the current CREATE
     * statement is skipped.
     */
    void addColumnToTable(SQLiteDatabase db, String tableName, String columnName, String columnDefinition) {
        try {
            Cursor cursor = db.rawQuery("SELECT " + columnName + " FROM " + tableName + " LIMIT 1", null);
            if (cursor != null) {
                cursor.close();
            }
        } catch (SQLiteException e) {
            // columnDefinition is written into the statement verbatim, so a NOT NULL column needs
            // a DEFAULT, as the callers give, for ALTER to succeed on a table that already has
            // rows.
            db.execSQL("ALTER TABLE " + tableName + " ADD " + columnName + " " + columnDefinition);
        }
    }
}
