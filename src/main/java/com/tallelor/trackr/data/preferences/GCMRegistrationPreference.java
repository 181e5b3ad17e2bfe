/*
 * Holds a push-messaging token and a notifications-enabled flag under separate keys; the flag
 * reads false until it is set.
 */
package com.tallelor.trackr.data.preferences;

import android.content.Context;

import com.tallelor.common.prefs.Preferences;

public class GCMRegistrationPreference extends com.tallelor.trackr.data.preferences.Preference {
    public static final String GCM_TOKEN = "gcmtoken";
    private static final String DEFAULT_VALUE = null;
    private static final String NOTIFICATIONS_PERMISSIONS_VALUE = "notificationpermissions";
    private static final boolean DEFAULT_NOTIFICATIONS_VALUE = false;

    public GCMRegistrationPreference(Context context) {
        super(context);
    }

    /**
     * Registration is inferred from the token alone: any non-null token read back, even an empty
     * one, counts as registered.
     */
    public boolean isRegistered() {
        return preferences.getString(GCM_TOKEN, DEFAULT_VALUE) != null;
    }

    public void setGCMToken(String token) {
        Preferences.Editor editor = preferences.edit();
        editor.putString(GCM_TOKEN, token);
        editor.apply();
    }

    /**
     * Returns null when no token has been stored.
     */
    public String getGCMToken() {
        return preferences.getString(GCM_TOKEN, DEFAULT_VALUE);
    }

    public boolean areNotificationsEnabled() {
        return preferences.getBoolean(NOTIFICATIONS_PERMISSIONS_VALUE, DEFAULT_NOTIFICATIONS_VALUE);
    }

    /**
     * Independent of the token, so notifications can be enabled before or without registration.
     */
    public void setIsNotificationsEnabled(boolean isNotificationEnabled) {
        Preferences.Editor editor = preferences.edit();
        editor.putBoolean(NOTIFICATIONS_PERMISSIONS_VALUE, isNotificationEnabled);
        editor.apply();
    }
}
