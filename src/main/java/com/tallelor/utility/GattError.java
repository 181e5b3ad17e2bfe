/*
 * Names the status values a GATT connection callback can report, so that logs show text instead of
 * bare numbers.
 */
package com.tallelor.utility;

import android.bluetooth.BluetoothGatt;

/**
 * Status codes the Bluetooth stack passes to onConnectionStateChange, with readable names for logs.
 */
public class GattError {

    /**
     * The values must stay distinct from one another and from GATT_SUCCESS, because switch case
     * labels cannot repeat.
     */
    public static final int GATT_CONN_L2C_FAILURE = 0x01;
    public static final int GATT_CONN_TIMEOUT = 0x08;
    public static final int GATT_CONN_TERMINATE_PEER_USER = 0x13;
    public static final int GATT_CONN_TERMINATE_LOCAL_HOST = 0x16;
    public static final int GATT_CONN_LMP_TIMEOUT = 0x22;
    public static final int GATT_CONN_FAIL_ESTABLISH = 0x3E;
    public static final int GATT_ERROR = 0x85;
    public static final int GATT_CONN_CANCEL = 0x0100;

    /**
     * Unknown codes are returned as "UNKNOWN (code)", e.g. 7 gives "UNKNOWN (7)".
     */
    public static String parseConnectionError(final int error) {
        switch (error) {
            case BluetoothGatt.GATT_SUCCESS:
                return "SUCCESS";
            case GATT_CONN_L2C_FAILURE:
                return "GATT CONN L2C FAILURE";
            case GATT_CONN_TIMEOUT:
                return "GATT CONN TIMEOUT";
            case GATT_CONN_TERMINATE_PEER_USER:
                return "GATT CONN TERMINATE PEER USER";
            case GATT_CONN_TERMINATE_LOCAL_HOST:
                return "GATT CONN TERMINATE LOCAL HOST";
            case GATT_CONN_LMP_TIMEOUT:
                return "GATT CONN LMP TIMEOUT";
            case GATT_CONN_FAIL_ESTABLISH:
                return "GATT CONN FAIL ESTABLISH";
            case GATT_ERROR:
                return "GATT ERROR";
            case GATT_CONN_CANCEL:
                return "GATT CONN CANCEL";
            // Every other value, negative ones included, falls here and is printed in decimal. For
            // example, 0x3F gives "UNKNOWN (63)".
            default:
                return "UNKNOWN (" + error + ")";
        }
    }
}
