/*
 * Implements every PHBleServiceListener callback with an empty body. An instance can be set on
 * PHBleServiceClient as a listener that ignores all events, or a subclass can override only the
 * callbacks it needs and leave the rest as no-ops.
 */
package com.tallelor.ble.service;

import android.bluetooth.BluetoothDevice;

import com.tallelor.ble.gap.AdvertisingResponse;
import com.tallelor.ble.trackr.TrackrConnectionState;

public class NopPHBleServiceListener implements PHBleServiceListener {

    @Override
    public void onConnectionStateUpdate(BluetoothDevice device, TrackrConnectionState connectionState) {

    }

    @Override
    public void onConnected(BluetoothDevice device) {

    }

    @Override
    public void onDisconnected(BluetoothDevice device) {

    }

    @Override
    public void onDeviceDiscovered(BluetoothDevice device, int rssi, AdvertisingResponse advertisingResponse) {

    }

    @Override
    public void onRssiUpdate(BluetoothDevice device, int rssi) {

    }

    @Override
    public void onBatteryUpdate(BluetoothDevice device, int batteryLevel) {

    }

    @Override
    public void onAlertUpdate(BluetoothDevice device, int alertLevel) {

    }

    /**
     * When this listener is set before PHBleServiceClient.start, start calls this synchronously on
     * its caller's thread.
     */
    @Override
    public void onPhBleServiceConnected() {

    }

    @Override
    public void onReceiveFwVersion(BluetoothDevice device, String fwVersion) {

    }
}
