/*
 * Decides whether to send a notification while no device has been found, using a found flag and a
 * start timestamp. The first call to shouldSendNotification records the current time and answers
 * false. Later calls answer true once more than WAIT_TIME has passed, and answer false again for
 * good after setDeviceFound.
 */
package com.tallelor.trackr.data.preferences;

import android.content.Context;

import com.tallelor.common.prefs.Preferences;

public class FirstDeviceFoundPreference extends com.tallelor.trackr.data.preferences.Preference {
    /**
     * 1 × 24 × 60 × 60 × 1000 = 86,400,000 ms; this product fits in an int before it is widened to
     * long.
     */
    private static final long WAIT_TIME = 1 * 24 * 60 * 60 * 1000; //number of milliseconds to wait before sending the notification
    private static final long TIME_STAMP_DEFAULT_VALUE = 0L;
    private static final boolean HAS_FIRST_DEVICE_BEEN_FOUND_DEFAULT_VALUE = false;
    private static final String KEY_HAS_FIRST_DEVICE_BEEN_FOUND = "has_first_device_been_found";
    private static final String KEY_TIME_STAMP = "time_stamp";

    public FirstDeviceFoundPreference(Context context) {
        super(context);

    }

    private boolean hasFirstDeviceBeenFound() {
        return preferences.getBoolean(KEY_HAS_FIRST_DEVICE_BEEN_FOUND, HAS_FIRST_DEVICE_BEEN_FOUND_DEFAULT_VALUE);
    }

    public void setDeviceFound() {
        Preferences.Editor editor = preferences.edit();
        editor.putBoolean(KEY_HAS_FIRST_DEVICE_BEEN_FOUND, true);
        editor.apply();
    }


    public boolean shouldSendNotification() {
        boolean shouldSendNotification = false;
        boolean hasFirstDeviceBeenFound = hasFirstDeviceBeenFound();
        if (!hasFirstDeviceBeenFound) {
            long timeStamp = preferences.getLong(KEY_TIME_STAMP, TIME_STAMP_DEFAULT_VALUE);
            // A stored 0 means no clock has started, so this call only records the current time
            // and returns false; a timestamp of 0 written through set therefore restarts the wait
            // on the next call.
            if (timeStamp == TIME_STAMP_DEFAULT_VALUE) {
                Preferences.Editor editor = preferences.edit();
                editor.putLong(KEY_TIME_STAMP, System.currentTimeMillis());
                editor.apply();
            } else if (System.currentTimeMillis() - timeStamp > WAIT_TIME) {
                shouldSendNotification = true;
            }
        }
        return shouldSendNotification;
    }

    public void set(long timeStamp, boolean hasBeenFound) {
        Preferences.Editor editor = preferences.edit();
        editor.putLong(KEY_TIME_STAMP, timeStamp);
        editor.putBoolean(KEY_HAS_FIRST_DEVICE_BEEN_FOUND, hasBeenFound);
        editor.apply();
    }
}
