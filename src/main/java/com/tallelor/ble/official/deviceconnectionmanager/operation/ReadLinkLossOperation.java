/*
 * Asks a connected peer to read the Alert Level characteristic of its Link Loss service, and
 * returns whether that read request was started. The level is delivered later through the
 * connection's BluetoothGattCallback rather than returned here. A missing service or
 * characteristic stops the operation with false after a debug log, and no read is sent.
 */
package com.tallelor.ble.official.deviceconnectionmanager.operation;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.tallelor.ble.UUIDS;
import com.tallelor.common.Log;

public class ReadLinkLossOperation implements BluetoothOperation<Boolean> {
    public static final String LOG_TAG = "DeviceConnection";

    private final BluetoothGatt gatt;

    public ReadLinkLossOperation(BluetoothGatt gatt) {
        this.gatt = gatt;
    }

    @Override
    public Boolean call() {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, ReadLinkLossOperation.class.getSimpleName() + " on " + gatt.getDevice().getAddress());
        }
        // Null here covers both a peer without the service and a connection whose services were
        // never discovered.
        BluetoothGattService llService = gatt.getService(UUIDS.LINK_LOSS_UUID);
        if (null == llService) {
            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                Log.d(LOG_TAG, "Link Loss service not found!");
            }
            return false;
        }

        BluetoothGattCharacteristic alertLevelChar = llService.getCharacteristic(
                UUIDS.ALERT_LEVEL_UUID);
        if (null == alertLevelChar) {
            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                Log.d(LOG_TAG, "Alert level not found!");
            }
            return false;
        }
        
        // True does not mean the read succeeded, only that the stack accepted the request.
        boolean result = gatt.readCharacteristic(alertLevelChar);
        return result;
    }

    @Override
    public boolean isNonEssential(BluetoothDevice device) {
        // Answers true only for the device behind this operation's own connection, and false if
        // gatt or its device is null.
        if (gatt != null && gatt.getDevice() != null && gatt.getDevice().equals(device)) {
            return true;
        }
        return false;
    }
}
