/*
 * Sends analytics events to Google Analytics. The constructor builds a Tracker from the
 * R.xml.analytics configuration using the application context. sendAnalytics then turns a category
 * and a Bundle of optional fields into one event hit.
 */
package com.tallelor.utility.analytics;

import android.os.Bundle;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.tallelor.ble.R;
import com.tallelor.common.TrackrApp;

class GoogleAnalyticsHelper implements IAnalytics {
    private Tracker sTracker = null;

    GoogleAnalyticsHelper () {
        GoogleAnalytics googleAnalytics = GoogleAnalytics.getInstance(TrackrApp.getAppContext());
        sTracker = googleAnalytics.newTracker(R.xml.analytics);
    }


    @Override
    public void sendAnalytics(String category, Bundle data) {

        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();

        builder.setCategory(category);

        // A field is set only when its key is present, so AnalyticsHelper's two-argument addEvent
        // yields a hit with just a category and an action.
        if (data.containsKey(AnalyticsHelper.ACTION))
            builder.setAction(data.getString(AnalyticsHelper.ACTION));

        if (data.containsKey(AnalyticsHelper.LABEL))
            builder.setLabel(data.getString(AnalyticsHelper.LABEL));

        if (data.containsKey(AnalyticsHelper.VALUE))
            builder.setValue(data.getLong(AnalyticsHelper.VALUE));


        sTracker.send(builder.build());
    }
}
