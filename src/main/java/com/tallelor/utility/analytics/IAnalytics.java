package com.tallelor.utility.analytics;

import android.os.Bundle;

/**
 * This defines an interface that classes which support different kinds of analytics must implement
 */
interface IAnalytics {
    /**
     * data may hold the ACTION, LABEL and VALUE keys defined in AnalyticsHelper.
     */
    public void sendAnalytics (String category, Bundle data);
}
