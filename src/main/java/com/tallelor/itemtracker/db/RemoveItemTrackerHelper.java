/*
 * Reads peripheral data from the item tracker's SQLite database. The constructor injects a Context
 * and uses it to open one writable database that all three queries share. getPeripheralSettings
 * turns one row of the prefs table into a TrackrItem, and getTrackedPeripherals collects every
 * stored address. getTrackrLocations passes back an open cursor over the location table.
 */
package com.tallelor.itemtracker.db;

import static android.util.Log.VERBOSE;
import static android.util.Log.WARN;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import com.tallelor.common.DaggerAndroid;
import com.tallelor.common.Log;
import com.tallelor.itemtracker.provider.PhContract;
import com.tallelor.trackr.DefaultIcon;
import com.tallelor.trackr.TrackrItem;

import java.util.ArrayList;

import javax.inject.Inject;

/**
 * Database helper for accessing the peripheral pref table and peripheral location table
 */
public class RemoveItemTrackerHelper {

    private static final String LOG_TAG = "RemoveItmTrkrSvcHlpr";

	@Inject
	Context context;
    /**
     * Opened once in the constructor and kept for the helper's whole lifetime; nothing in this
     * class closes it.
     */
    private final SQLiteDatabase trackerServiceDb;

    public RemoveItemTrackerHelper() {
		// Must come before the next line, which needs the injected context to build
		// ItemTrackerDBHelper.
		DaggerAndroid.inject(this);
		trackerServiceDb = new ItemTrackerDBHelper(context).getWritableDatabase();
	}


    /**
     * @return cursor over all rows of the peripheral location table
     */
    public Cursor getTrackrLocations() {
        Cursor locationsCursor = trackerServiceDb.query("peripheral_location_table",
                ItemTrackerDBHelper.ALL_COLUMN_KEYS_PERIPHERAL_LOCATION,
                null, null,
                null, null, null);
        // The caller owns this cursor and must close it, unlike the other two queries, which close
        // their own.
        return locationsCursor;
    }

    /**
     * @param bluetoothAddress address of the peripheral
     * @return the stored settings, or null if none have been stored yet
     */
    public TrackrItem getPeripheralSettings(final String bluetoothAddress) {
        if (Log.isLoggable(LOG_TAG, VERBOSE)) Log.v(LOG_TAG, "getTrackrItem()");

        // Query item for bluetoothAddress
        TrackrItem itm = new TrackrItem();
        // The address is passed as a bound selection argument, and only the first matching row is
        // read below.
        Cursor cursor = trackerServiceDb.query("peripheral_prefs_table",
                PhContract.Item.ALL_COLUMN_KEYS_PERIPHERAL_PREFS,
                "address=?", new String[]{bluetoothAddress}, null, null, null, null);

        // Set before the row check, but the item is dropped and null returned if no row matches.
        itm.setBluetoothAddress(bluetoothAddress);
        if (cursor.moveToFirst()) {
            itm.setName(cursor.getString(cursor.getColumnIndex("peripheral_name")));
            itm.setAlertSetting(TrackrItem.AlertSetting.fromLinkLossDuration(cursor.getInt(cursor.getColumnIndex("peripheral_alert_duration"))));
            itm.setAudibleAlarmDuration(cursor.getInt(cursor.getColumnIndex("phone_alert_duration")));
            // The flag is stored as an integer, and any value above 0 counts as enabled: 1 gives
            // true, while 0 or a negative gives false.
            itm.setIsAudibleAlarmEnabled(cursor.getInt(cursor.getColumnIndex("phone_audible_alert")) > 0);
            itm.setDeviceType(TrackrItem.DeviceType.fromInt(cursor.getInt(cursor.getColumnIndex("peripheral_type"))));
            itm.setTrackrId(cursor.getString(cursor.getColumnIndex("tracker_id")));

            // Tone setting
            String temp = cursor.getString(cursor.getColumnIndex("phone_alert_media"));
            // A null tone falls back to the default URI, so a found item always has an alarm URI
            // set.
            if (temp != null) {
                itm.setAudibleAlarmUri(Uri.parse(temp));
            } else {
                if (Log.isLoggable(LOG_TAG, WARN))
                    Log.w(LOG_TAG, "Audio URI should be set but is not, falling back to default");
                itm.setAudibleAlarmUri(TrackrItem.DEFAULT_AUDIBLE_ALARM_URI);
            }

            // Photo uri, optional
            temp = cursor.getString(cursor.getColumnIndex("peripheral_photo_uri"));
            // Unlike the tone, both null and an empty string count as no photo and leave the photo
            // null.
            if (!TextUtils.isEmpty(temp)) {
                itm.setPhotoFile(Uri.parse(temp));
            } else {
                itm.setPhotoFile(null);
            }

            // Icon setting
            temp = cursor.getString(cursor.getColumnIndex("peripheral_icon"));
            // Same rule as the photo: an empty or null value gives no icon rather than a default
            // one.
            if (!TextUtils.isEmpty(temp)) {
                itm.setIcon(DefaultIcon.fromPermanentUri(Uri.parse(temp)));
            } else {
                itm.setIcon(null);
            }
        } else {
            // No settings have been stored for this address
            if (Log.isLoggable(LOG_TAG, VERBOSE))
                Log.v(LOG_TAG, "getting settings before they have been stored");
            // Callers must expect null for an address that has no stored row.
            itm = null;
        }

        if (Log.isLoggable(LOG_TAG, VERBOSE))
            Log.v(LOG_TAG, "getTrackrItem: " + itm);

        // Reached on both the found and the not-found path, so the cursor is closed either way.
        cursor.close();
        return itm;
    }

    /**
     * Returns the addresses of all peripherals stored in the peripheral prefs table.
     *
     * @return List of all stored peripheral addresses
     */
    public ArrayList<String> getTrackedPeripherals() {
        final Cursor trackingSelectionCursor = trackerServiceDb.query("peripheral_prefs_table",
                PhContract.Item.ALL_COLUMN_PERIPHERAL_ADDRESS_PREFS,
                null, null, null, null, null, null);

        final ArrayList<String> addresses = new ArrayList<>();
        // Walks the rows by position and reads column 0 of the projection. Three rows give a
        // three-element list in cursor order, and an empty table gives an empty list, not null.
        for (int i = 0; i < trackingSelectionCursor.getCount(); i++) {
            trackingSelectionCursor.moveToPosition(i);
            if (Log.isLoggable(LOG_TAG, VERBOSE))
                Log.v(LOG_TAG, "DB MOVE TO " + trackingSelectionCursor.getString(0));
            addresses.add(trackingSelectionCursor.getString(0));
        }
        // clean up
        trackingSelectionCursor.close();
        return addresses;
    }

}
