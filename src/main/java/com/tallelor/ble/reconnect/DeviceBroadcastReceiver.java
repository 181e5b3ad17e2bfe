/*
 * Forwards Bluetooth ACL disconnect broadcasts to OfficialService by retargeting the received
 * intent, so the service gets the original action and extras. Other actions are only logged.
 */
package com.tallelor.ble.reconnect;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tallelor.ble.official.OfficialService;
import com.tallelor.common.Log;

public class DeviceBroadcastReceiver extends BroadcastReceiver {
    private static final String LOG_TAG = "DeviceBroadcastReceiver";


    @Override
    public void onReceive(Context context, Intent intent) {
        Log.v(LOG_TAG, "onReceive " + intent.getAction());
        // A switch on a null String throws NullPointerException, so intents without an action are
        // skipped.
        if (intent.getAction() != null) {
            switch (intent.getAction()) {
                case BluetoothDevice.ACTION_ACL_DISCONNECTED:
                    // forward the disconnect to the service
                    intent.setClass(context, OfficialService.class);
                    context.startService(intent);
                    break;
            }
        }
    }
}
