/*
 * Treats a Bluetooth device as valid when it is non-null with a non-empty address, and returns
 * that address or a fixed fallback string instead of null.
 */
package com.tallelor.utility;

import android.bluetooth.BluetoothDevice;
import android.text.TextUtils;

public class BleUtils {

    public static boolean isBluetoothDeviceValid(BluetoothDevice device) {
        return device != null && !TextUtils.isEmpty(device.getAddress()) ;
    }

    public static String getDeviceAddress(BluetoothDevice device) {
        if(isBluetoothDeviceValid(device)) {
            return device.getAddress();
        } else {
            return "00:00:00:00:00";
        }
    }

}
