/*
 * Describes one Wi-Fi network as a safe zone: its network id, a display label, an optional map
 * location, and whether alerts are disabled while connected to it. It converts to and from JSON
 * and Parcel, and in both forms the location is written only when present. equals and hashCode use
 * the network id alone, so two entries for the same network compare equal whatever their label or
 * flag.
 */
package com.tallelor.itemtracker.preferences;

import android.net.wifi.WifiConfiguration;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONException;
import org.json.JSONObject;

public class WifiSafeZonePreference implements Parcelable
{
    /**
     * The platform uses this to rebuild instances; it delegates to the private Parcel constructor,
     * which must read fields in the order writeToParcel writes them.
     */
    public static final Creator<WifiSafeZonePreference> CREATOR = new Creator<WifiSafeZonePreference>()
    {
        @Override
        public WifiSafeZonePreference createFromParcel(Parcel source)
        {
            return new WifiSafeZonePreference(source);
        }

        @Override
        public WifiSafeZonePreference[] newArray(int size)
        {
            return new WifiSafeZonePreference[size];
        }
    };

    /**
     * Field names in the JSON form; renaming one stops fromJson from reading data stored under the
     * old name.
     */
    private static interface JsonKey
    {
        String NETWORK_ID = "networkId";
        String LABEL = "label";
        String LOCATION_LAT = "locationLat";
        String LOCATION_LON = "locationLon";
        String DISABLE_ALERTS = "disableAlerts";
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags)
    {
        dest.writeInt(networkId);
        dest.writeString(label);
        // The boolean travels as byte 1 or 0 and is read back as true for any nonzero byte.
        dest.writeByte((byte) (disableAlerts ? 1 : 0));

        boolean hasLocation = location != null;
        // The presence byte tells the reader whether two doubles follow.
        dest.writeByte((byte) (hasLocation ? 1 : 0));

        if (hasLocation)
        {
            dest.writeDouble(location.latitude);
            dest.writeDouble(location.longitude);
        }
    }

    /**
     * Final because equals and hashCode depend on it; label, location and the flag can change.
     */
    private final int networkId;
    private String label;
    private LatLng location;
    private boolean disableAlerts;

    public WifiSafeZonePreference(final WifiConfiguration wifiConfiguration, final LatLng location)
    {
        networkId = wifiConfiguration.networkId;
        // Drops the first and last characters, the quotes WifiConfiguration puts around a UTF-8
        // SSID, so "\"Home\"" becomes Home; an SSID shorter than two characters makes substring
        // throw. The disable flag starts false here.
        label = wifiConfiguration.SSID.substring(1, wifiConfiguration.SSID.length() - 1);
        this.location = location;
    }

    WifiSafeZonePreference(final int networkId, final String label, final LatLng location, final boolean disableAlerts)
    {
        // Keeps label non-null, the same rule setLabel enforces.
        if (label == null)
        {
            throw new IllegalArgumentException("label must not be null.");
        }

        this.networkId = networkId;
        this.label = label;
        this.location = location;
        this.disableAlerts = disableAlerts;
    }

    private WifiSafeZonePreference(final Parcel in)
    {
        // Reads in writeToParcel's order: id, label, flag byte, presence byte, then the
        // coordinates.
        this.networkId = in.readInt();
        this.label = in.readString();
        this.disableAlerts = in.readByte() != 0;

        if (in.readByte() != 0)
        {
            // Java evaluates arguments left to right, so latitude is read before longitude,
            // matching the write order.
            location = new LatLng(in.readDouble(), in.readDouble());
        }
    }

    public void setLabel(final String label)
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

    public void setShouldDisableAlerts(final boolean disableAlerts)
    {
        this.disableAlerts = disableAlerts;
    }

    @Override
    public boolean equals(final Object o)
    {
        final boolean result;
        if (this == o)
        {
            result = true;
        }
        else if (!(o instanceof WifiSafeZonePreference))
        {
            result = false;
        }
        else
        {
            final WifiSafeZonePreference that = (WifiSafeZonePreference) o;
            // Only networkId is compared, matching hashCode, so looking up or removing with a new
            // object of the same id finds the stored one.
            result = (networkId == that.networkId);
        }
        return result;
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

    public JSONObject toJson()
        throws JSONException
    {
        final JSONObject result = new JSONObject();
        result.put(JsonKey.NETWORK_ID, networkId);
        result.put(JsonKey.LABEL, label);
        // With no location the coordinate keys are left out rather than written as null; fromJson
        // needs both to rebuild it.
        if (location != null)
        {
            result.put(JsonKey.LOCATION_LAT, location.latitude);
            result.put(JsonKey.LOCATION_LON, location.longitude);
        }
        result.put(JsonKey.DISABLE_ALERTS, disableAlerts);
        return result;
    }

    @Override
    public int hashCode()
    {
        return networkId;
    }

    public static WifiSafeZonePreference fromJson(final JSONObject json)
        throws JSONException
    {
        // getInt, getString and getBoolean throw JSONException for a missing key, so stored data
        // must hold the id, label and flag; location is optional.
        final int networkId = json.getInt(JsonKey.NETWORK_ID);
        final String label = json.getString(JsonKey.LABEL);
        final boolean disableAlerts = json.getBoolean(JsonKey.DISABLE_ALERTS);
        final LatLng location;
        // Both coordinates are required; one alone is ignored and location stays null.
        if (json.has(JsonKey.LOCATION_LAT) && json.has(JsonKey.LOCATION_LON))
        {
            location = new LatLng(json.getDouble(JsonKey.LOCATION_LAT), json.getDouble(JsonKey.LOCATION_LON));
        }
        else
        {
            location = null;
        }

        return new WifiSafeZonePreference(networkId, label, location, disableAlerts);
    }
}
