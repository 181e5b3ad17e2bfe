/*
 * Represents one recorded location sighting of a tracker: position, radius, first-seen and
 * last-seen times, a count, and who saw it. Storage goes through the PlacePersistor reached via a
 * Persistor. Places can also be passed between Android components as a Parcelable.
 */
package com.tallelor.trackr.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Comparator;

public class Place implements Parcelable {
    /**
     * Creates a stored place and returns the object built by the place persistor.
     */
    public static Place insert(long lastSeen, long count, float radius, double longi, double lati, long firstSeen, String trackerId, String seenByType, String seenByName, Persistor persistor) throws PersistenceException {
        return persistor.getPlacePersistor().create(lastSeen, count, radius, longi, lati, firstSeen, trackerId, seenByType, seenByName);
    }

    public static final String SEEN_BY_TYPE_CROWD_LOCATE_USER = "CROWD_LOCATE_USER";
    public static final String SEEN_BY_TYPE_GROUP_USER = "GROUP_USER";
    public static final String SEEN_BY_TYPE_USER = "USER";

    private long id;
    private long lastSeen;
    private long count;
    private float radius;
    private double longitude;
    private double latitude;
    private long firstSeen;
    private String trackerId;
    private String seenByType;
    private String seenByName;

    /**
     * Sorts newest first by comparing the second place's lastSeen to the first's. For example,
     * lastSeen 200 comes before 100.
     */
    public static class PlaceComparator implements Comparator<Place> {

        @Override
        public int compare(Place place1, Place place2) {
            // Boxing to Long gives access to compareTo. Equal times compare as 0.
            Long lastSeen1 = place1.getLastSeen();
            Long lastSeen2 = place2.getLastSeen();
            return lastSeen2.compareTo(lastSeen1);
        }
    }

    /**
     * Takes the id explicitly, for places that already have a stored row.
     */
    public Place(long id, long lastSeen, long count, float radius, double longitude, double latitude, long firstSeen, String trackerId, String seenByType, String seenByName) {
        this.id = id;
        this.lastSeen = lastSeen;
        this.count = count;
        this.radius = radius;
        this.longitude = longitude;
        this.latitude = latitude;
        this.firstSeen = firstSeen;
        this.trackerId = trackerId;
        this.seenByType = seenByType;
        this.seenByName = seenByName;
    }

    /**
     * Leaves id at 0 until insert copies the stored id back.
     */
    public Place(long lastSeen, long count, float radius, double longitude, double latitude, long firstSeen, String trackerId, String seenByType, String seenByName) {
        this.lastSeen = lastSeen;
        this.count = count;
        this.radius = radius;
        this.longitude = longitude;
        this.latitude = latitude;
        this.firstSeen = firstSeen;
        this.trackerId = trackerId;
        this.seenByType = seenByType;
        this.seenByName = seenByName;
    }

    /**
     * The trackerId argument, not the field, is what gets passed to create. Only the returned id
     * is copied onto this object, and the trackerId field stays as it was.
     */
    public void insert(Persistor persistor, String trackerId) throws PersistenceException {
        Place p = persistor.getPlacePersistor().create(lastSeen, count, radius, longitude, latitude, firstSeen, trackerId, seenByType, seenByName);
        id = p.id;
    }

    /**
     * Passes only trackerId to the place persistor, not this place's id.
     */
    public void forget(Persistor persistor) throws PersistenceException {
        persistor.getPlacePersistor().forget(trackerId);
    }

    @Override
    public String toString() {
        // Gives latitude first, for example "[1.5, 2.0]" for latitude 1.5 and longitude 2.0.
        return "["+latitude+", "+longitude+"]";
    }

    public long getLastSeen() {
        return lastSeen;
    }

    public long getCount() {
        return count;
    }

    public float getRadius() {
        return radius;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    long getFirstSeen() {
        return firstSeen;
    }

    public String getTrackerId() {
        return trackerId;
    }

    public long getId() {
        return id;
    }

    public String getSeenByType() {
        return seenByType;
    }

    public String getSeenByName() {
        return seenByName;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, with id after trackerId.
     * Changing the order in only one of the two methods would mix up the values.
     */
    private Place(Parcel in) {
        lastSeen = in.readLong();
        count = in.readLong();
        radius = in.readFloat();
        longitude = in.readDouble();
        latitude = in.readDouble();
        firstSeen = in.readLong();
        trackerId = in.readString();
        id = in.readLong();
        seenByType = in.readString();
        seenByName = in.readString();
    }

    /**
     * Parcelable requires this public static CREATOR field, which rebuilds a place through the
     * private Parcel constructor.
     */
    public static final Parcelable.Creator<Place> CREATOR = new Parcelable.Creator<Place>() {
        public Place createFromParcel(Parcel in) {
            return new Place(in);
        }

        public Place[] newArray(int size) {
            return new Place[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(lastSeen);
        dest.writeLong(count);
        dest.writeFloat(radius);
        dest.writeDouble(longitude);
        dest.writeDouble(latitude);
        dest.writeLong(firstSeen);
        dest.writeString(trackerId);
        dest.writeLong(id);
        dest.writeString(seenByType);
        dest.writeString(seenByName);
    }
}
