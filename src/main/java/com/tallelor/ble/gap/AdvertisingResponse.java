/*
 * Splits a raw advertising packet into its AD structures and exposes them as a read-only list. It
 * also looks up an advertised service UUID and a tracker id from manufacturer data. parseResponse
 * walks length-prefixed structures, AdvertisingData.parse builds each one, and the lookups rely on
 * the subclass each structure was built as.
 */
package com.tallelor.ble.gap;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.ParseException;
import java.util.AbstractList;
import java.util.ArrayList;

/**
 * Holds data parsed from an advertising response. Allows to to check for the existence
 * of interesting fields.
 */
public class AdvertisingResponse extends AbstractList<AdvertisingData> implements Parcelable {
    /** Version of this classes parcelable format */
    private static final int SERIALIZATION_VERSION = 0;

    private final ArrayList<AdvertisingData> adList;

    private AdvertisingResponse(ArrayList<AdvertisingData> response) {
        adList = response;
    }

    public static AdvertisingResponse parseResponse(byte[] advertisingData) throws ParseException {
        ArrayList<AdvertisingData> response = new ArrayList<AdvertisingData>();
        int idx = 0;

        // Each structure is a length byte followed by that many bytes of type and data, and a zero
        // length byte ends the walk. Example: 02 01 06 03 03 0F 18 00 gives type 01 with data 06,
        // then a type-03 list reading 180F, and stops at index 7.
        while (idx < advertisingData.length && advertisingData[idx] != 0) {
            // Masking reads lengths of 0x80 and above as 128 to 255 instead of negative.
            int length = advertisingData[idx] & 0xFF;
            response.add(AdvertisingData.parse(advertisingData, idx+1, length));
            idx += length+1;
        }

        return new AdvertisingResponse(response);
    }

    public boolean hasAdvertisedService(String uuidString) {
        for (AdvertisingData data: adList) {
            switch (data.getType()) {
                case AdvertisingData.Type.INCOMPLETE_LIST_OF_16BIT_SERVICE_CLASS_UUIDS:
                case AdvertisingData.Type.COMPLETE_LIST_OF_16BIT_SERVICE_CLASS_UUIDS:
                case AdvertisingData.Type.INCOMPLETE_LIST_OF_32BIT_SERVICE_CLASS_UUIDS:
                case AdvertisingData.Type.COMPLETE_LIST_OF_32BIT_SERVICE_CLASS_UUIDS:
                case AdvertisingData.Type.INCOMPLETE_LIST_OF_128BIT_SERVICE_CLASS_UUIDS:
                case AdvertisingData.Type.COMPLETE_LIST_OF_128BIT_SERVICE_CLASS_UUIDS:
                    // The cast holds because newInstance builds a ServiceUUIDList for each of
                    // these types. Entries are uppercase hex without dashes, most significant byte
                    // first, so uuidString must be 4, 8 or 32 hex digits in that form to match.
                    ServiceUUIDList uuidList = (ServiceUUIDList)data;
                    for (String uuid: uuidList.getServiceUUIDs()) {
                        if (uuid.equalsIgnoreCase(uuidString)) {
                            return true;
                        }
                    }
                    break;
            }
        }

        return false;
    }

    public String getTrackerId() {
        String trackerId = null;
        for (AdvertisingData data : adList) {
            if (data.getType() == AdvertisingData.Type.MANUFACTURER_SPECIFIC_DATA) {
                // Among the classes here only TrackerManufacturerData answers true to
                // hasTrackerId, which makes the cast below hold. The first such structure wins,
                // and null means none was found.
                ManufacturerData manufData = (ManufacturerData)data;
                if (manufData.hasTrackerId()) {
                    trackerId = ((TrackerManufacturerData) manufData).getTrackerId();
                    break;
                }
            }
        }
        return trackerId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeTypedList(adList);
    }

    public static final Parcelable.Creator<AdvertisingResponse> CREATOR = new Parcelable.Creator<AdvertisingResponse>() {
        public AdvertisingResponse createFromParcel(Parcel in) {
            ArrayList<AdvertisingData> data = new ArrayList<AdvertisingData>();
            in.readTypedList(data, AdvertisingData.CREATOR);

            return new AdvertisingResponse(data);
        }

        public AdvertisingResponse[] newArray(int size) {
            return new AdvertisingResponse[size];
        }
    };

    @Override
    public AdvertisingData get(int i) {
        return adList.get(i);
    }

    @Override
    public int size() {
        return adList.size();
    }
}
