package com.tallelor.utility.analytics;

import android.os.Bundle;

/**
 * Helper that provides a layer of abstraction between callers and the analytics provider.
 * Events are currently sent to Google Analytics.
 */
public class AnalyticsHelper {
    /**
     * Each AnalyticsHelper creates its own GoogleAnalyticsHelper, which creates a new tracker.
     */
    private IAnalytics analytics = new GoogleAnalyticsHelper();
    /**
     * These keys are read back by GoogleAnalyticsHelper. A key left out of the bundle leaves that
     * event field unset.
     */
    static final String ACTION = "ACTION";
    static final String LABEL = "LABEL";
    static final String VALUE = "VALUE";

    public void addEvent (String category, String action, String label) {

        Bundle b  = new Bundle();
        b.putString(ACTION, action);
        b.putString(LABEL, label);

        analytics.sendAnalytics(category, b);
    }

    /**
     * No label or value is sent, only the category and action.
     */
    public void addEvent (String category, String action) {

        Bundle b  = new Bundle();
        b.putString(ACTION, action);

        analytics.sendAnalytics(category, b);
    }

    public void addEvent (String category, String action, long value) {

        Bundle b  = new Bundle();
        b.putString(ACTION, action);
        b.putLong(VALUE, value);

        analytics.sendAnalytics(category, b);
    }
}
