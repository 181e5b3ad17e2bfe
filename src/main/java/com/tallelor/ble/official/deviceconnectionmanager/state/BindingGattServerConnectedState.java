package com.tallelor.ble.official.deviceconnectionmanager.state;

import android.bluetooth.BluetoothGatt;

import com.tallelor.ble.official.deviceconnectionmanager.DeviceInterface;

/**
 * Waiting for a successful bond, but the server has connected and will connect to the client soon.
 */
public class BindingGattServerConnectedState extends BindingState {


    /**
     * Entered from BindingState or ConnectedState once the gatt server is connected, so a
     * completed bond can go straight to ConnectedState.
     */
    public BindingGattServerConnectedState(DeviceInterface manager, BluetoothGatt gatt) {
        super(manager, gatt);
    }





    /*
    We're already in state GattServerConnected, so we don't need to do anything
     */
    @Override
    public State onGattServerConnected() {
        return this;
    }

    /*
    The server disconnected, so we should transition back to BindingState
     */
    @Override
    public State onGattServerDisconnected() {
        return new BindingState(getDeviceInterface(), getGatt());
    }

    /*
    When bonded, go to either ConnectedState or ConnectedNoGattServerState.  In this case, the gatt
    server is connected, so we go to ConnectedState.
     */
    @Override
    protected State nextStateOnBonded() {
        // Passing true makes the bond end in ConnectedState rather than
        // ConnectedNoGattServerState.
        return ConnectedState.debounceConnectedAndGetState(getDeviceInterface(), getGatt(), true);
    }
}
