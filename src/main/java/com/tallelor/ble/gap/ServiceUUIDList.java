/*
 * Service UUID list from advertising data, turned lazily into hex strings. The structure type
 * fixes the width of each UUID at 2, 4 or 16 bytes. bytesToHex renders each one with its byte
 * order reversed.
 */
package com.tallelor.ble.gap;

import java.util.Arrays;

public class ServiceUUIDList extends AdvertisingData {
    private String[] uuids = null;

    protected ServiceUUIDList(byte type, byte[] data) {
        super(type, data);
    }

    public String[] getServiceUUIDs() {
        // uuids stays null until the first call; later calls return the same cached array.
        if (uuids == null) {
            parseUuids();
        }

        return uuids;
    }

    /**
     * True only for the three complete-list types.
     */
    public boolean isCompleteList() {
        switch (getType()) {
            case Type.COMPLETE_LIST_OF_128BIT_SERVICE_CLASS_UUIDS:
            case Type.COMPLETE_LIST_OF_16BIT_SERVICE_CLASS_UUIDS:
            case Type.COMPLETE_LIST_OF_32BIT_SERVICE_CLASS_UUIDS:
                return true;
            default:
                return false;
        }
    }

    private synchronized void parseUuids() {
        switch (getType()) {
            case Type.INCOMPLETE_LIST_OF_16BIT_SERVICE_CLASS_UUIDS:
            case Type.COMPLETE_LIST_OF_16BIT_SERVICE_CLASS_UUIDS:
                // The array holds only whole UUIDs: with 5 data bytes it has 2 entries and the
                // fifth byte is ignored, and the loop bound stops before a partial one.
                uuids = new String[getData().length / 2];

                for (int i = 0, idx = 0; idx+1 < getData().length; idx += 2) {
                    uuids[i++] = bytesToHex(getData(), idx, 2);
                }
                break;

            case Type.INCOMPLETE_LIST_OF_32BIT_SERVICE_CLASS_UUIDS:
            case Type.COMPLETE_LIST_OF_32BIT_SERVICE_CLASS_UUIDS:
                uuids = new String[getData().length / 4];

                for (int i = 0, idx = 0; idx+3 < getData().length; idx += 4) {
                    uuids[i++] = bytesToHex(getData(), idx, 4);
                }
                break;

            case Type.INCOMPLETE_LIST_OF_128BIT_SERVICE_CLASS_UUIDS:
            case Type.COMPLETE_LIST_OF_128BIT_SERVICE_CLASS_UUIDS:
                uuids = new String[getData().length / 16];

                for (int i = 0, idx = 0; idx+15 < getData().length; idx += 16) {
                    uuids[i++] = bytesToHex(getData(), idx, 16);
                }
                break;
        }
    }

    @Override
    public String toString() {
        return "ServiceUUIDList{" + Arrays.toString(getServiceUUIDs()) + "}";
    }

    final private static char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();
    // Bytes are read in reverse order (little-endian UUIDs in advertising data)
    public static String bytesToHex(byte[] bytes, int offset, int length) {
        char[] hexChars = new char[length * 2];
        for ( int j = 0; j < length; j++ ) {
            int v = bytes[offset+length-j-1] & 0xFF;
            hexChars[j * 2] = HEX_ARRAY[v >>> 4];
            hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F];
        }
        return new String(hexChars);
    }
}
