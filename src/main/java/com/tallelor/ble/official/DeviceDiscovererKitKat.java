/*
 * Runs BLE discovery on older Android through the adapter's callback-based LE scan, in bounded
 * cycles on a worker thread. start() sets the discovering flag and launches a DiscoveryThread,
 * which starts the scan, waits up to five seconds and then stops it; stop() ends the scan at once
 * and cancels that thread. Scan results arrive in onLeScan, which parses each record and hands the
 * device, signal strength and parsed response to the owning service. The discovering flag and the
 * current thread reference are shared state guarded by this object's monitor, which start, stop,
 * onLeScan and the thread's clean-up all take.
 */
package com.tallelor.ble.official;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Build;

import com.tallelor.ble.gap.AdvertisingResponse;
import com.tallelor.common.Log;

import java.util.ArrayList;

@TargetApi(Build.VERSION_CODES.KITKAT)
class DeviceDiscovererKitKat extends DeviceDiscoverer implements BluetoothAdapter.LeScanCallback {

    public static final String LOG_TAG = "DeviceDiscovererKitKat";
    private DiscoveryThread discoveryThread;

    public DeviceDiscovererKitKat(OfficialService service){
        super(service);
    }

    @Override
    public synchronized void start() {

        if(!isDiscovering()) {

            setIsDiscovering(true);
            //Start a discovery cycle, it will take up to 5 seconds.
            if(discoveryThread != null) {
                // Cancelling a leftover thread wakes its wait, so it stops its scan instead of
                // running alongside the new one.
                discoveryThread.cancel();
            }
            discoveryThread = new DiscoveryThread();
            discoveryThread.start();

        } else {
            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                Log.d(LOG_TAG, "Device discovery has already started.");
            }
        }
    }

    @Override
    public synchronized void stop(boolean force){
        if(isDiscovering()) {

            setIsDiscovering(false);
            Log.d(LOG_TAG, "Canceling device discovery");
            BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
            try {
                // getDefaultAdapter returns null on devices without Bluetooth; the resulting
                // NullPointerException is caught and logged so stop still goes on to cancel the
                // thread.
                btAdapter.stopLeScan(this);
            } catch (NullPointerException e) {
                Log.w(LOG_TAG, "Failed to stopLeScan");
            }
            if(discoveryThread != null) {
                discoveryThread.cancel();
                discoveryThread = null;
            }
        }
    }



    /**
     * One scan cycle per instance. Its wait and cancel synchronize on the thread object itself,
     * not on the outer discoverer, so cancel can wake a cycle that is blocked in wait.
     */
    private class DiscoveryThread extends Thread {
    /**
     * The default scan duration
     */
    public static final long DEFAULT_SCAN_TIME = 5000L;
    private boolean isCancelled = false;

    @Override
    public void run() {
        scanCycle();
        // Only the thread that is still current clears the shared state; a thread replaced by a
        // newer start() leaves the newer cycle's flag and reference alone.
        synchronized (DeviceDiscovererKitKat.this) {
            if (discoveryThread == this) {
                setIsDiscovering(false);
                discoveryThread = null;
            }
        }
    }

    private synchronized void scanCycle() {
        // A thread cancelled before the cycle begins skips the scan entirely.
        if(!isCancelled) {

            BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();

            if (btAdapter != null) {
                if (btAdapter.isEnabled()) {
                    if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                        Log.d(LOG_TAG, "Starting LE Scan");
                    }

                    btAdapter.startLeScan(DeviceDiscovererKitKat.this);

                    try {
                        // Returns after DEFAULT_SCAN_TIME milliseconds, or earlier when cancel()
                        // calls notifyAll.
                        wait(DEFAULT_SCAN_TIME);
                    } catch (InterruptedException e) {
                        Log.w(LOG_TAG, "Wait attempted and failed");
                    }

                    try {
                        btAdapter.stopLeScan(DeviceDiscovererKitKat.this);
                    } catch (NullPointerException e) {
                        //The btAdapter object may be gone; nothing more to do.
                        Log.w(LOG_TAG, "Failed to stopLeScan");
                    }

                    if (Log.isLoggable(LOG_TAG, Log.INFO)) {
                        Log.i(LOG_TAG, "Stopping LE Scan");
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

    public synchronized void cancel() {
        isCancelled = true;
        notifyAll();
    }
}

    @Override
    public synchronized void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        ArrayList<String> convertedBytes = new ArrayList<>();
        for (byte scanByte : scanRecord) {
            // Masking with 0xFF maps the signed byte to 0–255, and toHexString writes it without a
            // leading zero, so byte -1 becomes "ff" and byte 5 becomes "5".
            convertedBytes.add(Integer.toHexString(scanByte & 0xFF));
        }

        ArrayList<String> flipTheData = new ArrayList<>();
        // Builds a reversed copy, so index 0 of flipTheData holds the last byte of the scan record
        // and the fixed indices below count back from the record's end.
        for (int i=1; i <= convertedBytes.size(); i++) {
            flipTheData.add(convertedBytes.get(convertedBytes.size() - i));
        }
        // byteAt yields "" past the end, so a short record gives a shorter or empty string instead
        // of throwing; advertisedService only feeds the debug log below.
        String advertisedService = byteAt(flipTheData, 41) + byteAt(flipTheData, 42);


        AdvertisingResponse ar;
        try {
            // A record that fails to parse is logged and dropped, and the service is not notified.
            ar = AdvertisingResponse.parseResponse(scanRecord);
        } catch (java.text.ParseException e) {
            Log.w(LOG_TAG, "failed to parse advertising response", e);
            return;
        }

        if (!advertisedService.equalsIgnoreCase("182")) {
            advertisedService = byteAt(flipTheData, 31) + byteAt(flipTheData, 32);
        } else if (byteAt(flipTheData, 55).equals("fe") && (byteAt(flipTheData, 56).equals("ed") || byteAt(flipTheData, 56).equals("ec"))) {
            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                Log.d(LOG_TAG, "Tile found");
            }
            advertisedService = byteAt(flipTheData, 55) + byteAt(flipTheData, 56);
        }

        if(Log.isLoggable(LOG_TAG, Log.DEBUG))  {
            StringBuilder dbg = new StringBuilder();
            dbg.append("Discovered: ");
            dbg.append(device.getName());
            dbg.append(":");
            dbg.append(device.getAddress());
            dbg.append(", advertized srv: ");
            dbg.append(advertisedService);
            dbg.append(", scan record: ");
            for(String b : flipTheData) {
                dbg.append(b);
            }
            Log.d(LOG_TAG, dbg.toString());
        }

        if (service != null) {
            service.onDiscovered(device, rssi, ar);
        }
    }

    /**
     * An out-of-range index returns "", so the equals comparisons above never throw.
     */
    private static String byteAt(ArrayList<String> data, int index) {
        return index >= 0 && index < data.size() ? data.get(index) : "";
    }


}
