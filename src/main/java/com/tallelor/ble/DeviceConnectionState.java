package com.tallelor.ble;

/**
 *
 *
 * Enumerates the three states the BLE connection can be in
 */
public enum DeviceConnectionState {

    /**
     * The device is currently not connected and any outstanding connection requests have been cancelled.
     */
    DISCONNECTED,
    /**
     * The device is being connected to.
     */
    CONNECTING,
    /**
     * Connected to the device.
     */
    CONNECTED;


    /**
     * @return an int which represents the current connection state
     */
    public int toInt(){
        // The value is the declaration position, so reordering or inserting constants changes
        // every stored int. DISCONNECTED is 0, CONNECTING 1 and CONNECTED 2.
        return this.ordinal();
    }

    /**
     * @param val The int to use to determine the Connection state
     * @return The Connection State corresponding to the int
     */
    public static DeviceConnectionState fromInt(int val){
        DeviceConnectionState[] values = DeviceConnectionState.values();
        // Inverse of toInt. Anything outside 0 to 2 is rejected rather than clamped.
        if(val < 0 || val >= values.length){
            throw new IllegalArgumentException("DeviceConnectionState.fromInt called with val, " + val + " which is out of " +
                    "range. It must be between 0 and " + values.length);
        }
        return values[val];
    }
}
