/*
 * Base for Bluetooth LE discovery strategies that report found devices to an OfficialService. It
 * holds the discovering flag, guarded by the object's lock, and the list of devices seen so far.
 * getInstance() always builds the Nordic scanner-based subclass, as a new object on each call.
 */
package com.tallelor.ble.official;

import android.bluetooth.BluetoothDevice;
import android.os.ParcelUuid;

import com.tallelor.ble.base.UUIDS;

import java.util.ArrayList;
import java.util.List;

import no.nordicsemi.android.support.v18.scanner.ScanFilter;

abstract class DeviceDiscoverer {
    OfficialService service;
    /**
     * Devices already reported. The subclass uses it to report each device once, and clears it on
     * start and on stop.
     */
    public List<BluetoothDevice> devices = new ArrayList<>();
    private boolean isDiscovering = false;
    static final String PROD_TRACKR_NAME = "tkr";
    static final String DEV_TRACKR_NAME = "drk";

    DeviceDiscoverer(OfficialService service) {
        this.service = service;
    }

    abstract void start();

    abstract void stop(boolean force);

    synchronized boolean isDiscovering() {
        return isDiscovering;
    }

    synchronized void setIsDiscovering(boolean isDiscovering) {
        this.isDiscovering = isDiscovering;
    }

    /**
     * A scan reports a device that matches any one of these filters: either advertised name, or
     * either service UUID.
     */
    List<ScanFilter> getScanFilter() {
        List<ScanFilter> filters = new ArrayList<>();
        filters.add(new ScanFilter.Builder().setDeviceName(PROD_TRACKR_NAME).build());
        filters.add(new ScanFilter.Builder().setDeviceName(DEV_TRACKR_NAME).build());
        filters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(UUIDS.IMMEDIATE_ALERT_SERVICE_UUID)).build());
        filters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(UUIDS.MANUFACTURER_DATA_UUID)).build());
        return filters;
    }

    static DeviceDiscoverer getInstance(OfficialService service) {
        return new DeviceDiscovererNordic(service);
    }
}
