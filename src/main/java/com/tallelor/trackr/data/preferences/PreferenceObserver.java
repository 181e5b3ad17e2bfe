/*
 * Passes change events from a Preferences store to typed listeners of one Preference. One inner
 * listener is attached to a PreferencesObserver, which is created when a listener registers and
 * dropped when the last listener leaves. Each change is filtered against the preference's
 * monitored keys and then sent to every registered listener. Registration, removal and the sending
 * all synchronize on this object.
 */
package com.tallelor.trackr.data.preferences;

import android.os.Handler;

import com.tallelor.common.prefs.PreferenceChangeListener;
import com.tallelor.common.prefs.Preferences;
import com.tallelor.common.prefs.PreferencesObserver;

import java.util.HashSet;
import java.util.Set;

public class PreferenceObserver<P extends com.tallelor.trackr.data.preferences.Preference> {
    private final Set<com.tallelor.trackr.data.preferences.Preference.ChangeListener<P>> listeners = new HashSet<>();
    private final PreferenceObserver<P>.GlobalPreferencesListener globalPreferencesListener = new GlobalPreferencesListener();
    private PreferencesObserver observer;
    private final P preference;
    private Handler handler;


    public PreferenceObserver(P preference, Handler handler) {
        this.preference = preference;
        this.handler = handler;
    }

    public synchronized void registerListener(com.tallelor.trackr.data.preferences.Preference.ChangeListener<P> listener) {
        listeners.add(listener);
        // The store observer is created lazily, so nothing is observed before the first
        // registration.
        if (observer == null) {
            observer = new PreferencesObserver(preference.preferences, this.handler);
        }
        observer.registerListener(globalPreferencesListener);
    }

    public synchronized void unregisterListener(com.tallelor.trackr.data.preferences.Preference.ChangeListener<P> listener) {
        listeners.remove(listener);
        // Once no listeners remain, the inner listener is detached and the observer discarded; a
        // later registration builds a new one.
        if (listeners.size() < 1 && observer != null) {
            observer.unregisterListener(globalPreferencesListener);
            observer = null;
        }
    }

    private synchronized void notifyAllListeners() {
        // Iterating over a copy lets a listener register or unregister itself from inside its
        // callback without disturbing this loop.
        for (com.tallelor.trackr.data.preferences.Preference.ChangeListener<P> listener : new HashSet<>(listeners)) {
            listener.onPreferenceChange(preference);
        }
    }

    private class GlobalPreferencesListener implements PreferenceChangeListener {
        @Override
        public void onPreferencesChanged(Preferences preferences, String key) {
            boolean shouldNotify = false;
            // With no key or no monitored keys, every change is reported
            if ((key == null || preference.getMonitoredKeys() == null || preference.getMonitoredKeys().length == 0)) {
                shouldNotify = true;
            } else {
                // With monitored keys {"item_order"}, a change to "item_order" notifies and a
                // change to "pin" is ignored; null entries never match.
                for (String anotherKey : preference.getMonitoredKeys()) {
                    if (anotherKey != null && anotherKey.equals(key)) {
                        shouldNotify = true;
                        break;
                    }
                }
            }
            if (shouldNotify) {
                notifyAllListeners();
            }
        }
    }
}
