/*
 * Records whether the initial location permission request has run at least once; the value reads
 * false until it is marked.
 */
package com.tallelor.trackr.data.preferences;

import android.content.Context;

import com.tallelor.common.prefs.Preferences;

public class InitialLocationPermissionRequestPreference extends com.tallelor.trackr.data.preferences.Preference {
    private static final String HAS_BEEN_REQUESTED = "initial_location_permission_requested";
    private static final boolean DEFAULT_VALUE = false;

    public InitialLocationPermissionRequestPreference(Context context) {
        super(context);
    }

    public boolean hasRequestRunAtLeastOnce() {
        return preferences.getBoolean(HAS_BEEN_REQUESTED, DEFAULT_VALUE);
    }

    /**
     * Shorthand for setRequestHasRun(true); passing false to the general setter makes the request
     * count as not yet run.
     */
    public void setRequestAsHasRun() {
        setRequestHasRun(true);
    }

    public void setRequestHasRun(boolean value) {
        Preferences.Editor editor = preferences.edit();
        editor.putBoolean(HAS_BEEN_REQUESTED, value);
        editor.apply();
    }
}
