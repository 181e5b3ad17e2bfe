/*
 * Writes the disable-notifications value to the Client Characteristic Configuration descriptor of
 * the peer's battery level characteristic, after logging the device's current bond state. Each
 * lookup (service, characteristic, descriptor) ends the operation with a debug log when it finds
 * nothing. The write is only handed to the GATT stack: its outcome is neither checked nor
 * returned, and call returns null on every path.
 */
package com.tallelor.ble.official.deviceconnectionmanager.operation;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import com.tallelor.ble.UUIDS;
import com.tallelor.common.Log;

import java.util.UUID;

public class RefreshBondOperation implements BluetoothOperation<Void> {
    public static final String LOG_TAG = "DeviceConnection";

    private final BluetoothDevice device;
    private final BluetoothGatt gatt;

    public RefreshBondOperation(BluetoothDevice device, BluetoothGatt gatt) {
        this.device = device;
        this.gatt = gatt;
    }

    @Override
    public Void call() {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            // The bond state is read from the separately passed device, while the address comes
            // from the gatt's own device.
            Log.d(LOG_TAG, "Start RefreshBondOperation.. " + " " + gatt.getDevice().getAddress() + " bondState: " + getBondStateName(device.getBondState()));
        }
        // Without the battery service, characteristic or descriptor, nothing is written.
        BluetoothGattService batteryService = gatt.getService(UUIDS.BATTERY_SERVICE_UUID);
        if (null == batteryService) {
            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                Log.d(LOG_TAG, "Battery service not found!");
            }
            return null;
        }

        BluetoothGattCharacteristic batteryLevel = batteryService.getCharacteristic(UUIDS.BATTERY_LEVEL_UUID);
        if (null == batteryLevel) {
            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                Log.d(LOG_TAG, "Battery level not found!");
            }
            return null;
        }
        // Client Characteristic Configuration descriptor
        UUID uuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
        BluetoothGattDescriptor descriptor = batteryLevel.getDescriptor(uuid);
        if (null == descriptor) {
            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                Log.d(LOG_TAG, "Battery level descriptor not found!");
            }
            return null;
        }
        // The value is set on the local descriptor object first, because writeDescriptor sends
        // whatever value that object holds at the time of the call.
        descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        gatt.writeDescriptor(descriptor);

        return null;
    }


    /**
     * Turns a bond state into readable text for logging. The three known constants map to their
     * names, and any other number comes back as its decimal text, so an unexpected state 13 logs
     * as "13".
     */
    private static String getBondStateName(int state) {
        switch (state) {
            case BluetoothDevice.BOND_NONE:
                return "BOND_NONE";
            case BluetoothDevice.BOND_BONDED:
                return "BOND_BONDED";
            case BluetoothDevice.BOND_BONDING:
                return "BOND_BONDING";
        }
        return String.valueOf(state);
    }

    @Override
    public boolean isNonEssential(BluetoothDevice device) {
        // Always false, whichever device is passed.
        return false;
    }
}
