/*
 * Runs as a foreground Android service that keeps Bluetooth LE connections to a set of tracker
 * devices, scans for them, and hosts a local GATT server through TrackrServerManager. Requests
 * arrive as intents, through onStartCommand or a local broadcast receiver, and are posted to a
 * low-priority HandlerThread. There handleIntent sends each one to that device's
 * TrackrGattManager, which is kept in mBleManagers and keyed by BluetoothDevice. mManagedDevices
 * lists the devices the service keeps trying to reconnect. Results come back through the
 * TrackrServerManagerCallbacks methods, which turn them into local broadcasts that use the
 * ACTION_ON_* actions and EXTRA_* keys. Listeners for adapter on/off, location services and app
 * foreground state decide when the server opens, when scanning is allowed and how often foreground
 * scans repeat; onCreate must run first so the handler, listeners and maps exist before any of
 * these fire.
 */
package com.tallelor.ble.official;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Process;

import com.tallelor.ble.R;
import com.tallelor.ble.base.AlertLevels;
import com.tallelor.ble.base.UUIDS;
import com.tallelor.ble.gap.AdvertisingResponse;
import com.tallelor.ble.trackr.TrackrConnectionState;
import com.tallelor.ble.trackr.TrackrGattManager;
import com.tallelor.ble.trackr.TrackrServerManager;
import com.tallelor.ble.trackr.TrackrServerManagerCallbacks;
import com.tallelor.common.LocationStateListener;
import com.tallelor.common.Log;
import com.tallelor.common.NotificationUtility;
import com.tallelor.common.PermissionChecker;
import com.tallelor.common.TrackrApp;
import com.tallelor.common.TrackrLifeCycleCallbacks;
import com.tallelor.common.utilities.BaseForegroundService;
import com.tallelor.utility.BleUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * Each implemented interface feeds one group of callbacks below: GATT manager and server events,
 * location service changes, app foreground/background changes, and adapter on/off changes.
 */
public class OfficialService
        extends BaseForegroundService
        implements TrackrServerManagerCallbacks,
        LocationStateListener.LocationServiceListener,
        TrackrLifeCycleCallbacks.Listener,
        BluetoothStateListener.BluetoothAdapterListener {

    /**
     * Also used as the name of the background HandlerThread created in getBackgroundHandler.
     */
    public static final String LOG_TAG = "OfficialGatt";

    /**
     * Actions that handleIntent accepts. Every action except the two discovery actions needs a
     * valid BluetoothDevice.EXTRA_DEVICE, or it is dropped. ACTION_ENABLE_PREMIUM_FEATURES is also
     * accepted as a local broadcast.
     */
    public static final String ACTION_DISCOVER_DEVICES = "com.tallelor.ble.action.discoverdevices",
                               ACTION_CANCEL_DISCOVERY = "com.tallelor.ble.action.canceldiscovery",
                               ACTION_SET_ALERT_LEVEL = "com.tallelor.ble.action.ringdevice",
                               ACTION_ENABLE_PREMIUM_FEATURES = "com.tallelor.ble.action.devicepremiumfeatures",
                               ACTION_CONNECT_TO_DEVICE = "com.tallelor.ble.action.connecttodevicewithdevice",
                               ACTION_DISCONNECT_AND_REMOVE_DEVICE = "com.tallelor.ble.action.disconnectandremovedevice",
                               ACTION_GET_CONNECTION_STATE = "com.tallelor.ble.action.requestconnectionstate",
                               ACTION_GET_FIRMWARE_VERSION = "com.tallelor.ble.action.firmwareversion",
                               ACTION_REQUEST_BATTERY_LEVEL = "com.tallelor.ble.action.batterylevel",
                               ACTION_SET_LINK_LOSS_LEVEL = "com.tallelor.ble.action.devicelinkloss",
                               ACTION_READ_LINK_LOSS_LEVEL = "com.tallelor.ble.action.readdevicelinkloss",
                               ACTION_GET_RSSI = "com.tallelor.ble.action.readrssi",
                               ACTION_GET_ALERT_LEVEL = "com.tallelor.ble.action.readalert";

    /**
     * Actions of the local broadcasts this service sends. ACTION_ON_DISCONNECTED marks a link
     * loss, where the device stays managed. ACTION_ON_DISCONNECTED_FINAL follows the device's
     * removal in onDeviceDisconnected.
     */
    public static final String ACTION_ON_SERVER_WRITE_REPORT = "com.tallelor.ble.serverwrite",
                               ACTION_ON_CONNECTING = "com.tallelor.ble.action.connecting",
                               ACTION_ON_CONNECTED = "com.tallelor.ble.action.successfulconnection",
                               ACTION_ON_DISCONNECTED = "com.tallelor.ble.action.devicedisconnected",
                               ACTION_ON_DISCONNECTED_FINAL = "com.tallelor.ble.action.devicedisconnected.final",
                               ACTION_ON_DISCOVERY = "com.tallelor.ble.action.ondiscovery",
                               ACTION_ON_CONNECTION_STATE_UPDATE = "com.tallelor.ble.action.connectionstateupdate",
                               ACTION_ON_RSSI_UPDATE = "com.tallelor.ble.action.devicerssiupdate",
                               ACTION_ON_BATTERY_UPDATE = "com.tallelor.ble.action.batteryupdate",
                               ACTION_ON_FIRMWARE_VERSION = "com.tallelor.ble.action.onfirmwareversionread",
                               ACTION_ON_ALERT_LEVEL_UPDATE = "com.tallelor.ble.action.alertupdate";

    /**
     * Values carried in EXTRA_ALERT_LEVEL. setAlertLevelValue acts only on ALERT_LEVEL_OFF and
     * ALERT_LEVEL_CONTINUOUS; ALERT_LEVEL_3 and ALERT_LEVEL_DISCONNECTED lead to no write there.
     * For link loss the level is passed on unchanged.
     */
    public static final int ALERT_LEVEL_OFF = 0,
                            ALERT_LEVEL_3 = 1,
                            ALERT_LEVEL_CONTINUOUS = 2,
                            ALERT_LEVEL_DISCONNECTED = 3;

    /**
     * EXTRA_WRITE_VALUE carries an alert byte widened to int. EXTRA_CONNECTION_STATE carries
     * TrackrConnectionState.getInt() rather than the enum itself.
     */
    public static final String EXTRA_ALERT_LEVEL = "com.tallelor.ble.extra.ringlevel",
                               EXTRA_WRITE_VALUE = "com.tallelor.ble.extra.alertlevel",
                               EXTRA_CHARACTERISTIC_UUID = "com.tallelor.ble.extra.characteristicuuid",
                               EXTRA_HASH_VALUE = "com.tallelor.ble.extra.togglevalue",
                               EXTRA_DISCONNECT_VALUE = "com.tallelor.ble.extra.disconnectvalue",
                               EXTRA_BLE_ERROR = "com.tallelor.ble.extra.bleerror",
                               EXTRA_CONNECTION_STATE = "com.tallelor.ble.extra.connectionstate",
                               EXTRA_DEVICE_RSSI = "com.tallelor.ble.extra.deviceRssi",
                               EXTRA_DEVICE_BATTERY_LEVEL = "com.tallelor.ble.extra.devicebatterylevel",
                               EXTRA_FW_VERSION = "com.tallelor.ble.extra.fwversion",
                               EXTRA_ADVERTISING_RESPONSE = "com.tallelor.ble.extra.advertisingResponse",
                               EXTRA_SERVICE_UUID = "com.tallelor.ble.extra.serviceuuid";

    /**
     * With a value of 1, onBluetoothAdapterTurnedOn tries to open the server at most twice: the
     * first attempt, then one retry 2 s after a failure.
     */
    private static final int MAX_GATT_SERVER_CONNECT_ATTEMPTS = 1;

    /**
     * Set only by the adapter on/off callbacks. It gates scanning, server checks and the delayed
     * connect pass.
     */
    private boolean isBluetoothEnabled;
    /**
     * Becomes true only 5.5 s after an attempt to open the server ends. Until then connectToDevice
     * only records the device and its manager, and connectAfterBluetoothEnabled connects it later.
     * It is cleared on adapter off and on service stop.
     */
    private boolean isConnectingAllowed;

    /**
     * Reset to 0 each time the adapter turns on, so every power-on gets the full retry budget.
     */
    private int gattServerConnectionAttempts;

    /**
     * Null means not registered. onServiceCreated registers the receiver only when this is null,
     * and onServiceStopped unregisters it and sets it back to null.
     */
    private BroadcastReceiver localBroadcastReceiver;

    /**
     * Created in onServiceCreated or ensureGattServerIsRunning, and set to null in
     * onServiceStopped. Callbacks such as onDeviceDisconnected dereference it without a null
     * check.
     */
    private TrackrServerManager mServerManager;
    /**
     * Null before onServiceCreated and after onServiceStopped. connectToDevice and onDiscovered
     * check for null; getBleManager, disconnect and the other lookups assume it exists.
     */
    private HashMap<BluetoothDevice, TrackrGattManager> mBleManagers;
    /**
     * Devices to keep connected. A device can still have a manager in mBleManagers after leaving
     * this list: disconnect removes only the list entry, and the manager stays until
     * onDeviceDisconnected removes and closes it.
     */
    private List<BluetoothDevice> mManagedDevices;

    private final LocationStateListener locationStateListener = new LocationStateListener(this);
    private final BluetoothStateListener bluetoothStateListener = new BluetoothStateListener(this);
    private final DeviceDiscoverer deviceDiscoverer = DeviceDiscoverer.getInstance(this);
    private final OfficialServiceInstrumentation instrumentation = new OfficialServiceInstrumentation(this);
    /**
     * Created lazily by getBackgroundHandler. onDestroy quits its looper and clears it.
     */
    private Handler backgroundHandler;

    /**
     * Both tasks are kept in fields because removeCallbacks matches by instance. A method
     * reference evaluated again is not guaranteed to be the same object, so rebuilding it would
     * leave scheduled scans impossible to cancel.
     */
    private Runnable mStopScanTask;
    private Runnable startScanTask;
    /**
     * Counts scans started while the app is in the foreground. onBecameForeground resets it, and
     * cancelDiscoverDevices reads it to choose the delay before the next scan.
     */
    private int scanCountSinceBecameForeground;

    private static final boolean SHOULD_REQUEST_ENABLE_BLUETOOTH = false;
    private BluetoothEnableRequester bluetoothEnableRequester = null;

    /**
     * mBleManagers stays null here; onServiceCreated creates it once the service is running.
     */
    public OfficialService() {
        mBleManagers = null;
        mManagedDevices = new ArrayList<>();
        mStopScanTask = this::cancelDiscoverDevices;
        startScanTask = this::discoverDevices;
    }

    @Override
    public synchronized void onCreate() {
        super.onCreate();

        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "onCreate()");
        }

        // Create a (low priority) background handler thread here
        backgroundHandler = getBackgroundHandler();

        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Without an adapter the service posts a notification and stops itself. It returns before
        // any listener is registered or onServiceCreated runs.
        if(adapter == null) {
            NotificationUtility.postNotification(
                    getApplicationContext(),
                    NotificationUtility.NotificationId.BLUETOOTH_REQUIRED,
                    getString(R.string.bluetooth_is_required),
                    getString(R.string.Trackr_does_not_support_devices_without_bluetooth),
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    0
            );
            stopSelf();
            return;
        }

        TrackrLifeCycleCallbacks.Companion.get().addListener(this);
        // The current foreground state is read now, because cancelDiscoverDevices relies on
        // isForeground before any lifecycle callback has arrived.
        isForeground = TrackrLifeCycleCallbacks.Companion.get().isForeground();

        bluetoothStateListener.register(this);
        locationStateListener.register(this);
        instrumentation.start();

        // Manually trigger service startup callback and the adapter state callback
        onServiceCreated();
        if (adapter.isEnabled()) {
            onBluetoothAdapterTurnedOn();
        } else {
            onBluetoothAdapterTurnedOff();
        }
    }

    /**
     * Unregisters listeners and tears down devices and the server first. Then it drops every
     * pending handler task, including scheduled scans, stop tasks and the delayed connect, before
     * quitting the looper.
     */
    @Override
    public synchronized void onDestroy() {
        TrackrLifeCycleCallbacks.Companion.get().removeListener(this);

        bluetoothStateListener.unregister(this);
        locationStateListener.unregister(this);
        instrumentation.stop();
        onServiceStopped();

        if(backgroundHandler != null) {
            backgroundHandler.removeCallbacksAndMessages(null);
            backgroundHandler.getLooper().quit();
        }
        backgroundHandler = null;

        if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
            Log.v(LOG_TAG, "onDestroy()");
        }

        super.onDestroy();
    }

    /**
     * Starts the HandlerThread on the first call and returns the same handler afterwards. After
     * onDestroy clears the field, a later call would start a new thread.
     */
    protected Handler getBackgroundHandler() {
        if (backgroundHandler == null) {
            HandlerThread thread = new HandlerThread(LOG_TAG, Process.THREAD_PRIORITY_BACKGROUND);
            thread.start();
            backgroundHandler = new Handler(thread.getLooper());
        }
        return backgroundHandler;
    }

    /**
     * Safe to call repeatedly, since each piece is created only when missing. onStartCommand calls
     * it on every start, and the receiver is registered only once.
     */
    protected void onServiceCreated() {
        // map of ble managers, one per managed device
        if (mBleManagers == null) {
            mBleManagers = new HashMap<>();
        }

        if (mServerManager == null) {
            mServerManager = new TrackrServerManager(this);
        }

        if (localBroadcastReceiver == null) {
            // Receiver for premium features enablement
            localBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if(intent != null && intent.getAction() != null) {
                        Log.d(LOG_TAG, "[Broadcast] Action received: " + intent.getAction());
                        // Broadcasts take the same path as started intents: handleIntent, running
                        // on the background thread.
                        getBackgroundHandler().post(() -> handleIntent(intent));
                    }
                }
            };
            TrackrApp.registerLocalReceiver(localBroadcastReceiver, new IntentFilter(ACTION_ENABLE_PREMIUM_FEATURES));
        }
    }

    /**
     * Removing the app's task stops the service as well.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        stopSelf();
    }

    /**
     * The order matters. Discovery stops first, then each manager is marked for shutdown and
     * closed, then server connections are cancelled and the server is closed, and only then are
     * the collections cleared.
     */
    protected void onServiceStopped() {
        TrackrApp.unregisterLocalReceiver(localBroadcastReceiver);
        localBroadcastReceiver = null;

        deviceDiscoverer.stop(true);

        // cleanly disconnect from device(s)
        for(TrackrGattManager gattManager : mBleManagers.values()) {
            // The shutdown flag is set before close, so the manager can tell a requested close
            // from a connection loss.
            gattManager.setShutdownRequested();
            gattManager.close();
        }

        disconnectAllDevicesFromGattServer(true);

        mBleManagers.clear();
        mManagedDevices.clear();

        // With the map null, connectToDevice logs a warning and ignores requests until
        // onServiceCreated builds a new map.
        mBleManagers = null;
        mManagedDevices = new ArrayList<>();
        isConnectingAllowed = false;

        mServerManager = null;

        Log.d(LOG_TAG, "Service destroyed");
    }

    /**
     * The service is only started, never bound; all requests arrive as intents.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * onServiceCreated runs again so the state exists on each start. START_STICKY lets the system
     * restart the service with a null intent, which handleIntent ignores.
     */
    @Override
    public synchronized int onStartCommand(Intent intent, int flags, int startId) {
        onServiceCreated();
        getBackgroundHandler().post(() -> handleIntent(intent));
        return START_STICKY;
    }

    /**
     * Runs on the background thread and holds the service lock. Unknown actions and a null intent
     * or action are ignored; a missing or invalid device extra drops the request, sometimes with a
     * warning.
     */
    synchronized void handleIntent(Intent intent) {
        if(intent != null) {
            String action = intent.getAction();
            if(action != null) {
                BluetoothDevice extraDevice;
                switch (action) {
                    case ACTION_DISCOVER_DEVICES:
                        discoverDevices();
                        break;
                    case ACTION_CANCEL_DISCOVERY:
                        cancelDiscoverDevices();
                        break;
                    case ACTION_CONNECT_TO_DEVICE:
                        extraDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        if(BleUtils.isBluetoothDeviceValid(extraDevice)) {
                            connectToDevice(extraDevice);
                        }
                        break;
                    case ACTION_GET_CONNECTION_STATE:
                        extraDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        if(BleUtils.isBluetoothDeviceValid(extraDevice)) {
                            TrackrConnectionState connectionState = getConnectionState(extraDevice);
                            if (connectionState != null) {
                                broadcastConnectionState(extraDevice, connectionState);
                            }
                        }
                        break;
                    case ACTION_GET_FIRMWARE_VERSION:
                        extraDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        if(BleUtils.isBluetoothDeviceValid(extraDevice)) {
                            readFirmwareVersion(extraDevice);
                        } else {
                            Log.w(LOG_TAG, "ACTION_GET_FIRMWARE_VERSION sent without EXTRA_DEVICE");
                        }
                        break;
                    case ACTION_REQUEST_BATTERY_LEVEL:
                        extraDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        if(BleUtils.isBluetoothDeviceValid(extraDevice)) {
                            readBatteryLevel(extraDevice);
                        } else {
                            Log.w(LOG_TAG, "ACTION_REQUEST_BATTERY_LEVEL sent without EXTRA_DEVICE");
                        }
                        break;
                    case ACTION_SET_LINK_LOSS_LEVEL:
                        extraDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        if(BleUtils.isBluetoothDeviceValid(extraDevice) && intent.hasExtra(EXTRA_ALERT_LEVEL)) {
                            // The default is never used, because hasExtra was checked just before.
                            int level = intent.getIntExtra(EXTRA_ALERT_LEVEL, ALERT_LEVEL_OFF);
                            specifyLinkLoss(extraDevice, level);
                        } else {
                            Log.w(LOG_TAG,"ACTION_SET_LINK_LOSS_LEVEL sent without EXTRA_DEVICE or EXTRA_RING_LEVEL");
                        }
                        break;
                    case ACTION_READ_LINK_LOSS_LEVEL:
                        extraDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        if(BleUtils.isBluetoothDeviceValid(extraDevice)) {
                            readLinkLoss(extraDevice);
                        } else {
                            Log.w(LOG_TAG, "ACTION_READ_LINK_LOSS_LEVEL sent without EXTRA_DEVICE");
                        }
                        break;
                    case ACTION_GET_RSSI:
                        // A missing extra gives null, which getRemoteRssi rejects quietly.
                        extraDevice = intent.hasExtra(BluetoothDevice.EXTRA_DEVICE) ?
                                intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE) : null;
                        getRemoteRssi(extraDevice);
                        break;
                    case ACTION_SET_ALERT_LEVEL:
                        extraDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        if(BleUtils.isBluetoothDeviceValid(extraDevice) && intent.hasExtra(EXTRA_ALERT_LEVEL)) {
                            int level = intent.getIntExtra(EXTRA_ALERT_LEVEL, ALERT_LEVEL_OFF);
                            setAlertLevelValue(extraDevice, level);
                        } else {
                            Log.w(LOG_TAG, "ACTION_SET_ALERT_LEVEL sent without EXTRA_DEVICE or EXTRA_RING_LEVEL");
                        }
                        break;
                    case ACTION_ENABLE_PREMIUM_FEATURES:
                        extraDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        if(BleUtils.isBluetoothDeviceValid(extraDevice) && intent.hasExtra(EXTRA_HASH_VALUE)) {
                            byte[] value = intent.getByteArrayExtra(EXTRA_HASH_VALUE);
                            enablePremiumFeatures(extraDevice, value);
                        } else {
                            Log.w(LOG_TAG, "ACTION_ENABLE_PREMIUM_FEATURES sent without EXTRA_DEVICE or EXTRA_HASH_VALUE");
                        }
                        break;
                    case ACTION_GET_ALERT_LEVEL:
                        extraDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        // Unlike the read requests below, this one does not check
                        // isTrackrConnected before reading.
                        if(BleUtils.isBluetoothDeviceValid(extraDevice) && getBleManager(extraDevice) != null) {
                            getBleManager(extraDevice).readAlertLevel();
                        }
                        break;
                    case ACTION_DISCONNECT_AND_REMOVE_DEVICE:
                        extraDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        // Without the extra this is false, so the manager is disconnected without
                        // a reset.
                        boolean cleanDisconnect = intent.getBooleanExtra(EXTRA_DISCONNECT_VALUE, false);
                        if(BleUtils.isBluetoothDeviceValid(extraDevice)) {
                            disconnect(extraDevice, cleanDisconnect);
                        } else {
                            Log.w(LOG_TAG, "ACTION_DISCONNECT_AND_REMOVE_DEVICE sent without EXTRA_DEVICE");
                        }
                        break;
                }
            }
        }
    }

    /**
     * Opens the gatt server (retrying once on failure), then starts device discovery and
     * attempts to connect with devices which were previously managed.
     */
    @Override
    public void onBluetoothAdapterTurnedOn() {

        isBluetoothEnabled = true;
        gattServerConnectionAttempts = 0;
        // The open attempt runs on the background thread. retryTask holds this Runnable so the
        // failure callback can post the same attempt again.
        getBackgroundHandler().post(new Runnable() {
            @Override
            public void run() {
                final Runnable retryTask = this;
                mServerManager.openGattServer(OfficialService.this, new TrackrServerManager.OnServerOpenCallback() {
                    @Override
                    public void onGattServerOpen() {
                        Log.d(LOG_TAG, "Gatt Server initialization successful");

                        discoverDevices();

                        // Waits 5.5 s after the scan starts before allowing connections. If the
                        // adapter turned off in that time, connecting stays disabled.
                        getBackgroundHandler().postDelayed(() -> {
                            if (!isBluetoothEnabled) return;
                            isConnectingAllowed = true;
                            connectAfterBluetoothEnabled();
                        }, 5500L);
                    }

                    @Override
                    public void onGattServerFailed(int errorCode) {
                        mServerManager.closeGattServer();

                        // Trace: the first failure finds attempts at 0, which is below 1, so
                        // attempts becomes 1 and a retry runs in 2 s. A second failure finds 1,
                        // which is not below 1, so the service goes on without a server and still
                        // scans and connects after 5.5 s.
                        if (gattServerConnectionAttempts < MAX_GATT_SERVER_CONNECT_ATTEMPTS) {
                            gattServerConnectionAttempts++;
                            getBackgroundHandler().postDelayed(retryTask, 2000L);
                        } else {
                            discoverDevices();

                           getBackgroundHandler().postDelayed(() -> {
                                if (!isBluetoothEnabled) return;
                                isConnectingAllowed = true;
                                connectAfterBluetoothEnabled();
                            }, 5500L);
                        }
                    }
                });
            }
        });
    }


    /**
     * This method is called if the bluetooth adapter is turned off regardless of prior states.
     */
    @Override
    public void onBluetoothAdapterTurnedOff() {
        // Acts only on a change from enabled. A repeated or initial off event with the flag
        // already false does nothing.
        if (isBluetoothEnabled) {
            isBluetoothEnabled = false;
            isConnectingAllowed = false;

            deviceDiscoverer.stop(true);

            for (TrackrGattManager gattManager : mBleManagers.values()) {
                if (gattManager != null) gattManager.onBluetoothDisabled();
            }

            disconnectAllDevicesFromGattServer(true);
        }
    }

    /**
     * Builds the connection order so that direct managers come before the rest. Example: managed
     * list [A indirect, B direct, C direct] gives the queue C, B, A, since each direct device is
     * pushed to the front. Devices without a manager are skipped.
     */
    protected void connectAfterBluetoothEnabled() {

        // Connect to direct devices first
        Deque<BluetoothDevice> connectionQueue = new LinkedList<>();

        for (BluetoothDevice btDevice : getManagedDevices()) {
            if (!BleUtils.isBluetoothDeviceValid(btDevice)) {
                Log.w(LOG_TAG, "connectAfterBluetoothEnabled called on device, " + btDevice + ", which is either null or has empty address.");
                continue;
            }

            TrackrGattManager gattManager = getBleManager(btDevice);

            if (gattManager != null) {
                if (gattManager.isDirect()) {
                    connectionQueue.addFirst(btDevice);
                } else {
                    connectionQueue.addLast(btDevice);
                }
            }
        }

        for (BluetoothDevice btDevice : connectionQueue) {
            TrackrGattManager gattManager = mBleManagers.get(btDevice);

            if (gattManager != null) {
                // Managers that are not connected are told the adapter is back before connect is
                // called. Connected managers still get connect.
                if(!gattManager.isConnected()) {
                    gattManager.onBluetoothEnabled();
                }

                gattManager.connect(btDevice);
            }
        }
    }


    public synchronized void disconnectAllDevicesFromGattServer(boolean closeGattServer) {
        if (mServerManager == null) {
            return;
        }

        for (BluetoothDevice btDevice : mManagedDevices) {
            if (!BleUtils.isBluetoothDeviceValid(btDevice)) {
                Log.w(LOG_TAG, "disconnectAllDevicesFromGattServer called on device, " + btDevice + ", which is either null or has empty address.");
            }
            mServerManager.cancelConnection(btDevice);
        }
        // Both callers in this class pass true, so the server is closed after every per-device
        // connection is cancelled.
        if (closeGattServer) mServerManager.closeGattServer();
    }

    /**
     * Three cases: no manager, so create one and open; not ready or no callback set, so close and
     * reopen; anything else is treated as running. Only acts while Bluetooth is enabled.
     */
    public synchronized void ensureGattServerIsRunning() {
        if (isBluetoothEnabled) {
            if (mServerManager == null) {
                Log.v(LOG_TAG, "ensureGattServerIsRunning() - it was null so it was NOT running.");
                mServerManager = new TrackrServerManager(this);

                // A failed open closes the new manager but keeps the instance. A later call then
                // reaches the readiness check instead of creating yet another manager.
                mServerManager.openGattServer(this, new TrackrServerManager.OnServerOpenCallback() {
                    @Override
                    public void onGattServerOpen() {
                        Log.d(LOG_TAG, "Opened Gatt Server after detecting it was NULL");
                    }

                    @Override
                    public void onGattServerFailed(int errorCode) {
                        mServerManager.closeGattServer();
                    }
                });

            } else if (!mServerManager.isServerReady() || !mServerManager.wasCallbackSet()) {
                Log.v(LOG_TAG, "ensureGattServerIsRunning() - it was " +
                        (!mServerManager.isServerReady() ? "NOT running." : "did NOT have its callback set correctly.")
                );

                mServerManager.closeGattServer();

                if (isBluetoothEnabled) {

                    mServerManager.openGattServer(this, new TrackrServerManager.OnServerOpenCallback() {
                        @Override
                        public void onGattServerOpen() {
                            Log.d(LOG_TAG, "Opened Gatt Server after detecting it was NOT running.");
                        }

                        @Override
                        public void onGattServerFailed(int errorCode) {
                            mServerManager.closeGattServer();
                        }
                    });
                }

            } else {
                Log.d(LOG_TAG, "ensureGatServerIsRunning() - is running.");
            }
        }
    }

    /**
     * Must only be called while mBleManagers exists, between onServiceCreated and
     * onServiceStopped; it returns null for a device that has no manager.
     */
    protected TrackrGattManager getBleManager(BluetoothDevice btDevice) {
        return mBleManagers.get(btDevice);
    }

    /**
     * The returned view is backed by the live list rather than a copy. Callers see later adds and
     * removes but cannot change the list through it.
     */
    protected List<BluetoothDevice> getManagedDevices() {
        return Collections.unmodifiableList(mManagedDevices);
    }

    /**
     * Creates a new {@link TrackrGattManager} that will handle communication with a
     * Trackr device with the given BLE address.
     *
     * @param address the Trackr device's Bluetooth address, e.g. "01:23:45:67:89:AB"
     * @return a {@link TrackrGattManager}
     */
    protected TrackrGattManager initializeManager(String address) {

        return new TrackrGattManager(this, address);
    }

    /**
     * This method takes a BluetoothDevice and connects using the Official Gatt.
     */
    synchronized void connectToDevice(BluetoothDevice device) {

        if (!BleUtils.isBluetoothDeviceValid(device)) {
            Log.w(LOG_TAG, "connectToDevice called on device, " + device + ", which is either null or has empty address.");
            return;
        }

        // Checked after validation so that a connect request after onServiceStopped is logged and
        // dropped.
        if (mBleManagers != null) {
            // always add device to managed devices because connecting may not be allowed yet
            Log.d(LOG_TAG, "connectToDevice(" + device.getAddress() + ")");

            // A device already managed returns at once. A repeated connect request therefore does
            // not retry a connection that is stalled.
            if (mManagedDevices.contains(device)) return;
            mManagedDevices.add(device);

            // reuse current ble manager if possible
            TrackrGattManager gattManager = mBleManagers.get(device);
            // A manager can exist for an unmanaged device after disconnect has removed the list
            // entry but onDeviceDisconnected has not yet run. That manager is reused, with the
            // callbacks it already has.
            if (gattManager != null) {
                if (isConnectingAllowed) {
                    gattManager.connect(device);
                }
            } else {
                // create a new manager, if needed
                gattManager = initializeManager(device.getAddress());
                mBleManagers.put(device, gattManager);

                // Callbacks are set before the first connect so that every state change reaches
                // this service.
                gattManager.setGattCallbacks(this);
                if (isConnectingAllowed) {
                    gattManager.connect(device);
                }
            }

        } else {
            Log.w(LOG_TAG, "connectToDeviceCalled, but managers are null");
        }
    }

    /**
     * This runs without the service lock. The manager remains in mBleManagers until its final
     * disconnect callback removes and closes it.
     */
    public void disconnect(BluetoothDevice device, boolean reset) {

        if (!BleUtils.isBluetoothDeviceValid(device)) {
            Log.w(LOG_TAG, "disconnect called on device, " + device + ", which is either null or has empty address.");
            return;
        }

        TrackrGattManager gattManager = mBleManagers.get(device);
        if (gattManager != null) {

            gattManager.setShutdownRequested();
            if (reset) {
                // reset picks resetAndDisconnect over a plain disconnect; in both cases the
                // shutdown flag was set first.
                gattManager.resetAndDisconnect();
            } else {
                gattManager.disconnect();
            }

            mManagedDevices.remove(device);


        } else {
            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                Log.d(LOG_TAG, "removeDevice called on device which is currently not managed: " + device.getAddress());
            }
        }
    }

    /**
     * Returns DISCONNECTED rather than null for an invalid device or one without a manager;
     * otherwise it returns whatever the manager reports.
     */
    private TrackrConnectionState getConnectionState(BluetoothDevice device) {

        if (!BleUtils.isBluetoothDeviceValid(device)) {
            Log.w(LOG_TAG, "getDeviceConnectionState called on device, " + device + ", which is either null or has empty address.");
            return TrackrConnectionState.DISCONNECTED;
        }

        TrackrGattManager gattManager = mBleManagers.get(device);
        if (gattManager == null) {
            if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                Log.w(LOG_TAG, "No manager for device, " + device.getAddress() + ", for which to get the current connection state.");
            }
            return TrackrConnectionState.DISCONNECTED;
        } else {
            return gattManager.getTrackrConnectionState();
        }
    }

    /**
     * Managed devices without a manager in mBleManagers are skipped. Holds the service lock
     * while iterating mManagedDevices.
     */
    protected synchronized List<BluetoothDevice> getConnectedDevices() {
        List<BluetoothDevice> devices = new ArrayList<>();

        for (BluetoothDevice device : mManagedDevices) {
            TrackrGattManager gattManager = mBleManagers.get(device);
            if (gattManager != null && gattManager.isConnected()) devices.add(device);
        }
        return Collections.unmodifiableList(devices);
    }

    /**
     * Starts a scan for Trackr announcements, or extends the ongoing one.
     * The scan is stopped after 5 seconds.
     */
    void discoverDevices() {

        // Permission, location and adapter state are checked before the scan is started or
        // extended.
        if (!isScanningAllowed()) {
            return;
        }

        // An ongoing scan is extended by replacing its pending stop with a fresh 5 s one. Example:
        // a scan starts at t=0 s, another request comes at t=3 s, and the stop moves from t=5 s to
        // t=8 s.
        if (deviceDiscoverer.isDiscovering()) {
            Log.d(LOG_TAG, "Extending ongoing scan...");
            getBackgroundHandler().removeCallbacks(mStopScanTask);
            getBackgroundHandler().postDelayed(mStopScanTask, 5000L);
            return;
        }

        if (!isScanningAllowed()) {
            return;
        }

        Log.d(LOG_TAG, "Starting scan..");
        // The start is posted rather than called, so the discoverer always starts on the
        // background thread.
        getBackgroundHandler().post(deviceDiscoverer::start);

        // Only scans started while the app is in the foreground count toward the back-off in
        // cancelDiscoverDevices.
        if (TrackrLifeCycleCallbacks.Companion.get().isForeground()) {
            scanCountSinceBecameForeground++;
        }

        getBackgroundHandler().postDelayed(mStopScanTask, 5000L);
    }

    void cancelDiscoverDevices() {
        // Returns early if nothing is being scanned. The next foreground scan is therefore
        // scheduled only after a real scan ends.
        if (!deviceDiscoverer.isDiscovering()) return;
        Log.d(LOG_TAG, "Stopping scan...");
        // Any start already pending is removed first, so at most one future scan stays scheduled.
        getBackgroundHandler().removeCallbacks(startScanTask);
        getBackgroundHandler().post(() -> deviceDiscoverer.stop(false));
        getBackgroundHandler().removeCallbacks(mStopScanTask);

        // while in the foreground, schedule the next scan; sooner while some devices are not connected
        if (isScanningAllowed() && isForeground) {
            final int scanDelay;

            // Example: 2 of 3 devices connected after 4 foreground scans gives 35 s, because 4 is
            // not below 3 but is below 6. With every device connected, including the case of zero
            // managed devices where 0 equals 0, the delay is 60 s.
            if (getConnectedDevices().size() == getManagedDevices().size()) {
                scanDelay = 60_000;
            } else if (scanCountSinceBecameForeground < 3) {
                scanDelay = 20_000;
            } else if (scanCountSinceBecameForeground < 6) {
                scanDelay = 35_000;
            } else if (scanCountSinceBecameForeground < 9) {
                scanDelay = 45_000;
            } else {
                scanDelay = 60_000;
            }

            Log.d(LOG_TAG, "Scheduling foreground scan... when getConnectedDevices: " + getConnectedDevices().size() + " and getManagedDevices: " + getManagedDevices().size() + " scanRate: " + (scanDelay / 1000) + "s after " + scanCountSinceBecameForeground + " scan(s) have already occurred");

            getBackgroundHandler().postDelayed(startScanTask, scanDelay);
        }
    }

    private boolean isScanningAllowed() {
        // From API 23 a scan needs location permission and enabled location services. On every
        // version it needs the adapter on.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(!PermissionChecker.isLocationPermissionGranted(this)) {
                Log.d(LOG_TAG, "Scan couldn't be started because Location permissions have not been granted yet");
                return false;
            }

            if(!LocationStateListener.checkLocationServices(this)) {
                Log.d(LOG_TAG, "Scan couldn't be started because Location services are currently disabled");
                return false;
            }
        }

        if(!isBluetoothEnabled) {
            Log.d(LOG_TAG, "Scan couldn't be started because the bluetooth adapter is not enabled");
            return false;
        }

        return true;
    }

    /**
     * Nothing is sent for an invalid device or a null state; otherwise the state is sent as its
     * int value.
     */
    private void broadcastConnectionState(final BluetoothDevice device, TrackrConnectionState connectionState) {

        if (!BleUtils.isBluetoothDeviceValid(device)) {
            Log.w(LOG_TAG, "broadcastConnectionState called on device, " + device + ", which is either null or has empty address.");
            return;
        }

        if (connectionState != null) {
            final Intent intentToSend = new Intent(ACTION_ON_CONNECTION_STATE_UPDATE);

            intentToSend.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
            intentToSend.putExtra(EXTRA_CONNECTION_STATE, connectionState.getInt());
            TrackrApp.sendLocalBroadcast(intentToSend);
        } else {

            if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                Log.w(LOG_TAG, "Connection state for " + device.getAddress() + " is null.  Will not broadcast");
            }
        }
    }

    /**
     * Every valid discovery is broadcast, managed or not. Only a managed device whose manager is
     * not connected is then handed to its manager.
     */
    void onDiscovered(BluetoothDevice device, int rssi, AdvertisingResponse response) {

        if (!BleUtils.isBluetoothDeviceValid(device)) {
            Log.w(LOG_TAG, "onDiscovered called on device, : " + device +
                    " isBluetoothEnabled: " + isBluetoothEnabled);
            return;
        }

        Intent intentToBroadcast = new Intent(ACTION_ON_DISCOVERY);
        intentToBroadcast.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
        intentToBroadcast.putExtra(EXTRA_DEVICE_RSSI, rssi);
        intentToBroadcast.putExtra(EXTRA_ADVERTISING_RESPONSE, response);
        TrackrApp.sendLocalBroadcast(intentToBroadcast);

        if ((mBleManagers != null) && getManagedDevices().contains(device)) {
            TrackrGattManager gattManager = mBleManagers.get(device);

            if (gattManager != null && !gattManager.isConnected()) {
                // The task reads isConnectingAllowed when it runs on the background thread, not
                // when it was posted.
                getBackgroundHandler().post(() -> gattManager.onDiscovered(device, rssi, isConnectingAllowed));
            }
        }
    }

    /**
     * Only OFF, which writes false, and CONTINUOUS, which writes true, reach the device. No
     * connection check is made here; the manager receives the write whatever its state.
     */
    void setAlertLevelValue(BluetoothDevice device, int toggleValue) {
        if (!BleUtils.isBluetoothDeviceValid(device)) {
            return;
        }

        TrackrGattManager gattManager = getBleManager(device);
        if (gattManager != null) {

            if (toggleValue == ALERT_LEVEL_OFF) {
                gattManager.writeImmediateAlert(false);
            }
            if (toggleValue == ALERT_LEVEL_CONTINUOUS) {
                gattManager.writeImmediateAlert(true);
            }
        }
    }

    void getRemoteRssi(BluetoothDevice device) {
        if (!BleUtils.isBluetoothDeviceValid(device)) {
            return;
        }

        TrackrGattManager gattManager = getBleManager(device);
        // With no manager or no Trackr connection the request is dropped without a broadcast. A
        // result arrives later through onReadRemoteRssi.
        if (gattManager != null && gattManager.isTrackrConnected()) {
            gattManager.readRemoteRssi();
        }
    }

    void readFirmwareVersion(BluetoothDevice device) {
        if (!BleUtils.isBluetoothDeviceValid(device)) {
            return;
        }

        TrackrGattManager gattManager = getBleManager(device);
        if (gattManager != null && gattManager.isTrackrConnected()) {
            // The version comes back through onFirmwareValueReceived.
            gattManager.readFirmwareValue();
        }
    }

    void readBatteryLevel(BluetoothDevice device) {
        if (!BleUtils.isBluetoothDeviceValid(device)) {
            return;
        }

        TrackrGattManager gattManager = getBleManager(device);
        if (gattManager != null && gattManager.isTrackrConnected()) {
            // The level comes back through onBatteryValueReceived, where values of 0 or below are
            // not broadcast.
            gattManager.readBatteryLevel();
        }
    }

    void specifyLinkLoss(BluetoothDevice device, int level) {
        if (!BleUtils.isBluetoothDeviceValid(device)) {
            return;
        }

        TrackrGattManager gattManager = getBleManager(device);
        if (gattManager != null && gattManager.isTrackrConnected()) {
            // The level goes to the device unchanged; no range check is made here.
            gattManager.writeLinkLossValue(level);
        }
    }

    void readLinkLoss(BluetoothDevice device) {
        if (!BleUtils.isBluetoothDeviceValid(device)) {
            return;
        }

        TrackrGattManager gattManager = getBleManager(device);
        if (gattManager != null && gattManager.isTrackrConnected()) {
            gattManager.readLinkLossValue();
        }
    }

    void enablePremiumFeatures(BluetoothDevice device, byte[] hashValue) {
        if (!BleUtils.isBluetoothDeviceValid(device)) {
            return;
        }

        TrackrGattManager gm = getBleManager(device);
        if (gm != null && gm.isTrackrConnected()) {
            // The bytes from EXTRA_HASH_VALUE are passed through as received.
            gm.enablePremiumFeatures(hashValue);
        }
    }

    @Override
    public void onAlarmTriggered(BluetoothDevice device) {
        if (!BleUtils.isBluetoothDeviceValid(device)) {
            return;
        }

        if (getBackgroundHandler() != null) {
            getBackgroundHandler().post(() -> {
                Log.d(LOG_TAG, "Immediate alarm START request received for device: " + device.getAddress());

                // Only the first byte of AlertLevels.HIGH_ALERT is sent. The cast to int widens it
                // with its sign kept.
                byte value = AlertLevels.HIGH_ALERT[0];
                Intent intentToSendToSelf = new Intent(ACTION_ON_SERVER_WRITE_REPORT);
                intentToSendToSelf.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intentToSendToSelf.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
                intentToSendToSelf.putExtra(EXTRA_CHARACTERISTIC_UUID, UUIDS.ALERT_LEVEL_CHARACTERISTIC_UUID.toString());
                intentToSendToSelf.putExtra(EXTRA_WRITE_VALUE, (int) value);

                TrackrApp.sendLocalBroadcast(intentToSendToSelf);
            });
        } else {
            Log.w(LOG_TAG, "Write request could not be broadcast.  Null handler.");
        }
    }

    @Override
    public void onAlarmStopped(BluetoothDevice device) {
        if (!BleUtils.isBluetoothDeviceValid(device)) {
            return;
        }

        if (getBackgroundHandler() != null) {
            getBackgroundHandler().post(() -> {
                Log.d(LOG_TAG, "Immediate alarm STOP request received for device: " + device.getAddress());
                // Same report as onAlarmTriggered, but carrying the first byte of
                // AlertLevels.NO_ALERT.
                byte value = AlertLevels.NO_ALERT[0];
                Intent intentToSendToSelf = new Intent(ACTION_ON_SERVER_WRITE_REPORT);
                intentToSendToSelf.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intentToSendToSelf.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
                intentToSendToSelf.putExtra(EXTRA_CHARACTERISTIC_UUID, UUIDS.ALERT_LEVEL_CHARACTERISTIC_UUID.toString());
                intentToSendToSelf.putExtra(EXTRA_WRITE_VALUE, (int) value);

                TrackrApp.sendLocalBroadcast(intentToSendToSelf);
            });
        } else {
            Log.w(LOG_TAG, "Write request could not be broadcast.  Null handler.");
        }
    }

    @Override
    public void onDeviceConnecting(BluetoothDevice device) {
        if (!BleUtils.isBluetoothDeviceValid(device)) {
            return;
        }

        Intent intent = new Intent(ACTION_ON_CONNECTING);
        intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
        TrackrApp.sendLocalBroadcast(intent);
    }

    @Override
    public void onDeviceConnected(BluetoothDevice device) {
        if (!BleUtils.isBluetoothDeviceValid(device)) {
            return;
        }

        Log.v(LOG_TAG, "onDeviceConnected(" + device.getAddress() + ")");
        ensureGattServerIsRunning();
    }

    @Override
    public void onDeviceDisconnecting(BluetoothDevice device) {
        Log.v(LOG_TAG, "onDeviceDisconnecting(" + device.getAddress() + ")");
    }

    /**
     * The final disconnect drops the device from both the managed list and the manager map before
     * broadcasting ACTION_ON_DISCONNECTED_FINAL. It arrives on the manager's thread, so it holds
     * the service lock while handleIntent or onDestroy may be changing the same list.
     */
    @Override
    public synchronized void onDeviceDisconnected(BluetoothDevice device) {
        if (!BleUtils.isBluetoothDeviceValid(device)) {
            return;
        }

        Log.d(LOG_TAG, "onDeviceDisconnected(" + device.getAddress() + ")");
        // The server-side connection is cancelled before the device leaves the list and its
        // manager is closed. A later connectToDevice then builds a fresh manager.
        mServerManager.cancelConnection(device);
        mManagedDevices.remove(device);
        TrackrGattManager gattManager = mBleManagers.remove(device);
        if (gattManager != null) gattManager.close();
        Intent intent = new Intent(ACTION_ON_DISCONNECTED_FINAL);
        intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);

        TrackrApp.sendLocalBroadcast(intent);
    }

    @Override
    public void onLinklossOccur(BluetoothDevice device) {
        if (!BleUtils.isBluetoothDeviceValid(device)) {
            return;
        }

        Log.d(LOG_TAG, "onLinkLossOccurred(" + device.getAddress() + ")");
        mServerManager.cancelConnection(device);
        Intent intent = new Intent(ACTION_ON_DISCONNECTED);
        intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);

        TrackrApp.sendLocalBroadcast(intent);
    }

    @Override
    public void onServicesDiscovered(BluetoothDevice device, boolean optionalServicesFound) {
        if (!BleUtils.isBluetoothDeviceValid(device)) {
            return;
        }

        mServerManager.openConnection(device);
    }

    @Override
    public void onDeviceReady(BluetoothDevice device, String optionalService) {
        if (!BleUtils.isBluetoothDeviceValid(device)) {
            return;
        }

        Log.d(LOG_TAG, "onDeviceReady(" + device.getAddress() + ")" + (optionalService != null ? ", with optionalService: " + optionalService : ""));

        Intent intent = new Intent(ACTION_ON_CONNECTED);
        intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
        // The service UUID extra is added only when the manager reported an optional service.
        if (optionalService != null) {
            intent.putExtra(EXTRA_SERVICE_UUID, optionalService);
        }

        TrackrApp.sendLocalBroadcast(intent);
    }

    @Override
    public boolean shouldEnableBatteryLevelNotifications(BluetoothDevice device) {
        return true;
    }

    @Override
    public void onBatteryValueReceived(BluetoothDevice device, int value) {
        // Values of 0 or below are not broadcast.
        if (value > 0 && BleUtils.isBluetoothDeviceValid(device)) {
            Intent intent = new Intent();
            intent.setAction(ACTION_ON_BATTERY_UPDATE);
            intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
            intent.putExtra(EXTRA_DEVICE_BATTERY_LEVEL, value);
            TrackrApp.sendLocalBroadcast(intent);
        }
    }

    @Override
    public void onFirmwareValueReceived(BluetoothDevice device, String value) {
        if (!BleUtils.isBluetoothDeviceValid(device)) {
            return;
        }

        Intent intent = new Intent();
        intent.setAction(ACTION_ON_FIRMWARE_VERSION);
        intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
        intent.putExtra(EXTRA_FW_VERSION, value);
        TrackrApp.sendLocalBroadcast(intent);
    }

    @Override
    public void onBondingRequired(BluetoothDevice device) {
        // invoked when needing to bond with an unbonded bluetooth device
    }

    @Override
    public void onBonded(BluetoothDevice device) {
        // invoked when successfully bonded with an unbonded bluetooth device
        Log.v(LOG_TAG, device.getAddress() + " has been bonded");
    }

    @Override
    public void onError(BluetoothDevice device, String message, int errorCode) {

    }

    @Override
    public void onDeviceNotSupported(BluetoothDevice device) {
        mManagedDevices.remove(device);
        mBleManagers.remove(device);
    }

    @Override
    public void onReadRemoteRssi(BluetoothDevice device, int rssi, int status) {
        if (!BleUtils.isBluetoothDeviceValid(device)) {
            return;
        }

        Intent intent = new Intent(ACTION_ON_RSSI_UPDATE);
        intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
        intent.putExtra(EXTRA_DEVICE_RSSI, rssi);
        TrackrApp.sendLocalBroadcast(intent);
    }

    @Override
    public void onLocationServicePermissionDenied() {
    }

    @Override
    public void onLocationServicePermissionGranted() {
    }

    @Override
    public void onLocationServiceTurnedOn() {
        discoverDevices();
    }

    @Override
    public void onLocationServiceTurnedOff() {
    }

    /**
     * Written by onCreate and the lifecycle callbacks. cancelDiscoverDevices reads it to decide
     * whether to chain the next scan.
     */
    boolean isForeground = false;

    @Override
    public void onBecameForeground(Activity activity) {
        isForeground = true;
        scanCountSinceBecameForeground = 0;
        discoverDevices();
    }

    @Override
    public void onBecameBackground() {
        isForeground = false;
    }
}
