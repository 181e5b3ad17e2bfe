/*
 * Remembers when the device location was last sent. shouldSendUpdate is true once now minus the
 * stored time reaches 3,600,000 ms, one hour, and an unset 0 makes it true at once.
 */
package com.tallelor.trackr.data.preferences;

import android.content.Context;

import com.tallelor.common.prefs.Preferences;

import java.util.concurrent.TimeUnit;

public class UpdateDeviceLocationPreference extends Preference {
    private static final String KEY = "updatedevicelocation";
    private static final long DEFAULT_VALUE = 0L;

    public UpdateDeviceLocationPreference(Context c) {
        super(c);
    }


    public void setTimeStamp(long timeStamp) {
        Preferences.Editor editor = preferences.edit();
        editor.putLong(KEY, timeStamp);
        editor.apply();
    }

    public boolean shouldSendUpdate() {
        return (System.currentTimeMillis() - preferences.getLong(KEY, DEFAULT_VALUE))
                >= TimeUnit.HOURS.toMillis(1);
    }
}
