/*
 * Keeps the Wi-Fi safe-zone entries in shared preferences as a string set under PREFS_KEY, with
 * each entry stored as one JSON string. addOrUpdate and remove each read the full list through
 * get, rebuild it and pass it to put, which rewrites the whole set. migrateFromLegacy reads
 * per-network keys from an older preference file and also ends in put, so it replaces whatever set
 * was stored before. Entries that fail to encode or decode are logged and dropped.
 */
package com.tallelor.itemtracker.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.tallelor.common.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class WifiSafeZonePreferences {
    public static final String PREFS_KEY = "WifiSafeZonePrefs";
    public static final String LOG_TAG = PREFS_KEY;

    /**
     * Returns an empty list, never null, when nothing is stored; the order comes from iterating
     * the stored set, so callers should not rely on it.
     */
    public static List<WifiSafeZonePreference> get(final Context context) {
        List<WifiSafeZonePreference> preferences = new ArrayList<>();

        SharedPreferences sharedPref = Preferences.getSharedPreferences(context);
        Set<String> prefStrings = sharedPref.getStringSet(PREFS_KEY, null);
        if(prefStrings != null) {
            for (String prefStr : prefStrings) {
                try {
                    JSONObject json = new JSONObject(prefStr);
                    WifiSafeZonePreference pref = WifiSafeZonePreference.fromJson(json);
                    preferences.add(pref);
                } catch (JSONException e) {
                    if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                        Log.w(LOG_TAG, "Couldn't parse JSON to preference: " + prefStr);
                    }
                }
            }
        }

        return preferences;
    }

    private static void put(List<WifiSafeZonePreference> preferences, final Context context) {
        // Entries whose JSON text is identical collapse into one.
        Set<String> prefStrings = new HashSet<>();
        for(WifiSafeZonePreference preference : preferences) {
            try {
                prefStrings.add(preference.toJson().toString());
            } catch (JSONException e) {
                if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                    Log.w(LOG_TAG, "Couldn't create JSON for preference: " + preference);
                }
            }
        }

        SharedPreferences sharedPref = Preferences.getSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        // The new set replaces the stored one wholesale; apply updates the in-memory preferences
        // at once and writes to disk in the background.
        editor.putStringSet(PREFS_KEY, prefStrings);
        editor.apply();
    }

    /**
     * Matching uses WifiSafeZonePreference.equals, so a stored entry equal to this one is replaced
     * by the passed object; with no match the entry is appended.
     */
    public static void addOrUpdate(WifiSafeZonePreference preference, final Context context) {
        List<WifiSafeZonePreference> allPrefs = get(context);

        List<WifiSafeZonePreference> updatedPrefs = new ArrayList<>();
        boolean found = false;
        for(WifiSafeZonePreference pref : allPrefs) {
            if (preference.equals(pref)) {
                updatedPrefs.add(preference);
                found = true;
            } else {
                updatedPrefs.add(pref);
            }
        }

        if (!found) {
            updatedPrefs.add(preference);
        }

        put(updatedPrefs, context);
    }

    public static void remove(WifiSafeZonePreference preference, final Context context) {
        List<WifiSafeZonePreference> allPrefs = get(context);

        List<WifiSafeZonePreference> updatedPrefs = new ArrayList<>();
        for(WifiSafeZonePreference pref : allPrefs) {
            if (!preference.equals(pref)) {
                updatedPrefs.add(pref);
            }
        }

        put(updatedPrefs, context);
    }

    public static void migrateFromLegacy(final Context context) {
        if(Log.isLoggable(LOG_TAG, Log.INFO)) {
            Log.i(LOG_TAG, "Migrating wifi safe-zone preferences from legacy.");
        }
        // The legacy file keeps keys per network named ssidN, labelN and alertsN, where N is the
        // network id.
        SharedPreferences sharedPref = context.getSharedPreferences("com.tallelor.trackr.safezones", Context.MODE_PRIVATE);

        List<WifiSafeZonePreference> preferences = new ArrayList<>();

        // str holds the suffix of the current key so the NumberFormatException handler can log it.
        String key, str = null;
        Map<String, ?> allEntries = sharedPref.getAll();
        for(Map.Entry<String, ?> entry : allEntries.entrySet()) {
            key = entry.getKey();
            if (key.startsWith("ssid")) {
                int networkId;
                try {
                    // For example "ssid12" gives network id 12, a bare "ssid" gives an empty
                    // suffix and is skipped, and "ssidHome" fails to parse and is logged.
                    str = key.substring(4);
                    if (!TextUtils.isEmpty(str))
                        networkId = Integer.parseInt(str);
                    else {
                        if(Log.isLoggable(LOG_TAG, Log.WARN)) {
                            Log.w(LOG_TAG, "Couldn't migrate because key, '" + key + "', is too short.");
                        }
                        continue;
                    }

                    if(Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                        Log.d(LOG_TAG, ": migrating wifi safe zone network id: " + networkId);
                    }
                    String ssid = sharedPref.getString("ssid" + networkId, "Safe Zone");
                    // A missing label falls back to the ssid.
                    String label = sharedPref.getString("label" + networkId, ssid);
                    // The legacy flag is inverted here, so an absent alertsN reads as false and
                    // gives disableAlerts true.
                    boolean disableAlerts = !sharedPref.getBoolean("alerts" + networkId, false);

                    if(Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                        Log.d(LOG_TAG, ": ssid: " + ssid + ", label: "+ label + ", disableAlerts: " + disableAlerts);
                    }

                    preferences.add(new WifiSafeZonePreference(networkId, label, null, disableAlerts));
                } catch (IndexOutOfBoundsException e) {
                    if(Log.isLoggable(LOG_TAG, Log.WARN)) {
                        Log.w(LOG_TAG, "Couldn't migrate because key='" + key + "'");
                    }
                } catch (NumberFormatException e) {
                    if(Log.isLoggable(LOG_TAG, Log.WARN)) {
                        Log.w(LOG_TAG, "Couldn't migrate because network id str='" + str + "'");
                    }
                }
            }
        }

        // Overwrites the current set with the migrated entries, even when none were found.
        put(preferences, context);
    }
}
