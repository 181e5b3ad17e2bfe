package com.tallelor.trackr;

/**
 * Updated with the new battery level of the Trackr item.
 */
public interface TrackrItemBatteryListener {

    /**
     * Receives the item together with its new voltage-based battery level.
     */
    void onBatteryUpdate(TrackrItem trackr, float batteryVoltageLevel);
}
