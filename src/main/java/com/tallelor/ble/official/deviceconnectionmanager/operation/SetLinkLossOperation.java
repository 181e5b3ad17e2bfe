/*
 * Writes value as the Alert Level of the peer's Link Loss service, which is the level the peer
 * uses when the connection drops. The write is sent without response. A null gatt, a missing
 * service or a missing characteristic each log a warning instead of writing, and call always
 * returns null.
 */
package com.tallelor.ble.official.deviceconnectionmanager.operation;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.tallelor.ble.UUIDS;
import com.tallelor.common.Log;

public class SetLinkLossOperation implements BluetoothOperation<Void> {
    public static final String LOG_TAG = "DeviceConnection";

    private final BluetoothDevice device;
    private final BluetoothGatt gatt;
    private final int value;

    public SetLinkLossOperation(BluetoothDevice device, BluetoothGatt gatt, int value) {
        this.device = device;
        this.gatt = gatt;
        this.value = value;
    }

    @Override
    public Void call() {
        if (gatt != null && Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "SetLinkLossOperation on " + gatt.getDevice().getAddress());
        }

        if (gatt != null) {
            // Null until service discovery has completed on this connection, as the warning text
            // below allows.
            BluetoothGattService llService = gatt.getService(UUIDS.LINK_LOSS_UUID);

            if (llService != null) {
                BluetoothGattCharacteristic alertLevelChar = llService.getCharacteristic(
                        UUIDS.ALERT_LEVEL_UUID);

                if (alertLevelChar != null) {

                    // Sent as a single unsigned byte at offset 0. For example, value 1 becomes the
                    // byte 1.
                    alertLevelChar.setValue(value, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                    // No acknowledgement comes back, so this operation cannot learn whether the
                    // peer stored the level.
                    alertLevelChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                    gatt.writeCharacteristic(alertLevelChar);

                } else {
                    Log.w(LOG_TAG, device.getAddress() + " does not have an " +
                            "ALERT_LEVEL_UUID characteristic");
                }
            } else {
                Log.w(LOG_TAG, device.getAddress() + " does not have an " +
                        "LINK_LOSS_UUID service or service discovery hasn't completed.");
            }
        } else {
            // gatt is null here, so the address is taken from the separately passed device.
            Log.w(LOG_TAG, "setLinkLossValue on " + device.getAddress() + " called with null gatt.");
        }
        return null;
    }

    @Override
    public boolean isNonEssential(BluetoothDevice device) {
        // Matches only the device behind this operation's own connection.
        if (gatt != null && gatt.getDevice() != null && gatt.getDevice().equals(device)) {
            return true;
        }
        return false;
    }
}
