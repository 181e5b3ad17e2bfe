package com.tallelor.trackr;

/**
 * Updated with the new connection state of the Trackr item.
 */
public interface TrackrItemConnectionStateListener {

    /**
     * Receives the item and the connection state it has just entered.
     */
    void onConnectionStateUpdate(TrackrItem item, TrackrItem.ConnectionState state);
}
