/*
 * Persists the list of wifi safe zone preferences as a single JSON array string under one key of
 * the inherited preferences store. get parses that string, dropping entries it cannot read; put
 * serializes a list and overwrites the key. addOrUpdate and remove read the full list, rebuild it
 * matching entries by network id through equals, and write it back. The static helpers create a
 * fresh instance for each call, so no list is cached between calls.
 */
package com.tallelor.trackr.data.preferences.wifi;

import android.content.Context;

import com.tallelor.common.Log;
import com.tallelor.common.prefs.Preferences;
import com.tallelor.trackr.data.preferences.Preference;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Managed the persisted state of WifiSafeZonePreference.
 */
public class WifiSafeZonePreferences extends Preference
{
    public static final String LOG_TAG = "WifiSafeZonePrefs";

    /**
     * The whole list lives under this one key; changing it leaves data saved under the old key
     * unread.
     */
    private static final String PREFS_KEY = "WifiSafeZonePrefs";

    /**
     * The only monitored key is the one holding the list.
     */
    private static final String[] MONITORED_KEYS = new String[] {PREFS_KEY};

    public WifiSafeZonePreferences(Context context)
    {
        super(context);
    }

    @Override
    public String[] getMonitoredKeys()
    {
        return MONITORED_KEYS;
    }

    private List<WifiSafeZonePreference> get()
    {
        List<WifiSafeZonePreference> result = new ArrayList<>();
        // A key that was never written yields null here and therefore an empty list.
        String prefsJsonString = preferences.getString(PREFS_KEY, null);

        if (prefsJsonString != null)
        {
            try
            {
                JSONArray jsonPreferences = new JSONArray(prefsJsonString);

                for (int i = 0; i < jsonPreferences.length(); i++)
                {
                    // The try is per entry, so one bad element is logged and skipped while the
                    // rest load.
                    try
                    {
                        JSONObject jsonObject = jsonPreferences.getJSONObject(i);
                        result.add(WifiSafeZonePreference.fromJson(jsonObject));
                    }
                    catch (JSONException e)
                    {
                        if (Log.isLoggable(LOG_TAG, Log.WARN))
                        {
                            Log.w(LOG_TAG, "Couldn't parse JSON to preference: " + jsonPreferences,
                                  e);
                        }
                    }
                }
            }
            catch (JSONException e)
            {
                // An unparseable string as a whole results in an empty list rather than an
                // exception.
                if (Log.isLoggable(LOG_TAG, Log.WARN))
                {
                    Log.w(LOG_TAG, "Couldn't pare JSON to array of prefs: " + prefsJsonString, e);
                }
            }
        }

        return result;
    }

    private void put(List<WifiSafeZonePreference> preferences)
    {
        JSONArray jsonArray = new JSONArray();

        for (WifiSafeZonePreference preference : preferences)
        {
            try
            {
                // An entry that fails to serialize is logged and left out, so it disappears from
                // storage on this write.
                jsonArray.put(preference.toJson());
            }
            catch (JSONException e)
            {
                if (Log.isLoggable(LOG_TAG, Log.WARN))
                {
                    Log.w(LOG_TAG, "Couldn't create JSON for preference: " + preference);
                }
            }
        }

        Preferences.Editor editor = this.preferences.edit();
        editor.putString(PREFS_KEY, jsonArray.toString());
        editor.apply();
    }

    public void set(JSONArray preferences)
    {
        // Stores the array as given without checking its elements; entries that fail to parse are
        // skipped later by get.
        Preferences.Editor editor = this.preferences.edit();
        editor.putString(PREFS_KEY, preferences.toString());
        editor.apply();
    }

    private void addOrUpdate(WifiSafeZonePreference preference)
    {
        List<WifiSafeZonePreference> existingPrefs = new ArrayList<>();
        boolean updated = false;

        // Matching entries are replaced in place, keeping list order; with stored ids [3, 7] and
        // an edited 7, the result is [3, new 7].
        for (WifiSafeZonePreference existingPref : get())
        {
            if (preference.equals(existingPref))
            {
                existingPrefs.add(preference);
                updated = true;
            }
            else
            {
                existingPrefs.add(existingPref);
            }
        }

        // A preference whose id is not stored yet is appended at the end.
        if (!updated)
        {
            existingPrefs.add(preference);
        }

        put(existingPrefs);
    }

    private void remove(WifiSafeZonePreference preference)
    {
        List<WifiSafeZonePreference> existingPrefs = new ArrayList<>();

        // Every stored entry with the same network id is dropped; if none match, the list is
        // rewritten unchanged.
        for (WifiSafeZonePreference existingPref : get())
        {
            if (!preference.equals(existingPref))
            {
                existingPrefs.add(existingPref);
            }
        }

        put(existingPrefs);
    }

    /**
     * Each call reads storage afresh through a new instance, so the list it returns reflects the
     * current saved state.
     */
    public static List<WifiSafeZonePreference> get(Context context)
    {
        WifiSafeZonePreferences wifiSafeZones = new WifiSafeZonePreferences(context);
        return wifiSafeZones.get();
    }

    public static void put(List<WifiSafeZonePreference> list, Context context)
    {
        WifiSafeZonePreferences wifiSafeZones = new WifiSafeZonePreferences(context);
        wifiSafeZones.put(list);
    }

    public static void addOrUpdate(WifiSafeZonePreference preference, Context context)
    {
        WifiSafeZonePreferences wifiSafeZones = new WifiSafeZonePreferences(context);
        wifiSafeZones.addOrUpdate(preference);
    }

    public static void remove(WifiSafeZonePreference preference, Context context)
    {
        WifiSafeZonePreferences wifiSafeZones = new WifiSafeZonePreferences(context);
        wifiSafeZones.remove(preference);
    }
}
