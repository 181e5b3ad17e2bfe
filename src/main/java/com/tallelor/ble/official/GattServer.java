/*
 * Hosts a local GATT server exposing an immediate alert service with one writable alert level
 * characteristic, and relays what remote devices do with it to the owning service. start() sets up
 * a handler thread, opens the server and adds the service; stop() tears both down, and start()
 * falls back to stop() on each failure path. Connection changes go straight to the service, while
 * characteristic writes become broadcast Intents posted on the handler thread. isStarted, the
 * server and the handler are guarded by this object's monitor, but the callbacks run without it.
 */
package com.tallelor.ble.official;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;

import com.tallelor.ble.UUIDS;
import com.tallelor.common.Log;

class GattServer extends BluetoothGattServerCallback {

    public static final String LOG_TAG = "GattServer";
    /**
     * Set by openGattServer in start() and nulled again by stop().
     */
    private BluetoothGattServer mBluetoothGattServer = null;
    private boolean isStarted = false;
    private final OfficialService officialService;

    private static final String THREAD_NAME = "GattServer";
    /**
     * Posts broadcast work off the callback thread; null until start() and again after stop().
     */
    private Handler handler;
    private HandlerThread handlerThread;

    GattServer(final OfficialService officialService){
        this.officialService = officialService;
    }

    public  synchronized void start(){
        if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
            Log.v(LOG_TAG, "start()");
        }

        if(!isStarted) {

            // The thread is created before the server is opened, so a failed start still creates
            // it and the stop() fallback below then quits it.
            if (handlerThread == null) {
                handlerThread = new HandlerThread(THREAD_NAME);
                handlerThread.start();
                handler = new Handler(handlerThread.getLooper());
            }

            try {
                if (mBluetoothGattServer == null) {
                    BluetoothManager btmgr = (BluetoothManager) officialService.getSystemService(Context.BLUETOOTH_SERVICE);
                    // openGattServer may return null, which the check below handles; the
                    // characteristic added next takes writes without response and needs write
                    // permission, with no read property.
                    mBluetoothGattServer = btmgr.openGattServer(officialService, this);

                    //add the immediate alert service to the gatt server
                    BluetoothGattService immediateAlertService = new BluetoothGattService(UUIDS.IMMEDIATE_ALERT_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
                    //Add the alert level characteristic to the service
                    immediateAlertService.addCharacteristic(new BluetoothGattCharacteristic(UUIDS.ALERT_LEVEL_UUID,
                            BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                            BluetoothGattCharacteristic.PERMISSION_WRITE));
                    if (mBluetoothGattServer != null) {
                        boolean isServiceAdded = mBluetoothGattServer.addService(immediateAlertService);

                        if (isServiceAdded) {
                            Log.d(LOG_TAG, "GattServer started.");
                        } else {
                            Log.w(LOG_TAG, "GattServer failed to add service.");
                            // A server without its service is closed instead of being kept half
                            // set up.
                            stop();
                        }
                    } else {
                        Log.w(LOG_TAG, "mBluetoothGattServer still null after start()");
                        stop();
                    }
                } else {
                    Log.w(LOG_TAG, "GATT server already started.");
                    // An already open server is closed here too, so this call ends with isStarted
                    // false.
                    stop();
                }

                // Worked case: addService returns false, stop() nulls the server, and isStarted
                // becomes false; only the success branch leaves it true.
                isStarted = mBluetoothGattServer != null;

            } catch (Exception e) {
                // Any exception while opening the server or adding the service lands here and also
                // falls back to stop().
                Log.w(LOG_TAG, "Failed to start GattServer due to unexpected exception.", e);
                stop();
            }

        }

    }

    public synchronized boolean isStarted() {
        return isStarted;
    }

    public synchronized void stop() {

        if(handlerThread != null) {
            // quitSafely lets messages already due run before the looper ends; dropping the
            // references makes later write callbacks see a null handler.
            handlerThread.quitSafely();
            handlerThread = null;
            handler = null;
        }

        if(mBluetoothGattServer != null) {
            try {
                mBluetoothGattServer.close();
            } catch(Exception e) {
                Log.w(LOG_TAG, "Exception closing gattserver", e);
            }
            mBluetoothGattServer = null;
        }
        // Cleared in every case, so isStarted() reports false after stop even if close() threw.
        isStarted = false;
    }

    @Override
    public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
        super.onConnectionStateChange(device, status, newState);
        if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
            Log.v(LOG_TAG, "Gatt Server Connection Changed for device, " + device.getAddress() + ", status = " +
                    status + " newState = " + newState);
        }

        // Only connected and disconnected are forwarded; other states fall to default and are
        // ignored.
        switch(newState) {
            case BluetoothProfile.STATE_CONNECTED:
                officialService.onGattServerDeviceConnected(device);
                break;
            case BluetoothProfile.STATE_DISCONNECTED:
                officialService.onGattServerDeviceDisconnected(device);
                break;
            default:
                break;
        }
    }


    @Override
    public void onServiceAdded(int status, BluetoothGattService service) {
        if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
            Log.v(LOG_TAG, "Service Added to Gatt SERVER");
        }
    }

    /**
     * Only logs; this method sends no response to the read.
     */
    @Override
    public void onCharacteristicReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattCharacteristic characteristic) {
        if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
            Log.v(LOG_TAG, "Service Read!");
        }
    }

    @Override
    public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId, BluetoothGattCharacteristic characteristic, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
        final String characteristicUuid = characteristic.getUuid().toString();
        final BluetoothDevice tempDevice = device;
        // Only the first byte is kept, as a signed value, so 0x80 becomes -128; a null or empty
        // value is reported as 0.
        final int writeValue = (value != null && value.length > 0) ? value[0] : 0;
        if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
            Log.v(LOG_TAG, "Write Request " + characteristic.getUuid() + ", value is " + writeValue);
        }
        // Read once into a local because stop() can null the field on another thread while this
        // callback, which doesn't hold the monitor, is running.
        final Handler postHandler = handler;
        if (postHandler != null) {
            // The broadcast carries the device, the characteristic UUID as a string and the alert
            // level.
            postHandler.post(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent("com.tallelor.ble.serverwrite");
                    intent.putExtra(BluetoothDevice.EXTRA_DEVICE, tempDevice);
                    intent.putExtra("com.tallelor.ble.extra.serviceuuid", characteristicUuid);
                    intent.putExtra("com.tallelor.ble.extra.alertlevel", writeValue);
                    officialService.sendBroadcast(intent);
                }
            });
        } else {
            Log.w(LOG_TAG, "Write request could not be broadcast.  Null handler.");
        }

        if (mBluetoothGattServer != null) {
            // A response is sent whenever the server is still open, after the broadcast has been
            // queued.
            mBluetoothGattServer.sendResponse(device, requestId, 1, 0, null);
        } else {
            Log.w(LOG_TAG, "mBluetoothGattServer is null in onCharateristicWriteRequest.");
        }

    }

    /**
     * Descriptor requests and execute-write only call the base class implementation.
     */
    @Override
    public void onDescriptorReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattDescriptor descriptor) {
        super.onDescriptorReadRequest(device, requestId, offset, descriptor);
    }

    @Override
    public void onDescriptorWriteRequest(BluetoothDevice device, int requestId, BluetoothGattDescriptor descriptor, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
        super.onDescriptorWriteRequest(device, requestId, descriptor, preparedWrite, responseNeeded, offset, value);
    }

    @Override
    public void onExecuteWrite(BluetoothDevice device, int requestId, boolean execute) {
        super.onExecuteWrite(device, requestId, execute);
    }
}
