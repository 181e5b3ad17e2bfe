/*
 * Keeps one timestamp, the time of the last rating request, in the inherited preferences store. A
 * stored 0 means no request yet, so the first query starts the clock instead of reporting the
 * whole time since the epoch.
 */
package com.tallelor.trackr.data.preferences;

import android.content.Context;

import com.tallelor.common.prefs.Preferences;

public class RatingRequestPreference extends Preference {
    private static final String KEY = "com.tallelor.itemtracker.pref.rating_request";
    private static final long DEFAULT_VALUE = 0L;

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
     */
    public static final long TIME_BETWEEN_RATINGS = 24 * 60 * 60 * 1000L;

    public RatingRequestPreference(Context c) {
        super(c);
    }

    /**
     * Example: stored 1,000 and now 5,000 gives 4,000. A stored 0 is replaced by now and 0 is
     * returned.
     */
    public long getTimeSinceLastRequest() {
        long lastRequest = preferences.getLong(KEY, DEFAULT_VALUE);
        if (lastRequest == DEFAULT_VALUE) {
            recordRequest();
            return DEFAULT_VALUE;
        }

        return System.currentTimeMillis() - lastRequest;
    }

    public void recordRequest() {
        Preferences.Editor editor = preferences.edit();
        editor.putLong(KEY, System.currentTimeMillis());
        editor.apply();
    }

    public void setLastRequest(long lastRequest) {
        Preferences.Editor editor = preferences.edit();
        editor.putLong(KEY, lastRequest);
        editor.apply();
    }

    public void clearRequests() {
        Preferences.Editor editor = preferences.edit();
        editor.putLong(KEY, DEFAULT_VALUE);
        editor.apply();
    }

}
