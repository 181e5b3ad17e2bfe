/*
 * Moves the app's preferences from the older single SharedPreferences file into the per-setting
 * preference classes, guarded by a version code stored through MigrationPreference. migrate reads
 * that code and, if it differs from VERSION_CODE, claims it by swapping it to -2 and runs upgrade
 * or downgrade. It then stores 2 on success or puts the old code back. A caller that cannot claim
 * the code waits 250 ms and retries, so the stored code serves as the lock between callers that
 * share the store, while the synchronized monitor only covers threads using the same instance.
 * Stored codes: 0 none, 1 initial, 2 current, -2 in progress.
 */
package com.tallelor.trackr.data.preferences.migration;

import android.accounts.Account;
import android.content.Context;
import android.content.SharedPreferences;

import com.tallelor.common.Log;
import com.tallelor.trackr.data.preferences.AlexaRegistrationPreference;
import com.tallelor.trackr.data.preferences.AppUseCountWithDevicesPreference;
import com.tallelor.trackr.data.preferences.CrowdTrackingPreference;
import com.tallelor.trackr.data.preferences.CurrentAccountPreference;
import com.tallelor.trackr.data.preferences.FirstDeviceFoundPreference;
import com.tallelor.trackr.data.preferences.FirstDevicePreference;
import com.tallelor.trackr.data.preferences.GCMRegistrationPreference;
import com.tallelor.trackr.data.preferences.InitialLocationPermissionRequestPreference;
import com.tallelor.trackr.data.preferences.ItemOrderPreference;
import com.tallelor.trackr.data.preferences.NotificationCountPreference;
import com.tallelor.trackr.data.preferences.Preference;
import com.tallelor.trackr.data.preferences.RatingPreference;
import com.tallelor.trackr.data.preferences.RatingRequestPreference;
import com.tallelor.trackr.data.preferences.SeparationAlertsPreference;
import com.tallelor.trackr.data.preferences.SoundModeAlertPreference;
import com.tallelor.trackr.data.preferences.SyncPreference;
import com.tallelor.trackr.data.preferences.UpdateDeviceLocationPreference;
import com.tallelor.trackr.data.preferences.VersionCodePreference;
import com.tallelor.trackr.data.preferences.wifi.WifiSafeZonePreferences;

import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PreferenceMigrator {

    public static final String LOG_TAG = "PrefMigrator";

    /** This number must not change. It is written to disk and incorrect change could result in loss of pref data */
    static final long VERSION_CODE = 2;

    /**
     * Limit on migrate calls per instance. A caller that keeps landing in the wait branch waits 39
     * times, about ten seconds, before the 40th call throws.
     */
    static final int MAX_MIGRATION_ATTEMPTS = 40;
    private static final long WAIT_TIME_OTHER_PROCESS = 250;

    private final Context context;
    /**
     * Reads and swaps the stored version code; all lock state lives there, not in fields of this
     * class.
     */
    private final MigrationPreference migrationPreference;
    /**
     * Counts every migrate() call on this instance, retries included. It is reset when the limit is reached.
     */
    private int migrationAttempts = 0;

    public PreferenceMigrator(Context context) {
        this.context = context;
        this.migrationPreference = new MigrationPreference(context);
    }

    /**
     * Same-package constructor that takes the MigrationPreference from the caller instead of
     * building one.
     */
    PreferenceMigrator(Context context, MigrationPreference migrationPreference) {
        this.context = context;
        this.migrationPreference = migrationPreference;
    }

    public synchronized void migrate() throws RuntimeException {
        // Counted first, so recursive retries from the wait branch also move toward the limit.
        migrationAttempts++;

        long fromVersionCode = migrationPreference.getVersionCode();
        // Example: a stored 2 skips everything and only logs; 0, 1, -2 or any other value goes on.
        if (fromVersionCode != VERSION_CODE) {

            // If the persist returns false, another caller moved the code first. fromVersionCode
            // then stays 0, fails the > 0 test below and leads to the wait branch.
            if (fromVersionCode == MigrationPreference.NO_PREFERENCE_VERSION_CODE && migrationPreference.persistInitialVersionCode()) {
                // No version code has been saved yet, so the initial one was persisted and is migrated from.
                fromVersionCode = MigrationPreference.INITIAL_VERSION_CODE;
            }

            Log.i(LOG_TAG, "Migrating preferences from " + fromVersionCode + " to " + VERSION_CODE);

            if (migrationAttempts >= MAX_MIGRATION_ATTEMPTS) {
                // Prevent an endless loop when no process manages to save a result.
                migrationPreference.forceVersionCode(fromVersionCode, MigrationPreference.NO_PREFERENCE_VERSION_CODE);
                // The code was just swapped from fromVersionCode to 0. For example, a -2 left by a
                // caller that never finished becomes 0, and a later call restarts from 1 through
                // persistInitialVersionCode. The counter is reset so this instance can try again.
                int attempts = migrationAttempts;
                migrationAttempts = 0;
                throw new RuntimeException("Failed to migrate after " + attempts + " attempts.");
            }

            // The > 0 test skips 0 and the -2 marker. The swap to -2 marks the migration as
            // running, and a false return sends this caller to the wait branch.
            if (fromVersionCode > 0 && migrationPreference.forceVersionCode(fromVersionCode, -2L)) {
                boolean success;
                try {
                    // A start code of 1 upgrades; a code above 2 goes to downgrade.
                    if (fromVersionCode < VERSION_CODE) {
                        success = upgrade((int)fromVersionCode);
                    } else {
                        success = downgrade(fromVersionCode);
                    }
                } catch (Throwable throwable) {
                    migrationPreference.forceVersionCode(-2L, fromVersionCode);
                    throw throwable;
                }

                // Success writes 2, so later calls only log. Failure restores the start code, and
                // the next migrate call repeats the attempt.
                if (success) {
                    migrationPreference.forceVersionCode(-2L, VERSION_CODE);
                } else {
                    migrationPreference.forceVersionCode(-2L, fromVersionCode);
                }
            } else {
                try {
                    // wait releases the monitor for up to 250 ms, and the recursive call re-reads
                    // the stored code. An interrupt keeps the thread's interrupt flag and ends
                    // this call with an exception.
                    wait(WAIT_TIME_OTHER_PROCESS); // Some other process has the lock, so wait and then check if it's migrated the preferences.
                    // Each retry increments migrationAttempts, so this recursion ends at the limit
                    // at the latest, or earlier once the code reads 2 or can be claimed.
                    migrate();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new RuntimeException("Interrupted while waiting for migration.", e);
                }
            }
        } else {
            Log.d(LOG_TAG, "Preferences are up-to-date");
        }
    }

    /**
     * Only code 1 leads to upgrade_1_to_2; any other start code returns false without touching the
     * stores.
     */
    boolean upgrade(int fromVersionCode) {
        return fromVersionCode == MigrationPreference.INITIAL_VERSION_CODE && upgrade_1_to_2();
    }

    /**
     * Copies each old setting into its current preference class, using the old default for a
     * missing value, and returns true once every write has run. An exception propagates to migrate
     * instead, which restores the start code.
     */
    boolean upgrade_1_to_2() {
        boolean migrated = false;

        // On Android, getSharedPreferences creates the file when it is absent, so a missing legacy
        // file reads as all defaults.
        SharedPreferences legacyPreferences = context.getApplicationContext().getSharedPreferences(LegacySharedPreferences.PREFS_NAME, Context.MODE_PRIVATE);

        SeparationAlertsPreference separationAlertsPreference = new SeparationAlertsPreference(context);
        separationAlertsPreference.setIsEnabled(legacyPreferences.getBoolean(LegacySharedPreferences.SeparationAlerts.KEY, LegacySharedPreferences.SeparationAlerts.DEFAULT_VALUE));
        // The first-time flag reuses SeparationAlerts.DEFAULT_VALUE (true) as its default.
        separationAlertsPreference.setIsFirstTime(legacyPreferences.getBoolean(LegacySharedPreferences.SeparationAlerts.IS_FIRST_TIME, LegacySharedPreferences.SeparationAlerts.DEFAULT_VALUE));

        RatingRequestPreference ratingRequestPreference = new RatingRequestPreference(context);
        // An absent value copies 0, which RatingRequestPreference treats as no request yet.
        ratingRequestPreference.setLastRequest(legacyPreferences.getLong(LegacySharedPreferences.RatingRequest.KEY, LegacySharedPreferences.RatingRequest.DEFAULT_VALUE));

        // -1 marks an absent value for both reads. Only a time above 0 creates a rating, so -1 or
        // 0 skips it, while a present time with no stored rating copies the rating as -1.
        float lastRating = legacyPreferences.getFloat(LegacySharedPreferences.RatingPreferences.KEY_LAST_RATING, -1);
        long lastRatingTime = legacyPreferences.getLong(LegacySharedPreferences.RatingPreferences.KEY_LAST_TIME, -1);
        if(lastRatingTime > 0) {
            RatingPreference ratingPreference = new RatingPreference(context);
            ratingPreference.setLastRating(new RatingPreference.Rating(lastRatingTime, lastRating));
        }

        AppUseCountWithDevicesPreference appUseCountWithDevicesPreference = new AppUseCountWithDevicesPreference(context);
        appUseCountWithDevicesPreference.setUses(legacyPreferences.getLong(LegacySharedPreferences.AppUseCountWithDevices.KEY, LegacySharedPreferences.AppUseCountWithDevices.DEFAULT_VALUE));

        // Copied only when the old file names an account; the account type is a fixed string.
        String legacyAccount = legacyPreferences.getString(LegacySharedPreferences.CurrentAccount.KEY, null);
        if(legacyAccount != null) {
            CurrentAccountPreference currentAccountPreference = new CurrentAccountPreference(context);
            currentAccountPreference.set(new Account(legacyAccount, "tracker-accounts.example"));
        }

        //set crowd to true
        CrowdTrackingPreference crowdTrackingPreference = new CrowdTrackingPreference(context);
        // Written as true whatever the old file held.
        crowdTrackingPreference.setIsEnabled(true);

        VersionCodePreference versionCodePreference = new VersionCodePreference(context);
        // An absent key reads as 0 (V0_NEW_USER).
        versionCodePreference.set(legacyPreferences.getInt(LegacySharedPreferences.VersionCode.KEY, LegacySharedPreferences.VersionCode.V0_NEW_USER));

        InitialLocationPermissionRequestPreference initialLocationPermissionRequestPreference = new InitialLocationPermissionRequestPreference(context);
        initialLocationPermissionRequestPreference.setRequestHasRun(legacyPreferences.getBoolean(LegacySharedPreferences.InitialLocationPermissionRequest.HAS_BEEN_REQUESTED, LegacySharedPreferences.InitialLocationPermissionRequest.DEFAULT_VALUE));

        FirstDevicePreference firstDevicePreference = new FirstDevicePreference(context);
        firstDevicePreference.setIsFirstDevice(legacyPreferences.getBoolean(LegacySharedPreferences.FirstDevice.IS_FIRST_DEVICE, LegacySharedPreferences.FirstDevice.DEFAULT_VALUE));

        FirstDeviceFoundPreference firstDeviceFoundPreference = new FirstDeviceFoundPreference(context);
        firstDeviceFoundPreference.set(
                legacyPreferences.getLong(LegacySharedPreferences.FirstDeviceFound.KEY_TIME_STAMP, LegacySharedPreferences.FirstDeviceFound.TIME_STAMP_DEFAULT_VALUE),
                legacyPreferences.getBoolean(LegacySharedPreferences.FirstDeviceFound.KEY_HAS_FIRST_DEVICE_BEEN_FOUND, LegacySharedPreferences.FirstDeviceFound.HAS_FIRST_DEVICE_BEEN_FOUND_DEFAULT_VALUE)
        );

        // Always-ring defaults to true and silent and vibrate to false, the same defaults
        // SoundModeAlertPreference uses.
        SoundModeAlertPreference soundModeAlertPreference = new SoundModeAlertPreference(context);
        soundModeAlertPreference.setIsFirstTime(legacyPreferences.getBoolean(LegacySharedPreferences.SoundModeAlert.IS_FIRST_TIME, LegacySharedPreferences.SoundModeAlert.DEFAULT_VALUE));
        soundModeAlertPreference.setSilentMode(legacyPreferences.getBoolean(LegacySharedPreferences.SoundModeAlert.SILENT_MODE, LegacySharedPreferences.SoundModeAlert.DEFAULT_AUDIO_MODE_VALUE));
        soundModeAlertPreference.setIsAlwaysRingPhoneAlert(legacyPreferences.getBoolean(LegacySharedPreferences.SoundModeAlert.ALWAYS_RING_MODE, LegacySharedPreferences.SoundModeAlert.DEFAULT_VALUE));
        soundModeAlertPreference.setVibratePhoneMode(legacyPreferences.getBoolean(LegacySharedPreferences.SoundModeAlert.VIBRATE_MODE, LegacySharedPreferences.SoundModeAlert.DEFAULT_AUDIO_MODE_VALUE));


        GCMRegistrationPreference gcmRegistrationPreference = new GCMRegistrationPreference(context);
        // An absent token is passed on as null.
        gcmRegistrationPreference.setGCMToken(legacyPreferences.getString(LegacySharedPreferences.GCMRegistration.GCM_TOKEN, LegacySharedPreferences.GCMRegistration.DEFAULT_VALUE));
        gcmRegistrationPreference.setIsNotificationsEnabled(legacyPreferences.getBoolean(LegacySharedPreferences.GCMRegistration.NOTIFICATIONS_PERMISSIONS_VALUE, LegacySharedPreferences.GCMRegistration.DEFAULT_NOTIFICATIONS_VALUE));

        AlexaRegistrationPreference alexaRegistrationPreference = new AlexaRegistrationPreference(context);
        alexaRegistrationPreference.setIsRegistered(legacyPreferences.getBoolean(LegacySharedPreferences.AlexaRegistration.IS_REGISTERED, LegacySharedPreferences.AlexaRegistration.DEFAULT_VALUE_IS_REGISTERED));
        alexaRegistrationPreference.setPin(legacyPreferences.getString(LegacySharedPreferences.AlexaRegistration.PIN, LegacySharedPreferences.AlexaRegistration.DEFAULT_VALUE_PIN));

        ItemOrderPreference itemOrderPreference = new ItemOrderPreference(context);
        itemOrderPreference.set(legacyPreferences.getString(LegacySharedPreferences.ItemOrder.KEY, LegacySharedPreferences.ItemOrder.DEFAULT_VALUE));


        UpdateDeviceLocationPreference updateDeviceLocationPreference = new UpdateDeviceLocationPreference(context);
        updateDeviceLocationPreference.setTimeStamp(legacyPreferences.getLong(LegacySharedPreferences.UpdateDeviceLocation.KEY, LegacySharedPreferences.UpdateDeviceLocation.DEFAULT_VALUE));

        SyncPreference syncPreference = new SyncPreference(context);
        syncPreference.set(
                legacyPreferences.getLong(LegacySharedPreferences.Sync.KEY_LAST_TIME_SYNCED_WITH_REMOTE, LegacySharedPreferences.Sync.DEFAULT_VALUE),
                legacyPreferences.getLong(LegacySharedPreferences.Sync.KEY_LAST_TIME_PUSHED_TO_REMOTE, LegacySharedPreferences.Sync.DEFAULT_VALUE)
        );

        NotificationCountPreference notificationCountPreference = new NotificationCountPreference(context);
        notificationCountPreference.set(legacyPreferences.getInt(LegacySharedPreferences.NotificationCount.KEY, LegacySharedPreferences.NotificationCount.DEFAULT_VALUE));


        // Starts empty, so an absent or fully unparsable set still writes an empty array.
        JSONArray wifiSafeZones = new JSONArray();

        Set<String> legacyWifiSafeZones = legacyPreferences.getStringSet(LegacySharedPreferences.WifiSafeZones.PREFS_KEY, null);
        if (legacyWifiSafeZones != null) {

            for (String wifiSafeZone : legacyWifiSafeZones) {
                try {
                    // Each entry is parsed on its own, and one that is not a valid JSON object is
                    // dropped while the rest are kept. The array follows the set's iteration
                    // order.
                    JSONObject jsonObject = new JSONObject(wifiSafeZone);
                    wifiSafeZones.put(jsonObject);
                } catch (JSONException e) {

                }
            }
        }
        WifiSafeZonePreferences wifiSafeZonePreferences = new WifiSafeZonePreferences(context);
        wifiSafeZonePreferences.set(wifiSafeZones);

        migrated = true;

        return migrated;
    }

    /**
     * Returns false for any code above 2, so migrate puts that code back unchanged.
     */
    boolean downgrade(long fromVersionCode) {
        return false;
    }

    /**
     * Wraps the store entry that holds the migration state. Changes after the first persist go
     * through forceVersionCode, which passes both the expected and the new value to forceLong.
     */
    static class MigrationPreference extends Preference {
        private static final String KEY_VERSION = "MIGRATION_VERSION_CODE";

        static final long NO_PREFERENCE_VERSION_CODE = 0;
        static final long INITIAL_VERSION_CODE = 1;

        MigrationPreference(Context context) {
            super(context);
        }

        /**
         * An unset key reads as NO_PREFERENCE_VERSION_CODE (0).
         */
        long getVersionCode() {
            return preferences.getLong(KEY_VERSION, NO_PREFERENCE_VERSION_CODE);
        }

        /**
         * True when this call set the code to 1, through forceDefault or through the swap from 0
         * to 1; false sends migrate to the wait branch.
         */
        boolean persistInitialVersionCode() {
            // A row that the attempt limit set back to 0 blocks the insert: claim it from 0 instead.
            return preferences.forceDefault(KEY_VERSION, INITIAL_VERSION_CODE)
                    || forceVersionCode(NO_PREFERENCE_VERSION_CODE, INITIAL_VERSION_CODE);
        }

        /**
         * The returned boolean tells migrate whether the swap from expected to newVersionCode took
         * place.
         */
        boolean forceVersionCode(long expected, long newVersionCode) {
            return preferences.forceLong(KEY_VERSION, expected, newVersionCode);
        }
    }
}
