/*
 * Asks a connected GATT peer to read the battery level characteristic from its battery service,
 * and returns whether the read request was started. The level itself is not returned here: on
 * Android it arrives later through the connection's BluetoothGattCallback. A missing service or
 * characteristic ends the operation with false and a debug log.
 */
package com.tallelor.ble.official.deviceconnectionmanager.operation;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.tallelor.ble.UUIDS;
import com.tallelor.common.Log;

public class ReadBatteryOperation implements BluetoothOperation<Boolean> {
    public static final String LOG_TAG = "DeviceConnection";

    private final BluetoothGatt gatt;

    public ReadBatteryOperation(BluetoothGatt gatt) {
        this.gatt = gatt;
    }

    @Override
    public Boolean call() {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, ReadBatteryOperation.class.getSimpleName() + " on " + gatt.getDevice().getAddress());
        }

        // Service lookup only sees services found by an earlier discovery. Before discovery, or if
        // the peer lacks the service, this is null and the operation gives up.
        BluetoothGattService batteryService = gatt.getService(UUIDS.BATTERY_SERVICE_UUID);
        if (null == batteryService) {
            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                Log.d(LOG_TAG, "Battery service not found!");
            }
            return false;
        }

        BluetoothGattCharacteristic batteryLevel = batteryService.getCharacteristic(UUIDS.BATTERY_LEVEL_UUID);
        if (null == batteryLevel) {
            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                Log.d(LOG_TAG, "Battery level not found!");
            }
            return false;
        }
        // False means the stack did not start the read, not that the peer has no value.
        boolean result = gatt.readCharacteristic(batteryLevel);
        return result;
    }

    @Override
    public boolean isNonEssential(BluetoothDevice device) {
        // True only when this operation's connection belongs to the given device. A null gatt, or
        // a gatt without a device, yields false.
        if (gatt != null && gatt.getDevice() != null && gatt.getDevice().equals(device)) {
            return true;
        }
        return false;
    }
}
