/*
 * Holds one-byte alert-level values to write to a GATT characteristic, and turns a read
 * characteristic's first byte, taken as unsigned 8-bit, into a label.
 */
package com.tallelor.ble.base;

import android.bluetooth.BluetoothGattCharacteristic;

public class AlertLevels {
	public static final byte[] NO_ALERT = {(byte) 0x00};
	public static final byte[] MILD_ALERT = {(byte) 0x01};
    public static final byte[] HIGH_ALERT = {(byte) 0x02};

    public static final byte[] UNPAIR_ALERT = { (byte) 0x03 };

	public static String parse(BluetoothGattCharacteristic characteristic) {

		int id = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8,
				0);

		switch (id) {
		case 0:
			return "No Alert";
		case 1:
			return "Mild Alert";
		case 2:
			return "High Alert";
		default:
			// The value 3 of UNPAIR_ALERT also ends up here.
			return "Reserved value (" + id + ")";
		}
	}
}
