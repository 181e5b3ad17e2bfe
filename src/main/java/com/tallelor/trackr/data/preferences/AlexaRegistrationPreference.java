/*
 * Keeps two independent values for a registration: a flag that reads false until it is set, and a
 * pin that reads as an empty string until it is set. Each setter writes one key through its own
 * editor, so setting the flag leaves the pin as it is, and the other way round.
 */
package com.tallelor.trackr.data.preferences;

import android.content.Context;

import com.tallelor.common.prefs.Preferences;

public class AlexaRegistrationPreference extends com.tallelor.trackr.data.preferences.Preference {
    private static final String IS_REGISTERED = "alexa_is_registered";
    private static final String PIN = "pin";
    private static final boolean DEFAULT_VALUE_IS_REGISTERED = false;
    private static final String DEFAULT_VALUE_PIN = "";


    public AlexaRegistrationPreference(Context context) {
        super(context);
    }

    public boolean isRegistered() {
        return preferences.getBoolean(IS_REGISTERED, DEFAULT_VALUE_IS_REGISTERED);
    }

    public String getPin() {
        return preferences.getString(PIN, DEFAULT_VALUE_PIN);
    }

    public void setPin(String pin) {
        Preferences.Editor editor = preferences.edit();
        editor.putString(PIN, pin);
        editor.apply();
    }

    public void setIsRegistered(boolean value) {
        Preferences.Editor editor = preferences.edit();
        editor.putBoolean(IS_REGISTERED, value);
        editor.apply();
    }

}
