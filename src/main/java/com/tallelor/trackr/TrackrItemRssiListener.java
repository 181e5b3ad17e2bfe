/*
 * Callback receiving an item and an RSSI value reported for it.
 */
package com.tallelor.trackr;

public interface TrackrItemRssiListener {
	void onRssiUpdate(TrackrItem item, int rssi);
}
