/*
 * Base for the single-purpose preference classes: each instance opens the shared store served by
 * PrefsProvider and lets subclasses name the keys an observer should react to.
 */
package com.tallelor.trackr.data.preferences;

import android.content.Context;

import com.tallelor.common.prefs.Preferences;

public abstract class Preference {

    protected final Preferences preferences;

    protected Preference(Context context) {
        // For package "com.example" the store name is "com.example.prefs".
        preferences = new Preferences(context, PrefsProvider.AUTHORITY, context.getPackageName() + ".prefs");
    }

    /**
     * Null means every change in the store reaches PreferenceObserver's listeners.
     */
    public String[] getMonitoredKeys() {
        return null;
    }


    public interface ChangeListener<P extends com.tallelor.trackr.data.preferences.Preference> {
        void onPreferenceChange(P preference);
    }
}
