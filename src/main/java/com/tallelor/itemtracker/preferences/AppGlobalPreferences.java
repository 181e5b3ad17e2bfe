/*
 * Stores the last recorded app version as an int in a private preferences file named "appglobal",
 * reached through static methods so callers need no instance or injection.
 */
package com.tallelor.itemtracker.preferences;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps its values in a file of its own, separate from the "com.tallelor.prefs" file used by
 * Preferences.
 */
public class AppGlobalPreferences
{
    private static final String PREFS_NAME = "appglobal";

    private static SharedPreferences getSharedPreferences(final Context context)
    {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static abstract class LastAppVersion
    {
        private static final String KEY = "last_app_version";

        public static int get(final Context context)
        {
            // Returns 0 when nothing has been stored yet, so a fresh install reads as version 0.
            return getSharedPreferences(context).getInt(KEY, 0);
        }

        public static void set(final Context context, final int appVersion)
        {
            final SharedPreferences preferences = getSharedPreferences(context);
            final SharedPreferences.Editor editor = preferences.edit();
            editor.putInt(KEY, appVersion);
            // apply updates the in-memory value at once and writes the file in the background, so
            // a get right after set already sees the new version.
            editor.apply();
        }
    }
}
