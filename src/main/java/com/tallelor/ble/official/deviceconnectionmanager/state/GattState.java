package com.tallelor.ble.official.deviceconnectionmanager.state;

import android.bluetooth.BluetoothGatt;

import com.tallelor.ble.official.deviceconnectionmanager.DeviceInterface;
import com.tallelor.common.Log;

/**
 * Base class that will implement most basic gatt usages of our different states.  If you need
 * to add functionality down in the GATT please use this implementation, so that all states get
 * the updated code.
 */
public abstract class GattState extends State {

    /**
     * Fixed for the state's lifetime. It may be null, which closeGatt and closeGatts allow for.
     */
    final private BluetoothGatt gatt;

    public GattState(DeviceInterface deviceInterface, BluetoothGatt gatt) {
        super(deviceInterface);
        this.gatt = gatt;
    }

    /**
     * Unlike closeGatt, this hands gatt to DeviceInterface without a null check.
     */
    protected final void disconnectGatt() {
        getDeviceInterface().disconnectGatt(gatt);
    }

    protected BluetoothGatt getGatt() {
        return gatt;
    }

    protected void closeGatt() {
        if (gatt != null) {
            gatt.close();
        } else {
            Log.w("DeviceConnection", getClass().getSimpleName() + " has null GATT at closeGatt");
        }
    }

    /**
     * Closes gatt related to this state, and gatt passed in callback.
     *
     * @param callbackGatt if not-null and different than getGatt(), will be closed at the same time as getGatt()
     */
    protected void closeGatts(BluetoothGatt callbackGatt) {
        // When callbackGatt is the same object as gatt it is closed only once. With a null state
        // gatt, the callback gatt is still closed.
        if (gatt != null) {
            gatt.close();
            if (callbackGatt != null) {
                if (gatt != callbackGatt) {
                    callbackGatt.close();
                }
            }
        } else {
            Log.w("DeviceConnection", getClass().getSimpleName() + " has null GATT at closeGatts");
            if (callbackGatt != null) {
                callbackGatt.close();
            }
        }
    }
}
