/*
 * Holds two booleans in the inherited preferences store: whether separation alerts are on and
 * whether the first-time state still holds. Both read as true until a setter writes false, so a
 * fresh install has alerts enabled.
 */
package com.tallelor.trackr.data.preferences;

import android.content.Context;

import com.tallelor.common.prefs.Preferences;

public class SeparationAlertsPreference extends Preference {
    private static final String KEY = "com.tallelor.itemtracker.pref.separation_alerts";
    private static final boolean DEFAULT_VALUE = true;
    private static final String IS_FIRST_TIME = "is_first_time";

    public SeparationAlertsPreference(Context c) {
        super(c);
    }

    public boolean isEnabled() {
        return preferences.getBoolean(KEY, DEFAULT_VALUE);
    }

    public void setIsEnabled(boolean isEnabled) {
        Preferences.Editor editor = preferences.edit();
        editor.putBoolean(KEY, isEnabled);
        editor.apply();
    }

    /**
     * Uses the bare key "is_first_time", not the namespaced KEY, and defaults to true.
     */
    public boolean isFirstTime() {
        return preferences.getBoolean(IS_FIRST_TIME, true);
    }

    public void setIsFirstTime(boolean isFirstTime) {
        Preferences.Editor editor = preferences.edit();
        editor.putBoolean(IS_FIRST_TIME, isFirstTime);
        editor.apply();
    }
}
