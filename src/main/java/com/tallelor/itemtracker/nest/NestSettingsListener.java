/*
 * Watches the stored structure settings and keeps a copy for quick checks. start() registers for
 * preference changes and loads the settings at once. Each later change to the settings key reloads
 * them, broadcasts the start or stop action and notifies the registered Listener.
 * isAlertingDisabled() answers from the last loaded copy.
 */
package com.tallelor.itemtracker.nest;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.tallelor.itemtracker.preferences.Preferences;
import com.tallelor.common.DaggerAndroid;
import com.tallelor.common.Log;

import java.util.List;

import javax.inject.Inject;

public class NestSettingsListener implements SharedPreferences.OnSharedPreferenceChangeListener {

    public static final String LOG_TAG = "NestSettingsListener";

    @Inject
    Preferences prefs;

    private final Context context;
    private Listener listener;
    /**
     * Null until start() first loads it; stop() leaves the last copy in place.
     */
    private List<NestPreferences.AlertSettings.StructureSettings> structureSettingsList;
    private boolean isStarted = false;

    public NestSettingsListener(Context context) {
        DaggerAndroid.inject(this);
        this.context = context;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * prefs must already hold its injected value here. Calls after the first have no effect until
     * stop() is called.
     */
    public synchronized void start() {
        if (!isStarted) {
            isStarted = true;
            prefs.registerOnChangeListener(this);
            updateSettings();
        }
    }

    /**
     * Broadcasts start as soon as one structure has the flag, and stop otherwise, including for an
     * empty list. The receiver checks the stored settings again before it stops the service.
     */
    private synchronized void startOrStopUpdatingHomeAwayStatus() {
        boolean shouldStartUpdatingHomeAwayStatus = false;
        for (NestPreferences.AlertSettings.StructureSettings setting : structureSettingsList) {
            if (setting.disableSeparationAlertWhenAtHome) {
                shouldStartUpdatingHomeAwayStatus = true;
                break;
            }
        }
        if (shouldStartUpdatingHomeAwayStatus) {
            Intent intent = new Intent(NestBroadcastReceiver.ACTION_START_UPDATE_HOME_AWAY_STATUS);
            context.sendBroadcast(intent);
        } else {
            Intent intent = new Intent(NestBroadcastReceiver.ACTION_STOP_UPDATE_HOME_AWAY_STATUS);
            context.sendBroadcast(intent);
        }
    }

    public synchronized void stop() {
        if (isStarted) {
            isStarted = false;
            prefs.unregisterOnChangeListener(this);
        }
    }

    /**
     * True when any loaded structure has the flag set and reports home; false before the first
     * load.
     */
    public synchronized boolean isAlertingDisabled() {
        boolean isAlertingDisabled = false;
        if (structureSettingsList != null) {
            for (NestPreferences.AlertSettings.StructureSettings settings : structureSettingsList) {
                if (settings.shouldDisableSeparationAlert()) {
                    isAlertingDisabled = true;
                    break;
                }
            }
        }
        return isAlertingDisabled;
    }

    /**
     * Called only from synchronized methods, so the list swap, the broadcast and the Listener
     * callback all run under this object's lock.
     */
    private void updateSettings() {
        Log.v(LOG_TAG, "updateSettings()");
        structureSettingsList = NestPreferences.AlertSettings.get(context);
        startOrStopUpdatingHomeAwayStatus();
        if (listener != null) {
            listener.onNestPreferencesUpdated(structureSettingsList);
        }
    }

    @Override
    public synchronized void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Log.v(LOG_TAG, "onSharedPreferenceChanged(..., key)");
        if (NestPreferences.AlertSettings.KEY.equals(key)) {
            updateSettings();
        }
    }

    public interface Listener {
        public void onNestPreferencesUpdated(List<NestPreferences.AlertSettings.StructureSettings> structures);
    }

}
