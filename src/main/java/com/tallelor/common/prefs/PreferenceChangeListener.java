package com.tallelor.common.prefs;

/**
 * A listener interface which a client may implement to receive preference change information.
 */
public interface PreferenceChangeListener {
    /**
     * Reports a preference change to the client.
     *
     * @param changedPreferences
     *          The preferences that changed.
     * @param key
     *          The preference key that changed.
     */
    void onPreferencesChanged(Preferences changedPreferences, String key);
}
