/*
 * Holds constants only. Each nested interface groups one old setting's key strings and, where the
 * old code had one, its default, and PREFS_NAME ties them to one SharedPreferences file.
 */
package com.tallelor.trackr.data.preferences.migration;

/**
 * Key names and defaults of the legacy "com.tallelor.prefs" file, read by
 * PreferenceMigrator.upgrade_1_to_2. Each string must match what older installs wrote. A changed
 * key reads as absent, so the default gets migrated instead.
 */
public interface LegacySharedPreferences {

    /**
     * Name passed to getSharedPreferences with MODE_PRIVATE when the migration opens the old file.
     */
    String PREFS_NAME = "com.tallelor.prefs";

    interface FirstDevice {
        boolean DEFAULT_VALUE = true;
        String IS_FIRST_DEVICE = "is_first_device";
    }

    interface SeparationAlerts {
        String KEY = "com.tallelor.itemtracker.pref.separation_alerts";
        boolean DEFAULT_VALUE = true;
        /**
         * Has no default of its own; the migration reads it with DEFAULT_VALUE above, so an absent
         * flag becomes true.
         */
        String IS_FIRST_TIME = "is_first_time";
    }

    interface RatingRequest {
        String KEY = "com.tallelor.itemtracker.pref.rating_request";
        long DEFAULT_VALUE = 0;
    }

    interface InitialLocationPermissionRequest {
        boolean DEFAULT_VALUE = false;
        String HAS_BEEN_REQUESTED = "initial_location_permission_requested";
    }

    /**
     * No defaults here: the migration reads -1 for both keys and copies the rating only when the
     * time is above 0.
     */
    interface RatingPreferences {
        String KEY_LAST_RATING = "com.tallelor.itemtracker.pref.last_rating";
        String KEY_LAST_TIME = "com.tallelor.itemtracker.pref.last_rating_time";
    }

    interface AppUseCountWithDevices {
        String KEY = "com.tallelor.itemtracker.pref.app_use_count";
        long DEFAULT_VALUE = 0;
    }

    interface CurrentAccount {
        /**
         * No default: the migration reads null and skips the account when the key is absent.
         */
        String KEY = "com.tallelor.itemtracker.pref.current_account";
    }

    interface VersionCode {
        String KEY = "versionCode";
        /**
         * The migration reads this with getInt and hands it to VersionCodePreference.set.
         */
        int V0_NEW_USER = 0;
    }

    interface FirstDeviceFound {
        String KEY_TIME_STAMP = "time_stamp";
        String KEY_HAS_FIRST_DEVICE_BEEN_FOUND = "has_first_device_been_found";
        long TIME_STAMP_DEFAULT_VALUE = 0;
        boolean HAS_FIRST_DEVICE_BEEN_FOUND_DEFAULT_VALUE = false;
    }

    interface SoundModeAlert {
        boolean DEFAULT_VALUE = true;
        String IS_FIRST_TIME = "is_first_time";
        String SILENT_MODE = "never_ring";
        String ALWAYS_RING_MODE = "always_ring";
        String VIBRATE_MODE = "vibrate";

        boolean DEFAULT_AUDIO_MODE_VALUE = false;
    }

    interface GCMRegistration {
        /**
         * A null default, so a missing token is copied as null.
         */
        String DEFAULT_VALUE = null;
        String GCM_TOKEN = "gcmtoken";
        String NOTIFICATIONS_PERMISSIONS_VALUE = "notificationpermissions";
        boolean DEFAULT_NOTIFICATIONS_VALUE = false;
    }

    interface AlexaRegistration {
        boolean DEFAULT_VALUE_IS_REGISTERED = false;
        String IS_REGISTERED = "alexa_is_registered";

        String DEFAULT_VALUE_PIN = "";
        String PIN = "pin";
    }

    interface ItemOrder {
        String DEFAULT_VALUE = "";
        String KEY = "item_order";
    }

    interface UpdateDeviceLocation {
        String KEY = "updatedevicelocation";
        long DEFAULT_VALUE = 0L;
    }

    interface Sync {
        String KEY_LAST_TIME_SYNCED_WITH_REMOTE = "last_time_synced_with_remote";
        String KEY_LAST_TIME_PUSHED_TO_REMOTE = "last_time_pushed_to_remote";
        long DEFAULT_VALUE = 0L;
    }

    interface NotificationCount {
        String KEY = "com.tallelor.itemtracker.pref.notification_use_count";
        int DEFAULT_VALUE = 0;
    }

    interface WifiSafeZones {
        /**
         * Names a string set whose entries the migration parses one by one as JSON objects.
         */
        String PREFS_KEY = "WifiSafeZonePrefs";
    }
}
