package com.tallelor.utility;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

/**
 * Helper UI methods for parsing BLE data into Strings for pretty-printing.
 */
public class ParserUtils {

    private final static char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();

    /**
     * Simple method for parsing a BLE characteristic into something
     * more human-readable (a hexadecimal string). Does not do any
     * characteristic-specific parsing, so generally
     * {@link #parse(byte[])} is more useful.
     *
     * @param characteristic The characteristic that contains bytes.
     * @return The hexadecimal string representation of the bytes in
     *         <code>characteristic</code>
     */
    public static String parse(final BluetoothGattCharacteristic characteristic) {
        // The characteristic must be non-null. A null or empty value yields "".
        return parse(characteristic.getValue());
    }

    /**
     * Simple method for parsing a BLE Descriptor into something
     * more human-readable (a hexadecimal string). Does not do any
     * descriptor-specific parsing, so generally
     * {@link #parse(byte[])} is more useful.
     *
     * @param descriptor The descriptor that contains bytes.
     * @return The hexadecimal string representation of the bytes in
     *         <code>descriptor</code>
     */
    public static String parse(final BluetoothGattDescriptor descriptor) {
        // The descriptor must be non-null. A null or empty value yields "".
        return parse(descriptor.getValue());
    }

    /**
     * Simple parser for converting a byte array into a
     * human-readable hex values string, e.g. {@code (0x) FF-AB-10-03}
     *
     * @param bytes the byte array to parse
     * @return a human-readable byte string
     */
    public static String parse(final byte[] bytes) {
        // Null or empty input returns "" without the "(0x) " prefix.
        if (bytes == null || bytes.length == 0) {
            return "";
        }

        // Three chars per byte minus the final separator. 4 bytes give 11 chars, "FF-AB-10-03".
        final char[] hexChars = new char[bytes.length * 3 - 1];
        for (int i = 0; i < bytes.length; i++) {
            // The mask maps signed bytes to 0 to 255, so -1 becomes 255 ("FF") and the table index
            // is never negative.
            final int v = bytes[i] & 0xFF;
            hexChars[i * 3] = HEX_ARRAY[v >>> 4];
            hexChars[i * 3 + 1] = HEX_ARRAY[v & 0x0F];
            if (i != bytes.length - 1) {
                hexChars[i * 3 + 2] = '-';
            }
        }
        return "(0x) " + new String(hexChars);
    }

    /**
     * Returns an immediately consumable hex representation of the given byte array.
     * Parses the provided bytes into a hexadecimal string, e.g. "0xFFAB1003"
     *
     * @param bytes the bytes to print.
     * @return a String containing the hexadecimal value of the bytes.
     */
    public static String parseDebug(final byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return "";
        }

        // Two chars per byte with no separators. {0x0A, 0x01} gives "0x0A01".
        final char[] hexChars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            final int v = bytes[i] & 0xFF;
            hexChars[i * 2] = HEX_ARRAY[v >>> 4];
            hexChars[i * 2 + 1] = HEX_ARRAY[v & 0x0F];
        }
        return "0x" + new String(hexChars);
    }

}
