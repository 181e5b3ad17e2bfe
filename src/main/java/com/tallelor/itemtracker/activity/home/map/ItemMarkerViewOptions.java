package com.tallelor.itemtracker.activity.home.map;

import com.mapbox.mapboxsdk.annotations.BaseMarkerViewOptions;

/**
 * Options of an item's map marker. Like the SDK's own marker view options, they keep one marker:
 * getMarker builds it on first use and then hands back that same marker, moved to the options'
 * current position.
 */
class ItemMarkerViewOptions extends BaseMarkerViewOptions<ItemMarkerView, ItemMarkerViewOptions> {

    private final String trackrId;
    private ItemMarkerView marker;

    ItemMarkerViewOptions(String trackrId) {
        this.trackrId = trackrId;
    }

    @Override
    public ItemMarkerViewOptions getThis() {
        return this;
    }

    @Override
    public ItemMarkerView getMarker() {
        if (marker == null) {
            marker = new ItemMarkerView(this, trackrId);
        }
        marker.setPosition(position);
        return marker;
    }
}
