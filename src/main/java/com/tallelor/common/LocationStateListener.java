/*
 * Watches location-mode changes through a broadcast receiver and reports each one to a single
 * callback listener. Each valid broadcast produces two callbacks: the location permission state
 * first, then whether location services are on. Callers register with a context and later
 * unregister with a context. The isRegistered flag makes repeated register or unregister calls
 * harmless.
 */
package com.tallelor.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.provider.Settings;

public class LocationStateListener extends BroadcastReceiver {
    public static final String LOG_TAG = "LocationListener";
    private final static IntentFilter INTENT_FILTER = new IntentFilter(LocationManager.MODE_CHANGED_ACTION);
    private final LocationServiceListener listener;
    /**
     * Guards both calls so the receiver is added at most once and is unregistered only when
     * registered, since unregistering an unknown receiver throws IllegalArgumentException. A null
     * context makes either call do nothing.
     */
    private boolean isRegistered = false;

    public LocationStateListener(LocationServiceListener listener) {
        this.listener = listener;
    }

    public synchronized void register(Context context) {
        if (!isRegistered && context != null) {
            context.registerReceiver(this, INTENT_FILTER);
            isRegistered = true;
        }
    }

    public synchronized void unregister(Context context) {
        if (isRegistered && context != null) {
            context.unregisterReceiver(this);
            isRegistered = false;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent or any action other than the mode change is only logged as a warning, and
        // the listener is not called.
        if (intent == null || !LocationManager.MODE_CHANGED_ACTION.equals(intent.getAction())) {
            Log.w(LOG_TAG, LocationStateListener.class.getSimpleName() + "onReceive called with no intent, " + intent + ", or empty action.");
        } else {
            // Both states are reported on every valid broadcast, even if only one of them changed,
            // so listeners must tolerate repeated callbacks.
            if (checkLocationPermissions(context)) {
                listener.onLocationServicePermissionGranted();
            } else {
                listener.onLocationServicePermissionDenied();
            }
            if (checkLocationServices(context)) {
                listener.onLocationServiceTurnedOn();
            } else {
                listener.onLocationServiceTurnedOff();
            }
        }
    }

    private boolean checkLocationPermissions(Context context) {
        return PermissionChecker.isLocationPermissionGranted(context);
    }

    /**
     * Being static, this check can be used without a listener instance.
     */
    public static boolean checkLocationServices(Context context) {
        boolean enabled = false;
        try {
            // Any location mode other than off counts as enabled. If the setting is missing, the
            // catch leaves enabled false, so onReceive reports services turned off.
            enabled = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE) != Settings.Secure.LOCATION_MODE_OFF;
        } catch (Settings.SettingNotFoundException e) {
            if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                Log.w(LOG_TAG, "Could not find location setting");
            }
        }
        return enabled;
    }

    public interface LocationServiceListener {
        void onLocationServicePermissionGranted();
        void onLocationServicePermissionDenied();
        void onLocationServiceTurnedOn();
        void onLocationServiceTurnedOff();
    }
}
