/*
 * Stores whether the next device would be the user's first; the value reads true until it is set
 * to false.
 */
package com.tallelor.trackr.data.preferences;

import android.content.Context;

import com.tallelor.common.prefs.Preferences;

public class FirstDevicePreference extends com.tallelor.trackr.data.preferences.Preference {

    private static final String IS_FIRST_DEVICE = "is_first_device";
    private static final boolean DEFAULT_VALUE = true;

    public FirstDevicePreference(Context context) {
        super(context);
    }

    public boolean isFirstDevice() {
        return preferences.getBoolean(IS_FIRST_DEVICE, DEFAULT_VALUE);
    }

    /**
     * The flag only changes through this setter.
     */
    public void setIsFirstDevice(boolean value) {
        Preferences.Editor editor = preferences.edit();
        editor.putBoolean(IS_FIRST_DEVICE, value);
        editor.apply();
    }
}
