package com.tallelor.ble.trackr;

/**
 * Defines a simplified connection states. These are used for debugging purpose and can be
 * accessed via a broadcast intent with the following actions: "com.thetrackr.ble.action.statechange"
 */
public enum TrackrConnectionState {

	DISCONNECTED(0),

	CONNECTING(1),

	CONNECTED(2);

	private int id;

	/**
	 * Cached once because values() returns a new array on every call.
	 */
	private static final TrackrConnectionState[] values = values();

	TrackrConnectionState(int i) {
		id = i;
	}

	public int getInt() {
		return id;
	}

	/**
	 * Scans for the matching id; an unknown id throws IllegalArgumentException instead of
	 * returning null.
	 */
	public static TrackrConnectionState fromInt(int i) {
		for (TrackrConnectionState ts: values) {
			if (ts.getInt() == i) {
				return ts;
			}
		}
		throw new IllegalArgumentException("TrackrConnectionState.fromInt called with val, "
				+i+ " which is out of range. It must be between 0 and "+ values.length);
	}

}
