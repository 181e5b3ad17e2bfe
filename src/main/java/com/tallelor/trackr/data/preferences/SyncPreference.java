/*
 * Throttles sync requests by keeping two timestamps, one for full syncs with the remote and one
 * for pushes to it, chosen by the isRemote flag. After a sync, callers store a timestamp with
 * setLastTimeSyncedTimeStamp or set, and they ask shouldSync before the next one. UI requests get
 * a shorter minimum gap than system requests, and a stored 0 means never synced.
 */
package com.tallelor.trackr.data.preferences;

import android.content.Context;

import com.tallelor.common.Log;
import com.tallelor.common.prefs.Preferences;

import java.util.concurrent.TimeUnit;

public class SyncPreference extends Preference {
    private static final String KEY_LAST_TIME_SYNCED_WITH_REMOTE = "last_time_synced_with_remote";
    private static final String KEY_LAST_TIME_PUSHED_TO_REMOTE = "last_time_pushed_to_remote";
    private static final long DEFAULT_VALUE = 0L;
    private static final long MINIMUM_TIME_BEFORE_SYNC_ALLOWED_FOR_SYSTEM_REQUESTS
        = TimeUnit.SECONDS.toMillis(30);
    private static final long MINIMUM_TIME_BEFORE_SYNC_ALLOWED_FOR_UI_REQUESTS
        = TimeUnit.SECONDS.toMillis(5);

    public SyncPreference(Context c) {
        super(c);
    }

    /**
     * isRemote true writes the full-sync timestamp and false writes the push timestamp; shouldSync
     * reads the same key for the same flag.
     */
    public void setLastTimeSyncedTimeStamp(boolean isRemote, long lastTimeSynced) {
        String key;

        if (isRemote) {
            key = KEY_LAST_TIME_SYNCED_WITH_REMOTE;
        } else {
            key = KEY_LAST_TIME_PUSHED_TO_REMOTE;
        }

        Preferences.Editor editor = preferences.edit();
        editor.putLong(key, lastTimeSynced);
        editor.apply();
    }

    public boolean shouldSync(boolean isRemote, boolean isUiRequest) {
        String key;
        if (isRemote) {
            key = KEY_LAST_TIME_SYNCED_WITH_REMOTE;
        } else {
            key = KEY_LAST_TIME_PUSHED_TO_REMOTE;
        }

        long lastSyncTime = preferences.getLong(key, DEFAULT_VALUE);
        long timeFromLastSync = System.currentTimeMillis() - lastSyncTime;
        long minimumTimeBetweenSyncs;
        if (isUiRequest) {
            minimumTimeBetweenSyncs = MINIMUM_TIME_BEFORE_SYNC_ALLOWED_FOR_UI_REQUESTS;
        } else {
            minimumTimeBetweenSyncs = MINIMUM_TIME_BEFORE_SYNC_ALLOWED_FOR_SYSTEM_REQUESTS;
        }

        // Example: stored 10,000 and now 20,000 gives 10,000 ms elapsed, which is enough for a UI
        // request (5,000) but not for a system one (30,000). A stored 0 always passes. A stored
        // time later than now gives a negative gap and fails.
        boolean shouldSync =
                timeFromLastSync >= minimumTimeBetweenSyncs ||
                preferences.getLong(key, DEFAULT_VALUE) == DEFAULT_VALUE;

        //Logging block (level 2 is verbose)
        if (Log.isLoggable("PhSyncAdapter", Log.VERBOSE)) {
            // Math.abs keeps the logged seconds positive when the stored time is ahead of the
            // clock.
            if (shouldSync) {
                Log.v("PhSyncAdapter", "Last " +
                        (isUiRequest ?  "UI" : "System") +
                        " " +
                        (isRemote ? "Full" : "Push") +
                        " sync occurred: " +
                        TimeUnit.MILLISECONDS.toSeconds(Math.abs(timeFromLastSync)) +
                        "'s ago");
            } else {
                // Logs the remaining wait; in the example above, a system request logs 20 seconds.
                Log.v("PhSyncAdapter", "must wait: " +
                        TimeUnit.MILLISECONDS.toSeconds(
                                minimumTimeBetweenSyncs - timeFromLastSync) +
                        " before next " +
                        (isUiRequest ?  "UI" : "System") +
                        " " +
                        (isRemote ? "Full" : "Push") +
                        " sync is allowed");
            }
        }
        ///end Logging block

        return shouldSync;
    }


    /**
     * Writes both timestamps through one editor, as the migration does when it copies the old
     * values.
     */
    public void set(long lastTimeSyncedWithRemote, long lastTimePushedToRemote) {
        Preferences.Editor editor = preferences.edit();
        editor.putLong(KEY_LAST_TIME_SYNCED_WITH_REMOTE, lastTimeSyncedWithRemote);
        editor.putLong(KEY_LAST_TIME_PUSHED_TO_REMOTE, lastTimePushedToRemote);
        editor.apply();
    }
}
