/*
 * Watches one TrackrItem's battery readings. start registers a TrackrServiceListener with the
 * service and routes battery callbacks here, and stop unregisters it. Each update for the matching
 * item is classified by BatteryUtils against the stored level. Every listed case saves the new
 * level, and the low-battery and replaced cases also record analytics events.
 */
package com.tallelor.trackr;

import com.tallelor.common.DaggerAndroid;
import com.tallelor.common.Log;
import com.tallelor.utility.BatteryUtils;
import com.tallelor.utility.analytics.AnalyticsHelper;

import javax.inject.Inject;

public class BatteryMonitor implements TrackrItemBatteryListener {
	@Inject AnalyticsHelper analyticsHelper;
	private static final String LOG_TAG = "BatteryMonitor";
	private TrackrService service;
	private boolean isStarted = false;
    private TrackrItem item;
    private TrackrServiceListener trackrServiceListener = new TrackrServiceListener();
    BatteryMonitor(TrackrService service, TrackrItem item) {
    	// Injection runs first so analyticsHelper is set before any update can arrive.
    	DaggerAndroid.inject(this);
        this.service = service;
        this.item = item;
	}

    void start() {
        // isStarted makes repeated start calls no-ops, so the listener is registered at most once
        // until stop.
        if (!isStarted) {
        	isStarted = true;
        	trackrServiceListener.register(service);
        	trackrServiceListener.setBatteryListener(this);
        }
    }

    void stop() {
    	if(isStarted) {
    		isStarted = false;
    		trackrServiceListener.unregister(service);
    	}
    }

	@Override
	public void onBatteryUpdate(TrackrItem item, float newBatteryLevel) {
    	// Drops null items and updates for other items; this.item is expected to be non-null here.
    	if(item == null || !this.item.equals(item)) return;
		float currentBat = this.item.getBatteryLevel();
		Log.d(LOG_TAG, "onBatteryUpdate() for " + item.getName() + ":" + item.getTrackrId() + ": " + currentBat + " -> " + newBatteryLevel);
		switch(BatteryUtils.BatteryUpdateType.getBatteryUpdateType(newBatteryLevel, currentBat)) {
		case BATTERY_DECREASED_NO_THRESHOLD_CROSSED:
			// The int cast truncates, so a reading of 57.9 is saved as 57.
			this.item.saveBatteryLevel((int)newBatteryLevel);
			break;
		case NEW_LOW_BATTERY:
			this.item.saveBatteryLevel((int)newBatteryLevel);
			analyticsHelper.addEvent("Battery Metrics", "Battery Replacement", "Available");
			break;
		case NEW_MEDIUM_BATTERY:
			this.item.saveBatteryLevel((int)newBatteryLevel);
			break;
		case BATTERY_REPLACED:
			this.item.saveBatteryLevel((int)newBatteryLevel);
			analyticsHelper.addEvent("Battery", "Replaced");
			break;
		}
	}

}
