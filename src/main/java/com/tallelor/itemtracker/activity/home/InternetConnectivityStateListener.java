/*
 * Watches system connectivity-change broadcasts and, after each change, tells one
 * InternetConnectivityListener whether a network is usable. register and unregister use
 * isRegistered to guard against double registration, and both are synchronized so concurrent calls
 * agree on the flag. onReceive ignores anything but the connectivity action. It then asks the
 * static isNetworkAvailable, which reads the active network through the application context rather
 * than from the broadcast.
 */
package com.tallelor.itemtracker.activity.home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.tallelor.common.Log;
import com.tallelor.common.TrackrApp;

public class InternetConnectivityStateListener extends BroadcastReceiver {

    public static final String LOG_TAG = "InternetConnectivity";
    private static final IntentFilter INTENT_FILTER = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
    private final InternetConnectivityListener listener;
    /**
     * Tracks registration, so a repeated register call, or an unregister before any register, does
     * nothing.
     */
    private boolean isRegistered = false;

    public InternetConnectivityStateListener(InternetConnectivityListener listener) {
        this.listener = listener;
    }

    public synchronized void register(Context context) {
        // A null context leaves the flag unchanged, so a later call with a real context still
        // registers.
        if(!isRegistered && context != null) {
            context.registerReceiver(this, INTENT_FILTER);
            isRegistered = true;
        }
    }

    public synchronized void unregister(Context context) {
        if(isRegistered && context != null) {
            context.unregisterReceiver(this);
            isRegistered = false;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            Log.w(LOG_TAG, InternetConnectivityStateListener.class.getSimpleName()
                    + "onReceive called with no intent, " + intent + ", or empty action.");
            return;
        }

        if (isNetworkAvailable()) {
            this.listener.onInternetConnectivityEnabled();
        } else {
            this.listener.onInternetConnectivityDisabled();
        }
    }

    /**
     * Returns true only when the system reports an active network that is connected or connecting;
     * a missing ConnectivityManager or no active network both give false. Whether the network is
     * wifi or mobile only feeds the debug log and never changes the result.
     */
    public static boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) TrackrApp.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager == null) {
            return false;
        }

        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

        if (activeNetworkInfo != null) {
            boolean isWiFi = activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI;
            boolean isCellService = activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE;

            if (Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) {
                Log.d(LOG_TAG, "isNetworkAvailable: isConnectedOrConnecting: "
                        + ((connectivityManager.getActiveNetworkInfo() != null) && connectivityManager.getActiveNetworkInfo().isConnectedOrConnecting())
                        + " isWifi: " + isWiFi + "isCellService: " + isCellService);

            }
        }

        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    public interface InternetConnectivityListener {
        void onInternetConnectivityEnabled();

        void onInternetConnectivityDisabled();
    }

}
