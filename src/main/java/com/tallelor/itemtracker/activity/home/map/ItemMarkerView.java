/*
 * A Mapbox marker view that carries a tracker id. Equality and hashing use only that id and the
 * exact class, so two markers built from different options but with the same id compare equal, and
 * a null id matches only another null id.
 */
package com.tallelor.itemtracker.activity.home.map;

import com.mapbox.mapboxsdk.annotations.BaseMarkerViewOptions;
import com.mapbox.mapboxsdk.annotations.MarkerView;

class ItemMarkerView extends MarkerView {

    private final String trackrId;

    ItemMarkerView(BaseMarkerViewOptions options, String trackrId) {
        super(options);
        this.trackrId = trackrId;
    }

    public String getTrackrId() {
        return trackrId;
    }

    @Override
    public String toString() {
        return "ItemMarkerView{" +
                "id=" + getId() +
                ", position=[" + getPosition() + "]" +
                ", trackrId='" + trackrId + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ItemMarkerView that = (ItemMarkerView) o;

        return trackrId != null ? trackrId.equals(that.trackrId) : that.trackrId == null;

    }

    @Override
    public int hashCode() {
        int result = 0;
        // Because result starts at 0, this is just the id's hash code, or 0 for a null id.
        result = 31 * result + (trackrId != null ? trackrId.hashCode() : 0);
        return result;
    }
}
