/*
 * Counts notifications, stored as a long but exposed as an int.
 */
package com.tallelor.trackr.data.preferences;

import android.content.Context;

import com.tallelor.common.prefs.Preferences;

public class NotificationCountPreference extends com.tallelor.trackr.data.preferences.Preference {

    static final int DEFAULT_VALUE = 0;
    private static final String KEY = "com.tallelor.itemtracker.pref.notification_use_count";

    public NotificationCountPreference(Context context) {
        super(context);
    }

    public int getCount() {
        // The stored long is cast to int on read, and set widens its int to a long, so values
        // within int range round-trip unchanged.
        return (int) preferences.getLong(KEY, DEFAULT_VALUE);
    }

    /**
     * A stored 2 becomes 3, and with no stored value the count goes from 0 to 1.
     */
    public void incrementCount() {
        long count = preferences.getLong(KEY, DEFAULT_VALUE);
        Preferences.Editor editor = preferences.edit();
        editor.putLong(KEY, ++count);
        editor.apply();
    }

    public void set(int time) {
        Preferences.Editor editor = preferences.edit();
        editor.putLong(KEY, time);
        editor.apply();
    }

}
