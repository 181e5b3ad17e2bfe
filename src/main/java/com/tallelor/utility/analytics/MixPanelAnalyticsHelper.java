/*
 * Implements IAnalytics with an empty sendAnalytics body, so any event routed here is dropped. The
 * constructor stores the given Context.
 */
package com.tallelor.utility.analytics;

import android.content.Context;
import android.os.Bundle;

/**
 * Mixpanel analytics placeholder; sends nothing.
 */
class MixPanelAnalyticsHelper implements IAnalytics {
    private Context context;
    private static final String LOG_TAG = "MixPanelAnalyticsHelper";

    MixPanelAnalyticsHelper(Context c) {
        context = c;
    }
    @Override
    public void sendAnalytics(String category, Bundle data) {
        // not implemented
    }
}
