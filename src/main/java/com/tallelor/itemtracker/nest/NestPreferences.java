/*
 * Stores one settings record per home structure as a set of JSON strings in shared preferences,
 * and turns each write of those records into side effects. AlertSettings.get parses the stored set
 * back into a list. AlertSettings.set replaces the set, then broadcasts the start or stop action
 * to NestBroadcastReceiver and pushes a link-loss alert duration to every tracked peripheral.
 * NestService writes these records from the home/away feed, and NestSettingsListener reacts when
 * they change.
 */
package com.tallelor.itemtracker.nest;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.tallelor.ble.service.PHBleServiceClient;
import com.tallelor.itemtracker.preferences.Preferences;
import com.tallelor.trackr.TrackrItem;
import com.tallelor.common.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class NestPreferences {

    /**
     * Passing null removes the stored key, so this also broadcasts the stop action and gives each
     * tracked item back its own link-loss duration.
     */
    public static void setPrefsToDefault(Context context) {
        AlertSettings.set(context, null);
    }

    public static class AlertSettings {

        public static final String KEY = "com.tallelor.itemtracker.pref.nest.alerts";

        /**
         * One home structure: its id, its name, its last reported home/away status and whether
         * separation alerts should be disabled while it is home.
         */
        public static class StructureSettings {
            public String id;
            public String structureName;
            public String homeAwayStatus;
            public boolean disableSeparationAlertWhenAtHome;

            /**
             * True only when the flag is set and the status equals "home" ignoring case. So "Home"
             * with the flag set gives true, while "away", null or an empty status give false.
             */
            public boolean shouldDisableSeparationAlert() {
                return !TextUtils.isEmpty(homeAwayStatus)
                        && disableSeparationAlertWhenAtHome
                        && "home".equals(homeAwayStatus.toLowerCase());
            }

            /**
             * org.json removes a key whose value is put as null, so a null name or status is
             * simply absent from the output.
             */
            public JSONObject toJSON() throws JSONException {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put(JsonKey.ID, id);
                jsonObject.put(JsonKey.NAME, structureName);
                jsonObject.put(JsonKey.SHOULD_DISABLE, disableSeparationAlertWhenAtHome);
                jsonObject.put(JsonKey.STATUS, homeAwayStatus);
                return jsonObject;
            }

            /**
             * The id and flag keys are required; a missing name or status reads as null. A missing
             * required key throws JSONException, which get() logs before skipping that entry.
             */
            public static StructureSettings fromJSON(JSONObject json) throws JSONException {
                StructureSettings settings = new StructureSettings();
                settings.id = json.getString(JsonKey.ID);
                settings.structureName = json.isNull(JsonKey.NAME) ? null : json.getString(JsonKey.NAME);
                settings.homeAwayStatus = json.isNull(JsonKey.STATUS) ? null : json.getString(JsonKey.STATUS);
                settings.disableSeparationAlertWhenAtHome = json.getBoolean(JsonKey.SHOULD_DISABLE);
                return settings;
            }

            private interface JsonKey {
                String ID = "id";
                String NAME = "name";
                String SHOULD_DISABLE = "disableAtHome";
                String STATUS = "status";
            }
        }

        /**
         * Returns a new list, empty rather than null when nothing is stored. Entries that fail to
         * parse are logged and skipped, and the order follows the stored set, not the order in
         * which records were written.
         */
        public static List<StructureSettings> get(Context context) {
            List<StructureSettings> structureSettingsList = new ArrayList<StructureSettings>();
            SharedPreferences prefs = Preferences.getSharedPreferences(context);
            Set<String> jsonSet = prefs.getStringSet(KEY, null);
            if (jsonSet != null) {
                for (String json : jsonSet) {
                    try {
                        JSONObject jsonObject = new JSONObject(json);
                        StructureSettings structureSettings = StructureSettings.fromJSON(jsonObject);
                        structureSettingsList.add(structureSettings);
                    } catch (JSONException e) {
                        Log.w("Preferences", "Couldn't convert json: " + json, e);
                    }
                }
            }
            return structureSettingsList;
        }

        /**
         * A null list removes the key, while an empty list stores an empty set. Both lead to the
         * stop path below, because no structure carries the flag.
         */
        public static void set(Context context, List<StructureSettings> settings) {
            SharedPreferences prefs = Preferences.getSharedPreferences(context);
            SharedPreferences.Editor editor = prefs.edit();
            boolean shouldStartUpdatingHomeAwayStatus = false;
            if (settings != null) {
                Set<String> jsonSet = new HashSet<String>();
                for (StructureSettings structureSettings : settings) {
                    try {
                        JSONObject jsonObject = structureSettings.toJSON();
                        jsonSet.add(jsonObject.toString());
                        // Stays true once any entry that serialized has the flag. An entry whose
                        // toJSON throws is neither stored nor counted.
                        if (shouldStartUpdatingHomeAwayStatus || structureSettings.disableSeparationAlertWhenAtHome) {
                            shouldStartUpdatingHomeAwayStatus = true;
                        } else {
                            shouldStartUpdatingHomeAwayStatus = false;
                        }
                    } catch (JSONException e) {
                        Log.w("Preferences",
                                "Could not convert settings to JSON: " + structureSettings, e);
                    }
                }
                // Identical records produce identical JSON strings, so duplicates collapse into
                // one entry in the set.
                editor.putStringSet(KEY, jsonSet);
            } else {
                editor.remove(KEY);
            }
            // apply() commits to memory at once and writes to disk in the background, so a get()
            // right after this sees the new set.
            editor.apply();
            List<String> trackedPeripherals = TrackrItem.getTrackedPeripherals();
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // While any structure has the flag, every tracked peripheral gets a link-loss alert
            // duration of 0. Otherwise each peripheral gets the duration from its own item alert
            // setting.
            if (shouldStartUpdatingHomeAwayStatus) {
                Intent intent = new Intent(NestBroadcastReceiver.ACTION_START_UPDATE_HOME_AWAY_STATUS);
                context.sendBroadcast(intent);
                for (String peripheral : trackedPeripherals) {
                    BluetoothDevice device = bluetoothAdapter.getRemoteDevice(peripheral);
                    PHBleServiceClient.requestSetLinkLossAlertDuration(context, device, 0);
                }
            } else {
                Intent intent = new Intent(NestBroadcastReceiver.ACTION_STOP_UPDATE_HOME_AWAY_STATUS);
                context.sendBroadcast(intent);
                for (String peripheral : trackedPeripherals) {
                    TrackrItem item = TrackrItem.getTrackrItem(peripheral);
                    TrackrItem.AlertSetting alertSetting = item.getAlertSetting();
                    BluetoothDevice device = bluetoothAdapter.getRemoteDevice(peripheral);
                    PHBleServiceClient.requestSetLinkLossAlertDuration(context, device, alertSetting.getLinkLossDuration());
                }
            }
        }
    }
}
