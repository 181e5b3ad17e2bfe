/*
 * Wraps the shared "com.tallelor.prefs" file in small typed accessors: each nested subclass reads
 * and writes its own keys through the prefs field that the base constructor opens from the
 * application context. Reads fall back to per-key defaults, and writes go through apply, so they
 * update memory at once and reach disk later. VersionCode reads the InitialRun key to rewrite a
 * registered user's version, and RatingPreferences reads through a caller-given context via the
 * static getSharedPreferences. A listener registered here is told about every key in the file.
 */
package com.tallelor.itemtracker.preferences;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.text.format.DateUtils;

import javax.inject.Inject;

/**
 * Each nested class wraps one or a few keys in the one "com.tallelor.prefs" file. A listener
 * registered through any instance sees changes made through all of them.
 */
public class Preferences
{
    public static final String LOG_TAG = "Preferences";
    /**
     * The one file all subclasses share; renaming it would leave every stored value behind in the
     * old file.
     */
    private static final String PREFS_NAME = "com.tallelor.prefs";
    /**
     * Opened once in the constructor; every subclass reads and writes only through this, except
     * RatingPreferences, which also opens the file from a passed context.
     */
    protected SharedPreferences prefs;
    /**
     * Kept as passed in; CurrentAccount uses it to reach AccountManager.
     */
    protected Context context;

    @Inject
    public Preferences(final Context context)
    {
        this.context = context;
        // The platform returns the same SharedPreferences object for a given file name, which is
        // why a listener on one instance sees writes made through any other.
        prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The listener fires for any key in the file, so it must filter by key, as WifiSafeZoneMonitor
     * does; the preferences object holds listeners weakly, so the caller must keep its own
     * reference.
     */
    public void registerOnChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener)
    {
        prefs.registerOnSharedPreferenceChangeListener(listener);
    }

    public void unregisterOnChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener)
    {
        prefs.unregisterOnSharedPreferenceChangeListener(listener);
    }

    /**
     * Static form for callers without an instance; returns the same file as the prefs field.
     */
    public static SharedPreferences getSharedPreferences(Context context)
    {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static class GCMRegistration extends Preferences
    {
        private static final String GCM_TOKEN = "gcmtoken";
        /**
         * With a null default, isRegistered is true only once a non-null token has been stored.
         */
        private static final String DEFAULT_VALUE = null;

        @Inject
        public GCMRegistration(final Context context)
        {
            super(context);
        }

        public boolean isRegistered()
        {
            final boolean result = (prefs.getString(GCM_TOKEN, DEFAULT_VALUE) != null);
            return result;
        }

        public void setGCMToken(final String GCMToken)
        {
            // putString with null is treated as remove, so storing null makes isRegistered false
            // again.
            prefs.edit().putString(GCM_TOKEN, GCMToken).apply();
        }

        public String getGCMToken()
        {
            final String result = prefs.getString(GCM_TOKEN, DEFAULT_VALUE);
            return result;
        }
    }

    public static class AlexaRegistration extends Preferences
    {
        private static final String IS_REGISTERED = "alexa_is_registered";
        private static final String PIN = "pin";
        /**
         * Empty string when no PIN is stored; registration is kept under its own key and is not
         * derived from the PIN.
         */
        private static final String DEFAULT_VALUE_PIN = "";
        private static final boolean DEFAULT_VALUE_IS_REGISTERED = false;

        public AlexaRegistration(final Context context)
        {
            super(context);
        }

        public boolean isRegistered()
        {
            final boolean result = prefs.getBoolean(IS_REGISTERED, DEFAULT_VALUE_IS_REGISTERED);
            return result;
        }

        public String getPin()
        {
            final String result = prefs.getString(PIN, DEFAULT_VALUE_PIN);
            return result;
        }

        public void setPin(final String pin)
        {
            prefs.edit().putString(PIN, pin).apply();
        }

        public void setIsRegistered(final boolean isRegistered)
        {
            prefs.edit().putBoolean(IS_REGISTERED, isRegistered).apply();
        }
    }

    public static class SilentModeAlert extends Preferences
    {
        /**
         * SeparationAlerts uses the same "is_first_time" key in the same file, so setting the flag
         * through either class changes what the other reads.
         */
        private static final String IS_FIRST_TIME = "is_first_time";
        /**
         * Reads true until setIsFirstTime(false) is stored.
         */
        private static final boolean DEFAULT_VALUE = true;

        public SilentModeAlert(final Context context)
        {
            super(context);
        }

        public boolean isFirstTime()
        {
            final boolean result = prefs.getBoolean(IS_FIRST_TIME, DEFAULT_VALUE);
            return result;
        }

        public void setIsFirstTime(final boolean isFirstDevice)
        {
            prefs.edit().putBoolean(IS_FIRST_TIME, isFirstDevice).apply();
        }
    }

    public static class FirstDevice extends Preferences
    {
        private static final String IS_FIRST_DEVICE = "is_first_device";
        /**
         * Reads true until setIsFirstDevice(false) is stored.
         */
        private static final boolean DEFAULT_VALUE = true;

        public FirstDevice(final Context context)
        {
            super(context);
        }

        public boolean isFirstDevice()
        {
            final boolean result = prefs.getBoolean(IS_FIRST_DEVICE, DEFAULT_VALUE);
            return result;
        }

        public void setIsFirstDevice(final boolean isFirstDevice)
        {
            prefs.edit().putBoolean(IS_FIRST_DEVICE, isFirstDevice).apply();
        }
    }

    public static class InitialRun extends Preferences
    {
        /**
         * InitialRun holds only this key and its default; VersionCode.get is what reads it here.
         */
        public static final String IS_REGISTERED = "is_registered";
        public static final boolean DEFAULT_VALUE = false;

        public InitialRun(final Context context)
        {
            super(context);
        }
    }

    public static class VersionCode extends Preferences
    {
        /**
         * Levels stored under KEY; 0 is also what get returns when nothing is stored.
         */
        public static final int V0_NEW_USER = 0;

        public static final int V1_EXISTING_USER = 1;
        /**
         * setToCurrent stores this value.
         */
        public static final int V2_FORCE_CROWD_GPS_ON = 2;

        private static final String KEY = "versionCode";

        public VersionCode(final Context context)
        {
            super(context);
        }

        public void set(final int versionCode)
        {
            prefs.edit().putInt(KEY, versionCode).apply();
        }

        public int get()
        {
            // While the InitialRun flag is true, each call first stores 1, so get returns 1
            // whatever was there before, for example a 2 from setToCurrent; with the flag false it
            // returns the stored value or 0.
            if (prefs.getBoolean(InitialRun.IS_REGISTERED, InitialRun.DEFAULT_VALUE))
            {
                set(V1_EXISTING_USER);
            }

            return prefs.getInt(KEY, V0_NEW_USER);
        }

        public void setToCurrent()
        {
            set(V2_FORCE_CROWD_GPS_ON);
        }
    }

    public static class CrowdTracking extends Preferences
    {
        private static final String KEY = "com.tallelor.itemtracker.pref.crowd_tracking";
        /**
         * Crowd tracking reads as enabled unless false has been stored.
         */
        private static final boolean DEFAULT_VALUE = true;

        public CrowdTracking(final Context context)
        {
            super(context);
        }

        public boolean isEnabled()
        {
            return prefs.getBoolean(KEY, DEFAULT_VALUE);
        }

        public void setIsEnabled(boolean enabled)
        {
            final SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(KEY, enabled);
            editor.apply();
        }
    }

    public static class CurrentAccount extends Preferences
    {
        /**
         * Only the account name is stored; get maps it back to a live Account.
         */
        public static final String KEY = "com.tallelor.itemtracker.pref.current_account";

        public CurrentAccount(final Context context)
        {
            super(context);
        }

        public Account get()
        {
            final Account result;

            final String accountName = prefs.getString(KEY, null);
            // A missing or empty name skips the AccountManager lookup and returns null.
            if (!TextUtils.isEmpty(accountName))
            {
                final AccountManager manager = AccountManager.get(context);
                // Only accounts of this type are searched, so a stored name with no matching
                // account of this type gives null.
                final Account[] accounts = manager.getAccountsByType("phone-halo.appspot.com");
                Account foundAccount = null;
                // The first account whose name equals the stored one is returned.
                for (Account account : accounts)
                {
                    if (accountName.equals(account.name))
                    {
                        foundAccount = account;
                        break;
                    }
                }
                result = foundAccount;
            }
            else
            {
                result = null;
            }

            return result;
        }

        public void set(final Account account)
        {
            final SharedPreferences.Editor editor = prefs.edit();
            // A null account removes the key, so a later get returns null without querying
            // AccountManager.
            if (account != null)
            {
                editor.putString(KEY, account.name);
            }
            else
            {
                editor.remove(KEY);
            }
            editor.apply();
        }
    }

    public static class AppUseCountWithDevices extends Preferences
    {
        public static final String KEY = "com.tallelor.itemtracker.pref.app_use_count";
        public static final long DEFAULT_VALUE = 0;

        public AppUseCountWithDevices(final Context context)
        {
            super(context);
        }

        public long getUses()
        {
            long result = prefs.getLong(KEY, DEFAULT_VALUE);
            return result;
        }

        public void incrementUses()
        {
            // Stores the current count plus one; with no entry yet the first call stores 1.
            long uses = prefs.getLong(KEY, DEFAULT_VALUE);
            final SharedPreferences.Editor editor = prefs.edit();
            editor.putLong(KEY, ++uses);
            editor.apply();
        }
    }

    public static class RatingRequest extends Preferences
    {
        public static final long DEFAULT_VALUE = 0;
        /**
         * Seven days in milliseconds: 7 × 86,400,000 = 604,800,000.
         */
        public static final long TIME_BETWEEN_RATINGS = DateUtils.DAY_IN_MILLIS * 7;
        public static final String KEY = "com.tallelor.itemtracker.pref.rating_request";

        public RatingRequest(final Context context)
        {
            super(context);
        }

        public long getTimeSinceLastRequest()
        {
            final long lastRequest = prefs.getLong(KEY, DEFAULT_VALUE);
            // With nothing recorded the default 0 makes the result the full current epoch time,
            // far more than seven days.
            final long result = System.currentTimeMillis() - lastRequest;
            return result;
        }

        public void recordRequest()
        {
            final SharedPreferences.Editor editor = prefs.edit();
            editor.putLong(KEY, System.currentTimeMillis());
            editor.apply();
        }

        public void clearRequests()
        {
            final SharedPreferences.Editor editor = prefs.edit();
            // Storing 0 rather than removing the key gives the same reading as never having asked.
            editor.putLong(KEY, DEFAULT_VALUE);
            editor.apply();
        }
    }

    public static class RatingPreferences extends Preferences
    {
        public static final String KEY_LAST_RATING = "com.tallelor.itemtracker.pref.last_rating";
        public static final String KEY_LAST_TIME = "com.tallelor.itemtracker.pref.last_rating_time";

        public static final int DEFAULT_STARS = 5;
        public static final int DEFAULT_RATING = 3;

        /**
         * Pairs a timestamp with a rating value, as stored under the two keys below; it has no
         * setters.
         */
        public static class Rating
        {
            private long time;
            private float rating;

            public Rating(long time, float rating)
            {
                this.time = time;
                this.rating = rating;
            }

            public float getRating()
            {
                return rating;
            }

            public long getTime()
            {
                return time;
            }
        }

        public RatingPreferences(final Context context)
        {
            super(context);
        }

        public Rating getLastRating(final Context context)
        {
            // Reads the same "com.tallelor.prefs" file as the prefs field, through the given
            // context.
            final SharedPreferences prefs = getSharedPreferences(context);
            // -1 marks an absent value for both keys.
            final float rating = prefs.getFloat(KEY_LAST_RATING, -1);
            final long time = prefs.getLong(KEY_LAST_TIME, -1);

            final Rating result;
            // Only the time decides: a time of 0 or below, including the -1 written by
            // clearLastRating, returns null even if a rating value is stored.
            if (time > 0)
            {
                result = new Rating(time, rating);
            }
            else
            {
                result = null;
            }

            return result;
        }

        public boolean hasLastRating()
        {
            // Unlike getLastRating, this checks the rating value rather than the time, and reads
            // through the prefs field.
            return prefs.getFloat(KEY_LAST_RATING, -1) != -1;
        }

        public void setLastRating(final Context context, final Rating rating)
        {
            final SharedPreferences prefs = getSharedPreferences(context);
            final SharedPreferences.Editor editor = prefs.edit();
            // Both values go through one editor, so they are applied together.
            editor.putFloat(KEY_LAST_RATING, rating.getRating());
            editor.putLong(KEY_LAST_TIME, rating.getTime());
            editor.apply();
        }

        public void clearLastRating(final Context context)
        {
            final SharedPreferences prefs = getSharedPreferences(context);
            final SharedPreferences.Editor editor = prefs.edit();
            // Writes the -1 markers instead of removing the keys; getLastRating and hasLastRating
            // both read -1 as absent.
            editor.putFloat(KEY_LAST_RATING, -1.0f);
            editor.putLong(KEY_LAST_TIME, -1);
            editor.apply();
        }
    }

    public static class SeparationAlerts extends Preferences
    {
        /**
         * Same key as SilentModeAlert's first-time flag in the same file, so the two classes share
         * one value.
         */
        private static final String IS_FIRST_TIME = "is_first_time";
        public static final String KEY = "com.tallelor.itemtracker.pref.separation_alerts";
        public static final boolean DEFAULT_VALUE = true;

        public SeparationAlerts(final Context context)
        {
            super(context);
        }

        public boolean isEnabled()
        {
            return prefs.getBoolean(KEY, DEFAULT_VALUE);
        }

        public void setIsEnabled(boolean enabled)
        {
            final SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(KEY, enabled);
            editor.apply();
        }

        public boolean isFirstTime()
        {
            // Uses the same default, true, as the enabled flag.
            final boolean result = prefs.getBoolean(IS_FIRST_TIME, DEFAULT_VALUE);
            return result;
        }

        public void setIsFirstTime(final boolean isFirstDevice)
        {
            prefs.edit().putBoolean(IS_FIRST_TIME, isFirstDevice).apply();
        }
    }
}
