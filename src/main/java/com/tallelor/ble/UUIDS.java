package com.tallelor.ble;

import java.util.UUID;

/**
 * The names the device connection code uses for the UUIDs of {@link com.tallelor.ble.base.UUIDS}.
 * Every name of that interface is inherited here as well, so both refer to the same values.
 */
public interface UUIDS extends com.tallelor.ble.base.UUIDS
{
    /* Services */
    UUID IMMEDIATE_ALERT_UUID = IMMEDIATE_ALERT_SERVICE_UUID;
    UUID LINK_LOSS_UUID = LINKLOSS_SERVICE_UUID;
    UUID DIS_UUID = DEVICE_INFORMATION_SERVICE_UUID;

    /* Characteristics */
    UUID ALERT_LEVEL_UUID = ALERT_LEVEL_CHARACTERISTIC_UUID;
    UUID BATTERY_LEVEL_UUID = BATTERY_LEVEL_CHARACTERISTIC_UUID;
    UUID FIRMWARE_REVISON_UUID = FIRMWARE_REVISION_CHARACTERISTIC_UUID;

    /**
     * The ring service and characteristic of device type 3. The project names no value for them,
     * so they stay null: getService(null) finds no service and the ring write is skipped.
     */
    UUID TILE_RING_SERVICE = null;
    UUID TILE_RING_CHARACTERISTIC = null;
}
