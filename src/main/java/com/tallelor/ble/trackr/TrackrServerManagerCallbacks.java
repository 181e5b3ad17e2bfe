/*
 * Alarm start and stop events from the GATT server, added to the shared BLE manager callbacks.
 */
package com.tallelor.ble.trackr;

import android.bluetooth.BluetoothDevice;

import com.tallelor.ble.base.BleManagerCallbacks;

public interface TrackrServerManagerCallbacks extends BleManagerCallbacks {
    void onAlarmTriggered(final BluetoothDevice device);
    void onAlarmStopped(final BluetoothDevice bluetoothDevice);
}
