/*
 * AD structure holding a device name; its bytes are decoded with the platform default charset, and
 * the shortened flag comes from the structure type.
 */
package com.tallelor.ble.gap;

public class LocalName extends AdvertisingData {
    protected LocalName(byte type, byte[] data) {
        super(type, data);
    }

    public String getLocalName() {
        return new String(getData());
    }

    public boolean isLocalNameShortened() {
        return getType() == Type.SHORTENED_LOCAL_NAME;
    }

    @Override
    public String toString() {
        return "LocalName{" +
                "localName:" + getLocalName() +
                ", isShortened:" + isLocalNameShortened() +
        "}";
    }
}
