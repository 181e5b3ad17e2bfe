/*
 * Stores one on/off setting for crowd tracking, which reads as enabled until it is set to false.
 */
package com.tallelor.trackr.data.preferences;

import android.content.Context;

import com.tallelor.common.prefs.Preferences;

public class CrowdTrackingPreference extends com.tallelor.trackr.data.preferences.Preference {

    private static final String KEY = "com.tallelor.itemtracker.pref.crowd_tracking";
    private static final boolean DEFAULT_VALUE = true;

    public CrowdTrackingPreference(Context context) {
        super(context);
    }

    public boolean isEnabled() {
        return preferences.getBoolean(KEY, DEFAULT_VALUE);
    }

    /**
     * Storing true reads the same as leaving the key unset.
     */
    public void setIsEnabled(boolean enabled) {
        Preferences.Editor editor = preferences.edit();
        editor.putBoolean(KEY, enabled);
        editor.apply();
    }
}
