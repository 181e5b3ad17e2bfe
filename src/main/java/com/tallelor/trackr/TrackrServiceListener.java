/*
 * Local broadcast receiver that turns item events from the tracking service into listener
 * callbacks. register subscribes once to six actions, and unregister undoes that. Each intent must
 * carry a TrackrItem extra, and its action decides which single listener receives the item along
 * with that action's own extra value. Each listener slot holds one listener at a time, and a
 * setter call replaces it. A null slot drops the matching events.
 */
package com.tallelor.trackr;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.tallelor.common.TrackrApp;

class TrackrServiceListener extends BroadcastReceiver {
    /**
     * Stops register from adding this receiver twice; register and unregister are synchronized on
     * this object.
     */
    private boolean isRegistered = false;
	private TrackrItemRssiListener rssiListener;
	private TrackrItemBatteryListener batteryListener = null;
	private TrackrItemAlertListener alertListener = null;
	private TrackrItemFirmwareVersionListener firmwareVersionListener = null;
	private TrackrItemConnectionStateListener connectionStateListener = null;
    private TrackrItemDiscoveryListener discoveryListener = null;

    public synchronized void register(Context c) {
    	if (!isRegistered) {
    		isRegistered = true;
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.tallelor.trackr.action.onrssiupdate");
            intentFilter.addAction("com.tallelor.trackr.action.onbatteryupdate");
            intentFilter.addAction("com.tallelor.trackr.action.onalertlevelupdate");
            intentFilter.addAction("com.tallelor.trackr.action.onfirmwareversionupdate");
            intentFilter.addAction("com.tallelor.trackr.action.onconnectionstateupdate");
            intentFilter.addAction("com.tallelor.trackr.action.ondevicediscovered");
            TrackrApp.registerLocalReceiver(this, intentFilter);
    	}
    }
    
    public synchronized void unregister(Context c) {
        if (isRegistered) {
        	isRegistered = false;
        	TrackrApp.unregisterLocalReceiver(this);
        }
    }

	public void setRssiListener(TrackrItemRssiListener listener) {
		rssiListener = listener;
	}

	public void setBatteryListener(TrackrItemBatteryListener listener) {
		batteryListener = listener;
	}

	public void setAlertListener(TrackrItemAlertListener listener) {
		alertListener = listener;
	}

	public void setFirmwareVersionListener(TrackrItemFirmwareVersionListener listener) {
		firmwareVersionListener = listener;
	}

	public void setConnectionStateListener(TrackrItemConnectionStateListener listener) {
		connectionStateListener = listener;
	}

    public void setDiscoveryListener(TrackrItemDiscoveryListener listener) {
        discoveryListener = listener;
    }

	@Override
    public void onReceive(Context context, Intent intent) {
		// Intents with no action, or with no item extra below, are ignored.
		if (intent != null && intent.getAction() != null) {
			TrackrItem trackrItem = null;
			trackrItem = (TrackrItem) intent.getParcelableExtra("com.tallelor.trackr.extra.trackritem");

			if (trackrItem != null) {
				switch(intent.getAction()) {
					case "com.tallelor.trackr.action.onrssiupdate":
						if (rssiListener != null) {
							// A missing RSSI extra is reported as 0.
							int rssi = intent.getIntExtra("com.tallelor.trackr.extra.rssi", 0);
							rssiListener.onRssiUpdate(trackrItem, rssi);
						}
						break;
					case "com.tallelor.trackr.action.onbatteryupdate":
						if (batteryListener != null) {
							// A missing battery extra is reported as -1, and the alert level below
							// does the same.
							int battery = intent.getIntExtra("com.tallelor.trackr.extra.battery", -1);
							batteryListener.onBatteryUpdate(trackrItem, battery);
						}
						break;
					case "com.tallelor.trackr.action.onalertlevelupdate":
						if (alertListener != null) {
							int alertLevel = intent.getIntExtra("com.tallelor.trackr.extra.alertlevel", -1);
							alertListener.onAlertUpdate(trackrItem, alertLevel);
						}
						break;
					case "com.tallelor.trackr.action.onfirmwareversionupdate":
						if (firmwareVersionListener != null) {
							// getStringExtra returns null when the extra is absent, so the
							// listener can receive a null version.
							String firmwareVersion = intent.getStringExtra("com.tallelor.trackr.extra.firmwareversion");
							firmwareVersionListener.onFirmwareVersionRead(trackrItem, firmwareVersion);
						}
						break;
					case "com.tallelor.trackr.action.onconnectionstateupdate":
						if (connectionStateListener != null) {
							// valueOf needs an exact constant name; an unknown name throws
							// IllegalArgumentException and a missing extra throws
							// NullPointerException, both out of onReceive.
							TrackrItem.ConnectionState connectionState = TrackrItem.ConnectionState.valueOf(intent.getStringExtra("com.tallelor.trackr.extra.connectionstate"));
							connectionStateListener.onConnectionStateUpdate(trackrItem, connectionState);
						}
						break;
                    case "com.tallelor.trackr.action.ondevicediscovered":
                        if (discoveryListener != null) {
                            // Discovery reuses the RSSI extra key and also defaults to 0.
                            int rssi = intent.getIntExtra("com.tallelor.trackr.extra.rssi", 0);
                            discoveryListener.onDeviceDiscovered(trackrItem, rssi);
                        }
                        break;
				}
			}
		}
    }
}
