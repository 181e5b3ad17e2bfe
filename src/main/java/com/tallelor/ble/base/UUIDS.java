/*
 * Collects GATT service, characteristic and descriptor identifiers. Most have a short hex form and
 * also a full UUID, built by placing the 16-bit value in the Bluetooth base UUID. A nested group
 * holds custom 128-bit identifiers that share one base.
 */
package com.tallelor.ble.base;

import java.util.UUID;

/**
 * This is the list of UUIDS for Bluetooth Classic and LE as well the custom additions for Spot.
 */
public interface UUIDS
{
   /* Bluetooth base UUID */
    String BLUETOOTH_BASE_UUID = "0000-1000-8000-00805f9b34fb";

    /* Services */
    String SERVICE_MANUFACTURER_DATA          = "0F3E";
    /**
     * Short forms are hex text without separators. ServiceUUIDList produces uppercase text and
     * AdvertisingResponse.hasAdvertisedService ignores case, so the mixed case here still matches.
     */
    String SERVICE_DEVICE_INFORMATION_UUID_16 = "180a";
    String SERVICE_BATTERY_UUID_16            = "180F";
    String SERVICE_IMMEDIATE_ALERT_UUID_16  = "1802";
    String SERVICE_LINK_LOSS_UUID_16  = "1803";
    /**
     * Full form is 0000, then the 16-bit value, then BLUETOOTH_BASE_UUID; e.g. 180F gives
     * 0000180F-0000-1000-8000-00805f9b34fb. UUID.fromString accepts either hex case.
     */
    UUID IMMEDIATE_ALERT_SERVICE_UUID       = UUID.fromString("00001802-0000-1000-8000-00805f9b34fb");
    UUID LINKLOSS_SERVICE_UUID              = UUID.fromString("00001803-0000-1000-8000-00805f9b34fb");
    UUID BATTERY_SERVICE_UUID = UUID.fromString("0000180F-0000-1000-8000-00805f9b34fb");
    UUID MANUFACTURER_DATA_UUID = UUID.fromString("00000F3E-0000-1000-8000-00805f9b34fb");

    UUID DEVICE_INFORMATION_SERVICE_UUID = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");



    /* Characteristics UUID */
    String CHARACTERISTIC_ALERT_LEVEL_UUID_16 = "2a06";
    UUID ALERT_LEVEL_CHARACTERISTIC_UUID   = UUID.fromString("00002a06-0000-1000-8000-00805f9b34fb");

    String CHARACTERISTIC_BATTERY_LEVEL_UUID_16 = "2A19";
    UUID BATTERY_LEVEL_CHARACTERISTIC_UUID = UUID.fromString("00002A19-0000-1000-8000-00805f9b34fb");

    String CHARACTERISTIC_FIRMWARE_REVISION_STRING_UUID_16 = "2a26";
    UUID FIRMWARE_REVISION_CHARACTERISTIC_UUID = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");

    /* Descriptors UUID */
    String DESCRIPTOR_CHARACTERISTIC_CONFIG_16 = "2902";
    UUID CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /* GATT service change */
    UUID GENERIC_ATTRIBUTE_SERVICE = UUID.fromString("00001801-0000-1000-8000-00805f9b34fb");
    UUID SERVICE_CHANGED_CHARACTERISTIC = UUID.fromString("00002A05-0000-1000-8000-00805f9b34fb");

    /* Spot features UUID */
    public interface Spot
    {
        /* Base UUID */
        String BASE_UUID = "f393-e0a9-e50e24dcca9e";

        /* Services */
        String SERVICE_SPOT_UUID_16 = "b5a3";
        /**
         * Spot identifiers share the -b5a3- group plus BASE_UUID and differ only in the first
         * group. SERVICE_SPOT_UUID_16 is that shared second group, not a 16-bit value in the
         * Bluetooth base.
         */
        UUID SPOT_SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");

        /* Characteristics */
        UUID SPOT_PREMIUM_FEATURE_TOGGLE_CHARACTERISTIC_WRITE_UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
        UUID SPOT_PREMIUM_FEATURE_STATUS_CHARACTERISTIC_READ_UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    }
}
