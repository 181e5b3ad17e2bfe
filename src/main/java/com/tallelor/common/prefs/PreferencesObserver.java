/*
 * Fans provider change notifications out to PreferenceChangeListener objects, registering with the
 * content resolver, descendant URIs included, only while at least one listener exists and
 * unregistering when the last one leaves.
 */
package com.tallelor.common.prefs;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

import java.util.HashSet;
import java.util.Set;

public class PreferencesObserver extends ContentObserver {
    private final Preferences                    preferences;
    private final Set<PreferenceChangeListener>  listeners = new HashSet<>();

    public PreferencesObserver(Preferences preferences, Handler handler) {
        super(handler);
        this.preferences = preferences;
    }

    public synchronized void registerListener(PreferenceChangeListener listener) {
        if (listeners.isEmpty()) {
           preferences.context.getContentResolver().registerContentObserver(
                   PreferencesContract.getBaseUri(preferences.authority), true, this);
        }

        listeners.add(listener);
    }

    public synchronized void unregisterListener(PreferenceChangeListener listener) {
        listeners.remove(listener);
        if (listeners.isEmpty()) {
            preferences.context.getContentResolver().unregisterContentObserver(this);
        }
    }

    @Override
    public synchronized void onChange(boolean selfChange, Uri changeUri) {
        // The key comes from the lookup parameter the provider adds; notifications without it,
        // such as those from forceLong or delete, pass a null key. Iterating a copy lets a
        // listener unregister itself during the callback.
        String lookup = changeUri.getQueryParameter("lookup");
        for (PreferenceChangeListener listener : new HashSet<>(listeners)) {
            listener.onPreferencesChanged(preferences, lookup);
        }
    }
}
