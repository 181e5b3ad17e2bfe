/*
 * Connection states with fixed integer ids, so a state can be stored as an int and turned back
 * with fromInt.
 */
package com.tallelor.ble.base;

public enum DeviceConnectionState {
	DISCONNECTED(0),
	CONNECTING(1),
	CONNECTED(2),
	DISCONNECTING(3);

    /**
     * Cached once because values() returns a new array on each call.
     */
    private static final DeviceConnectionState[] values = DeviceConnectionState.values();

	private int id;

	DeviceConnectionState(int id) {
		this.id = id;
	}
	
	public int getInt(){
        return id;
    }

    public static DeviceConnectionState fromInt(int val) {
        for (DeviceConnectionState state : values) {
            if (state.getInt() == val) {
                return state;
            }
        }
        throw new IllegalArgumentException("DeviceConnectionState.fromInt called with val, " + val + " which is out of range. It must be between 0 and " + values.length);
    }
}
