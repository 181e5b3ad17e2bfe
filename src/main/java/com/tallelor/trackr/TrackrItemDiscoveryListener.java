package com.tallelor.trackr;

/**
 * Listener for discovery of a known TrackrItem, reported with its signal strength.
 */
public interface TrackrItemDiscoveryListener {

    /**
     * Notification that the associated {@link TrackrItem} ({@code item}) was
     * discovered with the signal strength {@code rssi}.
     *
     * @param rssi the signal strength of the discovered item
     */
    void onDeviceDiscovered(TrackrItem item, int rssi);
}
