/*
 * Listens for the system's bond-state-changed broadcast and forwards BONDED and BONDING
 * transitions, with the device taken from the intent, to the owning DeviceConnectionManager; NONE
 * and unknown states are only logged. register and unregister share the isRegistered flag under
 * the instance lock, so repeated calls after the first do nothing until the opposite call is made.
 * onReceive uses the same lock, so a broadcast is handled only while no register or unregister
 * call is running.
 */
package com.tallelor.ble.official.deviceconnectionmanager;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.tallelor.common.Log;

class BluetoothBondStateListener extends BroadcastReceiver {
    public static final String LOG_TAG = "DeviceConnection";
    /**
     * Built once in the static block and shared by every instance; it matches only
     * ACTION_BOND_STATE_CHANGED, so other actions reach onReceive's else branch only if delivered
     * by other means.
     */
    private static final IntentFilter INTENT_FILTER;
    private final DeviceConnectionManager manager;
    /**
     * Keeps the Context calls paired, since Android's unregisterReceiver throws
     * IllegalArgumentException for a receiver that is not registered.
     */
    private boolean isRegistered = false;

    public BluetoothBondStateListener(DeviceConnectionManager manager) {
        this.manager = manager;
    }

    static {
        INTENT_FILTER = new IntentFilter();
        INTENT_FILTER.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
    }

    public synchronized void register(Context ctx) {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, BluetoothBondStateListener.class.getSimpleName() + ".register(), isRegistered: " + isRegistered);
        }
        // A null ctx leaves the flag false, so a later call with a real context still registers.
        if (!isRegistered && ctx != null) {
            ctx.registerReceiver(this, INTENT_FILTER);
            isRegistered = true;
        }
    }

    public synchronized void unregister(Context ctx) {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, BluetoothBondStateListener.class.getSimpleName() + ".unregister(), isRegistered: " + isRegistered);
        }
        // Unregistering through a different Context than the one used to register is not checked
        // here; the flag is reset either way.
        if (isRegistered && ctx != null) {
            ctx.unregisterReceiver(this);
            isRegistered = false;
        }
    }

    @Override
    public synchronized void onReceive(Context context, Intent intent) {
        int bondState;

        if (intent == null || TextUtils.isEmpty(intent.getAction())) {
            Log.w(LOG_TAG, BluetoothBondStateListener.class.getSimpleName() + "onReceive called with no intent, " + intent + ", or empty action.");
            return;
        }

        String action = intent.getAction();
        if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
            // -1 is returned when the extra is absent, which lands in the default branch and is
            // only logged.
            bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
            switch (bondState) {
                case BluetoothDevice.BOND_BONDED:
                    if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
                        Log.v(LOG_TAG, "Device bond state changed to BONDED");
                    }
                    // The device extra is passed as read, so the manager receives null if the
                    // broadcast carried no device.
                    manager.onBonded((BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
                    break;
                case BluetoothDevice.BOND_NONE:
                    if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
                        Log.v(LOG_TAG, "Device bond state changed to NONE");
                    }
                    // NONE is not forwarded, so the manager learns of a lost or failed bond only
                    // by other means.
                    break;
                case BluetoothDevice.BOND_BONDING:
                    if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
                        Log.v(LOG_TAG, "Device bond state changed to BONDING");
                    }
                    manager.onBonding((BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
                    break;
                default:
                    if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                        Log.d(LOG_TAG, "Device bond state changed to unsupported state: " + bondState);
                    }
                    break;
            }
        } else {
            Log.w(LOG_TAG, BluetoothBondStateListener.class.getSimpleName() + ".onReceive called for unsupported action, " + action);
        }
    }
}
