/*
 * Asks the platform to forget its pairing with one device by invoking BluetoothDevice's hidden
 * removeBond method reflectively. Any failure is logged by its message and swallowed, so the
 * caller always receives null.
 */
package com.tallelor.ble.official.deviceconnectionmanager.operation;

import android.bluetooth.BluetoothDevice;

import com.tallelor.common.Log;

import java.lang.reflect.Method;

public class RemoveBondOperation implements BluetoothOperation<Void> {
    public static final String LOG_TAG = "DeviceConnection";

    private final BluetoothDevice device;

    public RemoveBondOperation(BluetoothDevice device) {
        this.device = device;
    }

    @Override
    public Void call() {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "RemoveBondOperation on " + device.getAddress());
        }


        try {
            // removeBond is hidden, so it is called through reflection
            Method removeBond = device.getClass().getMethod("removeBond", (Class[]) null);
            // Null parameter types and arguments select and call the no-argument overload. The
            // boolean it returns is discarded.
            removeBond.invoke(device, (Object[]) null);
        } catch (Exception e) {
            Log.e(LOG_TAG, e.getMessage());
        }
        return null;
    }

    @Override
    public boolean isNonEssential(BluetoothDevice device) {
        return false;
    }
}
