/*
 * Manufacturer data with a zero company identifier and six vendor bytes, read as a tracker id in
 * lowercase hex.
 */
package com.tallelor.ble.gap;

public class TrackerManufacturerData extends ManufacturerData {

    final private static char[] HEX_ARRAY = "0123456789abcdef".toCharArray();

    protected TrackerManufacturerData(byte type, byte[] data) {
        super(type, data);
    }

    /**
     * The format is 0000, two bytes, a dash, then four bytes, so vendor bytes 12 34 AB CD EF 01
     * give "00001234-abcdef01". newInstance creates this class only for 8 data bytes, which leaves
     * exactly these six.
     */
    protected String getTrackerId() {
        StringBuilder sb = new StringBuilder();
        sb.append("0000");
        sb.append(byteToHex(getManufacturerSpecificData()[0]));
        sb.append(byteToHex(getManufacturerSpecificData()[1]));
        sb.append("-");
        for(int i = 2; i < 6; i++) {
            sb.append(byteToHex(getManufacturerSpecificData()[i]));
        }
        return sb.toString();
    }

    private static final char[] byteToHex(byte b) {
        int v = b & 0xFF;
        char[] hexChars = new char[2];

        hexChars[0] = HEX_ARRAY[v >>> 4];
        hexChars[1] = HEX_ARRAY[v & 0x0F];

        return hexChars;
    }

    @Override
    public boolean hasTrackerId() {
        return true;
    }
}
