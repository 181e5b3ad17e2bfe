/*
 * Sends commands to OfficialService and turns its replies into listener callbacks. Each request
 * builds an Intent with an action string and, usually, the device as an extra, and starts the
 * service through ServiceUtils. Replies come back as local broadcasts, which the inner receiver
 * maps to PHBleServiceListener calls. start stores the context, creates the HandlerThread whose
 * Handler the instance request methods post to, starts the service and registers the receiver;
 * stop undoes this. Some requests create a new Thread per call instead, and the static ones take
 * their own context, so they do not depend on start.
 */
package com.tallelor.ble.service;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;

import com.tallelor.ble.gap.AdvertisingResponse;
import com.tallelor.ble.official.OfficialService;
import com.tallelor.ble.trackr.TrackrConnectionState;
import com.tallelor.common.Log;
import com.tallelor.common.TrackrApp;
import com.tallelor.common.utilities.ServiceUtils;

public class PHBleServiceClient {

    /**
     * Also passed to Log.isLoggable, so verbose logging for this client can be switched on by this
     * tag.
     */
    public static final String LOG_TAG = "PHBleServiceClient";

    private static final String THREAD_NAME = "PHBleServiceClient";

    /**
     * Read by the receiver at each broadcast, so a listener swapped in later applies to the next
     * event. While it is null, every received broadcast is dropped.
     */
    private PHBleServiceListener listener;

    /**
     * Both start and stop are synchronized and check this flag, so repeated calls to either are
     * no-ops.
     */
    private boolean isStarted = false;

    /**
     * Exist only between start and stop; every request method that uses handler.post must be
     * called within that window.
     */
    private HandlerThread handlerThread;
    private Handler handler;

    private Context context;
    /**
     * Kept for the life of the client and reused across start/stop cycles; its own flag keeps
     * register and unregister idempotent.
     */
    private final OfficialServiceReceiver officialServiceReceiver = new OfficialServiceReceiver();

    /**
     * Not synchronized. To receive onPhBleServiceConnected, call this before start, because start
     * fires that callback only when a listener is already set.
     */
    public void setListener(PHBleServiceListener listener) {
        this.listener = listener;
    }

    /**
     * Remember to call this method to start off the service.
     * @param context context used to start the BLE services
     */
    public synchronized void start(Context context){
        // Assigned before the started check, so a second start replaces the context used by later
        // requests without restarting anything; the null check below runs only on the first start.
        this.context = context;
        if (!isStarted) {
            if (context == null) {
                throw new IllegalArgumentException("Context must not be null");
            }
            isStarted = true;
            // A single looper thread runs posted requests one at a time in the order they were
            // posted.
            handlerThread = new HandlerThread(THREAD_NAME);
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper());
            Intent intent = new Intent(context, OfficialService.class);
            ServiceUtils.Companion.startService(context, intent);
            if (listener != null) {
                // Fired right after asking the service to start, on the caller's thread, not on
                // any confirmation from the service.
                listener.onPhBleServiceConnected();
            }
            officialServiceReceiver.register();
        }
    }

    public synchronized void stop() {
        if (isStarted) {
            isStarted = false;

            // Unregistered first, so no further broadcasts reach the listener while the thread is
            // torn down.
            officialServiceReceiver.unregister();

            if (handler != null) {
                // Drops queued requests that have not run yet, so commands still pending at stop
                // are never sent to the service.
                handler.removeCallbacksAndMessages(null);
                handler = null;
            }
            if (handlerThread != null) {
                handlerThread.quit();
                handlerThread = null;
            }
        }
    }

    /**
     * The reply arrives as a connectionstateupdate broadcast and reaches onConnectionStateUpdate.
     */
    public void requestConnectionStateUpdate(final BluetoothDevice device) {
        handler.post(() -> {
            if(Log.isLoggable(LOG_TAG, Log.VERBOSE)) Log.v(LOG_TAG, "Check Device State");
            Intent intent = new Intent(context, OfficialService.class);
            intent.setAction("com.tallelor.ble.action.requestconnectionstate");
            intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
            ServiceUtils.Companion.startService(context, intent);
        });
    }

    /**
     * Uses a fresh thread rather than the handler, so its order relative to posted requests is not
     * fixed. It also relies on the context stored by start.
     */
    public void requestConnectDevice(BluetoothDevice device) {
        requestConnectDevice(device, context);
    }

    private static void requestConnectDevice(final BluetoothDevice device, final Context context) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                if(Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
                    // getAddress is called only when verbose logging is enabled.
                    Log.v(LOG_TAG, "requestConnectDevice(" + device.getAddress() + ")");
                }
                Intent intent = new Intent(context, OfficialService.class);
                intent.setAction("com.tallelor.ble.action.connecttodevicewithdevice");
                intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
                ServiceUtils.Companion.startService(context, intent);
            }
        };
        thread.start();
    }

    /**
     * The boolean goes to the service unchanged in the disconnectvalue extra, alongside the device
     * to remove.
     */
    public void requestDisconnectAndRemoveDevice(final BluetoothDevice device, final boolean disconnect) {
        handler.post(() -> {
            Intent intent = new Intent(context, OfficialService.class);
            intent.setAction("com.tallelor.ble.action.disconnectandremovedevice");
            intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
            intent.putExtra("com.tallelor.ble.extra.disconnectvalue", disconnect);
            ServiceUtils.Companion.startService(context, intent);
        });
    }

    /**
     * Ring after receiving request
     * @param device device to ring.
     */
    public void requestRingDevice(BluetoothDevice device) {
        Log.v(LOG_TAG, "ring: " + device);
        // Ringing and silencing share the ringdevice action: this passes 2, requestSilenceDevice
        // passes 0.
        requestSetAlertLevel(device, 2);
    }

    /**
     * Silence the Ringing trackr
     * @param device device to silence ringing.
     */
    public void requestSilenceDevice(BluetoothDevice device) {
        Log.v(LOG_TAG, "ring silence: " + device);
        requestSetAlertLevel(device, 0);
    }

    /**
     * No range check is made: the level is sent as the ringlevel extra exactly as given. For
     * example, requestRingDevice(d) posts action ringdevice with ringlevel=2.
     */
    public void requestSetAlertLevel(final BluetoothDevice device, final int alertLevel) {
        handler.post(() -> {
            Intent intent = new Intent(context, OfficialService.class);
            intent.setAction("com.tallelor.ble.action.ringdevice");
            intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
            intent.putExtra("com.tallelor.ble.extra.ringlevel", alertLevel);
            ServiceUtils.Companion.startService(context, intent);
        });
    }

    /**
     * The level comes back through a batteryupdate broadcast to onBatteryUpdate.
     */
    public void requestReadBatteryLevel(final BluetoothDevice device) {
        handler.post(() -> {
            Intent intent = new Intent(context, OfficialService.class);
            intent.setAction("com.tallelor.ble.action.batterylevel");
            intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
            ServiceUtils.Companion.startService(context, intent);
        });
    }

    /**
     * Request an RSSI Value from the device provided.
     * @param device The device to request the RSSI Update from.
     */
    public void requestRssiUpdate(final BluetoothDevice device) {
        handler.post(() -> {
            Log.v(LOG_TAG, "request_rssi: " + device);
            Intent intent = new Intent(context, OfficialService.class);
            intent.setAction("com.tallelor.ble.action.readrssi");
            // With a null device the extra is left out rather than sent as null, and the service
            // decides what an action with no device means. The alert and firmware requests below
            // do the same.
            if (device != null) {
                intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
            }
            // The value comes back through a devicerssiupdate broadcast; a value of 0 is dropped
            // by the receiver.
            ServiceUtils.Companion.startService(context, intent);
        });
    }

    public void requestAlertUpdate(final BluetoothDevice device) {
        handler.post(() -> {
            Intent intent = new Intent(context, OfficialService.class);
            intent.setAction("com.tallelor.ble.action.readalert");
            if (device != null) {
                intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
            }
            ServiceUtils.Companion.startService(context, intent);
        });
    }

    public void requestFirmwareVersion(final BluetoothDevice device) {
        handler.post(() -> {
            Intent intent = new Intent(context, OfficialService.class);
            intent.setAction("com.tallelor.ble.action.firmwareversion");
            if (device != null) {
                intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
            }
            ServiceUtils.Companion.startService(context, intent);
        });
    }

    /**
     * Static, so it works without an instance or start. A null context is checked inside the new
     * thread and the call quietly does nothing. Results arrive as ondiscovery broadcasts and reach
     * onDeviceDiscovered.
     */
    public static void requestDiscoverDevices(final Context context) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                if(Log.isLoggable(LOG_TAG, Log.VERBOSE)) Log.v(LOG_TAG, "requestDiscoverDevices()");
                if (context == null) {
                    return;
                }
                Intent intent = new Intent(context, OfficialService.class);
                intent.setAction("com.tallelor.ble.action.discoverdevices");
                ServiceUtils.Companion.startService(context, intent);
            }
        };
        thread.start();
    }

    /**
     * Unlike requestDiscoverDevices, this path has no null-context check.
     */
    public static void requestCancelDiscoverDevices(final Context context) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                Intent intent = new Intent(context, OfficialService.class);
                intent.setAction("com.tallelor.ble.action.canceldiscovery");
                ServiceUtils.Companion.startService(context, intent);
            }
        };
        thread.start();
    }

    public static void requestSetLinkLossAlertDuration(final Context context, final BluetoothDevice device, final int alertDuration) {
        Thread thread = new Thread(() -> {
            Intent intent = new Intent(context, OfficialService.class);
            intent.setAction("com.tallelor.ble.action.devicelinkloss");
            intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
            // The duration travels under the same ringlevel extra key that alert-level requests
            // use; the devicelinkloss action tells the two apart.
            intent.putExtra("com.tallelor.ble.extra.ringlevel", alertDuration);
            ServiceUtils.Companion.startService(context, intent);
        });
        thread.start();
    }

    /**
     * Asks the service to set the Link Loss Alert duration value on the Trackr.
     *
     * @param device the device to set the duration on
     * @param duration the link loss alert duration
     */
    public void requestSetLinkLossAlertDuration(final BluetoothDevice device, final int duration) {
        // Uses the context stored by start, but runs on a new thread rather than the handler.
        requestSetLinkLossAlertDuration(context, device, duration);
    }

    public void requestUserRequestedLinkLossAlertDurationRead(final BluetoothDevice device) {
        handler.post(() -> {
            Intent intent = new Intent(context, OfficialService.class);
            intent.setAction("com.tallelor.ble.action.readdevicelinkloss");
            intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
            ServiceUtils.Companion.startService(context, intent);
        });
    }

    public void requestEnablePremiumFeature(final BluetoothDevice device, final byte[] toggleValue) {
        requestEnablePremiumFeature(context, device, toggleValue);
    }

    /**
     * Unlike the other requests, this goes out through TrackrApp.sendLocalBroadcast instead of
     * starting the service, so it reaches whichever local receiver is registered for the
     * devicepremiumfeatures action.
     */
    private static void requestEnablePremiumFeature(final Context context, final BluetoothDevice device, final byte[] toggleValue) {
        Thread thread = new Thread(() -> {
            Intent intent = new Intent(context, OfficialService.class);
            intent.setAction("com.tallelor.ble.action.devicepremiumfeatures");
            intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
            intent.putExtra("com.tallelor.ble.extra.togglevalue", toggleValue);
            TrackrApp.sendLocalBroadcast(intent);
        });
        thread.start();
    }

    /**
     * An inner class, so each onReceive reads the enclosing client's current listener field.
     */
    private class OfficialServiceReceiver extends BroadcastReceiver {

        /**
         * Guarded by the synchronized register and unregister, so the receiver is never registered
         * twice.
         */
        private boolean isRegistered = false;

        public synchronized void register() {
            if (!isRegistered) {
                isRegistered = true;
                // Eight actions are listed; each one has a case in onReceive, and actions outside
                // this set never reach it.
                IntentFilter filter = new IntentFilter();
                filter.addAction("com.tallelor.ble.action.connectionstateupdate");
                filter.addAction("com.tallelor.ble.action.devicedisconnected");
                filter.addAction("com.tallelor.ble.action.ondiscovery");
                filter.addAction("com.tallelor.ble.action.successfulconnection");
                filter.addAction("com.tallelor.ble.action.devicerssiupdate");
                filter.addAction("com.tallelor.ble.action.batteryupdate");
                filter.addAction("com.tallelor.ble.action.alertupdate");
                filter.addAction("com.tallelor.ble.action.onfirmwareversionread");
                TrackrApp.registerLocalReceiver(this, filter);
            }
        }

        public synchronized void unregister() {
            if (isRegistered) {
                isRegistered = false;
                TrackrApp.unregisterLocalReceiver(this);
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // A null intent or a null action is ignored without a callback.
            if (intent != null) {
                String action = intent.getAction();
                if (action != null) {
                    switch (action) {
                        case "com.tallelor.ble.action.connectionstateupdate":
                            if (listener != null) {
                                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                                // If the state extra is missing, the default is DISCONNECTED's
                                // int, so fromInt yields DISCONNECTED.
                                TrackrConnectionState connectionState = TrackrConnectionState.fromInt(intent.getIntExtra("com.tallelor.ble.extra.connectionstate", TrackrConnectionState.DISCONNECTED.getInt()));
                                listener.onConnectionStateUpdate(device, connectionState);
                            }
                            break;
                        case "com.tallelor.ble.action.devicedisconnected":
                            if (listener != null) {
                                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                                // One disconnect broadcast produces two callbacks in this order,
                                // so a listener that tracks state only through
                                // onConnectionStateUpdate still sees the disconnect.
                                listener.onDisconnected(device);
                                listener.onConnectionStateUpdate(device, TrackrConnectionState.DISCONNECTED);
                            }
                            break;
                        case "com.tallelor.ble.action.ondiscovery":
                            if (listener != null) {
                                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                                // A missing RSSI extra arrives as 0.
                                int deviceRssi = intent.getIntExtra("com.tallelor.ble.extra.deviceRssi", 0);
                                AdvertisingResponse advertisingResponse = intent.getParcelableExtra("com.tallelor.ble.extra.advertisingResponse");
                                listener.onDeviceDiscovered(device, deviceRssi, advertisingResponse);
                            }
                            break;
                        case "com.tallelor.ble.action.successfulconnection":
                            if (listener != null) {
                                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                                listener.onConnected(device);
                            }
                            break;
                        case "com.tallelor.ble.action.devicerssiupdate":
                            if (listener != null) {
                                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                                int rssiValue = intent.getIntExtra("com.tallelor.ble.extra.deviceRssi", 0);
                                // 0 is the default used for a missing extra, so it is treated as
                                // absent: with no extra the value is 0 and only a warning is
                                // logged, while a reading such as -60 is forwarded.
                                if (rssiValue != 0) {
                                    listener.onRssiUpdate(device, rssiValue);
                                } else if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                                    Log.w(LOG_TAG, "MESSAGE_RSSI_UPDATE received but null rssiValue.");
                                }
                            }
                            break;
                        case "com.tallelor.ble.action.batteryupdate":
                            if (listener != null) {
                                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                                // A missing level is passed on as -1, so the listener must handle
                                // -1 as well as real levels.
                                int value = intent.getIntExtra("com.tallelor.ble.extra.devicebatterylevel", -1);
                                listener.onBatteryUpdate(device, value);
                            }
                            break;
                        case "com.tallelor.ble.action.alertupdate":
                            if (listener != null) {
                                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                                // A missing ring level is passed on as 0.
                                int ringLevel = intent.getIntExtra("com.tallelor.ble.extra.ringlevel", 0);
                                listener.onAlertUpdate(device, ringLevel);
                            }
                            break;
                        case "com.tallelor.ble.action.onfirmwareversionread":
                            if (listener != null) {
                                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                                // Null when the extra is missing, and forwarded as null.
                                String value = intent.getStringExtra("com.tallelor.ble.extra.fwversion");
                                listener.onReceiveFwVersion(device, value);
                            }
                    }
                }
            }
        }
    }
}
