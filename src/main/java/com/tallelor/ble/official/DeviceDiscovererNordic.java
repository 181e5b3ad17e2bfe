/*
 * Runs Bluetooth LE scans through the Nordic scanner compatibility library and reports each newly
 * seen device to the owning service, with its signal strength and parsed advertising data. start()
 * marks discovery active, clears the seen-device list and starts an active scan through a
 * DiscoveryThread, whose run() makes one scan start and then ends. Later start() calls reuse that
 * object and call its startScan() on the caller's thread. stop() always ends the active scan, then
 * either tears everything down or, on API 23+ with the adapter on and the app in the background,
 * switches to an opportunistic scan that only receives results from scans other apps run.
 */
package com.tallelor.ble.official;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.tallelor.ble.gap.AdvertisingResponse;
import com.tallelor.common.ApiLevelHelper;
import com.tallelor.common.Log;
import com.tallelor.common.TrackrLifeCycleCallbacks;
import com.tallelor.utility.BleUtils;

import java.text.ParseException;

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

class DeviceDiscovererNordic extends DeviceDiscoverer {
    public static final String LOG_TAG = "DeviceDiscovererNordic";
    /**
     * True once discoveryThread has been started. A Thread can be started only once, so this flag
     * decides between Thread.start() and a direct startScan() call.
     */
    private boolean isRunning = false;

    public static final int DEFAULT_SCAN_TIME = 5000;
    private DiscoveryThread discoveryThread;

    public DeviceDiscovererNordic(OfficialService service) {
        super(service);
    }

    /**
     * Active-scan callback. Only the first result per device since the list was last cleared
     * reaches the service; repeat results are dropped by the contains() check.
     */
    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            BluetoothDevice device = result.getDevice();
            if (BleUtils.isBluetoothDeviceValid(device)) {
                if (!devices.contains(device)) {
                    devices.add(device);
                    int rssi = result.getRssi();
                    if (Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) {
                        Log.d(LOG_TAG, "Discovered: " + device.getName() + ":" + device.getAddress());
                    }
                    try {
                        // If parsing fails the device stays in the list, so later results for it
                        // are dropped as well. The service does not hear of it until the list is
                        // cleared.
                        AdvertisingResponse advertisingResponse = AdvertisingResponse.parseResponse(result.getScanRecord().getBytes());
                        if (service != null) {
                            service.onDiscovered(device, rssi, advertisingResponse);
                        }
                    } catch (ParseException e) {
                        Log.w(LOG_TAG, "failed to parse advertising response", e);
                    }
                }
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            Log.w(LOG_TAG, "Scan failed");
            // Clearing the flag lets the next start() try again, instead of treating discovery as
            // already running.
            setIsDiscovering(false);
        }
    };

    private boolean isOpportunisticallyDiscovering = false;
    /**
     * Passive-scan callback with the same reporting as scanCallback. Because both callbacks share
     * the devices list, a device reported by either one is not reported again by the other until
     * the list is cleared.
     */
    private ScanCallback opportunisticScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            BluetoothDevice device = result.getDevice();
            if (BleUtils.isBluetoothDeviceValid(device)) {
                if (!devices.contains(device)) {
                    devices.add(device);
                    int rssi = result.getRssi();
                    if (Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) {
                        Log.d(LOG_TAG, "Passively Discovered: " + device.getName() + ":" + device.getAddress());
                    }
                    try {
                        AdvertisingResponse advertisingResponse = AdvertisingResponse.parseResponse(result.getScanRecord().getBytes());
                        if (service != null) {
                            service.onDiscovered(device, rssi, advertisingResponse);
                        }
                    } catch (ParseException e) {
                        Log.w(LOG_TAG, "failed to parse advertising response", e);
                    }
                }
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            Log.w(LOG_TAG, "Scan failed");
            // Clearing the flag lets a later stop() start a new opportunistic scan.
            isOpportunisticallyDiscovering = false;
        }
    };

    @Override
    public synchronized void start() {
        // A second start() while discovering does nothing, so the list is not cleared mid-scan.
        if (!isDiscovering()) {
            setIsDiscovering(true);
            Log.d(LOG_TAG, "Starting device discovery");
            // Clearing here lets devices found in an earlier session be reported again.
            devices.clear();

            // After a full stop the field is null, so a fresh thread is made here.
            if (discoveryThread == null) {
                discoveryThread = new DiscoveryThread();
            }

            if (!isRunning) {
                isRunning = true;
                discoveryThread.start();
                Log.d(LOG_TAG, "Starting new discovery thread.");
            } else {
                discoveryThread.startScan();
            }

        } else {
            Log.d(LOG_TAG, "Device discovery has already started.");
        }
    }

    @Override
    public synchronized void stop(boolean force) {
        // force runs the teardown even when no active discovery is marked, for example to end the
        // opportunistic scan and the thread.
        if (isDiscovering() || force) {
            setIsDiscovering(false);

            Log.d(LOG_TAG, "Canceling SCAN_MODE_DEFAULT");

            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            devices.clear();
            if (adapter != null) {
                try {
                    // The active scan is stopped in every case, before choosing between full
                    // teardown and passive listening.
                    BluetoothLeScannerCompat.getScanner().stopScan(scanCallback);
                } catch (NullPointerException e) {
                    Log.w(LOG_TAG, "Failed to stopLeScan");
                }

                // Full teardown happens below API 23, when forced, or when the adapter is not
                // fully on. Otherwise the thread is kept and passive scanning may begin.
                if (ApiLevelHelper.isLowerThan(23) || force
                        || !adapter.isEnabled() || adapter.getState() != BluetoothAdapter.STATE_ON) {
                    if (isOpportunisticallyDiscovering) {
                        isOpportunisticallyDiscovering = false;
                        Log.d(LOG_TAG, "Canceling SCAN_MODE_OPPORTUNISTIC");
                        try {
                            BluetoothLeScannerCompat.getScanner().stopScan(opportunisticScanCallback);
                        } catch (NullPointerException | IllegalStateException e) {
                            Log.w(LOG_TAG, "Failed to stopOpportunisticLeScan");
                        }
                    }
                    if (discoveryThread != null) {
                        Log.d(LOG_TAG, "Shutting down discovery thread.");
                        discoveryThread.cancel();
                        // Resetting both fields lets the next start() create and start a fresh
                        // thread.
                        isRunning = false;
                        discoveryThread = null;
                    }
                } else {
                    // keep listening passively while in the background
                    if (!isOpportunisticallyDiscovering && ApiLevelHelper.isAtLeast(23)) {
                        // A passive scan is started only while the service reports it is not in
                        // the foreground.
                        if (!service.isForeground) {
                            isOpportunisticallyDiscovering = true;
                            Log.d(LOG_TAG, "Starting SCAN_MODE_OPPORTUNISTIC");
                            BluetoothLeScannerCompat scanner = BluetoothLeScannerCompat.getScanner();
                            ScanSettings scanSettings = new ScanSettings.Builder()
                                    .setScanMode(ScanSettings.SCAN_MODE_OPPORTUNISTIC).build();
                            try {
                                // The adapter state is checked again just before starting, since
                                // it can change after the earlier check.
                                if (adapter.isEnabled() && adapter.getState() == BluetoothAdapter.STATE_ON) {
                                    scanner.startScan(getScanFilter(), scanSettings, opportunisticScanCallback);
                                }
                            } catch (IllegalArgumentException | IllegalStateException e) {
                                Log.w(LOG_TAG, "Exception occurred while attempting to start opportunistic scan.", e);
                            }
                        }
                    }
                }
            }
        }
    }

    private class DiscoveryThread extends Thread {

        /**
         * Set by cancel(); once it is true, startScan() does nothing. stop() replaces a cancelled
         * thread with null rather than reusing it.
         */
        private boolean isCancelled = false;

        @Override
        public synchronized void run() {
            startScan();
        }

        /**
         * Called on the discovery thread for the first start, and on the thread calling start()
         * after that.
         */
        private void startScan() {
            if (!isCancelled) {
                // The passive scan is stopped first, so while discovery is on only the active scan
                // feeds the shared devices list.
                if (isOpportunisticallyDiscovering) {
                    isOpportunisticallyDiscovering = false;
                    Log.d(LOG_TAG, "Canceling SCAN_MODE_OPPORTUNISTIC ");
                    try {
                        BluetoothLeScannerCompat.getScanner().stopScan(opportunisticScanCallback);
                    } catch (NullPointerException e) {
                        Log.w(LOG_TAG, "Failed to stopOpportunisticLeScan");
                    }
                }

                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                if (adapter != null) {
                    if (adapter.isEnabled() && adapter.getState() == BluetoothAdapter.STATE_ON) {
                        boolean isForeground = TrackrLifeCycleCallbacks.Companion.get().isForeground();
                        // The foreground uses the low-latency mode, which scans fastest and uses
                        // the most power; the background uses the balanced mode.
                        int currentScanMode = isForeground ? ScanSettings.SCAN_MODE_LOW_LATENCY : ScanSettings.SCAN_MODE_BALANCED;
                        BluetoothLeScannerCompat scanner = BluetoothLeScannerCompat.getScanner();

                        // Hardware batching is turned off, so results arrive one by one through
                        // onScanResult rather than grouped in batches.
                        ScanSettings scanSettings = new ScanSettings.Builder()
                                .setScanMode(currentScanMode)
                                .setUseHardwareBatchingIfSupported(false)
                                .build();
                        try {

                            scanner.startScan(getScanFilter(), scanSettings, scanCallback);
                        } catch (IllegalArgumentException e) {
                            Log.w(LOG_TAG, "Exception occurred while attempting to start scan.", e);
                        } catch (IllegalStateException e) {
                            // An IllegalStateException while the adapter is still on is rethrown.
                            // If the adapter has left STATE_ON in the meantime, the failure is
                            // reported to the service as Bluetooth turning off.
                            if (adapter.getState() == BluetoothAdapter.STATE_ON) {
                                throw e;
                            } else {
                                Log.w(LOG_TAG, "Bluetooth went from on to "
                                        + adapter.getState() + " before we could start scanning.");
                                if (service != null) {
                                    service.onBluetoothAdapterTurnedOff();
                                }
                            }
                        }
                    } else {
                        // With the adapter off or not yet fully on, the service is told Bluetooth
                        // is off instead of a scan being started.
                        if (service != null) {
                            if (Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) {
                                Log.d(LOG_TAG, "Bluetooth is not enabled, will notify service.");
                            }

                            service.onBluetoothAdapterTurnedOff();
                        } else if (Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) {
                            Log.d(LOG_TAG, "Bluetooth is not enabled and service is null.");
                        }
                    }
                } else {
                    Log.w(LOG_TAG, "Bluetooth Adapter is null.");
                }
            }
        }

        /**
         * Marks the thread cancelled and wakes any thread waiting on its monitor. It does not stop
         * a scan that has already started; stop() does that through the scanner.
         */
        public synchronized void cancel() {
            this.isCancelled = true;
            notifyAll();
        }
    }
}
