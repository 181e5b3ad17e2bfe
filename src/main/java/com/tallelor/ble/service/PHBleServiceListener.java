/*
 * Declares the callbacks PHBleServiceClient fires. onPhBleServiceConnected comes from start; the
 * others come from the client's broadcast receiver, each with the device taken from the service's
 * intent.
 */
package com.tallelor.ble.service;

import android.bluetooth.BluetoothDevice;

import com.tallelor.ble.gap.AdvertisingResponse;
import com.tallelor.ble.trackr.TrackrConnectionState;

public interface PHBleServiceListener {

    void onConnectionStateUpdate(BluetoothDevice device, TrackrConnectionState connectionState);

    void onConnected(BluetoothDevice device);

    void onDisconnected(BluetoothDevice device);

    void onDeviceDiscovered(BluetoothDevice device, int rssi, AdvertisingResponse advertisingData);

    /**
     * The client never passes 0 here, because RSSI broadcasts carrying 0 are dropped.
     */
    void onRssiUpdate(BluetoothDevice device, int rssi);

    /**
     * batteryLevel is -1 when the service's broadcast carried no level.
     */
    void onBatteryUpdate(BluetoothDevice device, int batteryLevel);

    void onAlertUpdate(BluetoothDevice device, int alertLevel);

    void onPhBleServiceConnected();

    void onReceiveFwVersion(BluetoothDevice device, String fwVersion);

}
