/*
 * Saves the last rating and its time under two keys, using -1 in both as the marker for no rating.
 */
package com.tallelor.trackr.data.preferences;

import android.content.Context;

import com.tallelor.common.prefs.Preferences;

public class RatingPreference extends com.tallelor.trackr.data.preferences.Preference {

    public static final int DEFAULT_STARS = 5;
    public static final int DEFAULT_RATING = 5;

    private static final String KEY_LAST_RATING = "com.tallelor.itemtracker.pref.last_rating";
    private static final String KEY_LAST_TIME = "com.tallelor.itemtracker.pref.last_rating_time";


    public RatingPreference(Context context) {
        super(context);
    }

    public void setLastRating(Rating rating) {
        Preferences.Editor editor = preferences.edit();
        editor.putFloat(KEY_LAST_RATING, rating.getRating());
        editor.putLong(KEY_LAST_TIME, rating.getTime());
        editor.apply();
    }

    public Rating getLastRating() {
        float rating = preferences.getFloat(KEY_LAST_RATING, -1f);
        long time = preferences.getLong(KEY_LAST_TIME, -1);
        // The time alone decides the result: a positive time returns a Rating even if the stored
        // rating is -1, and a time of 0 or -1 returns null.
        if (time > 0) {
            return new Rating(time, rating);
        } else {
            return null;
        }

    }

    public boolean hasLastRating() {
        // Checks only the rating marker, so its answer rests on a different key than
        // getLastRating's.
        return preferences.getFloat(KEY_LAST_RATING, -1f) != -1f;
    }


    /**
     * Writes the -1 markers instead of removing the keys.
     */
    public void clearLastRating() {
        Preferences.Editor editor = preferences.edit();
        editor.putFloat(KEY_LAST_RATING, -1f);
        editor.putLong(KEY_LAST_TIME, -1);
        editor.apply();
    }


    /**
     * Holds a rating value and its time; the constructor takes the time first.
     */
    public static class Rating {
        private float rating;
        private long time;

        public Rating(long time, float rating) {
            this.time = time;
            this.rating = rating;
        }

        public float getRating() {
            return rating;
        }

        public long getTime() {
            return time;
        }
    }
}
