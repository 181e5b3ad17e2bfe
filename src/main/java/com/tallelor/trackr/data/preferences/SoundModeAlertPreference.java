/*
 * Stores the phone alert sound settings as four independent booleans: a first-time flag and the
 * silent, always-ring and vibrate modes. Each getter reads its own key with a default, and each
 * setter writes only that key. Changing one mode leaves the others as they were.
 */
package com.tallelor.trackr.data.preferences;

import android.content.Context;

import com.tallelor.common.prefs.Preferences;

public class SoundModeAlertPreference extends Preference {
    /**
     * Used only as the always-ring default, so a fresh install reads always-ring as on.
     */
    private static final boolean DEFAULT_VALUE = true;
    private static final String IS_FIRST_TIME = "is_first_time";
    private static final String SILENT_MODE = "never_ring";
    private static final String ALWAYS_RING_MODE = "always_ring";
    private static final String VIBRATE_MODE = "vibrate";

    /**
     * Default for silent and vibrate, so both read as off until a setter writes them.
     */
    private static final boolean DEFAULT_AUDIO_MODE_VALUE = false;

    public SoundModeAlertPreference(Context c) {
        super(c);
    }

    /**
     * Defaults to a literal true rather than DEFAULT_VALUE; both are true.
     */
    public boolean isFirstTime() {
        return preferences.getBoolean(IS_FIRST_TIME, true);
    }

    public void setIsFirstTime(boolean isFirstTime) {
        Preferences.Editor editor = preferences.edit();
        editor.putBoolean(IS_FIRST_TIME, isFirstTime);
        editor.apply();
    }

    public boolean isSilentModeEnabled() {
        return preferences.getBoolean(SILENT_MODE, DEFAULT_AUDIO_MODE_VALUE);
    }

    public void setSilentMode(boolean silentMode) {
        Preferences.Editor editor = preferences.edit();
        editor.putBoolean(SILENT_MODE, silentMode);
        editor.apply();
    }

    public boolean isAlwaysRingPhoneAlert() {
        return preferences.getBoolean(ALWAYS_RING_MODE, DEFAULT_VALUE);
    }

    public void setIsAlwaysRingPhoneAlert(boolean isAlwaysRing) {
        Preferences.Editor editor = preferences.edit();
        editor.putBoolean(ALWAYS_RING_MODE, isAlwaysRing);
        editor.apply();
    }

    public boolean isVibratePhoneModeEnabled() {
        return preferences.getBoolean(VIBRATE_MODE, DEFAULT_AUDIO_MODE_VALUE);
    }

    public void setVibratePhoneMode(boolean vibratePhoneMode) {
        Preferences.Editor editor = preferences.edit();
        editor.putBoolean(VIBRATE_MODE, vibratePhoneMode);
        editor.apply();
    }
}
