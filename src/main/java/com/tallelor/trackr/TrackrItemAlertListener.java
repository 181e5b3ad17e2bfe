package com.tallelor.trackr;

public interface TrackrItemAlertListener {

    /**
     * Only these two levels are defined; there is no constant for 1.
     */
    int ALERT_LEVEL_NOT_RINGING = 0;
    int ALERT_LEVEL_RINGING = 2;

    /**
     * @param item         the item with an alert ringing or not ringing state change
     * @param alertLevel   {@link #ALERT_LEVEL_NOT_RINGING} when not ringing
     *                     {@link #ALERT_LEVEL_RINGING}     when ringing
     */
    void onAlertUpdate(TrackrItem item, int alertLevel);
}
