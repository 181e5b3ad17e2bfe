// Stand-in for Google Analytics (com.google.android.gms.analytics.Tracker, play-services-analytics):
// stamps each hit with the tracking id and dispatches it to the log (this host has no collection service).
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tracker {
    private static final String TAG = "GAv4";
    private final String trackingId;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<>(params);
        hit.put("&tid", trackingId);
        Log.v(TAG, "Dispatching hit " + hit);
    }
}
