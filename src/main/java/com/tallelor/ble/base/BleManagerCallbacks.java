package com.tallelor.ble.base;

import android.bluetooth.BluetoothDevice;

/**
 * Callback methods for BLE Manager Thread. 		
 */
public interface BleManagerCallbacks
{
	void onDeviceConnected(final BluetoothDevice device);
	
	void onDeviceDisconnected(final BluetoothDevice device);
	
	void onDeviceConnecting(final BluetoothDevice device);
	
	void onDeviceDisconnecting(final BluetoothDevice device);

	void onServicesDiscovered(final BluetoothDevice device, final boolean optionalServicesFound);

	void onDeviceNotSupported(BluetoothDevice device);

    /**
     * Called when the device has been successfully bonded
     * @param device the bonded device
     */
    void onBonded(final BluetoothDevice device);

    /*
     * Callback when the device is ready for read/write interactions
     */
	void onDeviceReady(final BluetoothDevice device, String trackerId);
	
	void onBondingRequired(BluetoothDevice device);

	void onBatteryValueReceived(BluetoothDevice device, int value);

    /**
     * A true result asks for battery level notifications to be turned on for this device.
     */
    boolean shouldEnableBatteryLevelNotifications(BluetoothDevice device);

	void onFirmwareValueReceived(BluetoothDevice device, String value);

	/**
	 * The status is passed along with rssi so the listener can tell whether the read succeeded.
	 */
	void onReadRemoteRssi(BluetoothDevice device, int rssi, int status);

	/**
	 * The message and errorCode are passed through as given, with no mapping applied.
	 */
	void onError(BluetoothDevice device, String message, int errorCode);

    void onLinklossOccur(BluetoothDevice device);
}
