/*
 * Parses one advertising-data structure, a type byte followed by its data, and picks a subclass by
 * type. Manufacturer data, service UUID lists and local names get their own classes; anything else
 * stays a plain instance. parse copies the bytes out of the whole packet and hands them to
 * newInstance. The parcel CREATOR calls the same newInstance, so a structure keeps its subclass
 * after passing through a Parcel.
 */
package com.tallelor.ble.gap;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.ParseException;
import java.util.Arrays;

/**
 * Holds the data from a single AD structure read from advertising data. Typically a
 * series of AD structures will make up the entire advertising packet. Clients may
 * check the type field to determine if this structure is applicable.
 */
public class AdvertisingData implements Parcelable {

    /** Version of this classes parcelable format */
    private static final int SERIALIZATION_VERSION = 0;

    /**
     * The AD Type field of the AD structure.
     */
    private byte type;

    /**
     * The data from the AD structure. Does not contain length or type.
     */
    private byte[] data;

    /**
     * Types of AD Structures that can be contained in advertising data.
     */
    public static interface Type {
        public static final byte FLAGS                                            = 0x01;
        public static final byte INCOMPLETE_LIST_OF_16BIT_SERVICE_CLASS_UUIDS     = 0x02;
        public static final byte COMPLETE_LIST_OF_16BIT_SERVICE_CLASS_UUIDS       = 0x03;
        public static final byte INCOMPLETE_LIST_OF_32BIT_SERVICE_CLASS_UUIDS     = 0x04;
        public static final byte COMPLETE_LIST_OF_32BIT_SERVICE_CLASS_UUIDS       = 0x05;
        public static final byte INCOMPLETE_LIST_OF_128BIT_SERVICE_CLASS_UUIDS    = 0x06;
        public static final byte COMPLETE_LIST_OF_128BIT_SERVICE_CLASS_UUIDS      = 0x07;
        public static final byte SHORTENED_LOCAL_NAME                             = 0x08;
        public static final byte COMPLETE_LOCAL_NAME                              = 0x09;
        public static final byte TX_POWER_LEVEL                                   = 0x0A;
        public static final byte CLASS_OF_DEVICE                                  = 0x0D;
        public static final byte SIMPLE_PAIRING_HASH                              = 0x0E;
        public static final byte SIMPLE_PAIRING_RANDOMIZER                        = 0x0F;
        public static final byte SECURITY_MANAGER_TK_VALUE                        = 0x10;
        public static final byte SECURITY_MANAGER_OUT_OF_BAND_FLAGS               = 0x11;
        public static final byte SLAVE_CONNECTION_INTERVAL_RANGE                  = 0x12;
        public static final byte LIST_OF_16BIT_SERVICE_SOLICITATION_UUIDS         = 0x14;
        public static final byte LIST_OF_128BIT_SERVICE_SOLICITATION_UUIDS        = 0x15;
        public static final byte SERVICE_DATA                                     = 0x16;
        public static final byte PUBLIC_TARGET_ADDRESS                            = 0x17;
        public static final byte RANDOM_TARGET_ADDRESS                            = 0x18;
        public static final byte APPEARANCE                                       = 0x19;
        public static final byte ADVERTISING_INTERVAL                             = 0x1A;
        public static final byte LE_BLUETOOTH_DEVICE_ADDRESS                      = 0x1B;
        public static final byte LE_ROLE                                          = 0x1C;
        public static final byte SIMPLE_PAIRING_HASH_C256                         = 0x1D;
        public static final byte SIMPLE_PAIRING_RANDOMIZER_R256                   = 0x1E;
        public static final byte LIST_OF_32BIT_SERVICE_SOLICITATION_UUIDS         = 0x1F;
        /**
         * Same value as SERVICE_DATA, and DEVICE_ID below equals SECURITY_MANAGER_TK_VALUE; names
         * that share a value cannot be told apart by type.
         */
        public static final byte SERVICE_DATA_UUID                                = 0x16;
        public static final byte SERVICE_DATA_32BIT_UUID                          = 0x20;
        public static final byte SERVICE_DATA_128BIT_UUID                         = 0x21;
        public static final byte INFORMATION_DATA_3D                              = 0x3D;
        /**
         * byte is signed, so this is stored as -1: it compares equal to getType() but not to the
         * int 0xFF.
         */
        public static final byte MANUFACTURER_SPECIFIC_DATA                       = (byte) 0xFF;
        public static final byte DEVICE_ID                                        = 0x10;
    }

    /**
     * Keeps the given array without copying it; parse passes a fresh copy.
     */
    protected AdvertisingData(byte type, byte[] data) {
        this.type = type;
        this.data = data;
    }

    /**
     * offset points at the type byte, and length is the AD length field, which counts the type
     * byte, so the data is length-1 bytes. Example: a 10-byte packet with offset 1 and length 5
     * gives 4 data bytes, copied from indexes 2 to 5. parseResponse stops at a zero length byte,
     * so it never passes length 0 here.
     */
    public static AdvertisingData parse(byte[] advData, int offset, int length) throws ParseException {
        final int dataLength = length-1;

        // Rejects a structure that claims more bytes than remain after the type byte; the
        // exception's error offset is the first data index and its message is empty.
        if (dataLength > advData.length - (offset + 1)) {
            throw new ParseException("", offset+1);
        }
        final byte type = advData[offset];
        byte[] data = new byte[dataLength];
        System.arraycopy(advData, offset + 1, data, 0, dataLength);

        return newInstance(type, data);
    }

    /**
     * The cases here must cover every type that AdvertisingResponse casts to ServiceUUIDList, or
     * those casts fail.
     */
    private static AdvertisingData newInstance(byte type, byte[] data) {
        switch(type) {
            // May return the TrackerManufacturerData subclass.
            case Type.MANUFACTURER_SPECIFIC_DATA:
                return ManufacturerData.newInstance(type, data);

            case Type.INCOMPLETE_LIST_OF_16BIT_SERVICE_CLASS_UUIDS:
            case Type.COMPLETE_LIST_OF_16BIT_SERVICE_CLASS_UUIDS:
            case Type.INCOMPLETE_LIST_OF_32BIT_SERVICE_CLASS_UUIDS:
            case Type.COMPLETE_LIST_OF_32BIT_SERVICE_CLASS_UUIDS:
            case Type.INCOMPLETE_LIST_OF_128BIT_SERVICE_CLASS_UUIDS:
            case Type.COMPLETE_LIST_OF_128BIT_SERVICE_CLASS_UUIDS:
                return new ServiceUUIDList(type, data);

            case Type.COMPLETE_LOCAL_NAME:
            case Type.SHORTENED_LOCAL_NAME:
                return new LocalName(type, data);

            default:
                return new AdvertisingData(type, data);
        }
    }

    /** Gets the AD type for this structure. One of the values in {@link AdvertisingData.Type} */
    public byte getType() {
        return type;
    }

    /** Gets the data from this AD structure. */
    public byte[] getData() {
        // Returns the stored array itself, so a caller that changes it changes this structure and
        // every value derived from it later.
        return data;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Order is type, length, bytes, and CREATOR must read them back in the same order.
     * writeByteArray also writes its own length ahead of the bytes.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeByte(type);
        parcel.writeInt(data.length);
        parcel.writeByteArray(data);
    }

    public static final Parcelable.Creator<AdvertisingData> CREATOR = new Parcelable.Creator<AdvertisingData>() {
        public AdvertisingData createFromParcel(Parcel in) {
            byte type = in.readByte();
            // The length written first sizes the array; readByteArray then fills it and fails if
            // the sizes differ.
            byte[] data = new byte[in.readInt()];
            in.readByteArray(data);

            // Going through newInstance rather than the constructor restores the subclass for the
            // type.
            return AdvertisingData.newInstance(type, data);
        }

        public AdvertisingData[] newArray(int size) {
            return new AdvertisingData[size];
        }
    };

    @Override
    public String toString() {
        return "AdvertisingData{" +
            "type=" + type +
            ",data=" + Arrays.toString(data) +
        "}";
    }
}
