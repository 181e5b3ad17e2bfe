/*
 * Keeps an int version code in the inherited store. It is written with putLong and cast back to
 * int on read, and an unset key reads as V0_NEW_USER (0).
 */
package com.tallelor.trackr.data.preferences;

import android.content.Context;

import com.tallelor.common.prefs.Preferences;

public class VersionCodePreference extends Preference {
    private static final String KEY = "versionCode";
    public static final int V0_NEW_USER = 0;
    private static final int V2_FORCE_CROWD_GPS_ON = 2;

    public VersionCodePreference(Context c) {
        super(c);
    }
    public void set(int value) {
        Preferences.Editor editor = preferences.edit();
        editor.putLong(KEY, value);
        editor.apply();
    }
    public int get() {
        return (int) preferences.getLong(KEY, V0_NEW_USER);
    }

    /**
     * Writes 2, the largest code defined in this class.
     */
    public void setToCurrent() {
        set(V2_FORCE_CROWD_GPS_ON);
    }
}
