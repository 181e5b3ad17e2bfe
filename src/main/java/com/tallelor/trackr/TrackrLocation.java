/*
 * Android Location that also records who saw the item, as a type and a name. Both extra fields are
 * written to a Parcel after the base Location fields. CREATOR lets Location.CREATOR read the base
 * part first, then reads the two strings back in the same order.
 */
package com.tallelor.trackr;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

public class TrackrLocation extends Location {
    public static final String TYPE_USER = "USER";
    public static final String TYPE_CROWD_LOCATION_USER = "CROWD_LOCATE_USER";
    public static final String TYPE_GROUP_USER = "GROUP_USER";

    private String seenByType;
    private String seenByName;

    public TrackrLocation(String provider) {
        super(provider);
    }

    /**
     * Only CREATOR uses this, to wrap the Location it has just read from the parcel.
     */
    private TrackrLocation(Location location) {
        super(location);
    }

    public String getSeenByType() {
        // A null type reads back as TYPE_USER, though the field itself and the parcel keep null.
        return seenByType == null ? TYPE_USER : seenByType;
    }

    public String getSeenByName() {
        return seenByName;
    }

    public void setSeenByType(String seenByType) {
        this.seenByType = seenByType;
    }

    public void setSeenByName(String seenByName) {
        this.seenByName = seenByName;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Must stay in step with createFromParcel: type first, then name, after the base fields.
        dest.writeString(seenByType);
        dest.writeString(seenByName);
    }

    public static final Parcelable.Creator<TrackrLocation> CREATOR = new Parcelable.Creator<TrackrLocation>() {
		@Override
		public TrackrLocation createFromParcel(Parcel s) {
            Location location = Location.CREATOR.createFromParcel(s);
            TrackrLocation trackrLocation = new TrackrLocation(location);
            trackrLocation.setSeenByType(s.readString());
            trackrLocation.setSeenByName(s.readString());
			return trackrLocation;
		}

		@Override
		public TrackrLocation[] newArray(int size) {
			return new TrackrLocation[size];
		}
	};
}
