package com.tallelor.trackr;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.tallelor.ble.official.OfficialService;
import com.tallelor.common.ApiLevelHelper;
import com.tallelor.common.Log;
import com.tallelor.common.TrackrApp;
import com.tallelor.common.utilities.ServiceUtils;

/**
 * Forwards to TrackrService the broadcasts its onStartCommand handles: the connection and server
 * write reports OfficialService sends locally, and the global Bluetooth adapter state change and
 * ignore-Bluetooth-off actions. Each is started as an intent to the service with the same action
 * and extras.
 */
public class TrackrReceiver extends BroadcastReceiver {

    private static final String LOG_TAG = "TrackrReceiver";

    /**
     * Registers one receiver for the local reports and one for the global actions. The
     * ignore-Bluetooth-off action comes from this app's own notification, so the global receiver
     * is not exported.
     */
    public static void selfRegister() {
        IntentFilter localFilter = new IntentFilter();
        localFilter.addAction(OfficialService.ACTION_ON_CONNECTED);
        localFilter.addAction(OfficialService.ACTION_ON_CONNECTING);
        localFilter.addAction(OfficialService.ACTION_ON_DISCONNECTED);
        localFilter.addAction(OfficialService.ACTION_ON_DISCONNECTED_FINAL);
        localFilter.addAction(OfficialService.ACTION_ON_SERVER_WRITE_REPORT);
        TrackrApp.registerLocalReceiver(new TrackrReceiver(), localFilter);

        IntentFilter globalFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        globalFilter.addAction(TrackrService.ACTION_IGNORE_BLUETOOTH_OFF);
        if (ApiLevelHelper.isAtLeast(33)) {
            TrackrApp.getAppContext().registerReceiver(new TrackrReceiver(), globalFilter,
                    Context.RECEIVER_NOT_EXPORTED);
        } else {
            TrackrApp.registerGlobalReceiver(new TrackrReceiver(), globalFilter);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || intent.getAction() == null) {
            Log.w(LOG_TAG, "onReceive without an action.");
            return;
        }
        Log.d(LOG_TAG, "onReceive action: " + intent.getAction());
        Intent serviceIntent = new Intent(intent);
        serviceIntent.setClass(context, TrackrService.class);
        ServiceUtils.Companion.startService(context, serviceIntent);
    }
}
