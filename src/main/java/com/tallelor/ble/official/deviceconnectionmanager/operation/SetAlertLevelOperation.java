/*
 * Sets an alerting value on a peer, choosing between two GATT paths by device type. When isTile
 * holds, it writes a one-byte on/off flag to a dedicated ring characteristic with an acknowledged
 * write. Otherwise it writes value as the Immediate Alert level with a write without response. A
 * missing gatt, service or characteristic means no write. The standard path warns about it, while
 * the isTile path stays silent. call returns null either way.
 */
package com.tallelor.ble.official.deviceconnectionmanager.operation;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.tallelor.ble.UUIDS;
import com.tallelor.common.Log;

import java.util.UUID;

public class SetAlertLevelOperation implements BluetoothOperation<Void> {
    public static final String LOG_TAG = "DeviceConnection";

    private final BluetoothDevice device;
    private final BluetoothGatt gatt;
    /**
     * Only compared with 3 to pick the isTile path. Every other value takes the Immediate Alert
     * path.
     */
    private final int deviceType;
    private final int value;

    public SetAlertLevelOperation(BluetoothDevice device, BluetoothGatt gatt, int value, int deviceType) {
        this.device = device;
        this.gatt = gatt;
        this.value = value;
        this.deviceType = deviceType;
    }

    public boolean isTile() {
        return deviceType == 3;
    }

    @Override
    public Void call() {
        if (gatt != null && Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "SetAlertLevelOperation on " + gatt.getDevice().getAddress());
        }


        if (gatt != null) {
            if (isTile()) {
                if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
                    Log.v(LOG_TAG, "ringing tile");
                }

                UUID ring = UUIDS.TILE_RING_CHARACTERISTIC;
                UUID tileRingService = UUIDS.TILE_RING_SERVICE;
                BluetoothGattService serviceGatt = gatt.getService(tileRingService);

                if (serviceGatt != null) {
                    BluetoothGattCharacteristic newChar = serviceGatt.getCharacteristic(ring);
                    if (newChar != null) {
                        // Any positive value becomes 1, and zero or a negative value becomes 0.
                        // For example, value 2 writes {1} and value 0 writes {0}.
                        newChar.setValue(new byte[]{(byte) (value > 0 ? 1 : 0)});
                        // The default write type asks the peer to acknowledge, unlike the
                        // no-response write on the other path.
                        newChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);

                        gatt.writeCharacteristic(newChar);
                    }
                }
            } else {
                BluetoothGattService iaService = gatt.getService(UUIDS.IMMEDIATE_ALERT_UUID);

                if (iaService != null) {
                    BluetoothGattCharacteristic alertLevelChar = iaService.getCharacteristic(UUIDS.ALERT_LEVEL_UUID);
                    if (alertLevelChar != null) {
                        // Here the level itself is sent as one unsigned byte at offset 0. For
                        // example, value 2 becomes the single byte 2 rather than the flag 1.
                        alertLevelChar.setValue(value, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                        alertLevelChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                        gatt.writeCharacteristic(alertLevelChar);
                    } else {
                        Log.w(LOG_TAG, device.getAddress() + " does not have an " + "ALERT_LEVEL_UUID characteristic");
                    }
                } else {
                    Log.w(LOG_TAG, device.getAddress() + " does not have an " + "IMMEDIATE_ALERT_UUID service or service discovery hasn't completed.");
                }
            }
        } else {
            // The address comes from device here because gatt is null on this branch.
            Log.w(LOG_TAG, "setAlertLevelValue on " + device.getAddress() + " called with null gatt.");
        }
        return null;
    }

    @Override
    public boolean isNonEssential(BluetoothDevice device) {
        // True only for the device this operation's connection belongs to. A null gatt or device
        // gives false.
        if (gatt != null && gatt.getDevice() != null && gatt.getDevice().equals(device)) {
            return true;
        }
        return false;
    }
}
