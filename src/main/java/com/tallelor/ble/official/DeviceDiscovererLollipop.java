/*
 * Runs BLE discovery on newer Android through BluetoothLeScanner, one five-second scan per start()
 * call on a fresh thread. start() needs location permission and a clear discovering flag, then
 * runs scanRunnable, which filters by two device names, scans in balanced mode, waits and stops.
 * Each result goes through scanCallback, which parses the scan record and passes it to the
 * service. The discovering flag is cleared when the scan ends, fails or is stopped, which is what
 * lets the next start() begin a new scan.
 */
package com.tallelor.ble.official;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Build;
import android.os.Looper;

import com.tallelor.ble.gap.AdvertisingResponse;
import com.tallelor.common.Log;
import com.tallelor.common.PermissionChecker;

import java.util.ArrayList;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class DeviceDiscovererLollipop extends DeviceDiscoverer {
    public static final String LOG_TAG = "DeviceDiscovererL";
    /**
     * Obtained lazily from the default adapter by whichever of scanRunnable or stop needs it
     * first, then reused.
     */
    private BluetoothLeScanner scanner;
    /**
     * Checked when scanRunnable runs; when set, run does nothing.
     */
    private boolean isCancelled = false;
    private static final int DEFAULT_SCAN_TIME = 5000;

    public DeviceDiscovererLollipop(OfficialService service) {
        super(service);
    }

    @Override
    public synchronized void start() {
        // Without location permission start does nothing and the flag is left unchanged.
        if (PermissionChecker.isLocationPermissionGranted(service)) {
            if (!isDiscovering()) {
                setIsDiscovering(true);
                // A new thread per call, so Looper.prepare in scanRunnable runs once on each
                // thread, as Looper requires.
                new Thread(scanRunnable).start();
            }
        }

    }

    @Override
    public synchronized void stop(boolean force) {
        // stop also needs the permission; without it the discovering flag stays set.
        if (PermissionChecker.isLocationPermissionGranted(service)) {
            if (isDiscovering()) {
                setIsDiscovering(false);
                // With no adapter the flag is cleared but there is no scan to stop.
                if (BluetoothAdapter.getDefaultAdapter() == null) {
                    return;
                }
                if (scanner == null) {
                    scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
                }

                //verify that the adapter is turned on, then stop the scan.
                if (BluetoothAdapter.getDefaultAdapter().getState() == BluetoothAdapter.STATE_ON) {
                    // Reached only while the adapter reports STATE_ON; in any other state stopScan
                    // is skipped, and any exception it throws is caught and logged.
                    try {
                        scanner.stopScan(scanCallback);
                    } catch (Exception e) {
                        Log.e(LOG_TAG, "Unable to stop scan. Unexpected NPE.", e);
                    }
                }
            }
        }
    }

    private Runnable scanRunnable = new Runnable() {
        // run is synchronized on the Runnable because it must hold that monitor to call wait; the
        // wait is a plain delay between startScan and stopScan.
        @Override
        public synchronized void run() {
            if (!isCancelled) {
                Looper.prepare();
                BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
                if (btAdapter != null) {
                    if (btAdapter.isEnabled()) {
                        if (scanner == null) {
                            scanner = btAdapter.getBluetoothLeScanner();
                        }
                        ScanSettings.Builder scanSettingsBuilder = new ScanSettings.Builder();
                        scanSettingsBuilder.setScanMode(ScanSettings.SCAN_MODE_BALANCED);
                        ScanSettings scanSettings = scanSettingsBuilder.build();

                        //make a filter list for scanning only for particular BLE devices.
                        ArrayList<ScanFilter> scanFilters = new ArrayList<>();
                        // The scanner reports only devices whose advertised name matches one of
                        // the two filters.
                        ScanFilter tileFilter = new ScanFilter.Builder().setDeviceName("tkr").build();
                        scanFilters.add(tileFilter);
                        ScanFilter pbmFilter = new ScanFilter.Builder().setDeviceName("PBM").build();
                        scanFilters.add(pbmFilter);

                        try {
                            Log.d(LOG_TAG, "Starting scan");
                            scanner.startScan(scanFilters, scanSettings, scanCallback);
                            wait(DEFAULT_SCAN_TIME);
                            Log.d(LOG_TAG, "Stopping scan");
                            scanner.stopScan(scanCallback);
                        } catch (Exception e) {
                            Log.w(LOG_TAG, "Scanning failed: ", e);
                        } finally {
                            // Runs whether the scan completed or threw, so a failed startScan
                            // doesn't leave discovery marked active.
                            setIsDiscovering(false);
                        }
                    } else if (service != null) {
                        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                            Log.d(LOG_TAG, "Bluetooth is not enabled, will notify service.");
                        }
                        service.onBluetoothAdapterTurnedOff();
                    } else {
                        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                            Log.d(LOG_TAG, "Bluetooth is not enabled and service is null.");
                        }
                    }
                } else {
                    Log.w(LOG_TAG, "Bluetooth Adapter is null.");
                }


            }
        }
    };

    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            BluetoothDevice device = result.getDevice();
            int rssi = result.getRssi();
            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                Log.d(LOG_TAG, "Discovered: " + device.getName() + ":" + device.getAddress());
            }

            try {
                // getScanRecord().getBytes() supplies the raw advertising bytes that parseResponse
                // takes, the same input the older discoverer receives directly.
                AdvertisingResponse advertisingResponse = AdvertisingResponse.parseResponse(result.getScanRecord().getBytes());
                if (service != null) {
                    service.onDiscovered(device, rssi, advertisingResponse);
                }
            } catch (java.text.ParseException e) {
                Log.w(LOG_TAG, "failed to parse advertising response", e);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            Log.w(LOG_TAG, "Scan failed");
            // Clearing the flag lets the next start() try again; the scanning thread still waits
            // out its delay and then calls stopScan.
            setIsDiscovering(false);
        }
    };
}
