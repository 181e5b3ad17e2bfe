package com.tallelor.ble.base;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import com.tallelor.common.Log;
import com.tallelor.utility.GattError;

import java.nio.charset.StandardCharsets;
import java.util.Deque;
import java.util.LinkedList;
import java.util.Queue;

/**
 * GATT client of one device address. GATT callbacks and the public requests are all handed to
 * {@link #getHandler()} (the main looper unless a subclass sets mHandler in onManagerCreated), so
 * the connection state and the request queue are only touched on that thread. Requests run one at
 * a time: the next one starts when the callback of the previous one arrived, or when it could not
 * be started.
 * The first connection is direct. After a disconnection that was not asked for with
 * {@link #setShutdownRequested()}, a manager whose {@link #shouldAutoConnect()} is true reports a
 * link loss and reconnects in the background (autoConnect); otherwise the disconnection is final.
 */
public abstract class BleManager<E extends BleManagerCallbacks> {

    protected final String mDeviceDebugAddress;
    /**
     * Log tags holding the address; both stay within the 23 characters older Android versions
     * allow for a tag.
     */
    protected final String mDeviceTag;
    protected final String mDeviceDebugTag;
    protected Handler mHandler;
    protected E mCallbacks;
    protected BluetoothDevice mBluetoothDevice;
    protected volatile BluetoothGatt mBluetoothGatt;

    private final Context mContext;
    private volatile boolean mConnected;
    private volatile boolean mShutdownRequested;
    private volatile boolean mAutoConnect;
    private boolean mRequestInProgress;
    private boolean mBondReceiverRegistered;
    /**
     * Requests returned by initGatt; non-null from service discovery until onDeviceReady.
     */
    private Deque<Request> mInitQueue;
    private final Queue<Request> mTaskQueue = new LinkedList<>();
    private String mOptionalServiceUUIDString;

    private final BroadcastReceiver mBondStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            final int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
            if (device == null || !device.getAddress().equals(mDeviceDebugAddress)) {
                return;
            }
            mHandler.post(() -> {
                if (state == BluetoothDevice.BOND_BONDING) {
                    mCallbacks.onBondingRequired(device);
                } else if (state == BluetoothDevice.BOND_BONDED) {
                    mCallbacks.onBonded(device);
                }
            });
        }
    };

    public BleManager(final Context context, final String address) {
        mContext = context;
        mDeviceDebugAddress = address;
        mDeviceTag = "Ble " + address;
        mDeviceDebugTag = "BleD " + address;
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null && BluetoothAdapter.checkBluetoothAddress(address)) {
            mBluetoothDevice = adapter.getRemoteDevice(address);
        }
        mHandler = new Handler(Looper.getMainLooper());
        onManagerCreated();
    }

    /**
     * Runs at the end of the constructor, before the subclass's own field initializers.
     */
    protected void onManagerCreated() {
    }

    /**
     * Runs at the end of {@link #close()}.
     */
    protected void onManagerDestroyed() {
    }

    protected boolean shouldAutoConnect() {
        return false;
    }

    /**
     * Called only once the manager runs, never from the constructor.
     */
    protected abstract BleManagerGattCallback getGattCallback();

    public void setGattCallbacks(final E callbacks) {
        mCallbacks = callbacks;
    }

    public Handler getHandler() {
        return mHandler;
    }

    protected Context getContext() {
        return mContext;
    }

    protected void setOptionalServiceUUIDString(final String uuid) {
        mOptionalServiceUUIDString = uuid;
    }

    /**
     * True from the link-level connection until the disconnection, before services are known.
     */
    public boolean isConnected() {
        return mConnected;
    }

    /**
     * False while the current (or last) connection attempt is a background one.
     */
    public boolean isDirect() {
        return !mAutoConnect;
    }

    /**
     * Makes the next disconnection final: no reconnection, onDeviceDisconnected instead of a link
     * loss. connect() clears it again.
     */
    public void setShutdownRequested() {
        mShutdownRequested = true;
    }

    /**
     * Starts a direct connection unless a connection or an attempt already exists. The device is
     * the one of the manager's address; the given one is used only when the address was invalid.
     */
    public void connect(final BluetoothDevice device) {
        mShutdownRequested = false;
        mHandler.post(() -> {
            if (mBluetoothDevice == null) mBluetoothDevice = device;
            if (mBluetoothGatt == null) open(false);
        });
    }

    /**
     * The device was seen in a scan: when connecting is allowed, a pending background attempt is
     * replaced by a direct one.
     */
    public void onDiscovered(final BluetoothDevice device, final int rssi, final boolean connect) {
        mHandler.post(() -> {
            if (mBluetoothDevice == null) mBluetoothDevice = device;
            Log.v(mDeviceTag, "Discovered " + mDeviceDebugAddress + " rssi: " + rssi + " connect: " + connect);
            if (connect && !mShutdownRequested && !mConnected && (mBluetoothGatt == null || mAutoConnect)) {
                closeGatt();
                open(false);
            }
        });
    }

    /**
     * A connected device is disconnected and the result arrives with onConnectionStateChange;
     * without a connection the pending attempt is closed and the disconnection handled at once.
     */
    public void disconnect() {
        mHandler.post(this::disconnectNow);
    }

    /**
     * Closes the client right away without any callback, then calls onManagerDestroyed.
     */
    public void close() {
        final BluetoothGatt gatt = mBluetoothGatt;
        mBluetoothGatt = null;
        mConnected = false;
        if (gatt != null) gatt.close();
        unregisterBondReceiver();
        onManagerDestroyed();
    }

    public void readRemoteRssi() {
        mHandler.post(() -> {
            if (mConnected && mBluetoothGatt != null) mBluetoothGatt.readRemoteRssi();
        });
    }

    /**
     * A client from before the adapter went off is of no use; the next connect() opens a new one.
     */
    public void onBluetoothEnabled() {
        mHandler.post(() -> {
            if (!mConnected) closeGatt();
        });
    }

    /**
     * The adapter is off: the client is closed, a connected device reports a link loss, and no
     * reconnection is tried.
     */
    public void onBluetoothDisabled() {
        mHandler.post(() -> {
            if (mBluetoothGatt == null) return;
            final boolean wasConnected = mConnected;
            closeGatt();
            getGattCallback().onDeviceDisconnected();
            if (wasConnected) mCallbacks.onLinklossOccur(mBluetoothDevice);
        });
    }

    /**
     * Queues the request behind those pending; false when there is no client to run it on.
     */
    protected boolean enqueue(final Request request) {
        if (mBluetoothGatt == null) return false;
        return mHandler.post(() -> {
            mTaskQueue.add(request);
            nextRequest();
        });
    }

    private void open(final boolean autoConnect) {
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothDevice == null || adapter == null || !adapter.isEnabled()) {
            Log.w(mDeviceTag, "Can not connect to " + mDeviceDebugAddress + " while Bluetooth is off");
            return;
        }
        if (!mBondReceiverRegistered) {
            mContext.registerReceiver(mBondStateReceiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
            mBondReceiverRegistered = true;
        }
        mAutoConnect = autoConnect;
        if (!autoConnect) mCallbacks.onDeviceConnecting(mBluetoothDevice);
        Log.v(mDeviceTag, "connectGatt(autoConnect = " + autoConnect + ") for " + mDeviceDebugAddress);
        mBluetoothGatt = mBluetoothDevice.connectGatt(mContext, autoConnect, getGattCallback());
    }

    private void disconnectNow() {
        if (mConnected && mBluetoothGatt != null) {
            mCallbacks.onDeviceDisconnecting(mBluetoothDevice);
            mBluetoothGatt.disconnect();
        } else {
            onDisconnected();
        }
    }

    private void closeGatt() {
        final BluetoothGatt gatt = mBluetoothGatt;
        mBluetoothGatt = null;
        mConnected = false;
        mInitQueue = null;
        mTaskQueue.clear();
        mRequestInProgress = false;
        if (gatt != null) gatt.close();
    }

    private void unregisterBondReceiver() {
        if (mBondReceiverRegistered) {
            mBondReceiverRegistered = false;
            mContext.unregisterReceiver(mBondStateReceiver);
        }
    }

    private void onDisconnected() {
        final boolean wasConnected = mConnected;
        closeGatt();
        getGattCallback().onDeviceDisconnected();
        if (mShutdownRequested || !shouldAutoConnect()) {
            unregisterBondReceiver();
            mCallbacks.onDeviceDisconnected(mBluetoothDevice);
        } else {
            if (wasConnected) mCallbacks.onLinklossOccur(mBluetoothDevice);
            open(true);
        }
    }

    private void handleConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
        Log.d(mDeviceTag, "Connection state of " + mDeviceDebugAddress + ": " + newState + ", status: "
                + GattError.parseConnectionError(status));
        if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
            mConnected = true;
            mCallbacks.onDeviceConnected(mBluetoothDevice);
            if (!gatt.discoverServices()) {
                mCallbacks.onError(mBluetoothDevice, "Service discovery could not be started", status);
            }
        } else if (status != BluetoothGatt.GATT_SUCCESS || newState == BluetoothProfile.STATE_DISCONNECTED) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                mCallbacks.onError(mBluetoothDevice, "Connection error: " + GattError.parseConnectionError(status), status);
            }
            onDisconnected();
        }
    }

    /**
     * An unsupported device is reported and disconnected for good. Otherwise the initGatt requests
     * run first and onDeviceReady follows when they are done.
     */
    private void handleServicesDiscovered(final BluetoothGatt gatt, final int status) {
        if (status != BluetoothGatt.GATT_SUCCESS) {
            mCallbacks.onError(mBluetoothDevice, "Service discovery failed", status);
            return;
        }
        final BleManagerGattCallback callback = getGattCallback();
        if (!callback.isRequiredServiceSupported(gatt)) {
            Log.w(mDeviceTag, mDeviceDebugAddress + " does not have the required services");
            mCallbacks.onDeviceNotSupported(mBluetoothDevice);
            mShutdownRequested = true;
            disconnectNow();
            return;
        }
        mOptionalServiceUUIDString = null;
        mCallbacks.onServicesDiscovered(mBluetoothDevice, callback.isOptionalServiceSupported(gatt));
        final Deque<Request> requests = callback.initGatt(gatt);
        mInitQueue = requests != null ? requests : new LinkedList<>();
        nextRequest();
    }

    private void nextRequest() {
        final BluetoothGatt gatt = mBluetoothGatt;
        if (mRequestInProgress || gatt == null || !mConnected) return;
        Request request = mInitQueue != null ? mInitQueue.poll() : null;
        if (request == null && mInitQueue != null) {
            mInitQueue = null;
            getGattCallback().onDeviceReady();
        }
        if (request == null) request = mTaskQueue.poll();
        if (request == null) return;
        mRequestInProgress = execute(gatt, request);
        if (!mRequestInProgress) nextRequest();
    }

    /**
     * True when the request was started and its callback will arrive.
     */
    private boolean execute(final BluetoothGatt gatt, final Request request) {
        final BluetoothGattCharacteristic characteristic = request.characteristic;
        switch (request.type) {
            case READ:
                return gatt.readCharacteristic(characteristic);
            case WRITE:
                characteristic.setValue(request.value);
                characteristic.setWriteType(request.writeType);
                return gatt.writeCharacteristic(characteristic);
            case ENABLE_BATTERY_NOTIFICATIONS:
            case DISABLE_BATTERY_NOTIFICATIONS:
                final boolean enable = request.type == Request.Type.ENABLE_BATTERY_NOTIFICATIONS;
                final BluetoothGattService service = gatt.getService(UUIDS.BATTERY_SERVICE_UUID);
                final BluetoothGattCharacteristic level = service != null
                        ? service.getCharacteristic(UUIDS.BATTERY_LEVEL_CHARACTERISTIC_UUID) : null;
                final BluetoothGattDescriptor cccd = level != null
                        ? level.getDescriptor(UUIDS.CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID) : null;
                if (cccd == null || !gatt.setCharacteristicNotification(level, enable)) return false;
                cccd.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                        : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                return gatt.writeDescriptor(cccd);
            default:
                // The hidden refresh() has no callback; services are discovered again and the
                // initialisation runs anew.
                try {
                    if ((Boolean) gatt.getClass().getMethod("refresh").invoke(gatt)) {
                        mInitQueue = null;
                        mTaskQueue.clear();
                        gatt.discoverServices();
                    }
                } catch (Exception e) {
                    Log.w(mDeviceTag, "Refreshing the gatt cache failed for " + mDeviceDebugAddress, e);
                }
                return false;
        }
    }

    private void requestDone(final String operation, final int status) {
        if (status != BluetoothGatt.GATT_SUCCESS) {
            mCallbacks.onError(mBluetoothDevice, operation + " failed", status);
        }
        mRequestInProgress = false;
        nextRequest();
    }

    private void handleValue(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final byte[] value) {
        if (value == null || value.length == 0) return;
        if (UUIDS.BATTERY_LEVEL_CHARACTERISTIC_UUID.equals(characteristic.getUuid())) {
            getGattCallback().onBatteryValueReceived(gatt, value[0] & 0xFF);
        } else if (UUIDS.FIRMWARE_REVISION_CHARACTERISTIC_UUID.equals(characteristic.getUuid())) {
            mCallbacks.onFirmwareValueReceived(mBluetoothDevice, new String(value, StandardCharsets.UTF_8).trim());
        }
    }

    /**
     * Runs the task on the manager's handler, unless the callback is from a client that was
     * closed or replaced meanwhile.
     */
    private void post(final BluetoothGatt gatt, final Runnable task) {
        mHandler.post(() -> {
            if (gatt == mBluetoothGatt) task.run();
        });
    }

    /**
     * One GATT operation; created by the factories and run through enqueue or initGatt.
     */
    public static final class Request {
        private enum Type { READ, WRITE, ENABLE_BATTERY_NOTIFICATIONS, DISABLE_BATTERY_NOTIFICATIONS, REFRESH_CACHE }

        private final Type type;
        private final BluetoothGattCharacteristic characteristic;
        private final byte[] value;
        private final int writeType;

        private Request(final Type type, final BluetoothGattCharacteristic characteristic, final byte[] value, final int writeType) {
            this.type = type;
            this.characteristic = characteristic;
            this.value = value;
            this.writeType = writeType;
        }

        public static Request newReadRequest(final BluetoothGattCharacteristic characteristic) {
            return new Request(Type.READ, characteristic, null, 0);
        }

        /**
         * Writes with the characteristic's own write type.
         */
        public static Request newWriteRequest(final BluetoothGattCharacteristic characteristic, final byte[] value) {
            return new Request(Type.WRITE, characteristic, value, characteristic.getWriteType());
        }

        public static Request newWriteRequest(final BluetoothGattCharacteristic characteristic, final byte[] value, final int writeType) {
            return new Request(Type.WRITE, characteristic, value, writeType);
        }

        public static Request newEnableBatteryLevelNotificationsRequest() {
            return new Request(Type.ENABLE_BATTERY_NOTIFICATIONS, null, null, 0);
        }

        public static Request newDisableBatteryLevelNotificationsRequest() {
            return new Request(Type.DISABLE_BATTERY_NOTIFICATIONS, null, null, 0);
        }

        public static Request refreshGattCache() {
            return new Request(Type.REFRESH_CACHE, null, null, 0);
        }
    }

    /**
     * The framework callbacks are final and only hand their work to the manager's handler; the
     * protected methods are the hooks of a subclass.
     */
    protected abstract class BleManagerGattCallback extends BluetoothGattCallback {

        /**
         * Requests run after service discovery, before onDeviceReady; null for none.
         */
        protected Deque<Request> initGatt(final BluetoothGatt gatt) {
            return null;
        }

        protected abstract boolean isRequiredServiceSupported(final BluetoothGatt gatt);

        protected boolean isOptionalServiceSupported(final BluetoothGatt gatt) {
            return false;
        }

        protected void onDeviceReady() {
            mCallbacks.onDeviceReady(mBluetoothDevice, mOptionalServiceUUIDString);
        }

        protected abstract void onDeviceDisconnected();

        /**
         * A battery level read or notified, as unsigned byte.
         */
        protected void onBatteryValueReceived(final BluetoothGatt gatt, final int value) {
            mCallbacks.onBatteryValueReceived(mBluetoothDevice, value);
        }

        @Override
        public final void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            post(gatt, () -> handleConnectionStateChange(gatt, status, newState));
        }

        @Override
        public final void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            post(gatt, () -> handleServicesDiscovered(gatt, status));
        }

        @Override
        public final void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
            onCharacteristicRead(gatt, characteristic, characteristic.getValue(), status);
        }

        @Override
        public final void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final byte[] value, final int status) {
            post(gatt, () -> {
                if (status == BluetoothGatt.GATT_SUCCESS) handleValue(gatt, characteristic, value);
                requestDone("Reading " + characteristic.getUuid(), status);
            });
        }

        @Override
        public final void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
            post(gatt, () -> requestDone("Writing " + characteristic.getUuid(), status));
        }

        @Override
        public final void onDescriptorWrite(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status) {
            post(gatt, () -> requestDone("Writing " + descriptor.getUuid(), status));
        }

        @Override
        public final void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            onCharacteristicChanged(gatt, characteristic, characteristic.getValue());
        }

        @Override
        public final void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final byte[] value) {
            post(gatt, () -> handleValue(gatt, characteristic, value));
        }

        @Override
        public final void onReadRemoteRssi(final BluetoothGatt gatt, final int rssi, final int status) {
            post(gatt, () -> mCallbacks.onReadRemoteRssi(mBluetoothDevice, rssi, status));
        }
    }
}
