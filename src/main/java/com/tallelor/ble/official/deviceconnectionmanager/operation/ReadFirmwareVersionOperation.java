/*
 * Asks a connected peer to read the firmware revision characteristic of its Device Information
 * Service, and returns whether the read request was started. The revision string is not read here;
 * on Android it reaches the app later through the connection's BluetoothGattCallback. If either
 * the service or the characteristic is missing, the operation logs at debug level and returns
 * false without reading.
 */
package com.tallelor.ble.official.deviceconnectionmanager.operation;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.tallelor.ble.UUIDS;
import com.tallelor.common.Log;

public class ReadFirmwareVersionOperation implements BluetoothOperation<Boolean> {
    public static final String LOG_TAG = "DeviceConnection";

    private final BluetoothGatt gatt;

    public ReadFirmwareVersionOperation(BluetoothGatt gatt) {
        this.gatt = gatt;
    }

    @Override
    public Boolean call() {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, ReadFirmwareVersionOperation.class.getSimpleName() + " on " + gatt.getDevice().getAddress());
        }

        // This is null until service discovery has run on this connection, not only when the peer
        // lacks the service.
        BluetoothGattService deviceInfoService = gatt.getService(UUIDS.DIS_UUID);
        if (null == deviceInfoService) {
            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                Log.d(LOG_TAG, "Device Info Service not found!");
            }
            return false;
        }


        BluetoothGattCharacteristic firmwareVersion = deviceInfoService.getCharacteristic(UUIDS.FIRMWARE_REVISON_UUID);
        if (null == firmwareVersion) {
            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                Log.d(LOG_TAG, "Firmware version not found!");
            }
            return false;
        }
        // The result only says whether the request was queued with the stack.
        boolean result = gatt.readCharacteristic(firmwareVersion);
        return result;
    }

    @Override
    public boolean isNonEssential(BluetoothDevice device) {
        // Matches by the connection's own device. For example, an operation built on one peer's
        // gatt answers false for every other device.
        if (gatt!=null && gatt.getDevice()!=null && gatt.getDevice().equals(device)) {
            return true;
        }
        return false;
    }
}
