package com.tallelor.utility;

/**
 * Class that contains appropriate String Constants for Analytics
 */
public class AnalyticsConstants {

    public static final String BLE_LIBRARY_CATEGORY = "Ble Library";
    /**
     * Values are sent to analytics as is, so changing a string changes what reports record.
     */
    public static final String CONNECTED_GATT_SERVER_NOT_CONNECTED = "Connected, Gatt Server Not Connected";
}
