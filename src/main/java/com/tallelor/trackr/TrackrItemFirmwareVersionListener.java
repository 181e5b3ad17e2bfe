/*
 * Callback receiving an item and the firmware version string read for it.
 */
package com.tallelor.trackr;

public interface TrackrItemFirmwareVersionListener {
	void onFirmwareVersionRead(TrackrItem item, String firmwareVersion);
}
