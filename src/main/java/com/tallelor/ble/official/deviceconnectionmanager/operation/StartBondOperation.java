/*
 * Starts pairing with a device through createBond, first logging the bond state it had. Bonding
 * continues in the background, and its outcome is reported through the platform's bond-state
 * broadcasts, not through this operation. The operation always returns null and never reports
 * itself as non-essential.
 */
package com.tallelor.ble.official.deviceconnectionmanager.operation;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;

import com.tallelor.common.Log;

public class StartBondOperation implements BluetoothOperation<Void> {
    public static final String LOG_TAG = "DeviceConnection";

    private final BluetoothDevice device;
    private final BluetoothGatt gatt;
    private final boolean isServicesDiscovered;

    public StartBondOperation(BluetoothDevice device, BluetoothGatt gatt, boolean servicesDiscovered) {
        this.device = device;
        this.gatt = gatt;
        this.isServicesDiscovered = servicesDiscovered;
    }

    @Override
    public Void call() {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, StartBondOperation.class.getSimpleName() + "Start BondOperation... "
                    + " " + gatt.getDevice().getAddress() + " with bondState: " + getBondStateName(device.getBondState()));
        }
        // The boolean that createBond returns is not checked, so call returns null whether or not
        // bonding began.
        device.createBond();
        return null;
    }


    /**
     * Known bond states become their constant names for the log line. Anything else, such as 13,
     * appears as its number.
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
        return false;
    }


}
