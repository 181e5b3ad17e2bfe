/*
 * Drives one Trackr device over GATT on top of BleManager, turning discovery, service discovery,
 * readiness and disconnection into a three-value TrackrConnectionState. It exposes alert,
 * link-loss, firmware, premium-feature and battery operations as enqueued requests. The read and
 * write operations return early unless that state is CONNECTED, which only onDeviceReady sets.
 * Service discovery caches the characteristics these operations use, and disconnection nulls the
 * alert, link-loss and firmware ones. Battery reading enables notifications, collects the values
 * in the gatt callback and reports their maximum after ten values or a ten-second timeout. That
 * timeout runs on the manager's own background HandlerThread, which onManagerCreated starts and
 * onManagerDestroyed quits.
 */
package com.tallelor.ble.trackr;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

import com.tallelor.ble.base.AlertLevels;
import com.tallelor.ble.base.BleManager;
import com.tallelor.ble.base.BleManagerCallbacks;
import com.tallelor.ble.base.UUIDS;
import com.tallelor.common.Log;
import com.tallelor.common.TrackrApp;

import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;

/**
 * This is a manager class that implements the Gatt Callbacks and allows a high level access to
 * features defined for Trackr devices such as reading/reseting Battery level, sending/disabling
 * a write alert level to Immediate Alert Characteristic.
 * Requests and delayed work run on the manager's own HandlerThread.
 */
public class TrackrGattManager extends BleManager<BleManagerCallbacks> {

    private final String TAG = "TrackrGattManager";

    /*
     * Number of battery notifications collected before the maximum of them is reported
     * as the battery level.
     */
    private static final int NUMBER_OF_MEASUREMENTS_TO_BE_TAKEN_FOR_BATTERY = 10;

    //The following two members are used in order to collect battery level notifications
    private List<Integer> mAggregatedBatteryLevels = new ArrayList<>();
    /**
     * Set while a battery collection round is pending. The timeout checks it, so a round that ten
     * notifications already finished (and cleared) is not reported a second time.
     */
    private boolean batteryNotificationsRequested = false;
    //this time is used in order to reset battery read operation in case the device did not answer
    //under a deault amout of time
    private static final int WAIT_FOR_BATTERY_NOTIFICATIONS_TIMEOUT = 10000;

    /**
     * Milliseconds between enqueuing the unpair write in resetAndDisconnect and calling
     * disconnect, so the no-response write can go out before the link is dropped.
     */
    private static final int WAIT_FOR_RESET_OPERATION_TO_BE_WRITTEN = 2000;


    //Immediate Alert Gatt Characteristics
    private BluetoothGattCharacteristic mAlertLevelCharacteristic;
    /**
     * Cached by isRequiredServiceSupported from the device information service and nulled in
     * onDeviceDisconnected; while null, readFirmwareValue asks for a GATT cache refresh instead.
     */
    private BluetoothGattCharacteristic mFirmwareRevisionCharacteristic;
    /**
     * The Alert Level characteristic of the link-loss service, looked up with the same UUID as the
     * immediate alert characteristic but in a different service.
     */
    private BluetoothGattCharacteristic mLinklossCharacteristic;

    /**
     * Optional service, set or nulled on every service discovery but not cleared on disconnect, so
     * it keeps the last discovered value.
     */
    private BluetoothGattService spotPremiumService;
    /**
     * Starts DISCONNECTED and is changed only through setTrackrConnectionState, which also stamps
     * times and sends the debug broadcast.
     */
    private TrackrConnectionState trackrConnectionState = TrackrConnectionState.DISCONNECTED;

    /**
     * Last alert state accepted for sending; it is broadcast as ring level 2 when true and 0 when
     * false.
     */
    private boolean mAlertOn;

    public TrackrGattManager(Context context, String debugAddress) {
        super(context, debugAddress);
    }

    @Override
    protected void onManagerCreated() {
        Log.d(mDeviceTag, "Manager for " + mDeviceDebugAddress + " was created");
        // The looper of this thread backs mHandler, on which the battery timeout and the delayed
        // disconnect are posted, so this must run before either is used.
        HandlerThread thread = new HandlerThread(mDeviceDebugTag, Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        mHandler = new Handler(thread.getLooper());

        // Seeding both times here makes the first logged transition and the first connect duration
        // count from manager creation instead of from zero.
        trackrTransitionTime = System.currentTimeMillis();
        setTrackDisconnectedTimestamp();
    }

    @Override
    protected void onManagerDestroyed() {
        // Drops pending battery timeouts and delayed disconnects, then lets the looper end once
        // messages already due are handled.
        if (getHandler() != null) {
            getHandler().removeCallbacksAndMessages(null);
            getHandler().getLooper().quitSafely();
        }
        Log.d(mDeviceTag, "Manager for " + mDeviceDebugAddress + " was destroyed");
    }

    @Override
    protected boolean shouldAutoConnect() {
        return true;
    }



    @Override
    protected BleManager<BleManagerCallbacks>.BleManagerGattCallback getGattCallback() {
        // Always the single callback instance defined below, so the base manager routes all GATT
        // events through its overrides.
        return mTrackrGattCallback;
    }

    @Override
    public void onDiscovered(final BluetoothDevice device, final int rssi, final boolean connect) {
        if (device != null) {
            super.onDiscovered(device, rssi, connect);
            // Only a device the base does not report as connected moves to CONNECTING and notifies
            // listeners, so a rediscovery while linked leaves the state alone.
            if(!isConnected()) {
                setTrackrConnectionState(TrackrConnectionState.CONNECTING, "onDiscovered", null);
                mCallbacks.onDeviceConnecting(device);
            }
        } else {
            Log.w(TAG, "onDiscovered() but received null device");
        }
    }

    /**
     * This method aggregates battery level results received during one request.
     * If the maximum number of values have been retrieved since the last notification to the listener
     * the max value is picked up from the list of recently sent values.
     * See {@link #NUMBER_OF_MEASUREMENTS_TO_BE_TAKEN_FOR_BATTERY}.
     */
    private void calculateAndResetBatteryLevel() {
        //if we got disconnected we just skip disabling notifications and reset anything else
        if (trackrConnectionState != TrackrConnectionState.CONNECTED) {
            // When not CONNECTED, the flag and the collected values are left untouched;
            // onDeviceDisconnected clears the list on its own.
            return;
        }

        //explicitly disable battery notifications
        enqueue(Request.newDisableBatteryLevelNotificationsRequest());
        // Clearing the flag makes a still-pending timeout do nothing, so each completed round is
        // reported once.
        setBatteryNotificationRequestedFlag(false);

        ArrayList<Integer> batteryLevels = new ArrayList<>(mAggregatedBatteryLevels);

        if (!batteryLevels.isEmpty()) {
            // Linear maximum scan: values [72, 80, 78] report 80. With an empty list, as after a
            // timeout with no notifications, nothing is reported but notifications are still
            // disabled.
            int maxBattery = batteryLevels.get(0);
            for (int i = 1; i < batteryLevels.size(); i++) {
                if (batteryLevels.get(i) > maxBattery) {
                    maxBattery = batteryLevels.get(i);
                }
            }

            Log.v(TAG, "After receiving values: "
                    + batteryLevels + ", max raw battery value was found to be: " + maxBattery + " for device: " + mDeviceDebugAddress);

            mCallbacks.onBatteryValueReceived(mBluetoothDevice, maxBattery);
        }

        mAggregatedBatteryLevels.clear();
    }

    private boolean areBatteryNotificationsRequested() {
        return batteryNotificationsRequested;
    }

    private void setBatteryNotificationRequestedFlag(boolean requested) {
        this.batteryNotificationsRequested = requested;
    }



    /**
     * Writes HIGH_ALERT or NO_ALERT without response. The alert state is recorded and broadcast
     * only when enqueue accepts the request, not when the device confirms it. With no cached
     * characteristic, only a GATT cache refresh is queued and the alert state stays unchanged.
     */
    public void writeImmediateAlert(boolean alert) {
        if (!getTrackrConnectionState().equals(TrackrConnectionState.CONNECTED)) {
            return;
        }

        if (mAlertLevelCharacteristic != null) {
            if (enqueue(Request.newWriteRequest(mAlertLevelCharacteristic,
                    alert ? AlertLevels.HIGH_ALERT : AlertLevels.NO_ALERT,
                    BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE))) {
                setAlert(alert);
            } else {
                Log.w(TAG, "Immediate Alert Level Characteristic could not be enqueued for " +
                        mDeviceTag);
            }
        } else {
            Log.w(TAG, "Immediate Alert Level Characteristic is not found for " + mDeviceTag +
            " refreshing gatt.");
            //we refresh the gatt cache
            enqueue(Request.refreshGattCache());
        }
    }

    /**
     * Enqueues a read of the premium feature status characteristic of the optional Spot service.
     * Nothing is queued when the service or characteristic is absent, and unlike the alert methods
     * no cache refresh is requested.
     */
    public void readPremiumFeatureSupport() {

        if (!getTrackrConnectionState().equals(TrackrConnectionState.CONNECTED)) {
            return;
        }

        if (spotPremiumService != null) {
            BluetoothGattCharacteristic premiumFeatureStatusChar =
                    spotPremiumService.getCharacteristic(UUIDS.Spot.SPOT_PREMIUM_FEATURE_STATUS_CHARACTERISTIC_READ_UUID);
            if (premiumFeatureStatusChar != null) {
                enqueue(Request.newReadRequest(premiumFeatureStatusChar));
            }
        } else {
            Log.w(TAG, "Spot[R] characteristic is not found on or supported for " + mDeviceTag);
        }
    }

    /**
     * The same byte array is set on the toggle characteristic and passed to the write request.
     * Nothing is enqueued when the service or the characteristic is missing.
     */
    public void enablePremiumFeatures(byte[] completePremiumFeatureBitValue) {

        if (!getTrackrConnectionState().equals(TrackrConnectionState.CONNECTED)) {
            return;
        }

        if (spotPremiumService != null) {
            Log.d(mDeviceTag, "enablePremiumFeatures() for device: " + mDeviceTag);
            BluetoothGattCharacteristic characteristic =
                    spotPremiumService.getCharacteristic(UUIDS.Spot.SPOT_PREMIUM_FEATURE_TOGGLE_CHARACTERISTIC_WRITE_UUID);
            if (characteristic != null) {
                characteristic.setValue(completePremiumFeatureBitValue);
                enqueue(Request.newWriteRequest(characteristic, completePremiumFeatureBitValue));
            }
        } else {
            Log.w(mDeviceTag, "enablePremiumFeatures() failed because the optional service is null");
        }
    }

    /**
     * Checks the base isConnected rather than the Trackr state, so this also works while the state
     * is still CONNECTING. An unconnected device is disconnected at once.
     */
    public void resetAndDisconnect(){

        //we just disconnect if we were not connected
        if (!isConnected())
        {
            disconnect();
            return;
        }
        Log.v(mDeviceTag, "resetAndDisconnect()");
        //write reset operation
        if (mAlertLevelCharacteristic != null) {
            // The unpair write is queued only when the characteristic is known, but the disconnect
            // 2000 ms later on the manager thread is scheduled either way.
            enqueue(Request.newWriteRequest(mAlertLevelCharacteristic,
                    AlertLevels.UNPAIR_ALERT, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE));
        }

        //after time T have passed - we disconnect (so that we wait a time T for the write reset
        //operation to occur
        getHandler().postDelayed(this::disconnect, WAIT_FOR_RESET_OPERATION_TO_BE_WRITTEN);

    }



    /**
     * Updates the alert state and broadcasts the new ring level when it changes.
     */
    public void setAlert(boolean alertOn) {
        // Only a real change is recorded and broadcast, so setting the same value twice is silent.
        // The broadcast itself is dropped unless the state is CONNECTED.
        if (mAlertOn != alertOn) {
            mAlertOn = alertOn;
            Log.v(TAG, "Request: setAlert was enqueued");
            // we broadcast the ring level both for ON --> OFF and OFF --> ON
            broadcastReceivedAlertLevel(mAlertOn ? 2 : 0);
        }
    }


    /**
     * Broadcasts the current alert level, as setAlert does on a change.
     */
    public void readAlertLevel() {
        // Re-sends the current state with the same mapping as setAlert: true becomes 2 and false
        // becomes 0.
        broadcastReceivedAlertLevel(mAlertOn ? 2 : 0);
    }

    private void broadcastReceivedAlertLevel(int alertLevel) {
        // Skipped unless CONNECTED, which is why the setAlert(false) in onDeviceDisconnected,
        // running after the state change, updates mAlertOn without broadcasting.
        if (!getTrackrConnectionState().equals(TrackrConnectionState.CONNECTED)) {
            return;
        }
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.tallelor.ble.action.alertupdate");
        broadcastIntent.putExtra(BluetoothDevice.EXTRA_DEVICE, mBluetoothDevice);
        broadcastIntent.putExtra("com.tallelor.ble.extra.ringlevel", alertLevel);

        // The context check gates the send, though the intent goes out through the app-wide local
        // broadcast.
        if (getContext() != null) {
            TrackrApp.sendLocalBroadcast(broadcastIntent);
        }
    }

    /**
     * Only 1 maps to MILD_ALERT; any other value, for example 0 or 2, writes NO_ALERT. With no
     * cached characteristic, a GATT cache refresh is queued instead.
     */
    public void writeLinkLossValue(int linkLossValue) {
        if (!getTrackrConnectionState().equals(TrackrConnectionState.CONNECTED)) {
            return;
        }
        if (mLinklossCharacteristic != null) {
            if(enqueue(Request.newWriteRequest(mLinklossCharacteristic,
                    linkLossValue == 1 ? AlertLevels.MILD_ALERT : AlertLevels.NO_ALERT,
                    BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE))) {
                Log.v(TAG, "Request: setLinkLossValue(" + linkLossValue + ") was enqueued for: " +
                        mDeviceTag);
            } else {
                Log.w(TAG, "Request: setLinkLossValue could not be enqueued for " +
                        mDeviceTag);
            }
        } else {
            Log.w(TAG, "Request: setLinkLossValue(" + linkLossValue + ") could not be enqueued because the characteristic" +
                    " is null for " + mDeviceTag + ", refreshing gatt");
            //we refresh the gatt cache
            enqueue(Request.refreshGattCache());
        }
    }

    /**
     * Enqueues a read of the link-loss alert level. With no cached characteristic, a GATT cache
     * refresh is queued instead.
     */
    public void readLinkLossValue() {
        if (!getTrackrConnectionState().equals(TrackrConnectionState.CONNECTED)) {
            return;
        }
        if (mLinklossCharacteristic != null) {
            if (enqueue(Request.newReadRequest(mLinklossCharacteristic))) {
                Log.v(TAG, "Request: readLinkLossValue was enqueued because the " +
                "Device is not bonded, we must init bonding before writing it " + mDeviceTag);
            } else {
                Log.w(TAG, "Request: setLinkLossValue could not be enqueued for " +
                mDeviceTag);
            }
        } else {
            Log.w(TAG, "Request: readLinkLossValue could not be enqueued because the characteristic" +
                    " is null for " + mDeviceTag + ", refreshing gatt");
            //we refresh the gatt cache
            enqueue(Request.refreshGattCache());
        }
    }

    /**
     * Enqueues a read of the firmware revision. With no cached characteristic, a GATT cache
     * refresh is queued instead.
     */
    public void readFirmwareValue() {
        if (!getTrackrConnectionState().equals(TrackrConnectionState.CONNECTED)) {
            return;
        }
        if (mFirmwareRevisionCharacteristic != null) {
            if (enqueue(Request.newReadRequest(mFirmwareRevisionCharacteristic))) {
                Log.v(TAG, "Request: readFirmwareValue() was enqueued for: " +
                        mDeviceTag);
            } else {
                Log.w(TAG, "Request: readFirmwareValue could not be enqueued for " +
                        mDeviceTag);
            }
        } else {
            Log.w(TAG, "Request: readFirmwareValue could not be enqueued because the characteristic" +
                    " is null for " + mDeviceTag + ", refreshing gatt.");
            //we refresh the gatt cache
            enqueue(Request.refreshGattCache());
        }
    }

    /**
     * This method initiates a read battery value operation and waits for notifications to be received.
     * It waits for a number of notifications to be received, or for a timeout, before the
     * battery level is calculated.
     */
    public void readBatteryLevel() {
        if (!getTrackrConnectionState().equals(TrackrConnectionState.CONNECTED)) {
            return;
        }
        // Each call starts a fresh round by discarding any values collected earlier.
        mAggregatedBatteryLevels.clear();
        // The listener decides per device whether notifications are used; when it declines, the
        // flag is cleared and nothing is read.
        if (mCallbacks.shouldEnableBatteryLevelNotifications(mBluetoothGatt.getDevice())) {
            if (enqueue(Request.newEnableBatteryLevelNotificationsRequest())) {
                Log.v(TAG, "Request: newEnableBatteryLevelNotificationsRequest() was enqueued for: " +
                        mDeviceTag);
                // The flag is set only when the enable request was accepted, so a refused enqueue
                // arms no timeout.
                setBatteryNotificationRequestedFlag(true);

                // After 10 s, if the flag is still set because fewer than ten values arrived, the
                // maximum of whatever was collected is reported. The inner post re-queues the work
                // onto the same handler.
                getHandler().postDelayed(() -> {
                    if (areBatteryNotificationsRequested()) {
                        getHandler().post(this::calculateAndResetBatteryLevel);
                    }
                }, WAIT_FOR_BATTERY_NOTIFICATIONS_TIMEOUT);

            } else {
                Log.w(TAG, "Request: newEnableBatteryLevelNotificationsRequest() could not be enqueued for " +
                        mDeviceTag);
            }
        } else {
            setBatteryNotificationRequestedFlag(false);
        }
    }

    public boolean isTrackrConnected() {

        // Needs both this manager's state and the base connection, so a device that is still
        // CONNECTING or only linked at the base level reports false.
        return getTrackrConnectionState().equals(TrackrConnectionState.CONNECTED) && isConnected();
    }

    public TrackrConnectionState getTrackrConnectionState() {
        return trackrConnectionState;
    }

    /**
     * Stamps connect or disconnect times only on edges into or out of CONNECTED, logs the
     * durations, then sends a debug broadcast. For example, CONNECTING to CONNECTED 12 s after the
     * last disconnect stamp logs "in 12s", while CONNECTING to CONNECTING stamps nothing.
     */
    private void setTrackrConnectionState(TrackrConnectionState ts, String transition, Bundle debugInfo) {
        TrackrConnectionState oldState = trackrConnectionState;
        // Falls back to now when no transition time is set, so the logged duration is then 0 s
        // rather than the time since the epoch.
        long lastT = trackrTransitionTime!=0 ? trackrTransitionTime : System.currentTimeMillis();
        trackrTransitionTime = System.currentTimeMillis();
        if (!oldState.equals(TrackrConnectionState.CONNECTED) && ts.equals(TrackrConnectionState.CONNECTED)) {
            setTrackrConnectionTimestamp();
            // Integer division truncates, so 12,900 ms logs as 12s.
            Log.d(mDeviceDebugTag, "Connected to " + mDeviceDebugAddress + " using a " + (isDirect() ?
                    "direct" : "background") + " in " + (getTrackrConnectedTimestamp() -
                    getTrackrDisconnectedTimestamp()) / 1000 +"s");
        } else if (oldState.equals(TrackrConnectionState.CONNECTED) && !ts.equals(TrackrConnectionState.CONNECTED)) {
            setTrackDisconnectedTimestamp();
            Log.d(mDeviceDebugTag, "Disconnected from " + mDeviceDebugAddress + " after " + (getTrackrDisconnectedTimestamp() -
                    getTrackrConnectedTimestamp()) / 1000 + "s ");
        }

        String debugString = "";

        trackrConnectionState = ts;
        // The verbose transition string is built only when that log level is enabled.
        if (Log.isLoggable(mDeviceTag, Log.VERBOSE)) {
            debugString = transition + "(" + mDeviceDebugAddress + ") [" + oldState + "] -> [" + ts + "] "
                    + (trackrTransitionTime - lastT) / 1000L + "s";
            if (debugInfo != null) {
                debugString += " (" + debugInfo.toString() + ")";
            }
            Log.v(mDeviceDebugTag, debugString);
        }

        // Sends a global broadcast, unlike the local one used for alerts, with keys from
        // TrackrBleTestTool. Any exception, including one from a null context, is logged and
        // swallowed, and the new state is already stored by then.
        try { //for debugging only
            Intent intent = new Intent(TrackrBleTestTool.ACTION_ON_STATE_CHANGE);
            intent.putExtra(TrackrBleTestTool.EXTRA_TRANSITION, transition);
            intent.putExtra(TrackrBleTestTool.EXTRA_DEVICE_ADDRESS, mDeviceDebugAddress);
            intent.putExtra(TrackrBleTestTool.EXTRA_STATE, ts.toString());
            if (debugInfo != null) {
                intent.putExtra(TrackrBleTestTool.EXTRA_DEBUG_INFO, debugInfo);
            }
            getContext().sendBroadcast(intent);
        } catch (Exception e) {
            Log.w(TAG, "Exception in sending a broadcast for debugging", e);
        }
    }

    private long trackrConnectedTimestamp = 0;
    private long trackrDisconnectedTimestamp = 0;
    /**
     * Read by setTrackrConnectionState to compute how long the previous state lasted, then
     * overwritten with the current time.
     */
    private long trackrTransitionTime = 0; //to log how much time in each transition

    private long getTrackrConnectedTimestamp() {
        return trackrConnectedTimestamp;
    }

    private void setTrackrConnectionTimestamp() {
        this.trackrConnectedTimestamp = System.currentTimeMillis();
    }

    private long getTrackrDisconnectedTimestamp() {
        return trackrDisconnectedTimestamp;
    }

    private void setTrackDisconnectedTimestamp() {
        this.trackrDisconnectedTimestamp = System.currentTimeMillis();
    }

    /**
     * Its overrides feed connection state, cached characteristics and battery values from the base
     * manager back into this manager's fields.
     */
    private final BleManager<BleManagerCallbacks>.BleManagerGattCallback mTrackrGattCallback
            = new BleManager<BleManagerCallbacks>.BleManagerGattCallback() {


        // Returns the initial request queue. It holds only the battery-notification enable request
        // when the listener wants one, otherwise it is empty, and it arms the same 10 s timeout as
        // readBatteryLevel.
        @Override
        protected Deque<Request> initGatt(final BluetoothGatt gatt) {
            mAggregatedBatteryLevels.clear();
            final LinkedList<Request> requests = new LinkedList<>();
            if (mCallbacks.shouldEnableBatteryLevelNotifications(gatt.getDevice())) {
                requests.addFirst(Request.newEnableBatteryLevelNotificationsRequest());
                setBatteryNotificationRequestedFlag(true);

                Log.v(mDeviceTag, "Enqueued request: newEnableBatteryLevelNotificationsRequest() for: "
                        + mDeviceDebugAddress);

                getHandler().postDelayed(() -> {
                    if (areBatteryNotificationsRequested()) {
                        getHandler().post(TrackrGattManager.this::calculateAndResetBatteryLevel);
                    }
                }, WAIT_FOR_BATTERY_NOTIFICATIONS_TIMEOUT);

            } else {
                setBatteryNotificationRequestedFlag(false);
            }

            return requests;
        }

        @Override
        protected boolean isRequiredServiceSupported(final BluetoothGatt gatt) {
            // Each service discovery sets the state to CONNECTING and notifies listeners before
            // any characteristic is looked up.
            setTrackrConnectionState(TrackrConnectionState.CONNECTING, "onServicesDiscovered", null);
            mCallbacks.onDeviceConnecting(mBluetoothDevice);
            final BluetoothGattService immediateAlertService = gatt.getService(UUIDS.IMMEDIATE_ALERT_SERVICE_UUID);
            if (immediateAlertService != null) {
                mAlertLevelCharacteristic = immediateAlertService.getCharacteristic(UUIDS.ALERT_LEVEL_CHARACTERISTIC_UUID);
                if (mAlertLevelCharacteristic != null) {
                    // All three characteristics are set to write without response, including the
                    // firmware one, which this class only reads.
                    mAlertLevelCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                }
            }

            final BluetoothGattService linklossService = gatt.getService(UUIDS.LINKLOSS_SERVICE_UUID);
            if (linklossService != null) {
                mLinklossCharacteristic = linklossService.getCharacteristic(UUIDS.ALERT_LEVEL_CHARACTERISTIC_UUID);
                if (mLinklossCharacteristic != null) {
                    mLinklossCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                }
            }

            final BluetoothGattService deviceInformationService = gatt.getService(UUIDS.DEVICE_INFORMATION_SERVICE_UUID);
            if (deviceInformationService != null) {
                mFirmwareRevisionCharacteristic =
                        deviceInformationService.getCharacteristic(UUIDS.FIRMWARE_REVISION_CHARACTERISTIC_UUID);
                if (mFirmwareRevisionCharacteristic != null) {
                    mFirmwareRevisionCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                }
            }

            // All three characteristics are required. A missing one makes this return false, while
            // the ones that were found stay cached.
            return mAlertLevelCharacteristic != null && mLinklossCharacteristic != null &&
                    mFirmwareRevisionCharacteristic != null;
        }

        @Override
        protected boolean isOptionalServiceSupported(final BluetoothGatt gatt) {
            // A null lookup also clears any service cached from an earlier discovery, so premium
            // operations stop after rediscovering a device without it.
            spotPremiumService = gatt.getService(UUIDS.Spot.SPOT_SERVICE_UUID);
            if (spotPremiumService != null) {
                setOptionalServiceUUIDString(spotPremiumService.getUuid().toString());
                return true;
            }
            return false;
        }

        @Override
        protected void onDeviceReady() {
            // The bundle carries the isDirect and isSpot flags as debug info in the state
            // broadcast, and the state becomes CONNECTED before the base class handling runs.
            Bundle b = new Bundle();
            b.putBoolean(TrackrBleTestTool.IS_DIRECT, isDirect());
            b.putBoolean(TrackrBleTestTool.IS_SPOT, spotPremiumService != null);
            setTrackrConnectionState(TrackrConnectionState.CONNECTED, "onConnected", b);
            super.onDeviceReady();
        }

        @Override
        protected void onDeviceDisconnected() {
            // The state changes first, so the setAlert(false) below only resets mAlertOn and sends
            // no broadcast. spotPremiumService and the battery flag are not cleared here.
            setTrackrConnectionState(TrackrConnectionState.DISCONNECTED, "onDisconnected", null);
            mAlertLevelCharacteristic = null;
            mLinklossCharacteristic = null;
            mFirmwareRevisionCharacteristic = null;
            setAlert(false);//clear alert state
            mAggregatedBatteryLevels.clear(); //clear battery measurements if interrupted
        }

        @Override
        protected void onBatteryValueReceived(BluetoothGatt gatt, int value) {
            // Zero and negative values are dropped and do not count toward the ten.
            if (value <= 0) { //ignore invalid battery values
                return;
            }
            mAggregatedBatteryLevels.add(value);
            // The tenth positive value triggers the report; when CONNECTED,
            // calculateAndResetBatteryLevel then clears the list and the flag.
            if (mAggregatedBatteryLevels.size() == NUMBER_OF_MEASUREMENTS_TO_BE_TAKEN_FOR_BATTERY) {
                calculateAndResetBatteryLevel();
            }
        }

    };

    //The following definitions are used for debugging this class
    public interface TrackrBleTestTool {

        /**
         * The action and extra keys of the debug broadcast that setTrackrConnectionState sends on
         * every transition.
         */
        String ACTION_ON_STATE_CHANGE = "com.thetrackr.ble.action.statechange";
        String EXTRA_TRANSITION = "com.thetrackr.ble.extra.transition";
        String EXTRA_DEVICE_ADDRESS = "com.thetrackr.ble.extra.deviceaddress";
        String EXTRA_STATE = "com.thetrackr.ble.extra.state";
        String EXTRA_DEBUG_INFO = "com.thetrackr.ble.extra.debuginfo";

        /**
         * Keys of the debug Bundle that onDeviceReady attaches to the CONNECTED transition.
         */
        String IS_DIRECT = "isDirect";
        // is spot?
        String IS_SPOT = "isSpot";
    }
}
