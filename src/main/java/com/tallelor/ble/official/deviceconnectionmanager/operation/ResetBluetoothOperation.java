/*
 * Power-cycles the local Bluetooth adapter: it disables it, pauses for about 250 ms, then enables
 * it again.
 */
package com.tallelor.ble.official.deviceconnectionmanager.operation;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

public class ResetBluetoothOperation implements BluetoothOperation<Void> {
    private final BluetoothAdapter adapter;

    public ResetBluetoothOperation(BluetoothAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public synchronized Void call() throws Exception {
        adapter.disable();
        // wait needs this object's monitor, which synchronized on call provides. The wait can end
        // early if another thread notifies this operation.
        wait(250);
        adapter.enable();

        return null;
    }

    @Override
    public boolean isNonEssential(BluetoothDevice device) {
        return false;
    }
}
