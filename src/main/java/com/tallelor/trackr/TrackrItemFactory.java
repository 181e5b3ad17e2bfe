/*
 * Builds TrackrItem objects, either from stored rows or from values the caller hands in.
 * getTrackrItem works in three stages: it reads the item row for an address, then, only if that
 * row exists, the tracker row for battery and last location, then the saved places. The later two
 * stages use the tracker ID found in the first. trackNewItem fills an in-memory item and submits
 * it to the tracking service, and getTrackedPeripherals lists the stored addresses. Every method
 * reaches the database or service through the injected context, so injection must be complete
 * before any call.
 */
package com.tallelor.trackr;

import android.bluetooth.BluetoothDevice;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.tallelor.common.DaggerAndroid;
import com.tallelor.common.Log;
import com.tallelor.itemtracker.provider.PhContract;
import com.tallelor.trackr.data.PersistenceException;
import com.tallelor.trackr.data.Place;
import com.tallelor.trackr.data.PlacePersistor;
import com.tallelor.utility.LocationUtils;

import java.util.ArrayList;
import java.util.Set;

import javax.inject.Inject;

///////////////////////////////////////////////////////////////////////////
// Creates or retrieves TrackrItems backed by the item and tracker tables
///////////////////////////////////////////////////////////////////////////

public class TrackrItemFactory {
	private final static String TAG = "TrackrItem";

	@Inject Context context;

    public TrackrItemFactory() {
        // Requests injection of context at construction; every method below uses context, so it
        // must be set by then.
        DaggerAndroid.inject(this);
    }

	/**
	 * Loads the stored item for the given bluetooth address, together with its last known
	 * tracker location, battery level and places.
	 * @param bluetoothAddress The bluetooth address of the peripheral of interest
	 * @return The stored TrackrItem, or null if the address is null or no item is stored for it
	 */
	public TrackrItem getTrackrItem(String bluetoothAddress) {
		if (bluetoothAddress == null) {
			return null;
		}

		if (Log.isLoggable(TAG, Log.VERBOSE)) {
			Log.v(TAG, "getTrackrItem( " + bluetoothAddress + ")");
		}
		TrackrItem trackrItem = null;
		TrackrItem tempItem = new TrackrItem();

		String trackrId = "";
		// Despite its name, this array is the selection argument bound to the ? in the item query,
		// not a column list.
		String [] projection = {bluetoothAddress};
		ContentResolver contentResolver = context.getContentResolver();
		// A null column list returns every column, which the getColumnIndex lookups rely on; rows
		// flagged shouldDelete are excluded and only the first match is read.
		try (Cursor cursor = contentResolver.query(PhContract.Item.CONTENT_URI, null, "address=? AND shouldDelete=0", projection, null, null)) {
			tempItem.setBluetoothAddress(bluetoothAddress);
			if (cursor != null && cursor.moveToFirst()) {
				tempItem.setName(cursor.getString(cursor.getColumnIndex("peripheral_name")));
				tempItem.setAlertSetting(TrackrItem.AlertSetting.fromLinkLossDuration(
                            cursor.getInt(cursor.getColumnIndex("peripheral_alert_duration"))));
				tempItem.setAudibleAlarmDuration(
                            cursor.getInt(cursor.getColumnIndex("phone_alert_duration")));
				// Integer flag columns count as true for any value above zero, so 0 is false and 1
				// or 2 are true.
				tempItem.setIsAudibleAlarmEnabled(
                            cursor.getInt(cursor.getColumnIndex("phone_audible_alert")) > 0);
				tempItem.setDeviceType(
                            TrackrItem.DeviceType.fromInt(cursor.getInt(cursor.getColumnIndex("peripheral_type"))));
				tempItem.setTimeLastUpdated(cursor.getLong(cursor.getColumnIndex("lastUpdated")));
                tempItem.setCanRingPhone(cursor.getInt(cursor.getColumnIndex("canRingPhone")) > 0);
				trackrId = cursor.getString(cursor.getColumnIndex("tracker_id"));
				tempItem.setTrackrId(trackrId);
				String alertMedia = cursor.getString(cursor.getColumnIndex("phone_alert_media"));
				// A null media column gets the default alarm URI, so the item never leaves here
				// with a null alarm URI.
				if (alertMedia != null) {
					tempItem.setAudibleAlarmUri(Uri.parse(alertMedia));
				} else {
					if (Log.isLoggable(TAG, Log.WARN)) {
						Log.w(TAG, "Audio URI should be set but is not, falling back to default");
					}
					tempItem.setAudibleAlarmUri(TrackrItem.DEFAULT_AUDIBLE_ALARM_URI);
				}

				String photoUri = cursor.getString(
                        cursor.getColumnIndex("peripheral_photo_uri"));
				// Null and empty strings both clear the photo, so a blank column never reaches
				// Uri.parse.
				if (!TextUtils.isEmpty(photoUri)) {
					tempItem.setPhotoFile(Uri.parse(photoUri));
				} else {
					tempItem.setPhotoFile(null);
				}

				String iconUri = cursor.getString(cursor.getColumnIndex("peripheral_icon"));
				if (!TextUtils.isEmpty(iconUri)) {
						tempItem.setIcon(DefaultIcon.fromPermanentUri(Uri.parse(iconUri)));
				} else {
					tempItem.setIcon(null);
				}

				tempItem.setOwnersEmail(
                        cursor.getString(cursor.getColumnIndex("ownersEmail")));
				
				tempItem.setIsLost(
                        cursor.getInt(cursor.getColumnIndex("lost")) > 0);
                tempItem.setItemHistorySetting(TrackrItem.ItemHistorySetting.fromInt(
                        cursor.getInt(cursor.getColumnIndex("itemHistoryEnabledState"))));
				
				// The item is published only once fully populated; on a missing row trackrItem
				// stays null and both later stages are skipped.
				trackrItem = tempItem;
			} else {
				if (Log.isLoggable(TAG, Log.VERBOSE)) {
					Log.v(TAG, "getting settings before they have been stored");
				}
			}
			if (Log.isLoggable(TAG, Log.VERBOSE)) {
				Log.v(TAG, "getPeripheralSettings: " + trackrItem);
			}
		}

		if(trackrItem != null) {
			// Looks up the tracker by the ID read from the item row; if no tracker row matches,
			// the item is still returned, without battery or location.
			try (Cursor cursor = contentResolver.query(PhContract.Tracker.CONTENT_URI,
					new String[]{"lastKnownLat",
							"lastKnownLon",
							"lastTimeUpdated",
							"accuracy",
							"battery",
							"firmwareVersion",
							"seenByType",
							"seenByName"},
					"trackerId=?",
					new String[]{trackrId},
					null)) {
				if (cursor != null && cursor.moveToFirst()) {
					double latitude = cursor.getDouble((cursor.getColumnIndex("lastKnownLat")));
					double longitude = cursor.getDouble(cursor.getColumnIndex("lastKnownLon"));
					long timeUpdated = cursor.getLong((cursor.getColumnIndex("lastTimeUpdated")));
					float accuracy = cursor.getFloat((cursor.getColumnIndex("accuracy")));
					int battery = cursor.getInt((cursor.getColumnIndex("battery")));
					String locationType = cursor.getString(cursor.getColumnIndex("seenByType"));
					String locationName = cursor.getString(cursor.getColumnIndex("seenByName"));

                                        trackrItem.setBatteryLevel(battery);
                                        TrackrLocation loc = new TrackrLocation("mostRecentTrackerLocation");
                                        loc.setLatitude(latitude);
                                        loc.setLongitude(longitude);
                                        loc.setTime(timeUpdated);
                                        loc.setAccuracy(accuracy);
					loc.setSeenByType(locationType);
					loc.setSeenByName(locationName);

					// Only a location that LocationUtils accepts is cached, while the battery
					// level is set regardless.
					if (LocationUtils.isProvidedLocationObjectValid(loc)) {
						trackrItem.cacheLastKnownLocation(loc);
					}
				}
			}
		}

		if (trackrItem != null) {
			PlacePersistor placePersistor = new PlacePersistor(context);
			try {
				// A PersistenceException is logged and the item is still returned, just without
				// places set.
				trackrItem.setPlaces(placePersistor.getPlaces(trackrId));
			} catch (PersistenceException e) {
				Log.e(TAG, "Unable to get places", e);
			}
		}

		return trackrItem;
	}

	public TrackrItem trackNewItem(BluetoothDevice device, String trackrId, String itemName, DefaultIcon icon, String ownersEmail, long lastTimeUpdated, boolean requestNow, boolean hasBeenModifiedFlag, TrackrLocation location, int battery, Set<Place> places) {
		// Reuses the item TrackrItem.getTrackrItem returns for this address and creates one from
		// the device only on null; either way every field below is overwritten.
		TrackrItem trackrItem = TrackrItem.getTrackrItem(device.getAddress());
		if (trackrItem == null) {
			trackrItem = new TrackrItem(device);
		}
		trackrItem.setTrackrId(trackrId);
		trackrItem.setName(itemName);
		trackrItem.setIcon(icon);
		trackrItem.setTimeLastUpdated(lastTimeUpdated);
		trackrItem.setOwnersEmail(ownersEmail);
		// The lost flag takes the value of hasBeenModifiedFlag.
		trackrItem.setIsLost(hasBeenModifiedFlag);
		// Unlike getTrackrItem, the location is cached without a validity check.
		trackrItem.cacheLastKnownLocation(location);
		trackrItem.setBatteryLevel(battery);
		trackrItem.setPlaces(places);
		
		// The service request happens before returning, so the caller gets an item that has
		// already been submitted.
		TrackrServiceClient.requestTrackItem(context, trackrItem, requestNow);
		
		return trackrItem;
	}

	// Addresses of all stored items that are not marked for deletion
	public ArrayList<String> getTrackedPeripherals() {
		ArrayList<String> addrs = new ArrayList<String>();
		ContentResolver contentResolver = context.getContentResolver();
		// Rows flagged for deletion are excluded, and column 0 of each row is taken as the
		// address.
		try (Cursor cursor = contentResolver.query(PhContract.Item.CONTENT_URI, PhContract.Item.ALL_COLUMN_PERIPHERAL_ADDRESS_PREFS,
				"shouldDelete=0", null, null, null)) {

			// A null cursor yields an empty list, not null.
			if(cursor != null) {
				for (int x = 0; x < cursor.getCount(); x++) {
					cursor.moveToPosition(x);
					if (Log.isLoggable(TAG, Log.VERBOSE)) {
						Log.v(TAG, "DB MOVE TO " + cursor.getString(0));
					}
					addrs.add(cursor.getString(0));
				}
			}
		}
		return addrs;
	}


}
