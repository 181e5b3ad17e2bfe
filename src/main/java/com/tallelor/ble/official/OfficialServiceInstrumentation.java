/*
 * Links the service to other components through broadcasts. It answers a request for every managed
 * device's connection state, rings or silences every managed device on request, and rebroadcasts
 * battery updates from a PHBleServiceClient. start() starts the client and then registers the
 * receiver for the three request actions. stop() undoes both in reverse order, and the isStarted
 * flag under the object's lock makes repeated calls do nothing.
 */
package com.tallelor.ble.official;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.tallelor.ble.service.NopPHBleServiceListener;
import com.tallelor.ble.service.PHBleServiceClient;
import com.tallelor.ble.trackr.TrackrGattManager;
import com.tallelor.utility.BleUtils;

import java.util.List;

/**
 * Receives broadcast requests to report device states or to ring or silence all
 * managed devices, and broadcasts battery updates.
 */
public class OfficialServiceInstrumentation extends BroadcastReceiver {
    /*
     * Send a broadcast intent to this service to get one intent holding the state
     * of every managed TracKR.
     */
    public static final String ACTION_REQUEST_BROADCAST_DEVICE_STATES = "com.tallelor.ble.action.requestbroadcaststates";
    /**
     * Request actions handled by onReceive: ring, or stop ringing, every managed device.
     */
    public static final String ACTION_RING_ALL_DEVICES = "com.tallelor.ble.action.ringalldevices";
    public static final String ACTION_STOP_RINGING_ALL_DEVICES = "com.tallelor.ble.action.stopringingalldevices";
    /*
     * Intent that holds each managed device's connection state, keyed by address
     */
    public static final String ACTION_DEVICE_STATES_LIST = "com.tallelor.ble.action.currentstates";

    private final OfficialService service;
    /**
     * Set by start() and cleared by stop(), so the client is never started and the receiver never
     * registered twice.
     */
    private boolean isStarted = false;


    /**
     * Only battery updates are overridden; every other client callback keeps the no-op behaviour
     * of its base class.
     */
    private class UpdateListener extends NopPHBleServiceListener {
        private static final String ACTION_BLE_BATTERY_UPDATE = "com.tallelor.ble.action.batterybleupdate";

        @Override
        public void onBatteryUpdate(BluetoothDevice bluetoothDevice, int batteryLevel) {
            // Updates for devices that fail the validity check are dropped without a broadcast.
            if (BleUtils.isBluetoothDeviceValid(bluetoothDevice)) {
                Intent updateIntent = new Intent();
                updateIntent.setAction(ACTION_BLE_BATTERY_UPDATE);
                updateIntent.putExtra(BluetoothDevice.EXTRA_DEVICE, bluetoothDevice);
                updateIntent.putExtra("com.tallelor.ble.extra.devicebatterylevel", batteryLevel);

                // Sent through the service's Context, with the device under the standard device
                // extra and the level as an int extra.
                service.sendBroadcast(updateIntent);
            }
        }
    }

    private final PHBleServiceClient phBleClient;

    /**
     * The client is built and given its listener here, but it is not started until start().
     */
    public OfficialServiceInstrumentation(OfficialService service) {
        phBleClient = new PHBleServiceClient();
        phBleClient.setListener(new UpdateListener());
        this.service = service;
    }

    public synchronized void start() {
        if (!isStarted) {
            // launch our client to start keeping us up to date on battery levels
            phBleClient.start(service);

            // register ourselves to listen for a request to send state data
            IntentFilter filter = new IntentFilter(ACTION_REQUEST_BROADCAST_DEVICE_STATES);
            filter.addAction(ACTION_RING_ALL_DEVICES);
            filter.addAction(ACTION_STOP_RINGING_ALL_DEVICES);
            // Registered on the service Context, so stop() unregisters it through that same
            // Context.
            this.service.registerReceiver(this, filter);
            isStarted = true;
        }
    }

    public synchronized void stop() {
        if (isStarted) {
            // unregister for state requests
            service.unregisterReceiver(this);

            isStarted = false;

            // The receiver is removed before the client stops, which reverses the order used in
            // start().
            phBleClient.stop();
        }
    }

    /**
     * Intents with no action are ignored. For any other action, the managed-device list is read
     * once and then walked, skipping null entries; an unlisted action does nothing else.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || intent.getAction() == null) {
            return;
        }

        List<BluetoothDevice> devices = service.getManagedDevices();
        switch (intent.getAction()) {
            case ACTION_REQUEST_BROADCAST_DEVICE_STATES:
                Intent data = new Intent(ACTION_DEVICE_STATES_LIST);
                for (BluetoothDevice device : devices) {
                    if (device == null) {
                        continue;
                    }

                    TrackrGattManager manager = service.getBleManager(device);
                    // Adds one string extra per device, keyed by its address, so the reply holds
                    // one extra per non-null device. An empty device list yields a reply with no
                    // extras.
                    data.putExtra(device.getAddress(),
                            manager.getTrackrConnectionState().toString());
                }

                service.sendBroadcast(data);
                break;
            case ACTION_RING_ALL_DEVICES:
                for (BluetoothDevice device : devices) {
                    if (device == null) {
                        continue;
                    }

                    // One ring request goes through the client for each device; the result is not
                    // checked here.
                    phBleClient.requestRingDevice(device);
                }
                break;
            case ACTION_STOP_RINGING_ALL_DEVICES:
                for (BluetoothDevice device : devices) {
                    if (device == null) {
                        continue;
                    }

                    phBleClient.requestSilenceDevice(device);
                }
                break;
        }
    }
}
