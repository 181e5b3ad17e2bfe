/*
 * Runs as a long-lived foreground Android service that keeps a list of tracked Bluetooth LE items,
 * keeps them connected, and raises alerts when they disconnect or when a device button or remote
 * request asks the phone to ring. Commands arrive as intents in onStartCommand and are passed to
 * taskHandler, which calls back into the package-private methods here. Radio events arrive through
 * BleServiceListener, and bound clients call in through IncomingHandler. The results go out as
 * local broadcasts via TrackrApp. trackedItems, alertManagers and batteryMonitors are shared state
 * that is changed under this object's lock. onCreate must start the BLE client and taskHandler
 * before items are loaded, and onDestroy unbinds and stops what onCreate and registration created.
 */
package com.tallelor.trackr;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.tallelor.ble.base.UUIDS;
import com.tallelor.ble.gap.AdvertisingResponse;
import com.tallelor.ble.service.NopPHBleServiceListener;
import com.tallelor.ble.service.PHBleServiceClient;
import com.tallelor.ble.trackr.TrackrConnectionState;
import com.tallelor.common.DaggerAndroid;
import com.tallelor.common.Log;
import com.tallelor.common.NotificationUtility;
import com.tallelor.common.TrackrApp;
import com.tallelor.common.TrackrLifeCycleCallbacks;
import com.tallelor.common.utilities.BaseForegroundService;
import com.tallelor.common.utilities.ServiceUtils;
import com.tallelor.itemtracker.crowd.CrowdClient;
import com.tallelor.itemtracker.crowd.CrowdTrackingService;
import com.tallelor.itemtracker.dialog.tos.TosCheckerUtil;
import com.tallelor.itemtracker.provider.PhContract;
import com.tallelor.itemtracker.provider.PhProvider;
import com.tallelor.itemtracker.provider.PhSyncService;
import com.tallelor.itemtracker.service.DeviceLocationUpdater;
import com.tallelor.itemtracker.service.GCM.GCMIntentService;
import com.tallelor.trackr.TrackrItem.AlertSetting;
import com.tallelor.trackr.TrackrItem.ConnectionState;
import com.tallelor.trackr.data.preferences.GCMRegistrationPreference;
import com.tallelor.trackr.data.preferences.SeparationAlertsPreference;
import com.tallelor.trackr.data.preferences.SoundModeAlertPreference;
import com.tallelor.trackr.data.preferences.TosPreference;
import com.tallelor.trackr.data.preferences.wifi.WifiSafeZoneMonitor;
import com.tallelor.utility.BatteryUtils;
import com.tallelor.utility.BleUtils;
import com.tallelor.utility.LocationUtils;
import com.tallelor.utility.analytics.AnalyticsHelper;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.inject.Inject;

/**
 * Registers as a lifecycle listener in onCreate, so each time the app comes to the foreground the
 * service refreshes battery readings and locations for connected items.
 */
public class TrackrService extends BaseForegroundService implements TrackrLifeCycleCallbacks.Listener {

    public final static String LOG_TAG = "TrackrService";
    public final static String THREAD_NAME = "TrackrService";

    // Actions
    public static final String ACTION_TRACK_ITEM =
            "com.tallelor.trackr.action.trackitem";
    /**
     * Client-and-server untracking first deletes the item on the server and removes it locally
     * only if that delete succeeds. The client-only actions below skip the server.
     */
    public static final String ACTION_STOP_TRACKING_ITEM_ON_CLIENT_AND_SERVER =
            "com.tallelor.trackr.action.untrackitemonclientandserver";
    public static final String ACTION_STOP_TRACKING_AND_RESET_ALL_ITEMS_ON_CLIENT =
            "com.tallelor.trackr.action.untrackallitemsonclientandserver";
    public static final String ACTION_RING_PHONE_VIA_ALEXA =
            "com.tallelor.trackr.action.ringphoneviaalexa";
    public static final String ACTION_STOP_LOST_NOTIFICATIONS_FOR_ITEM =
            "com.tallelor.trackr.action.stoplostnotificationsforitem";

    /**
     * These client-only actions remove items from this phone without contacting the server.
     */
    public static final String ACTION_STOP_TRACKING_ITEM_ON_CLIENT =
            "com.tallelor.trackr.action.untrackitemonclient";
    public static final String ACTION_STOP_TRACKING_ALL_ITEMS_ON_CLIENT =
            "com.tallelor.trackr.action.untrackallitemsonclient";
    public static final String ACTION_UPDATE_CONNECTED_DEVICES_LOCATIONS =
            "com.tallelor.trackr.action.updateconnecteddevices";
    public static final String ACTION_IGNORE_BLUETOOTH_OFF =
            "com.tallelor.trackr.action.ignorebtoff";
    public static final String ACTION_STOP_RINGING_PHONE =
            "com.tallelor.trackr.action.stopringingphone";

    // Service to Activity messages
    public static final String ACTION_ON_CONNECTION_STATE_UPDATE =
            "com.tallelor.trackr.action.onconnectionstateupdate";
    /**
     * Discovery broadcasts carry a TrackrItem built from the advertisement, together with
     * EXTRA_RSSI.
     */
    public static final String ACTION_ON_DEVICE_DISCOVERED =
            "com.tallelor.trackr.action.ondevicediscovered";
    public static final String ACTION_ON_RSSI_UPDATE =
            "com.tallelor.trackr.action.onrssiupdate";
    public static final String ACTION_ON_ITEM_ALERTING =
            "com.tallelor.trackr.action.onalerting";
    public static final String ACTION_ON_FIRMWARE_VERSION_UPDATE =
            "com.tallelor.trackr.action.onfirmwareversionupdate";

    /**
     * Sent once for each removed item. ACTION_ON_ALL_ITEMS_NO_LONGER_TRACKED follows only after a
     * stop-all-on-client request.
     */
    public static final String ACTION_ON_REQUEST_UNTRACK_ITEM =
            "com.tallelor.trackr.action.itemuntracked";
    public static final String ACTION_ON_ALL_ITEMS_NO_LONGER_TRACKED =
            "com.tallelor.trackr.action.allitemsuntracked";

    public static final String ACTION_ON_BATTERY_UPDATE =
            "com.tallelor.trackr.action.onbatteryupdate";
    public static final String ACTION_ON_ALERT_LEVEL_UPDATE =
            "com.tallelor.trackr.action.onalertlevelupdate";

    /**
     * Most broadcasts from this service carry the affected TrackrItem under this key. For an
     * unknown device, RSSI and battery broadcasts may carry null.
     */
    public static final String EXTRA_TRACKR_ITEM =
            "com.tallelor.trackr.extra.trackritem";
    public static final String EXTRA_TRACKR_ITEM_IS_FROM_SERVER =
            "com.tallelor.trackr.extra.trackritem.isfromserver";
    public static final String EXTRA_RSSI =
            "com.tallelor.trackr.extra.rssi";
    public static final String EXTRA_CONNECTION_STATE =
            "com.tallelor.trackr.extra.connectionstate";
    public static final String EXTRA_BATTERY =
            "com.tallelor.trackr.extra.battery";
    public static final String EXTRA_ALERT_LEVEL =
            "com.tallelor.trackr.extra.alertlevel";
    public static final String EXTRA_FIRMWARE_VERSION =
            "com.tallelor.trackr.extra.firmwareversion";

    /**
     * Holds the HTTP status of the server delete. It is added to the untrack broadcast only when a
     * current user exists and the delete was attempted.
     */
    public static final String EXTRA_RESPONSE_CODE =
            "com.tallelor.trackr.extra.responsecode";

    /**
     * Wraps the PHBleServiceClient, converts TrackrItems or addresses into BluetoothDevice objects
     * before each request, and installs BleServiceListener as the callback target.
     */
    private final BleServiceManager bleServiceManager;
    /**
     * Every action received in onStartCommand is handed to this object. It also supplies the
     * Handler used by item auto-updates and by alert managers, and it receives disconnect and
     * removal requests.
     */
    private final TaskHandler taskHandler;
    /**
     * This is the binder returned from onBind. It is also used internally to push alert settings
     * to a device and to enable premium features.
     */
    private final IncomingHandler incomingHandler;
    /**
     * The factory is stored in a field so the protected constructor can supply a different one.
     * Per-item managers are created lazily in getAlertManager.
     */
    private final TrackrItemAlertManager.Factory trackrItemAlertManagerFactory;
    private AlexaAlertManager.Factory alexaAlertManagerFactory;
    private RockerObserver rockerObserver;
    /**
     * Value in milliseconds. A volume change reported within this window after VolumeManager's own
     * change is treated as a side effect of that change, not as a key press.
     */
    private static final int MIN_TIME_ROCKER_AFTER_VOLUME_MANAGER = 1000;

    private AlexaAlertManager alexaAlertManager;

    /**
     * Keyed by trackrId. An entry is created and bound on first use and is unbound and removed in
     * unregisterTrackedItem or onDestroy.
     */
    private final Map<String, TrackrItemAlertManager> alertManagers = new HashMap<>();

    /**
     * Holds copies made in registerTrackedItem, not the callers' objects. Lookups rely on
     * TrackrItem.equals, so the argument and the stored copy can be different instances.
     */
    private final ArrayList<TrackrItem> trackedItems = new ArrayList<>();

    /**
     * Bluetooth addresses waiting for a plain disconnect-and-remove.
     * disconnectIfDeviceQueuedForDisconnectAndRemoval consumes each entry once.
     */
    final Set<String> devicesToDisconnect = new HashSet<>();
    /**
     * Bluetooth addresses waiting for a reset followed by disconnect-and-remove. The reset variant
     * of the queue check consumes these.
     */
    final Set<String> devicesToResetDisconnectAndRemove = new HashSet<>();

    @Inject
    AnalyticsHelper analyticsHelper;
    @Inject
    SeparationAlertsPreference separationAlertsPrefs;
    @Inject
    GCMRegistrationPreference gcmRegistration;
    @Inject
    SoundModeAlertPreference soundModePreferences;
    @Inject
    TosPreference tosAcceptancePreference;

    /**
     * Posted when the adapter moves into STATE_OFF and cancelled when it turns on or the user
     * chooses to ignore it.
     */
    BluetoothAdapterOffNotification bluetoothAdapterOffNotification =
            new BluetoothAdapterOffNotification(this);

    private VolumeManager volumeManager;

    /**
     * Keyed by trackrId. Monitors are started in registerTrackedItem and stopped on unregister or
     * destroy.
     */
    private final HashMap<String, BatteryMonitor> batteryMonitors = new HashMap<>();

    private WifiSafeZoneMonitor wifiSafeZoneMonitor;

    /**
     * Set once in onCreate. Periodic sync is enabled only when this is true and a user is signed
     * in.
     */
    boolean isTosAccepted = false;

    /**
     * The injected fields are filled here through DaggerAndroid.inject. volumeManager and
     * wifiSafeZoneMonitor stay null until onCreate builds them from system services.
     */
    public TrackrService() {
        super();
        this.bleServiceManager = new BleServiceManager();
        this.taskHandler = new TaskHandler(this);
        this.incomingHandler = new IncomingHandler();
        this.trackrItemAlertManagerFactory = TrackrItemAlertManager.DEFAULT_FACTORY;
        this.alexaAlertManagerFactory = AlexaAlertManager.DEFAULT_FACTORY;
        DaggerAndroid.inject(this);
    }

    protected TrackrService(IncomingHandler incomingHandler,
                            TrackrItemAlertManager.Factory trackrItemAlertManagerFactory,
                            AlexaAlertManager.Factory alexaAlertManagerFactory,
                            TaskHandler taskHandler,
                            VolumeManager volumeManager,
                            PHBleServiceClient phBleServiceClient) {
        this.bleServiceManager = new BleServiceManager(phBleServiceClient);
        this.taskHandler = taskHandler;
        this.incomingHandler = incomingHandler;
        this.trackrItemAlertManagerFactory = trackrItemAlertManagerFactory;
        this.alexaAlertManagerFactory = alexaAlertManagerFactory;
        this.volumeManager = volumeManager;
    }

    /**
     * Reads battery levels first, then starts location updates, for items whose cached state is
     * CONNECTED.
     */
    @Override
    public void onBecameForeground(Activity activity) {
        updateConnectedDevicesBatteryLevel();
        updateConnectedDevicesLocations();
    }

    @Override
    public void onBecameBackground() {
    }

    /**
     * Has effect only when called before onCreate, which creates a default monitor only if this
     * field is still null and then starts whichever monitor is set.
     */
    void setWifiSafeZoneMonitor(WifiSafeZoneMonitor wifiSafeZoneMonitor) {
        this.wifiSafeZoneMonitor = wifiSafeZoneMonitor;
    }

    /**
     * Dispatches on the action string and always returns START_STICKY. A null intent, or one
     * without an action, only logs and falls through, and actions not listed here are ignored.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.v(LOG_TAG, "onStartCommand action: "
                + (intent != null ? intent.getAction() : "null intent"));

        if (intent != null && intent.getAction() != null) {
            switch (intent.getAction()) {
                // Connection events from the BLE layer arrive as intents. The service UUID extra
                // is optional, and when present it marks the item as a SPOT device in
                // onDeviceConnected.
                case "com.tallelor.ble.action.successfulconnection":
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    String uuid = intent.getStringExtra("com.tallelor.ble.extra.serviceuuid");
                    taskHandler.handleOnDeviceConnected(device, uuid);
                    break;

                case "com.tallelor.ble.action.devicedisconnected":
                    device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    taskHandler.handleOnDeviceDisconnected(device);
                    break;

                // The final disconnect differs from the plain one: once the normal disconnect
                // handling has run, it requests a new connection.
                case "com.tallelor.ble.action.devicedisconnected.final":
                    device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    taskHandler.handleOnDeviceDisconnectedFinal(device);
                    break;

                case "com.tallelor.ble.action.connecting":
                    device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    // Listeners are not notified for an intent-driven connecting event. The same
                    // event coming from BleServiceListener passes true instead.
                    taskHandler.handleOnDeviceConnecting(device, false);
                    break;

                case "com.tallelor.ble.serverwrite":
                    device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    String characteristicUuid = intent.getStringExtra(
                            "com.tallelor.ble.extra.characteristicuuid");
                    // Both the device and the characteristic UUID are required. A write missing
                    // either is logged and dropped.
                    if (null == characteristicUuid || null == device) {
                        Log.w(LOG_TAG, "ACTION_ON_SERVER_WRITE_REPORT received, "
                                + "but no device or service uuid.");
                        break;
                    }

                    // Only writes to the alert-level characteristic are acted on. A missing
                    // alert-level extra defaults to 0, which onSetPhoneAlertLevel treats as a
                    // button release.
                    if ((UUIDS.ALERT_LEVEL_CHARACTERISTIC_UUID.toString().equals(
                            characteristicUuid))) {
                        int alertLevel = intent.getIntExtra("com.tallelor.ble.extra.alertlevel", 0);
                        taskHandler.handleOnSetPhoneAlertLevel(device, alertLevel);

                    } else {
                        Log.w(LOG_TAG, "Unsupported service UUID write to "
                                + "this phone/tablet: " + characteristicUuid
                                + ", from device: " + device);
                    }
                    break;

                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    // A missing extra defaults to -1, which matches no case in
                    // onBluetoothStateChange and is ignored.
                    int prevState = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, -1);
                    int newState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                    taskHandler.handleOnBluetoothStateChange(prevState, newState);
                    break;

                case ACTION_IGNORE_BLUETOOTH_OFF:
                    taskHandler.handleOnIgnoreBluetoothOff();
                    break;

                case ACTION_TRACK_ITEM:
                    if (intent.hasExtra(EXTRA_TRACKR_ITEM)) {
                        TrackrItem itemToTrack = intent.getParcelableExtra(EXTRA_TRACKR_ITEM);
                        // When the flag is missing it defaults to false, so trackItem treats the
                        // item as added locally and pushes it to the server at once.
                        boolean isFromServer = intent.getBooleanExtra(
                                EXTRA_TRACKR_ITEM_IS_FROM_SERVER, false);
                        taskHandler.handleTrackItem(itemToTrack, isFromServer);
                    } else {
                        Log.w(LOG_TAG, "ACTION_TRACK_ITEM received, but no EXTRA_TRACKR_ITEM");
                    }
                    break;

                case ACTION_STOP_TRACKING_ITEM_ON_CLIENT_AND_SERVER:
                    if (intent.hasExtra(EXTRA_TRACKR_ITEM)) {
                        TrackrItem item = intent.getParcelableExtra(EXTRA_TRACKR_ITEM);
                        taskHandler.handleStopTrackingItemOnClientAndServer(item);
                    } else {
                        Log.w(LOG_TAG, "ACTION_STOP_TRACKING_ITEM_ON_CLIENT_AND_SERVER received, "
                                + "but no EXTRA_TRACKR_ITEM");
                    }
                    break;

                case ACTION_STOP_TRACKING_AND_RESET_ALL_ITEMS_ON_CLIENT:
                    taskHandler.handleStopTrackingAndResetAllItemsOnClient();
                    break;

                case ACTION_STOP_TRACKING_ITEM_ON_CLIENT:
                    if (intent.hasExtra(EXTRA_TRACKR_ITEM)) {
                        TrackrItem item = intent.getParcelableExtra(
                                EXTRA_TRACKR_ITEM);
                        taskHandler.handleStopTrackingItemOnClient(item);
                    } else {
                        Log.w(LOG_TAG, "ACTION_STOP_TRACKING_ITEM_ON_CLIENT received, "
                                + "but no EXTRA_TRACKR_ITEM");
                    }
                    break;

                case ACTION_STOP_TRACKING_ALL_ITEMS_ON_CLIENT:
                    taskHandler.handleStopTrackingAllItemsOnClient();
                    break;

                case ACTION_UPDATE_CONNECTED_DEVICES_LOCATIONS:
                    taskHandler.handleUpdateConnectedDevicesLocations();
                    break;

                case ACTION_RING_PHONE_VIA_ALEXA:
                    String message = intent.getStringExtra(
                            "com.tallelor.itemtracker.service.GCM.GCMListenerService.extra_message");
                    // The message may be null when the extra is absent. It is passed unchanged to
                    // the Alexa alert manager.
                    taskHandler.handleOnRingPhoneViaAlexa(message);
                    break;

                case ACTION_STOP_LOST_NOTIFICATIONS_FOR_ITEM:
                    if (intent.hasExtra(EXTRA_TRACKR_ITEM)) {
                        TrackrItem item = intent.getParcelableExtra(EXTRA_TRACKR_ITEM);
                        taskHandler.handleStopLostNotificationsForItem(item);
                    } else {
                        Log.w(LOG_TAG, "ACTION_STOP_LOST_NOTIFICATIONS_FOR_ITEM received, "
                                + "but no EXTRA_TRACKR_ITEM");
                    }
                    break;

                case ACTION_STOP_RINGING_PHONE:
                    // With an item, only that item's alert manager is stopped. Without one, the
                    // Alexa alert and every item alert are stopped.
                    if (intent.hasExtra(EXTRA_TRACKR_ITEM)) {
                        taskHandler.handleOnStopRingingPhone((TrackrItem) intent.getParcelableExtra(EXTRA_TRACKR_ITEM));
                    } else {
                        taskHandler.handleOnStopRingingPhone();
                    }
                    break;

                default:
                    break;
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed. The restart may
        // come with a null intent, which the guard at the top of this method tolerates.
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        Log.v(LOG_TAG, "onCreate");
        // The base service is set up first. The BLE client and taskHandler must be running before
        // loadTrackedItemsInHandler queues the item load.
        super.onCreate();

        bleServiceManager.start();
        taskHandler.start();
        TrackrLifeCycleCallbacks.Companion.get().addListener(this);
        if (this.volumeManager == null) {
            // Builds a VolumeManager for the alarm stream, using that stream's maximum volume,
            // unless the protected constructor already supplied one.
            AudioManager am =
                    (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            this.volumeManager =
                    new VolumeManager(this, AudioManager.STREAM_ALARM,
                                    am.getStreamMaxVolume(AudioManager.STREAM_ALARM));
        }
        if (this.wifiSafeZoneMonitor == null) {
            this.wifiSafeZoneMonitor = new WifiSafeZoneMonitor(new Handler());
        }
        this.wifiSafeZoneMonitor.start();

        // Must come after volumeManager is set, because the Alexa manager is created with it.
        this.alexaAlertManager = alexaAlertManagerFactory.getInstance(volumeManager, this);
        this.alexaAlertManager.bind();

        // Created here but not started. Observation begins only when onPhoneRinging is called.
        rockerObserver = new RockerObserver(this);

        // Asks the crowd tracking service to start, using an action named for starting only if the
        // feature is enabled.
        Intent intent = new Intent(this, CrowdTrackingService.class);
        intent.setAction("com.tallelor.itemtracker.crowd.action.startifenabled");
        ServiceUtils.Companion.startService(this, intent);
        // load from database after handler starts
        taskHandler.loadTrackedItemsInHandler();

        TrackrUser user = TrackrUser.getCurrentUser(this);
        // The TOS check uses the injected preference, which is null on the protected-constructor
        // path.
        isTosAccepted = TosCheckerUtil.Companion.isTosAcceptedBackgroundCheck(tosAcceptancePreference, getApplicationContext());
        if (null != user && isTosAccepted) {

            // Make sure that sync is enabled
            ContentResolver.setSyncAutomatically(user.getAccount(),
                    "com.tallelor.itemtracker.provider.phprovider", true);
            // addPeriodicSync takes its interval in seconds, so 900L gives a push of local changes
            // to the server about every 15 minutes.
            ContentResolver.addPeriodicSync(user.getAccount(), "com.tallelor.itemtracker.provider.phprovider",
                    PhSyncService.getPushLocalToRemoteBundle(),
                    900L);
        }

        // The null check covers the case where injection never ran. Registration with GCM is
        // started only when no token is registered yet and Play Services is available.
        if (gcmRegistration != null && !gcmRegistration.isRegistered() && checkPlayServices()) {
            Intent gcmIntent = new Intent(this, GCMIntentService.class);
            gcmIntent.setAction("com.tallelor.itemtracker.service.action.registerGcmToken");
            ServiceUtils.Companion.startService(this, gcmIntent);
        }
    }

    /**
     * When the user swipes the app from recents, this schedules an alarm that restarts the service
     * 500 ms later and then stops the current instance. FLAG_CANCEL_CURRENT with request code 81
     * replaces any earlier restart intent that is still pending.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        final int restartDelay = 500;
        final int requestId = 81;
        long restartServiceTime = SystemClock.elapsedRealtime() + restartDelay;
        Intent restartServiceIntent = new Intent(this.getApplicationContext(), this.getClass());
        restartServiceIntent.setPackage(getPackageName());
        PendingIntent restartServicePIntent = PendingIntent.getService(this.getApplicationContext(),
                requestId, restartServiceIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        if (getApplicationContext().getSystemService(Context.ALARM_SERVICE) != null)
            ((AlarmManager)getApplicationContext().getSystemService(Context.ALARM_SERVICE))
                    .set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    restartServiceTime, restartServicePIntent);
        stopSelf();
    }

    /**
     * Returns true only for ConnectionResult.SUCCESS. A resolvable error and an unsupported device
     * both log and return false, and no resolution dialog is shown.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(this);
        if (result != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(result)) {
                Log.i(LOG_TAG, "API Version not supported.");
            } else {
                Log.i(LOG_TAG, "This device is not supported.");
            }
            return false;
        }
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return incomingHandler.asBinder();
    }

    /**
     * Stops taskHandler and the BLE client before unbinding the per-item managers and the Alexa
     * manager. It stops auto-updates on the tracked copies but leaves trackedItems populated.
     * Synchronized so teardown does not interleave with the synchronized registration methods.
     */
    @Override
    public synchronized void onDestroy() {
        Log.v(LOG_TAG, "onDestroy");

        taskHandler.stop();
        bleServiceManager.stop();
        TrackrLifeCycleCallbacks.Companion.get().removeListener(this);

        for (TrackrItemAlertManager manager : alertManagers.values()) {
            manager.unbind();
        }
        alertManagers.clear();

        if (null != alexaAlertManager) {
            alexaAlertManager.unbind();
        }
        if (null != wifiSafeZoneMonitor) {
            wifiSafeZoneMonitor.stop();
        }
        if (rockerObserver != null) {
            rockerObserver.stop();
        }
        for (TrackrItem t : trackedItems) {
            t.stopAutoUpdate();
        }
        for (BatteryMonitor bm : batteryMonitors.values()) {
            bm.stop();
        }
        batteryMonitors.clear();

        super.onDestroy();
    }

    /**
     * Prefers the tracked copy, matched by a case-sensitive address comparison. If none matches,
     * it falls back to a database lookup, which can return an item that is not in trackedItems.
     * Returns null for a null device.
     */
    TrackrItem getItemFromBluetoothDevice(BluetoothDevice bluetoothDevice) {
        TrackrItem result = null;
        if (null != bluetoothDevice) {
            // first search for already tracked devices
            for (TrackrItem t : trackedItems) {
                if (null != t && null != t.getBluetoothAddress() &&
                    t.getBluetoothAddress().equals(bluetoothDevice.getAddress())) {
                    result = t;
                    break;
                }
            }
            // then search the database
            if (null == result) {
                result = TrackrItem.getTrackrItem(bluetoothDevice.getAddress());
            }
        }
        return result;
    }

    /**
     * Re-registers every peripheral stored as tracked and requests a connection. Untracked mode is
     * not used here, so each copy keeps whatever connection state was loaded with it.
     */
    void loadTrackedItems() {
        ArrayList<String> peripheralsToTrack = TrackrItem.getTrackedPeripherals();

        // iterate over what is stored
        for (String addy : peripheralsToTrack) {
            TrackrItem item = TrackrItem.getTrackrItem(addy);
            registerAndRequestConnection(item, false);
        }
    }

    /**
     * Setting UNTRACKED makes sure the cached previous state is not CONNECTED. The first CONNECTED
     * callback then runs the first-connection setup in onDeviceConnected, and a disconnect before
     * connecting raises no separation alert.
     */
    public void registerAndRequestConnection(TrackrItem item, boolean putInUntrackedMode) {
        registerTrackedItem(item);
        if (putInUntrackedMode) {
            // we're trying to connect to it ourselves
            cacheConnectionState(item, TrackrItem.ConnectionState.UNTRACKED);
        }
        bleServiceManager.requestConnect(item);
    }

    Collection<TrackrItem> getTrackedItems() {
        return trackedItems;
    }

    boolean isTrackingItem(TrackrItem item) {
        for (TrackrItem trackedItem : trackedItems) {
            if (trackedItem.equals(item)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the stored copy that equals the argument, which may be a different instance from the
     * one passed in, or null if there is none.
     */
    TrackrItem getTrackedItem(TrackrItem item) {
        for (TrackrItem trackedItem : trackedItems) {
            if (trackedItem.equals(item)) {
                return trackedItem;
            }
        }
        return null;
    }

    /**
     * The save call receives true when a row already exists for the address, so an existing row is
     * updated instead of a second one being inserted. Server-originated items are marked
     * synchronized and their cached location is written locally. Local items are pushed to the
     * server at once. Registration always follows.
     */
    void trackItem(TrackrItem itemToTrack, boolean isFromServer) {
        Log.d(LOG_TAG, "trackItem("+ itemToTrack + " , isFromServer: " + isFromServer + ")");

        // Save the item in the database
        itemToTrack.save(TrackrItem.getTrackrItem(itemToTrack.getBluetoothAddress()) != null);

        if (isFromServer) {
            itemToTrack.markItemAsSynchronized();

            TrackrLocation lastKnownLocation = itemToTrack.getCachedLastKnownLocation();
            if (LocationUtils.isProvidedLocationObjectValid((lastKnownLocation))) {
                persistTrackrAndMarkAsSynchronized(itemToTrack);
            }
        } else {
            PhSyncService.pushImmediatelyLocalToRemote(getApplicationContext());
        }
        registerAndRequestConnection(itemToTrack, true);
    }

    /**
     * Does nothing without a trackrId or a valid cached location. Otherwise it inserts a tracker
     * row whose synced coordinates and sync time equal the current values, with syncStatus set to
     * "synchronized".
     */
    void persistTrackrAndMarkAsSynchronized(final TrackrItem trackrItem) {
        String trackerId = trackrItem.getTrackrId();
        if (null != trackerId) {
            // Get location
            TrackrLocation lastKnownLocation = trackrItem.getCachedLastKnownLocation();
            if(LocationUtils.isProvidedLocationObjectValid(lastKnownLocation)) {
                double lat = lastKnownLocation.getLatitude();
                double lon = lastKnownLocation.getLongitude();
                float accuracy = lastKnownLocation.getAccuracy();
                long lastTimeUpdated = trackrItem.getCachedLastKnownLocation().getTime();

                // Insert in database
                ContentResolver resolver = getContentResolver();
                ContentValues values = new ContentValues();
                values.put("trackerId", trackrItem.getTrackrId());
                values.put("lastKnownLat", lat);
                values.put("lastKnownLon", lon);
                values.put("lastLatSyncd", lat);
                values.put("lastLonSyncd", lon);
                values.put("accuracy", accuracy);
                values.put("lastTimeUpdated", lastTimeUpdated);
                values.put("battery", trackrItem.getBatteryLevel());
                values.put("lastTimeSyncd", System.currentTimeMillis());

                Boolean isTracked = true;
                values.put("isTracked", isTracked);
                values.put("syncStatus", "synchronized");

                // A null Uri from the insert means the provider did not accept the row. It is only
                // logged.
                Uri trackerUri = resolver.insert(PhContract.Tracker.CONTENT_URI, values);
                if (null != trackerUri) {
                    Log.i(LOG_TAG, "Updated tracker, " + trackrItem.getTrackrId() + ", at (" + lat + ", " + lon + ") " +
                            "at time " + new Date(lastTimeUpdated) + ": " + trackerUri.toString());
                } else {
                    Log.w(LOG_TAG, "Failed to update tracker, " + trackrItem.getTrackrId());
                }
            } else {
                Log.d(LOG_TAG, "Failed to update tracker, " + trackrItem.getTrackrId() +
                               " provided Location is invalid");
            }
        }
    }

    /**
     * Iterates over an array snapshot, because each call removes the item from trackedItems.
     * Looping over the list directly would throw ConcurrentModificationException.
     */
    void stopTrackingAndResetAllItemsOnClient() {
        Log.d(LOG_TAG, "stopTrackingAndResetAllItemsOnClient");
        TrackrItem[] currentlyTrackedTrackrItems =
                trackedItems.toArray(new TrackrItem[trackedItems.size()]);

        for (TrackrItem item : currentlyTrackedTrackrItems) {
            if (null != item) {
                stopTrackingAndResetItemOnClient(item);
            }
        }
    }

    /**
     * The address is queued before taskHandler is asked, so the reset queue check finds it when
     * the request is processed. The item is then unregistered, deleted from the database, and
     * announced to the UI.
     */
    void stopTrackingAndResetItemOnClient(TrackrItem item) {
        Log.d(LOG_TAG, "stopTrackingItemOnClient(" + item + ")");
        devicesToResetDisconnectAndRemove.add(item.getBluetoothAddress());
        taskHandler.requestResetDisconnectAndRemoveDevice(item.getBluetoothAddress());
        unregisterTrackedItem(item);

        removeItemFromDatabase(item);

        // Broadcast to ui
        Intent actionOnRequestUntrackItem = new Intent(ACTION_ON_REQUEST_UNTRACK_ITEM);
        actionOnRequestUntrackItem.putExtra(EXTRA_TRACKR_ITEM, item);
        TrackrApp.sendLocalBroadcast(actionOnRequestUntrackItem);
    }

    /**
     * Local removal happens only when the server delete returns HTTP 200. The UI broadcast is
     * always sent, but with no signed-in user it carries no response code and nothing is removed.
     */
    void stopTrackingItemOnClientAndServer(TrackrItem item) {
        Log.d(LOG_TAG, "stopTrackingItemOnClientAndServer("+ item +")");
        Intent actionOnRequestUntrackItem = new Intent(ACTION_ON_REQUEST_UNTRACK_ITEM);
        actionOnRequestUntrackItem.putExtra(EXTRA_TRACKR_ITEM, item);

        TrackrUser user = TrackrUser.getCurrentUser(this);
        if (user != null) {
            String authToken = user.getAuthToken(this);
            String itemToDeleteId = item.getTrackrId();
            long currentTime = System.currentTimeMillis();
            int responseCode = CrowdClient.deleteItem(authToken, itemToDeleteId, currentTime);

            actionOnRequestUntrackItem.putExtra(EXTRA_RESPONSE_CODE, responseCode);
            if (responseCode == HttpURLConnection.HTTP_OK) {
                devicesToResetDisconnectAndRemove.add(item.getBluetoothAddress());
                taskHandler.requestResetDisconnectAndRemoveDevice(item.getBluetoothAddress());
                unregisterTrackedItem(item);

                removeItemFromDatabase(item);
            }
        }

        // Broadcast to ui
        TrackrApp.sendLocalBroadcast(actionOnRequestUntrackItem);
    }

    /**
     * Uses the same array snapshot as the reset variant. The all-items broadcast goes out after
     * the per-item broadcasts.
     */
    synchronized void stopTrackingAllItemsOnClient() {
        Log.d(LOG_TAG, "stopTrackingAllItemsOnClient");
        TrackrItem[] currentlyTrackedTrackrItems =
                trackedItems.toArray(new TrackrItem[trackedItems.size()]);

        for (TrackrItem t : currentlyTrackedTrackrItems) {
            if (null != t) {
                stopTrackingItemOnClient(t);
            }
        }

        // Broadcast to ui
        Intent actionOnRequestTrackAllItems =
                new Intent(ACTION_ON_ALL_ITEMS_NO_LONGER_TRACKED);
        TrackrApp.sendLocalBroadcast(actionOnRequestTrackAllItems);
    }

    /**
     * Like the reset variant, but it uses devicesToDisconnect, so the device is disconnected and
     * removed without a reset.
     */
    void stopTrackingItemOnClient(TrackrItem item) {
        Log.d(LOG_TAG, "stopTrackingItemOnClient(" + item + ")");
        devicesToDisconnect.add(item.getBluetoothAddress());
        taskHandler.requestDisconnectAndRemoveDevice(item.getBluetoothAddress());
        unregisterTrackedItem(item);

        removeItemFromDatabase(item);

        // Broadcast to ui
        Intent actionOnRequestUntrackItem = new Intent(ACTION_ON_REQUEST_UNTRACK_ITEM);
        actionOnRequestUntrackItem.putExtra(EXTRA_TRACKR_ITEM, item);
        TrackrApp.sendLocalBroadcast(actionOnRequestUntrackItem);
    }

    /**
     * The alert manager is created from the caller's item before the copy is stored. The battery
     * monitor is keyed by trackrId, and only the stored copy gets auto-updates, driven on
     * taskHandler's Handler.
     */
    synchronized void registerTrackedItem(TrackrItem trackrItem) {
        Log.d(LOG_TAG, "registerTrackedItem(" + trackrItem + ")");

        // Get a copy of the item that we can add to our list, this way when a BLE
        // disconnects and doesn't want to go away, modifying it won't ruin anything.
        getAlertManager(trackrItem);
        TrackrItem itemCopy = new TrackrItem(trackrItem);
        trackedItems.add(itemCopy);
        BatteryMonitor batteryMonitor = new BatteryMonitor(this, trackrItem);
        batteryMonitors.put(trackrItem.getTrackrId(), batteryMonitor);
        batteryMonitor.start();

        // Start its auto update
        itemCopy.startAutoUpdate(this, taskHandler.getHandler());
    }

    /**
     * The notification tag is derived from the trackrId. The isLost flag is cleared on the stored
     * copy found through equals, and only when a copy exists is it saved and pushed to the server.
     */
    void stopLostNotificationsForItem(TrackrItem trackrItem) {
        Log.d(LOG_TAG, "stopLostNotificationsForItem("+ trackrItem +")");
        // Cancel notification
        NotificationUtility.cancelNotification(
                getApplicationContext(),
                NotificationUtility.NotificationId.LOST_ITEM_FOUND,
                NotificationUtility.getLostItemTag(trackrItem.getTrackrId()));

        // Update items isLost flag.
        TrackrItem itemFound = null;
        if (!trackedItems.isEmpty()){
            int index = trackedItems.indexOf(trackrItem);
            if (index != -1) {
                itemFound = trackedItems.get(index);
            }
        }

        if (itemFound != null) {
            itemFound.setIsLost(false);
            itemFound.save();

            // Sync item update with server.
            PhSyncService.pushImmediatelyLocalToRemote(getApplicationContext());
        }
    }

    /**
     * Any volume-key change on the alarm stream stops the ringing, but only once more than 1000 ms
     * have passed since VolumeManager last changed the volume. For example, a change at 10 000 ms
     * followed by a callback at 10 400 ms gives 400, which is ignored, while one at 11 200 ms
     * gives 1 200 and stops the ringing.
     */
    void onPhoneRinging() {
        // Handle volume button.
        // Ending an alarm when the volume button is pressed is a pretty basic feature.
        // So, if anything goes wrong here the ongoing alarm would still stop.
        // Worst case would be, if something goes wrong the volume button press will trigger the
        // volume indicator on the UI and not kill the alarm.
        rockerObserver.start(AudioManager.STREAM_ALARM, (streamType, index) -> {
            // We would like to ignore the first trigger we get that happens as a result of our
            // volume manager's change, so we keep track of when we made that change.
            if ((System.currentTimeMillis() - volumeManager.getVolumeChangedTimestamp()) > MIN_TIME_ROCKER_AFTER_VOLUME_MANAGER) {
                // Stop ringing when a volume button is pressed
                rockerObserver.stop();
                onStopRingingPhone();
            }
        });
    }

    void onPhoneNoLongerRinging() {
        rockerObserver.stop();
    }

    /**
     * Creates, binds and caches a manager for the trackrId on first request. The lock stops two
     * threads from creating and binding two managers for the same item.
     */
    synchronized TrackrItemAlertManager getAlertManager(TrackrItem trackrItem) {
        TrackrItemAlertManager ama = alertManagers.get(trackrItem.getTrackrId());
        if (ama == null) {
            ama = trackrItemAlertManagerFactory.getInstance(trackrItem, volumeManager, taskHandler.getHandler(), this);
            ama.bind();
            alertManagers.put(trackrItem.getTrackrId(), ama);
        }
        return ama;
    }

    /**
     * Rows are deleted by Bluetooth address, not by trackrId.
     */
    synchronized void removeItemFromDatabase(TrackrItem item) {
        PhProvider.deletePeripheralFromTable(this, item.getBluetoothAddress());

    }

    /**
     * Tears down what registerTrackedItem set up: unbinds the alert manager, stops and drops the
     * battery monitor, then stops auto-updates on the stored copy, which may differ from the
     * argument, before removing it from the list.
     */
    synchronized void unregisterTrackedItem(TrackrItem trackrItem) {
        if (alertManagers.containsKey(trackrItem.getTrackrId())) {
            TrackrItemAlertManager ama = alertManagers.get(trackrItem.getTrackrId());
            if (ama != null) {
                ama.unbind();
            }
        }
        BatteryMonitor bm = batteryMonitors.get(trackrItem.getTrackrId());
        if (bm != null) {
            bm.stop();
            batteryMonitors.remove(trackrItem.getTrackrId());
        }

        alertManagers.remove(trackrItem.getTrackrId());

        // Stop auto updates of the tracked copy and drop it from the list.
        int trackedIndex = trackedItems.indexOf(trackrItem);

        if (trackedIndex != -1) {
            TrackrItem itemToUnregister = trackedItems.get(trackedIndex);
            if (itemToUnregister != null) {
                itemToUnregister.stopAutoUpdate();
            }

            // remove(Object) drops the first element equal to the argument, which is the same copy
            // found by indexOf above.
            trackedItems.remove(trackrItem);
        }
    }

    /* ------------------------------------------------------------------------------------------ //
    >  BLE response methods - do as little as possible on each of these methods.
    // ------------------------------------------------------------------------------------------ */

    private BluetoothDevice getBluetoothDeviceFromItem(TrackrItem item) {
        // A null item or an empty address yields null, and every BleServiceManager request that
        // receives null skips the radio call.
        BluetoothDevice result = null;
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (null != item) {
            if (TextUtils.isEmpty(item.getBluetoothAddress())) {
                Log.d(LOG_TAG, "No Bluetooth device for item, " + item);
            } else {
                result = bluetoothAdapter.getRemoteDevice(item.getBluetoothAddress());
            }
        }
        return result;
    }

    /**
     * Every connection updates the cache, notifies listeners and starts a location update. The
     * setup steps run only when the previous state was not CONNECTED, which includes null for an
     * item that is not tracked: enabling premium features on SPOT devices, silencing alerts, and
     * writing the link-loss alert setting.
     */
    void onDeviceConnected(BluetoothDevice bluetoothDevice, String optionalServiceUuid) {
        TrackrItem item = getItemFromBluetoothDevice(bluetoothDevice);
        if (null != item) {
            // Cache the connection state so ui can be updated later.
            ConnectionState previousState =
                    cacheConnectionState(item, ConnectionState.CONNECTED);

            if (Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) {
                Log.d("OfficialGatt", "onDeviceConnected(" + bluetoothDevice
                                + "), previousState: " + previousState
                                + (optionalServiceUuid != null
                                   ? ", withOptionalService: "+ optionalServiceUuid : ""));
            }

            // Only the intent path supplies a service UUID. The BleServiceListener path always
            // passes null, so it never marks the item as SPOT.
            if (null != optionalServiceUuid) {
                item.setDeviceType(TrackrItem.DeviceType.SPOT);
            }

            notifyListenersOfConnectionState(item, ConnectionState.CONNECTED);
            updateDeviceLocation(item, true);

            // if we were not connected before do stuff
            if (previousState != ConnectionState.CONNECTED) {
                if (item.getDeviceType() == TrackrItem.DeviceType.SPOT) {
                    incomingHandler.requestEnablePremiumFeatures(item);
                }

                // Make sure the alert state is "off", which is the default and aligned
                // with the actual state on the device when a connection occurs.
                TrackrItemAlertManager alertManager = getAlertManager(item);
                alertManager.stopAlert();
                alertManager.clearSeparationAlertNotification();

                if (Log.isLoggable(LOG_TAG, android.util.Log.DEBUG))
                    Log.d(LOG_TAG, "onDeviceConnected, separation alerts: "
                            + separationAlertsPrefs.isEnabled()
                            + ", alerting disabled (wifi): " + wifiSafeZoneMonitor.isAlertingDisabled());
                // Program the device to match the app's alert setting
                if (separationAlertsPrefs.isEnabled() && !wifiSafeZoneMonitor.isAlertingDisabled()) {
                    incomingHandler.updateAlertSettingOnDevice(item);
                } else {
                    incomingHandler.updateAlertSettingOnDevice(item, AlertSetting.NONE);
                }
                analyticsHelper.addEvent("Device State", "Connected");
            }
        } else {
            Log.w(LOG_TAG, "onDeviceConnected(" + bluetoothDevice +
                    "), but there is no mapping to a TrackrItem");
        }
    }

    /**
     * Stops only the phone-side alert right away. A separation alert, an offline location update
     * and an analytics event follow only when the item was CONNECTED or CONNECTING, so an
     * UNTRACKED or null previous state raises no alarm. Returns the resolved item so the
     * final-disconnect path can reconnect.
     */
    TrackrItem onDeviceDisconnected(BluetoothDevice bluetoothDevice) {
        TrackrItem item = getItemFromBluetoothDevice(bluetoothDevice);
        if (null != item) {
            // Cache the connection state so ui can be updated later.
            ConnectionState previousState =
                    cacheConnectionState(item, ConnectionState.DISCONNECTED);

            if (Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) {
                Log.d(LOG_TAG, "onDeviceDisconnected(" + bluetoothDevice
                        + "), previousState: " + previousState);
            }

            notifyListenersOfConnectionState(item, ConnectionState.DISCONNECTED);
            TrackrItemAlertManager alertManager = getAlertManager(item);
            alertManager.stopOnlyPhoneAlert();

            if (!ConnectionState.DISCONNECTED.equals(previousState) &&
                    (ConnectionState.CONNECTED.equals(previousState) ||
                            ConnectionState.CONNECTING.equals(previousState))){
                alertManager.startAlert(TrackrItemAlertManager.AlertType.SEPARATION);
                updateDeviceLocation(item, false);
                analyticsHelper.addEvent("Device State", "Disconnected");
            }
        } else {
            Log.w(LOG_TAG, "onDeviceDisconnected(" + bluetoothDevice +
                    "), but there is no mapping to a TrackrItem.");
        }
        return item;
    }

    /**
     * Runs the normal disconnect handling, then requests a new connection whenever an item
     * resolves, whether it is tracked or only found in the database.
     */
    void onDeviceDisconnectedFinal(BluetoothDevice bluetoothDevice) {
        TrackrItem item = onDeviceDisconnected(bluetoothDevice);
        if (Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) {
            Log.d(LOG_TAG, "onDeviceDisconnectedFinal(" + bluetoothDevice
                                + ") is trackr null?: " + item);
        }
        // if we were tracking on the device we should retry once we lose connection
        // but only if we are still tracking the device we're trying to get back to
        if (null != item) {
            Log.w(LOG_TAG, "onDeviceDisconnectedFinal, but item is not null. " +
                    "Requesting connection.");
            bleServiceManager.requestConnect(item);
        }
    }

    /**
     * Listener notification is optional because the intent path passes false. A drop from
     * CONNECTED back to CONNECTING silences the item's alerts.
     */
    void onDeviceConnecting(BluetoothDevice bluetoothDevice, boolean notifyListeners) {
        TrackrItem item = getItemFromBluetoothDevice(bluetoothDevice);
        if (null != item) {
            // Cache the connection state so ui can be updated later.
            ConnectionState previousState =
                    cacheConnectionState(item, ConnectionState.CONNECTING);

            if (Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) {
                Log.d(LOG_TAG, "onDeviceConnecting(" + bluetoothDevice
                        + "), previousState: " + previousState
                        + ", isConnectionStateUpdate: " + notifyListeners);
            }

            if (notifyListeners) {
                notifyListenersOfConnectionState(item, ConnectionState.CONNECTING);
            }

            // if we were already connected
            if (ConnectionState.CONNECTED.equals(previousState)) {
                // Make sure the alert state is "off", which is the default and aligned
                // with the actual state on the device when a connection occurs.
                TrackrItemAlertManager alertManager = getAlertManager(item);
                alertManager.stopAlert();

            }
        } else {
            Log.w(LOG_TAG, "onDeviceConnecting(" + bluetoothDevice +
                    "), but there is no mapping to a TrackrItem.");
        }
    }

    /**
     * Updates only the stored copy and returns its previous state. For an item that is not tracked
     * it logs and returns null, which callers compare as "not CONNECTED".
     */
    synchronized ConnectionState cacheConnectionState(TrackrItem item, ConnectionState state) {
        ConnectionState previousState = null;
        int trackedIndex = trackedItems.indexOf(item);
        TrackrItem itemToUpdate = null;

        if (trackedIndex != -1) {
            itemToUpdate = trackedItems.get(trackedIndex);
        }

        if (itemToUpdate != null) {
            previousState = itemToUpdate.getConnectionState();
            itemToUpdate.setConnectionState(state);
        } else {
            Log.w(LOG_TAG, "Item, " + item.getBluetoothAddress() + ", is not in the list of trackedItems");
        }
        return previousState;
    }

    /**
     * Returns a new list, so callers can loop over it while the tracked list changes.
     */
    synchronized List<TrackrItem> getConnectedItems() {
        List<TrackrItem> result = new ArrayList<>();
        for (TrackrItem item : trackedItems) {
            if (ConnectionState.CONNECTED.equals(item.getConnectionState())) {
                result.add(item);
            }
        }
        return result;
    }

    void updateDeviceLocation(TrackrItem item, boolean isConnected) {
        Intent intent = new Intent(this, DeviceLocationUpdater.class);
        // The extra named for an address carries the trackrId, not the Bluetooth address.
        intent.putExtra("com.tallelor.itemtracker.service.devicelocation.extra_address", item.getTrackrId());
        intent.putExtra("com.tallelor.itemtracker.service.devicelocation.extra_isconnected", isConnected);
        ServiceUtils.Companion.startService(this, intent);
    }

    void notifyListenersOfConnectionState(TrackrItem trackrItem, ConnectionState state) {
        Intent actionOnConnectionStateUpdate = new Intent(ACTION_ON_CONNECTION_STATE_UPDATE);
        actionOnConnectionStateUpdate.putExtra(EXTRA_TRACKR_ITEM, trackrItem);
        // The state is sent as its toString() text, so receivers must parse that string.
        actionOnConnectionStateUpdate.putExtra(EXTRA_CONNECTION_STATE, state.toString());
        TrackrApp.sendLocalBroadcast(actionOnConnectionStateUpdate);
    }

    /**
     * A ringing item treats any button event as a stop. Otherwise levels 1 and 2 count as a button
     * press and every other value as a release. The ringing flag is always cleared, and the UI
     * always receives level 0.
     */
    void onSetPhoneAlertLevel(BluetoothDevice bluetoothDevice, int alertLevel) {
        Log.i(LOG_TAG, "onSetPhoneAlertLevel("+ bluetoothDevice +", "+ alertLevel+")");
        TrackrItem item = getItemFromBluetoothDevice(bluetoothDevice);

        if (null != item) {
            TrackrItemAlertManager alertManager = getAlertManager(item);

            // Any interaction from a button will stop an alert in that mode, but
            // allow the ringing state to eventually come back on
            if (item.isRinging()) {
                alertManager.stopAlert();
            } else if (alertLevel == 1 ||
                    alertLevel == 2) {
                alertManager.onButtonDown();
            } else {
                alertManager.onButtonUp();
            }
            item.setRinging(false);

            // All alerts from the device to the phone will be interpreted as "no
            // alert level"
            alertLevel = 0;

            // Broadcast result to ui
            Intent intent = new Intent(ACTION_ON_ALERT_LEVEL_UPDATE);
            intent.putExtra(EXTRA_TRACKR_ITEM, item);
            intent.putExtra(EXTRA_ALERT_LEVEL, alertLevel);
            TrackrApp.sendLocalBroadcast(intent);
        } else {
            Log.w(LOG_TAG, "Device, " + bluetoothDevice + ", disconnected, but there is no mapping" +
                    " to a TrackrItem.");
        }
    }

    void onCharacteristicWriteSuccess(BluetoothDevice bluetoothDevice,
                                              UUID uuid) {
        Log.d(LOG_TAG, "onCharacteristicWriteSuccess("+bluetoothDevice+ ", "+uuid+")");
    }

    /* ------------------------------------------------------------------------------------------ //
    >  Disconnect and remove methods
    // ------------------------------------------------------------------------------------------ */

    void disconnectIfDeviceQueuedForDisconnectAndRemoval(String bluetoothAddress) {
        // The address must already be queued. The request is sent and the entry is removed, so
        // each queued address causes only one disconnect.
        if (devicesToDisconnect.contains(bluetoothAddress)) {
            Log.d(LOG_TAG, "Device, " + bluetoothAddress + ", queued for disconnect will be "
                    + "disconnected.");
            bleServiceManager.requestDisconnectAndRemoveItem(bluetoothAddress);
            devicesToDisconnect.remove(bluetoothAddress);
        }
    }

    void disconnectIfDeviceQueuedForResetDisconnectAndRemoval(String bluetoothAddress) {
        // Same consume-once rule for the reset queue, but the request passes the reset flag to the
        // BLE client.
        if (devicesToResetDisconnectAndRemove.contains(bluetoothAddress)) {
            Log.d(LOG_TAG, "Device, " + bluetoothAddress + ", queued for final removal will be "
                    + "reset and disconnected.");
            bleServiceManager.requestResetDisconnectAndRemoveItem(bluetoothAddress);
            devicesToResetDisconnectAndRemove.remove(bluetoothAddress);
        }
    }

    /**
     * Only items whose cached state is CONNECTED are updated, and each is reported as connected.
     */
    void updateConnectedDevicesLocations() {
        Log.d(LOG_TAG, "updateConnectedDevicesLocations");
        List<TrackrItem> connectedItems = getConnectedItems();
        for (TrackrItem connectedItem : connectedItems) {
            updateDeviceLocation(connectedItem, true);
        }
    }

    void updateConnectedDevicesBatteryLevel() {
        Log.d(LOG_TAG, "updateConnectedDevicesBatteryLevel");
        // Battery reads are requested only for connected items, and the values come back through
        // onBatteryUpdate.
        for (TrackrItem i : getConnectedItems()) {
            bleServiceManager.requestReadBatteryLevel(i);
        }
    }

    /**
     * The notification is posted only on a transition into STATE_OFF from another state, so a
     * repeated OFF report does not post it again. ON and TURNING_ON cancel it, and every other
     * state, including the -1 default, is ignored.
     */
    void onBluetoothStateChange(int previousState, int newState) {
        switch (newState) {
            case BluetoothAdapter.STATE_OFF:
                if (previousState != BluetoothAdapter.STATE_OFF) {
                    bluetoothAdapterOffNotification.postNotification();
                }
                break;
            case BluetoothAdapter.STATE_ON:
            case BluetoothAdapter.STATE_TURNING_ON:
                bluetoothAdapterOffNotification.cancelNotification();
                break;
            default:
        }
    }

    void onIgnoreBluetoothOff() {
        bluetoothAdapterOffNotification.cancelNotification();
    }

    /**
     * Whether the phone vibrates is read from the sound-mode preference each time an Alexa ring
     * starts.
     */
    void onRingPhoneViaAlexa(String message) {
        alexaAlertManager.startAlert(
                soundModePreferences.isVibratePhoneModeEnabled(),
                message);
    }

    /**
     * Stops the Alexa alert and the alerts of every item manager created so far, tracked or not.
     */
    void onStopRingingPhone() {
        alexaAlertManager.stopAlert();

        for (TrackrItemAlertManager ama : alertManagers.values()) {
            ama.stopAlert();
        }
    }

    /**
     * Does nothing for a null item or for an item with no alert manager.
     */
    void onStopRingingPhone(TrackrItem trackrItemToStopRinging) {
        if (null != trackrItemToStopRinging) {
            TrackrItemAlertManager ama = alertManagers.get(trackrItemToStopRinging.getTrackrId());
            if (null != ama) {
                ama.stopAlert();
            }
        }
    }
    /* ------------------------------------------------------------------------------------------ //
    >  BLE/GATT helper classes
    // ------------------------------------------------------------------------------------------ */

    private class BleServiceListener extends NopPHBleServiceListener {

        /**
         * Any state other than CONNECTING or CONNECTED is handled as a plain disconnect. That path
         * never triggers the reconnect done for the final-disconnect intent.
         */
        @Override
        public void onConnectionStateUpdate(BluetoothDevice bluetoothDevice,
                                            TrackrConnectionState connectionState) {
            Log.v(LOG_TAG, "onConnectionStateUpdate("+bluetoothDevice+ ", "+connectionState+")");
            switch(connectionState) {
                case CONNECTING:
                    onDeviceConnecting(bluetoothDevice, true);
                    break;

                case CONNECTED:
                    onDeviceConnected(bluetoothDevice, null);
                    break;

                default:
                    onDeviceDisconnected(bluetoothDevice);
                    break;
            }
        }

        @Override
        public void onRssiUpdate(BluetoothDevice bluetoothDevice, int rssi) {
            // The item may be null for an unknown device, and the RSSI broadcast is sent anyway.
            Log.v(LOG_TAG, "onRssiUpdate(" + bluetoothDevice + ", " + rssi + ") ");
            TrackrItem item = getItemFromBluetoothDevice(bluetoothDevice);

            // Broadcast result
            Intent actionOnRssiUpdate = new Intent(ACTION_ON_RSSI_UPDATE);
            actionOnRssiUpdate.putExtra(EXTRA_TRACKR_ITEM, item);
            actionOnRssiUpdate.putExtra(EXTRA_RSSI, rssi);
            TrackrApp.sendLocalBroadcast(actionOnRssiUpdate);
        }

        @Override
        public void onBatteryUpdate(BluetoothDevice bluetoothDevice, int level) {

            TrackrItem item = getItemFromBluetoothDevice(bluetoothDevice);
            // Only a positive normalized percentage is broadcast. Zero or negative results are
            // logged and dropped.
            int normalizedBatteryLevel = BatteryUtils.normalizeRawBatteryLevel(level);

            if (normalizedBatteryLevel > 0) {
                Log.v(LOG_TAG, "onBatteryUpdate(" + bluetoothDevice + ", "
                        + level + "), with actual battery percentage of "
                        + normalizedBatteryLevel);

                // Broadcast to ui.
                Intent actionOnBatteryUpdate =
                        new Intent(ACTION_ON_BATTERY_UPDATE);
                actionOnBatteryUpdate.putExtra(EXTRA_TRACKR_ITEM, item);
                actionOnBatteryUpdate.putExtra(EXTRA_BATTERY, normalizedBatteryLevel);
                TrackrApp.sendLocalBroadcast(actionOnBatteryUpdate);
            } else {
                Log.w(LOG_TAG, "onBatteryUpdate(" + bluetoothDevice + ", "
                        + "level: " + level + "), with actual battery percentage of "
                        + normalizedBatteryLevel + " will not persist");
            }
        }

        @Override
        public void onAlertUpdate(BluetoothDevice bluetoothDevice, int alertLevel) {
            // Events from devices that cannot be mapped to an item are dropped. Level 2 marks the
            // item as ringing, and every other level clears the flag.
            TrackrItem item = getItemFromBluetoothDevice(bluetoothDevice);

            if (null == item) {
                return;
            }

            item.setRinging(alertLevel == 2);
            // Broadcast to ui.
            Intent actionOnAlertUpdate = new Intent(ACTION_ON_ALERT_LEVEL_UPDATE);
            actionOnAlertUpdate.putExtra(EXTRA_TRACKR_ITEM, item);
            actionOnAlertUpdate.putExtra(EXTRA_ALERT_LEVEL, alertLevel);
            TrackrApp.sendLocalBroadcast(actionOnAlertUpdate);
        }

        @Override
        public void onReceiveFwVersion(BluetoothDevice bluetoothDevice,
                                       String fwVersion) {
            // The firmware version is stored by trackrId before the UI is told, so receivers can
            // read it from the provider.
            TrackrItem item = getItemFromBluetoothDevice(bluetoothDevice);

            if (null == item) {
                return;
            }

            PhProvider.persistFirmwareVersion(TrackrService.this, item.getTrackrId(), fwVersion);

            Intent intent = new Intent(ACTION_ON_FIRMWARE_VERSION_UPDATE);
            intent.putExtra(EXTRA_TRACKR_ITEM, item);
            intent.putExtra(EXTRA_FIRMWARE_VERSION, fwVersion);
            TrackrApp.sendLocalBroadcast(intent);
        }

        @Override
        public void onDeviceDiscovered(BluetoothDevice bluetoothDevice, int rssi,
                                       AdvertisingResponse advertisingResponse) {
            // Advertisements without both of these service identifiers are ignored, as are null
            // responses.
            if (advertisingResponse == null ||
                    !advertisingResponse.hasAdvertisedService("1802")
                    ||!advertisingResponse.hasAdvertisedService(
                    "0F3E")) {
                return;
            }

            boolean alreadyTracked = false;
            // The address comparison here ignores case, unlike the exact match in
            // getItemFromBluetoothDevice. Discovered devices that are already tracked are not
            // re-announced.
            for (TrackrItem t : getTrackedItems()) {
                if (bluetoothDevice.getAddress().equalsIgnoreCase(t.getBluetoothAddress())) {
                    alreadyTracked = true;
                }
            }

            if (alreadyTracked || !BleUtils.isBluetoothDeviceValid(bluetoothDevice)) {
                // skip the ones we're already tracking
                return;
            }

            TrackrItem item = new TrackrItem(bluetoothDevice, advertisingResponse);

            // if we discover an item in advertising with our uuid
            if (advertisingResponse.hasAdvertisedService("b5a3")) {
                item.setDeviceType(TrackrItem.DeviceType.SPOT);
            }

            // Broadcast to ui.
            Intent actionOnDeviceDiscovered = new Intent(ACTION_ON_DEVICE_DISCOVERED);
            actionOnDeviceDiscovered.putExtra(EXTRA_TRACKR_ITEM, item);
            actionOnDeviceDiscovered.putExtra(EXTRA_RSSI, rssi);
            TrackrApp.sendLocalBroadcast(actionOnDeviceDiscovered);
        }
    }

    /**
     * Both constructors attach a new BleServiceListener to the client. Each request resolves a
     * BluetoothDevice first and skips the client call when none is found, logging for some
     * requests and staying silent for others.
     */
    private class BleServiceManager  {
        private final PHBleServiceClient phBleServiceClient;

        BleServiceManager() {
            phBleServiceClient = new PHBleServiceClient();
            init();
        }

        BleServiceManager(PHBleServiceClient phBleServiceClient) {
            this.phBleServiceClient = phBleServiceClient;
            init();
        }

        private void init() {
            this.phBleServiceClient.setListener(new BleServiceListener());
        }

        /**
         * start and stop lock this manager, so they cannot overlap each other. Other requests are
         * not locked.
         */
        public synchronized void stop() {
            phBleServiceClient.stop();
        }

        public synchronized void start() {
            phBleServiceClient.start(TrackrService.this);
        }

        void requestConnectionStateUpdate(TrackrItem item) {
            BluetoothDevice bluetoothDevice = getBluetoothDeviceFromItem(item);
            if (null != bluetoothDevice) {
                phBleServiceClient.requestConnectionStateUpdate(bluetoothDevice);

            } else {
                Log.d(LOG_TAG, "Couldn't get bluetooth device for " + item + " to request "
                        + "connection state update");
            }
        }

        void requestRssiUpdate(TrackrItem item) {
            BluetoothDevice bluetoothDevice = getBluetoothDeviceFromItem(item);
            if (null != bluetoothDevice) {
                Log.d(LOG_TAG, "Requesting RSSI update for " + item);
                phBleServiceClient.requestRssiUpdate(bluetoothDevice);
            } else {
                Log.d(LOG_TAG, "Couldn't get bluetooth device for " + item + " to request "
                        + "RSSI update");
            }
        }

        void requestAlertUpdate(TrackrItem item) {
            BluetoothDevice bluetoothDevice = getBluetoothDeviceFromItem(item);
            if (null != bluetoothDevice) {
                phBleServiceClient.requestAlertUpdate(bluetoothDevice);
            } else {
                Log.d(LOG_TAG, "Couldn't get bluetooth device for " + item + " to request "
                        + "alert update");
            }
        }

        void requestFirmwareVersion(TrackrItem item) {
            BluetoothDevice bluetoothDevice = getBluetoothDeviceFromItem(item);
            if (null != bluetoothDevice) {
                phBleServiceClient.requestFirmwareVersion(bluetoothDevice);
            } else {
                Log.d(LOG_TAG, "Couldn't get bluetooth device for " + item + " to request "
                        + "firmware version");
            }
        }

        /**
         * Applies the same rule as onDeviceConnected: the item's own alert setting is used only
         * when separation alerts are enabled and the Wi-Fi safe zone allows alerting. Otherwise
         * NONE is written.
         */
        void requestSetLinkLossAlertDuration(TrackrItem item) {
            AlertSetting alertSetting;
            if (separationAlertsPrefs.isEnabled() && !wifiSafeZoneMonitor.isAlertingDisabled()) {
                alertSetting = item.getAlertSetting();
            } else {
                alertSetting = AlertSetting.NONE;
            }
            requestSetLinkLossAlertDuration(item, alertSetting);
        }

        void requestSetLinkLossAlertDuration(TrackrItem item, AlertSetting alertSetting) {

            BluetoothDevice bluetoothDevice = getBluetoothDeviceFromItem(item);
            if (null != bluetoothDevice) {
                // The device receives the link-loss duration derived from the setting, not the
                // setting itself.
                phBleServiceClient.requestSetLinkLossAlertDuration(bluetoothDevice,
                        alertSetting.getLinkLossDuration());
            } else {
                Log.d(LOG_TAG, "Couldn't get bluetooth device for " + item + " to request "
                        + "link loss update");
            }
        }

        void requestLinkLossRead(TrackrItem item) {
            BluetoothDevice bluetoothDevice = getBluetoothDeviceFromItem(item);
            if (null != bluetoothDevice) {
                phBleServiceClient.requestUserRequestedLinkLossAlertDurationRead(bluetoothDevice);
            } else {
                Log.d(LOG_TAG, "Couldn't get bluetooth device for " + item + " to request "
                        + "link loss read request.");
            }
        }

        void requestDisconnectAndRemoveItem(String bluetoothAddress) {
            Log.d(LOG_TAG, "Requesting to disconnect from device, "+ bluetoothAddress);
            BluetoothDevice bluetoothDevice = getBluetoothDeviceFromAddress(bluetoothAddress);
            if (null != bluetoothDevice) {
                // false asks the client to disconnect and remove without a reset. The reset
                // variant below passes true.
                phBleServiceClient.requestDisconnectAndRemoveDevice(bluetoothDevice, false);
            } else {
                Log.d(LOG_TAG, "Couldn't get bluetooth device for " + bluetoothAddress + " to " +
                        "remove.");
            }
        }

        void requestResetDisconnectAndRemoveItem(String bluetoothAddress) {
            Log.d(LOG_TAG, "Requesting to reset, disconnect, and removal of device, "+ bluetoothAddress);
            BluetoothDevice bluetoothDevice = getBluetoothDeviceFromAddress(bluetoothAddress);
            if (null != bluetoothDevice) {
                phBleServiceClient.requestDisconnectAndRemoveDevice(bluetoothDevice, true);
            } else {
                Log.d(LOG_TAG, "Couldn't get bluetooth device for " + bluetoothAddress + " to " +
                        "reset, disconnect, and remove.");
            }
        }

        /**
         * No log is written when the device cannot be resolved for ring, silence, alert-level,
         * battery or connect requests.
         */
        void requestStartRingingItem(TrackrItem item) {
            BluetoothDevice bluetoothDevice = getBluetoothDeviceFromItem(item);
            if (null != bluetoothDevice) {
                phBleServiceClient.requestRingDevice(bluetoothDevice);
            }
        }

        void requestStopRingingItem(TrackrItem item) {
            BluetoothDevice bluetoothDevice = getBluetoothDeviceFromItem(item);
            if (null != bluetoothDevice) {
                phBleServiceClient.requestSilenceDevice(bluetoothDevice);
            }
        }

        void requestSetAlertLevel(TrackrItem item, int level) {
            BluetoothDevice bluetoothDevice = getBluetoothDeviceFromItem(item);
            if (null != bluetoothDevice) {
                phBleServiceClient.requestSetAlertLevel(bluetoothDevice,
                        level);
            }
        }

        void requestReadBatteryLevel(TrackrItem item) {
            BluetoothDevice bluetoothDevice = getBluetoothDeviceFromItem(item);
            if (null != bluetoothDevice) {
                phBleServiceClient.requestReadBatteryLevel(bluetoothDevice);
            }
        }

        void requestConnect(TrackrItem item) {
            BluetoothDevice bluetoothDevice = getBluetoothDeviceFromItem(item);
            if (null != bluetoothDevice) {
                phBleServiceClient.requestConnectDevice(bluetoothDevice);
            }
        }

        void requestEnablePremiumFeatures(TrackrItem item) {
            BluetoothDevice bluetoothDevice = getBluetoothDeviceFromItem(item);
            if (null != bluetoothDevice) {
                // An empty hash means none could be computed for the item, so nothing is written
                // to the device.
                byte[] hash = item.getEnablePremiumFeaturesHash();
                if (hash.length > 0) {
                    phBleServiceClient.requestEnablePremiumFeature(bluetoothDevice, hash);
                } else {
                    Log.w(LOG_TAG, "Couldn't compute valid hash for device address: "
                            + bluetoothDevice.getAddress());
                }
            } else {
                Log.d(LOG_TAG, "Couldn't get bluetooth device for " + item + " to request "
                        + "toggle premium feature write request.");
            }
        }

        /**
         * Works from a raw address because queued removals may happen after the item has left
         * trackedItems. An empty address yields null.
         */
        private BluetoothDevice getBluetoothDeviceFromAddress(String bluetoothAddress) {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            BluetoothDevice bluetoothDevice = null;
            if (TextUtils.isEmpty(bluetoothAddress)) {
                Log.d(LOG_TAG, "No Bluetooth device for item, " + bluetoothAddress);
            } else {
                bluetoothDevice = bluetoothAdapter.getRemoteDevice(bluetoothAddress);
            }
            return bluetoothDevice;
        }
    }

    /**
     * Exposed to bound clients through the ITrackrService binder interface. Most methods forward
     * straight to bleServiceManager. The two-argument alert-setting overload is not part of the
     * interface and is used internally.
     */
    class IncomingHandler extends ITrackrService.Stub{

        @Override
        public void requestItemConnectionStateUpdate(TrackrItem item) {
            bleServiceManager.requestConnectionStateUpdate(item);
        }

        @Override
        public void requestItemRssiUpdate(TrackrItem item) {
            bleServiceManager.requestRssiUpdate(item);
        }

        @Override
        public void requestAlertUpdate(TrackrItem item) {
            bleServiceManager.requestAlertUpdate(item);
        }

        @Override
        public void requestFirmwareVersion(TrackrItem item) {
            bleServiceManager.requestFirmwareVersion(item);
        }

        @Override
        public void updateAlertSettingOnDevice(TrackrItem item) {
            Log.v(LOG_TAG, "updateAlertSettingOnDevice(" + item + ")");
            bleServiceManager.requestSetLinkLossAlertDuration(item);
        }

        @Override
        public void requestLinkLossReadOnDevice(TrackrItem item) {
            Log.v(LOG_TAG, "requestLinkLossOnDevice(" + item + ")");
            bleServiceManager.requestLinkLossRead(item);
        }

        void updateAlertSettingOnDevice(TrackrItem item, AlertSetting alertSetting) {
            Log.v(LOG_TAG, "setItemAlertSetting(" + item + ", " + alertSetting + ")");
            bleServiceManager.requestSetLinkLossAlertDuration(item, alertSetting);
        }



        @Override
        public void setIsSeparationAlertsEnabled(boolean enabled) {
            Log.v(LOG_TAG, "setIsSeparationAlertsEnabled(" + enabled + ")");
            // The preference is saved first because the one-argument link-loss request reads it
            // again for each item.
            separationAlertsPrefs.setIsEnabled(enabled);

            // This unqualified call resolves to IncomingHandler's own getTrackedItems, so each
            // item is refreshed from the database before its setting is written.
            List<TrackrItem> trackedItems = getTrackedItems();
            if (enabled) {
                for (TrackrItem t : trackedItems) {
                    bleServiceManager.requestSetLinkLossAlertDuration(t);
                }
            } else {
                for (TrackrItem t : trackedItems) {
                    bleServiceManager.requestSetLinkLossAlertDuration(t, AlertSetting.NONE);
                }
            }
        }

        /**
         * Holds the service's lock while refreshing and copying, so the result matches one
         * consistent state of the list. The returned list is new, but its elements are the stored
         * item objects.
         */
        @Override
        public List<TrackrItem> getTrackedItems() {
            synchronized (TrackrService.this) {
                List<TrackrItem> trackedItemsToReturn = new ArrayList<>(trackedItems.size());
                this.updateTrackedItems();
                trackedItemsToReturn.addAll(trackedItems);

                return trackedItemsToReturn;
            }
        }

        @Override
        public void updateTrackedItems(){
            Log.d(LOG_TAG, "Syncing tracked items with database");
            // Refreshes each stored copy in place from the database row for its Bluetooth address,
            // under the same lock the synchronized service methods use.
            synchronized (TrackrService.this) {
                for (TrackrItem trackrItem : trackedItems) {
                    trackrItem.refresh(TrackrItem.getTrackrItem(trackrItem.getBluetoothAddress()));
                }
            }
        }

        @Override
        public void requestStartAlert(TrackrItem item) {
            // The alert counter is raised only when a user is signed in. The ring request is sent
            // either way.
            TrackrUser user = TrackrUser.getCurrentUser(TrackrService.this);
            if (null != user) {
                user.incrementDeviceAlertCount(TrackrService.this);
            }
            bleServiceManager.requestStartRingingItem(item);
        }

        @Override
        public void requestStopAlert(TrackrItem item) {
            bleServiceManager.requestStopRingingItem(item);
        }

        public void requestReadBatteryLevel(TrackrItem item) {
            bleServiceManager.requestReadBatteryLevel(item);
        }

        @Override
        public void requestEnablePremiumFeatures(TrackrItem item) {
            // Saves the item to the database before the premium-feature hash is computed and
            // written to the device.
            item.save();
            bleServiceManager.requestEnablePremiumFeatures(item);
        }
    }
}
