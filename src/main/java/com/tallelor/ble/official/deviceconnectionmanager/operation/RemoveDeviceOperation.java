/*
 * Writes a fixed alert level of 3 to the Alert Level characteristic of the peer's Immediate Alert
 * service, using a write without response. A null gatt, service or characteristic produces a
 * warning instead of a write, and call returns null in every case. The operation reports itself as
 * non-essential for any device passed to it.
 */
package com.tallelor.ble.official.deviceconnectionmanager.operation;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.tallelor.ble.UUIDS;
import com.tallelor.common.Log;

public class RemoveDeviceOperation implements BluetoothOperation<Void> {
    public static final String LOG_TAG = "DeviceConnection";

    private final BluetoothGatt gatt;

    public RemoveDeviceOperation(BluetoothGatt gatt) {
        this.gatt = gatt;
    }

    @Override
    public Void call() {
        if (gatt != null && Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "RemoveDeviceOperation on " + gatt.getDevice().getAddress());
        }

        if (gatt != null) {
            // Lookup depends on completed service discovery. Before discovery it returns null and
            // the warning below fires.
            BluetoothGattService iaService = gatt.getService(UUIDS.IMMEDIATE_ALERT_UUID);

            if (iaService != null) {
                BluetoothGattCharacteristic alertLevelChar = iaService.getCharacteristic(
                        UUIDS.ALERT_LEVEL_UUID);

                if (alertLevelChar != null) {

                    // The value is stored as one unsigned byte at offset 0 of the characteristic's
                    // value.
                    alertLevelChar.setValue(3, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                    // With no-response writes the peer sends no acknowledgement, so nothing
                    // confirms the value arrived.
                    alertLevelChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                    gatt.writeCharacteristic(alertLevelChar);

                } else {
                    Log.w(LOG_TAG, gatt.getDevice().getAddress() + " does not have an " +
                            "ALERT_LEVEL_UUID characteristic");
                }
            } else {
                Log.w(LOG_TAG, gatt.getDevice().getAddress() + " does not have an " +
                        "IMMEDIATE_ALERT_UUID service or service discovery hasn't completed.");
            }
        } else {
            Log.w(LOG_TAG, "RemoveDeviceOperation called with null gatt.");
        }
        return null;
    }

    @Override
    public boolean isNonEssential(BluetoothDevice device) {
        // Unlike the other operations, this does not compare against its own connection's device.
        return true;
    }
}
