/*
 * Clears the Android stack's cached GATT service table for one connection by calling the hidden
 * BluetoothGatt.refresh method reflectively, then logs whether that succeeded. The helper turns
 * any reflective failure into false, so call does not throw from it. A null gatt only produces a
 * debug log, and call returns null in every case.
 */
package com.tallelor.ble.official.deviceconnectionmanager.operation;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.ContentValues;

import com.tallelor.common.Log;

import java.lang.reflect.Method;

public class RefreshGattOperation implements BluetoothOperation<Void> {
    public static final String LOG_TAG = "DeviceConnection";

    private final BluetoothGatt gatt;

    public RefreshGattOperation(BluetoothGatt gatt) {
        this.gatt = gatt;
    }

    @Override
    public Void call() {
        if (gatt != null) {
            if (refresh(gatt)) {
                Log.d(LOG_TAG, "refreshed local device: " + gatt.getDevice().getAddress());
            } else {
                Log.w(LOG_TAG, "failed to refresh local device : " + gatt.getDevice().getAddress());
            }
        } else {
            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                Log.d(LOG_TAG, "gatt is null in " + RefreshGattOperation.class.getSimpleName());
            }
        }
        return null;
    }

    /*
    * Calls the hidden BluetoothGatt.refresh() through reflection.
    */
    private boolean refresh(BluetoothGatt gatt) {
        try {
            // getMethod finds the public no-argument refresh method even though the SDK hides it.
            // If the method is absent, the NoSuchMethodException is caught below.
            Method localMethod = gatt.getClass().getMethod("refresh");
            if (localMethod != null) {
                return (Boolean) localMethod.invoke(gatt);
            }
        } catch (Exception localException) {
            // When the invoked method itself throws, the real exception is the cause of the
            // InvocationTargetException, so the cause is what gets logged.
            Log.e(ContentValues.TAG, "An exception occurred while performing: refresh", localException.getCause());
        }
        return false;
    }

    @Override
    public boolean isNonEssential(BluetoothDevice device) {
        // Always false, regardless of device.
        return false;
    }
}
