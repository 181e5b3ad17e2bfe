/*
 * Extends GattError with three further public integer status constants for Trackr devices.
 */
package com.tallelor.ble.trackr;

import com.tallelor.utility.GattError;

public class TrackrGattError extends GattError {

	public static final int
			STATUS_CONFIRM_VALUE =  133-1;
	public static final int
			AUTH_FAIL            = 0x89;

	public static final int
			GATT_INTERNAL_ERROR = 0x81;
}
