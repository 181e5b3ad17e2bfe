/*
 * Keeps a use count as a long that reads 0 until it is written.
 */
package com.tallelor.trackr.data.preferences;

import android.content.Context;

import com.tallelor.common.prefs.Preferences;

public class AppUseCountWithDevicesPreference extends com.tallelor.trackr.data.preferences.Preference {
    private static final String KEY = "com.tallelor.itemtracker.pref.app_use_count";
    private static final long DEFAULT_VALUE = 0L;

    public AppUseCountWithDevicesPreference(Context context) {
        super(context);
    }

    public long getUses() {
        return preferences.getLong(KEY, DEFAULT_VALUE);
    }

    /**
     * Overwrites the count outright; for example, setUses(0) restarts counting.
     */
    public void setUses(long times) {
        Preferences.Editor editor = preferences.edit();
        editor.putLong(KEY, times);
        editor.apply();
    }

    /**
     * Reads the current value and writes that value plus one, so a stored 4 becomes 5 and an
     * absent key becomes 1.
     */
    public void incrementUses() {
        long count = preferences.getLong(KEY, DEFAULT_VALUE);
        Preferences.Editor editor = preferences.edit();
        editor.putLong(KEY, ++count);
        editor.apply();
    }
}
