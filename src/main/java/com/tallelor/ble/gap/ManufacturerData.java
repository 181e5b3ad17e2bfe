/*
 * Manufacturer-specific AD structure whose first two data bytes form a little-endian company
 * identifier, followed by vendor data.
 */
package com.tallelor.ble.gap;

import java.util.Arrays;

public class ManufacturerData extends AdvertisingData {
    protected ManufacturerData(byte type, byte[] data) {
        super(type, data);
    }

    protected static ManufacturerData newInstance(byte type, byte[] data) {
        // Exactly 8 data bytes with a zero company identifier selects TrackerManufacturerData; any
        // other length or identifier stays plain ManufacturerData.
        if (data.length == 8) {
            // first two bytes of data should be 0x0000
            if (data[0] != 0 || data[1] != 0) {
                return new ManufacturerData(type, data);
            }

            return new TrackerManufacturerData(type, data);
        }
        return new ManufacturerData(type, data);
    }

    public boolean hasTrackerId() {
        return false;
    }

    public short getCompanyIdentifier() {
        // Example: data 59 00 gives 0x0059 = 89. The short cast makes identifiers from 0x8000 up
        // negative, so FF FF also yields -1, the same as fewer than 2 bytes.
        return getData().length >= 2? (short)((((int)getData()[0] & 0xFF) | (((int)getData()[1] & 0xFF)) << 8)): -1;
    }

    public byte[] getManufacturerSpecificData() {
        final byte[] manufacturerSpecificData;
        if (getData().length > 2) {
            manufacturerSpecificData = new byte[getData().length - 2];
            if (manufacturerSpecificData.length > 0) {
                System.arraycopy(getData(), 2, manufacturerSpecificData, 0, manufacturerSpecificData.length);
            }
        } else {
            manufacturerSpecificData = new byte[0];
        }
        return manufacturerSpecificData;
    }

    @Override
    public String toString() {
        return "ServiceUUIDList{" +
                "companyIdentifier:" + getCompanyIdentifier() +
                ", manufacturerSpecificData:" + Arrays.toString(getManufacturerSpecificData()) +
        "}";
    }
}
