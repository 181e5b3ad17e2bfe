/*
 * A saved wifi safe zone: a network id, an editable label, an optional map location and a flag
 * that turns alerts off. Identity is the network id alone, because equals and hashCode use only
 * that field, which lets the store replace or drop entries by id. The type converts to and from
 * JSON for storage and to and from a Parcel; both formats include the location only when it is
 * set. The public constructor builds an entry from a WifiConfiguration with alerts left enabled.
 */
package com.tallelor.trackr.data.preferences.wifi;

import android.net.wifi.WifiConfiguration;
import android.os.Parcel;
import android.os.Parcelable;

import com.mapbox.mapboxsdk.geometry.LatLng;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a WiFi connection and user defined label for it.
 */
public class WifiSafeZonePreference implements Parcelable
{
    /**
     * Final because it is the entry's identity in equals and hashCode.
     */
    private final int networkId;

    private String label;

    private LatLng location;

    private boolean disableAlerts;

    /**
     * These names are the stored JSON format; renaming one makes saved entries unreadable or drops
     * fields on load.
     */
    private interface JsonKey
    {
        String NETWORK_ID = "networkId";
        String LABEL = "label";
        String LOCATION_LAT = "locationLat";
        String LOCATION_LON = "locationLon";
        String DISABLE_ALERTS = "disableAlerts";
    }

    public WifiSafeZonePreference(WifiConfiguration wifiConfiguration, LatLng location)
    {
        this.networkId = wifiConfiguration.networkId;
        // Drops the first and last characters of the SSID, so "\"Home\"" becomes Home.
        this.label = wifiConfiguration.SSID.substring(1, wifiConfiguration.SSID.length() - 1);
        this.location = location;
    }

    /**
     * Used by fromJson; rejects a null label to keep the same rule as setLabel.
     */
    private WifiSafeZonePreference(int networkId, String label, LatLng location,
                                   boolean disableAlerts)
    {
        if (label == null)
        {
            throw new IllegalArgumentException("label must not be null.");
        }

        this.networkId = networkId;
        this.label = label;
        this.location = location;
        this.disableAlerts = disableAlerts;
    }

    public void setLabel(String label)
    {
        if (label == null)
        {
            throw new IllegalArgumentException("label can not be null.");
        }
        this.label = label;
    }

    public String getLabel()
    {
        return label;
    }

    public int getNetworkId()
    {
        return networkId;
    }

    public LatLng getLocation()
    {
        return location;
    }

    public boolean shouldDisableAlerts()
    {
        return disableAlerts;
    }

    public void setShouldDisableAlerts(boolean disableAlerts)
    {
        this.disableAlerts = disableAlerts;
    }

    // Network id is the unique id of the preference.
    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (!(o instanceof WifiSafeZonePreference))
        {
            return false;
        }

        WifiSafeZonePreference that = (WifiSafeZonePreference) o;

        // Label, location and flag are ignored, so an edited copy equals the saved entry with the
        // same id.
        return networkId == that.networkId;

    }

    @Override
    public String toString()
    {
        return "WifiSafeZonePreference{" +
               "networkId=" + networkId +
               ", label='" + label + '\'' +
               ", location=" + location +
               ", disableAlerts=" + disableAlerts +
               '}';
    }

    // package local
    JSONObject toJson() throws JSONException
    {
        JSONObject jsonPreference = new JSONObject();
        jsonPreference.put(JsonKey.NETWORK_ID, networkId);
        jsonPreference.put(JsonKey.LABEL, label);
        // Latitude and longitude are written together or not at all, matching what fromJson
        // expects.
        if (location != null)
        {
            jsonPreference.put(JsonKey.LOCATION_LAT, location.getLatitude());
            jsonPreference.put(JsonKey.LOCATION_LON, location.getLongitude());
        }
        jsonPreference.put(JsonKey.DISABLE_ALERTS, disableAlerts);
        return jsonPreference;
    }

    @Override
    public int hashCode()
    {
        // Returns the id itself, consistent with equals comparing only the id.
        return networkId;
    }

    // package local
    static WifiSafeZonePreference fromJson(JSONObject jsonObject) throws JSONException
    {
        int networkId = jsonObject.getInt(JsonKey.NETWORK_ID);
        String label = jsonObject.getString(JsonKey.LABEL);
        // A missing id, label or flag throws JSONException, which the store catches and then skips
        // this entry.
        boolean disableAlerts = jsonObject.getBoolean(JsonKey.DISABLE_ALERTS);
        LatLng location = null;
        // Both keys are required; if only one is present the location is left null.
        if (jsonObject.has(JsonKey.LOCATION_LAT) && jsonObject.has(JsonKey.LOCATION_LON))
        {
            location = new LatLng(jsonObject.getDouble(JsonKey.LOCATION_LAT),
                                  jsonObject.getDouble(JsonKey.LOCATION_LON));
        }

        return new WifiSafeZonePreference(networkId, label, location, disableAlerts);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags)
    {
        // The write order must match the read order in the Parcel constructor exactly.
        parcel.writeInt(networkId);
        parcel.writeString(label);
        parcel.writeByte((byte) (disableAlerts ? 1 : 0));
        // A presence byte, 0 for no location and 1 for a location, tells the reader whether two
        // doubles follow.
        parcel.writeByte((byte) (location == null ? 0 : 1));
        if (location != null)
        {
            parcel.writeDouble(location.getLatitude());
            parcel.writeDouble(location.getLongitude());
        }
    }

    private WifiSafeZonePreference(Parcel in)
    {
        networkId = in.readInt();
        label = in.readString();
        disableAlerts = in.readByte() != 0;
        if (in.readByte() != 0)
        {
            // Java evaluates arguments left to right, so latitude is read before longitude, as
            // they were written.
            location = new LatLng(in.readDouble(), in.readDouble());
        }
    }

    public static final Parcelable.Creator<WifiSafeZonePreference> CREATOR
            = new Parcelable.Creator<WifiSafeZonePreference>()
    {
        @Override
        public WifiSafeZonePreference createFromParcel(Parcel in)
        {
            return new WifiSafeZonePreference(in);
        }

        @Override
        public WifiSafeZonePreference[] newArray(int size)
        {
            return new WifiSafeZonePreference[size];
        }
    };
}
