/*
 * Runs a local GATT server on the phone that hosts an Immediate Alert service with one writable
 * Alert Level characteristic, so a connected tracker can make the phone ring or stop.
 * openGattServer opens the server, clears any existing services and adds that service. The stack's
 * onServiceAdded result is posted to the main looper, which sets mServerReady and fires the
 * one-shot OnServerOpenCallback. Single-byte writes to the characteristic become onAlarmTriggered
 * or onAlarmStopped on the TrackrServerManagerCallbacks, and a clean disconnect also reports
 * onAlarmStopped. closeGattServer tears the server down and resets the ready flag so
 * openGattServer can run again.
 */
package com.tallelor.ble.trackr;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.tallelor.ble.base.AlertLevels;
import com.tallelor.ble.base.UUIDS;
import com.tallelor.utility.BleUtils;
import com.tallelor.utility.GattError;
import com.tallelor.utility.ParserUtils;

public class TrackrServerManager {

    /**
     * Reports the outcome of openGattServer once: open after the service is registered (or at once
     * if a server already exists), failure with the stack's status, or -1 when no server could be
     * obtained.
     */
    public interface OnServerOpenCallback {
        void onGattServerOpen();
        void onGattServerFailed(int errorCode);
    }

    private static final String TAG = "TrackrGattServerManager";

    /**
     * Non-null from a successful openGattServer until closeGattServer, and its presence is what
     * makes openGattServer return early.
     */
    private BluetoothGattServer mBluetoothGattServer;
    /**
     * Bound to the main looper in the constructor, so the open/failed callbacks and the
     * mServerReady updates from onServiceAdded run on the main thread.
     */
    private Handler mHandler;
    /**
     * Pending one-shot listener, set by openGattServer and cleared after it fires, on failure, or
     * on close.
     */
    private OnServerOpenCallback mOnServerOpenCallback;
    private TrackrServerManagerCallbacks mCallbacks;
    /**
     * True once a service add has succeeded, and reset only by closeGattServer.
     */
    private boolean mServerReady;

    /**
     * Receives events from the Bluetooth stack, and each request handler answers through
     * mBluetoothGattServer with sendResponse.
     */
    private final BluetoothGattServerCallback mGattServerCallbacks = new BluetoothGattServerCallback() {

        @Override
        public void onServiceAdded(final int status, final BluetoothGattService service) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.d(TAG, "onServiceAdded " + service.toString() + " , status: " + status);
                mHandler.post(() -> {
                    // The previous flag is read before it is set, so only the first successful add
                    // on this server reports open; later adds just keep the flag true.
                    final boolean alreadyReady = mServerReady;
                    mServerReady = true;
                    if (mOnServerOpenCallback != null && !alreadyReady)
                        mOnServerOpenCallback.onGattServerOpen();
                    // Cleared on every success so the listener fires at most once.
                    mOnServerOpenCallback = null;
                });
            } else {
                Log.w(TAG, "GATT Server failed to add service, status: " + status);
                // Posted to the main looper like the success path. The pending callback is
                // cleared so a later success cannot also report open.
                mHandler.post(() -> {
                    if (mOnServerOpenCallback != null) {
                        mOnServerOpenCallback.onGattServerFailed(status);
                    }
                    mOnServerOpenCallback = null;
                });
            }
        }

        @Override
        public void onConnectionStateChange(final BluetoothDevice device, final int status, final int newState) {
            final String address = BleUtils.getDeviceAddress(device);
            Log.d(TAG, "[Server callback] Connection state changed with status: " + status + " and new state: " + stateToString(newState) + " (" + newState + ")");
            // Only a successful status reaches the alarm logic, and error statuses are just logged
            // with the text from GattError.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (newState == BluetoothGatt.STATE_CONNECTED) {
                    Log.d(TAG, "[Server] Device with address " + address + " connected");
                } else {
                    Log.d(TAG, "[Server] Device " + address + " disconnected");
                    // Any new state other than STATE_CONNECTED under a success status,
                    // DISCONNECTING included, is treated as a disconnect and stops the alarm for
                    // that device.
                    mCallbacks.onAlarmStopped(device);
                }
            } else {
                Log.w(TAG, "[Server] Error " + status + " (0x" + Integer.toHexString(status) + "): " + GattError.parseConnectionError(status));
            }
        }

        @Override
        public void onCharacteristicReadRequest(final BluetoothDevice device, final int requestId, final int offset, final BluetoothGattCharacteristic characteristic) {
            final String address = BleUtils.getDeviceAddress(device);
            Log.d(TAG, "[Server callback] Read request for characteristic " + characteristic.getUuid() + " (requestId=" + requestId + ", offset=" + offset + ") for device: " + address);
            Log.v(TAG, "[Server] READ request for characteristic " + characteristic.getUuid() + " received for device: " + address);

            // Return only the part of the value starting at the requested offset
            byte[] value = characteristic.getValue();
            // An offset equal to the length is allowed and yields an empty array. For a 1-byte
            // value, offset 1 copies 0 bytes, while offset 2 is rejected with GATT_INVALID_OFFSET.
            if (value != null && offset > value.length) {
                Log.w(TAG, "[Server] Invalid read offset " + offset + " for device: " + address);
                mBluetoothGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_INVALID_OFFSET, offset, null);
                return;
            }
            if (value != null && offset > 0) {
                // For a 3-byte value and offset 1, the response carries bytes 1..2, which is 2
                // bytes.
                byte[] newValue = new byte[value.length - offset];
                System.arraycopy(value, offset, newValue, 0, newValue.length);
                value = newValue;
            }
            if (value != null)
                Log.d(TAG, "server.sendResponse(GATT_SUCCESS, value=" + ParserUtils.parseDebug(value) + ") for device: " + address);
            else
                Log.d(TAG, "server.sendResponse(GATT_SUCCESS, value=null) for device: " + address);
            // A null stored value is answered with success and a null payload, and the requested
            // offset is echoed back.
            mBluetoothGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value);
            Log.v(TAG, "[Server] Response sent for device:" + address);
        }

        @Override
        public void onCharacteristicWriteRequest(final BluetoothDevice device, final int requestId, final BluetoothGattCharacteristic characteristic, final boolean prepareWrite, final boolean responseNeeded, final int offset, final byte[] value) {
            final String address = BleUtils.getDeviceAddress(device);
            Log.d(TAG, "[Server callback] Write request to characteristic " + characteristic.getUuid() + " (requestId=" + requestId + ", prepareWrite=" + prepareWrite + ", responseNeeded=" + responseNeeded + ", offset=" + offset + ", value=" + ParserUtils.parseDebug(value) + ") for device: " + address);
            Log.v(TAG, "[Server] " + (!responseNeeded ? "WRITE NO RESPONSE" : "WRITE COMMAND") + " request for characteristic " + characteristic.getUuid() + " received, value: " + ParserUtils.parse(value) + " for device: " + address);

            // An offset of 0 replaces the whole stored value, even when the new one is shorter.
            if (offset == 0) {
                // If offset is 0 then the value is new
                characteristic.setValue(value);
            } else {
                // If offset > 0 we have to append the value
                byte[] currentValue = characteristic.getValue();
                // Negative offsets, offsets past the current length, and a missing stored value or
                // payload are all answered with GATT_INVALID_OFFSET, and nothing is stored.
                if (currentValue == null || value == null || offset < 0 || offset > currentValue.length) {
                    Log.w(TAG, "[Server] Invalid write offset " + offset + " for device: " + address);
                    mBluetoothGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_INVALID_OFFSET, offset, null);
                    return;
                }
                // The new buffer is the stored bytes before the offset plus the incoming bytes.
                // With 4 stored bytes, 2 incoming and offset 4, the result is 6 bytes with
                // the new pair at index 4..5.
                byte[] newValue = new byte[offset + value.length];
                // Old bytes from the offset onward are dropped, not overwritten in place. With 6
                // stored bytes, offset 2 and 1 incoming byte, the result is 3 bytes.
                System.arraycopy(currentValue, 0, newValue, 0, offset);
                System.arraycopy(value, 0, newValue, offset, value.length);
                characteristic.setValue(newValue);
            }
            // Only a non-prepared single-byte write is treated as an alert level. Prepared writes
            // and longer payloads are stored but raise no alarm event.
            if (!prepareWrite && value != null && value.length == 1) {
                // Any byte other than the first byte of NO_ALERT triggers the alarm, whatever its
                // level, because there is no separate path per level.
                if (value[0] != AlertLevels.NO_ALERT[0]) {
                    Log.d(TAG, "[Server] Immediate alarm request received: " + AlertLevels.parse(characteristic) + " for device:" + address + " areCallbacks null?: " + (mCallbacks == null));
                    mCallbacks.onAlarmTriggered(device);
                } else {
                    Log.d(TAG, "[Server] Immediate alarm request received: OFF for device:" + device.getAddress() + " areCallbacks null?: " + (mCallbacks == null));
                    mCallbacks.onAlarmStopped(device);
                }
            }
            Log.d(TAG, "server.sendResponse(GATT_SUCCESS, offset=" + offset + ", value=" + ParserUtils.parseDebug(value) + ")  for device:" + address);
            // Every write that gets this far is acknowledged with success and a null payload,
            // whether or not responseNeeded is set.
            mBluetoothGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, null);
            Log.v(TAG, "[Server] Response sent for device:" + address);
        }

        @Override
        public void onDescriptorReadRequest(final BluetoothDevice device, final int requestId, final int offset, final BluetoothGattDescriptor descriptor) {
            final String address = BleUtils.getDeviceAddress(device);
            Log.d(TAG, "[Server callback] Write request to descriptor " + descriptor.getUuid() + " (requestId=" + requestId + ", offset=" + offset + ") for device: " + address);
            Log.v(TAG, "[Server] READ request for descriptor " + descriptor.getUuid() + " received for device: " + address);
            Log.w(TAG, "[Server] Operation not supported for device: " + address);
            Log.d(TAG, "[Server] server.sendResponse(GATT_REQUEST_NOT_SUPPORTED) for device: " + address);
            // addImmediateAlertService adds no descriptors, so descriptor reads are refused with
            // GATT_REQUEST_NOT_SUPPORTED.
            mBluetoothGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED, offset, null);
            Log.v(TAG, "[Server] Response sent for device: " + address);
        }

        @Override
        public void onDescriptorWriteRequest(final BluetoothDevice device, final int requestId, final BluetoothGattDescriptor descriptor, final boolean prepareWrite, final boolean responseNeeded, final int offset, final byte[] value) {
            final String address = BleUtils.getDeviceAddress(device);
            Log.d(TAG, "[Server callback] Write request to descriptor " + descriptor.getUuid() + " (requestId=" + requestId + ", prepareWrite=" + prepareWrite + ", responseNeeded=" + responseNeeded + ", offset=" + offset + ", value=" + ParserUtils.parse(value) + ") for device: " + address);
            Log.v(TAG, "[Server] READ request for descriptor " + descriptor.getUuid() + " received for device: " + address);
            Log.w(TAG, "[Server] Operation not supported for device: " + address);
            Log.d(TAG, "[Server] server.sendResponse(GATT_REQUEST_NOT_SUPPORTED) for device: " + address);
            // Descriptor writes are refused the same way, and nothing is stored.
            mBluetoothGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED, offset, null);
            Log.v(TAG, "[Server] Response sent for device: " + address);
        }

        @Override
        public void onExecuteWrite(final BluetoothDevice device, final int requestId, final boolean execute) {
            final String address = BleUtils.getDeviceAddress(device);
            Log.d(TAG, "[Server callback] Execute write request (requestId=" + requestId + ", execute=" + execute + ") for device: " + address);
            Log.w(TAG, "[Server] Operation not supported for device: " + address);
            Log.d(TAG, "[Server] server.sendResponse(GATT_REQUEST_NOT_SUPPORTED) for device: " + address);
            // Prepared writes were already applied as they arrived in
            // onCharacteristicWriteRequest, so the execute step commits nothing and is answered as
            // unsupported with offset 0.
            mBluetoothGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED, 0, null);
            Log.v(TAG, "[Server] Response sent for device: " + address);
        }
    };

    /**
     * The callbacks object is used directly by the disconnect and alert-write handlers;
     * wasCallbackSet reports whether one was given.
     */
    public TrackrServerManager(TrackrServerManagerCallbacks callbacks) {
        mHandler = new Handler(Looper.getMainLooper());
        mCallbacks = callbacks;
    }

    /**
     * While a server is open, a second call reports open at once without checking mServerReady and
     * leaves any earlier pending callback in place.
     */
    public void openGattServer(Context context, final OnServerOpenCallback callback) {
        if (mBluetoothGattServer != null) {
            if (callback != null)
                callback.onGattServerOpen();
            return;
        }
        // Stored before the service is added because onServiceAdded reports back through the
        // handler after this method returns.
        mOnServerOpenCallback = callback;
        if(null == callback) {
            Log.w(TAG, " mOnServerOpenCallback is null");
        }
        final BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // A missing BluetoothManager or a null from openGattServer leads to the failure branch
        // below.
        mBluetoothGattServer = manager != null ? manager.openGattServer(context, mGattServerCallbacks) : null;
        if (mBluetoothGattServer != null) {
            // Clearing first leaves the Immediate Alert service as the only one registered on this
            // server.
            mBluetoothGattServer.clearServices();
            addImmediateAlertService();
        } else {
            if (callback != null)
                callback.onGattServerFailed(-1);
            mOnServerOpenCallback = null;
        }
    }

    /**
     * Becomes true only once the main-looper post from onServiceAdded runs, so it can still be
     * false right after openGattServer returns.
     */
    public boolean isServerReady() { return mServerReady; }

    public boolean wasCallbackSet() { return mCallbacks != null; }

    public void closeGattServer() {
        if (mBluetoothGattServer != null) {
            Log.d(TAG, "Closing gatt server");
            // Services are cleared before close, and all state is reset so the next openGattServer
            // starts fresh and reports through its own callback.
            mBluetoothGattServer.clearServices();
            mBluetoothGattServer.close();
            mBluetoothGattServer = null;
            mOnServerOpenCallback = null;
            mServerReady = false;
        }
    }

    /* Call this for the trackr device to connect to the phone */
    public void openConnection(final BluetoothDevice device) {
        // Does nothing if the server is not open or the device is null.
        if (mBluetoothGattServer != null && device != null) {
            final String address = BleUtils.getDeviceAddress(device);
            Log.d(TAG, "[Server] Creating server connection... for device: " + address);
            Log.v(TAG, "server.connect( " + address + "), autoConnect = true)");
            if(mBluetoothGattServer != null) {
                // Passing true for autoConnect asks the stack to connect in the background when
                // the device becomes available, instead of making a single direct attempt.
                mBluetoothGattServer.connect(device, true);
            }
        }
    }

    public void cancelConnection(final BluetoothDevice device) {
        if (mBluetoothGattServer != null && device != null) {
            final String address = BleUtils.getDeviceAddress(device);
            Log.d(TAG, "[Server] Cancelling server connection...for device: " + address);
            Log.v(TAG, "server.cancelConnection(" + address + ")");
            if(mBluetoothGattServer != null) {
                // Ends or aborts the server-side link for this device.
                mBluetoothGattServer.cancelConnection(device);
            }
        }
    }

    private void addImmediateAlertService() {
        Log.d(TAG, "addImmediateAlertService()");
        // Has write-without-response and write permission only, and the tracker sets the level
        // with single-byte writes handled in onCharacteristicWriteRequest.
        final BluetoothGattCharacteristic alertLevel = new BluetoothGattCharacteristic(UUIDS.ALERT_LEVEL_CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        // Starts at NO_ALERT, the same value the write handler treats as off.
        alertLevel.setValue(AlertLevels.NO_ALERT);

        final BluetoothGattService immediateAlertService = new BluetoothGattService(UUIDS.IMMEDIATE_ALERT_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        immediateAlertService.addCharacteristic(alertLevel);
        if(mBluetoothGattServer != null) {
            // Registration completes asynchronously, and its outcome arrives in onServiceAdded.
            mBluetoothGattServer.addService(immediateAlertService);
        } else {
            Log.w(TAG, "Unable to add immediate alert service to a null GattServer reference");
        }
    }

    /**
     * Used only for logging. Any value not listed, including STATE_DISCONNECTED, prints
     * DISCONNECTED.
     */
    private String stateToString(int state) {
        switch (state) {
            case BluetoothGatt.STATE_CONNECTED:
                return "CONNECTED";
            case BluetoothGatt.STATE_CONNECTING:
                return "CONNECTING";
            case BluetoothGatt.STATE_DISCONNECTING:
                return "DISCONNECTING";
            default:
                return "DISCONNECTED";
        }
    }
}
