package com.tallelor.ble.official.deviceconnectionmanager.state;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.tallelor.ble.DeviceConnectionState;
import com.tallelor.ble.UUIDS;
import com.tallelor.ble.official.deviceconnectionmanager.DeviceInterface;
import com.tallelor.common.Log;

/**
 * The device has been connected, but not bonded. This state waits for the bonding sequence to
 * complete.  When it does, it will enter either ConnectedState or ConnectedNoGattServer state
 * depending on whether the gatt server is connected to the client device.
 */
public class BindingState extends TransientGattState {
    /**
     * One minute, in milliseconds. It is passed to TransientGattState as the limit for finishing
     * the bond in this state.
     */
    public static final long TIMEOUT = 60 * 1000;

    private boolean isServicesDiscovered = false;

    public BindingState(DeviceInterface manager, BluetoothGatt gatt) {
        super(manager, gatt, TIMEOUT);
    }
    @Override
    public State connect() {
        return this;
    }

    @Override
    public State onConnected(BluetoothGatt gatt, boolean connected) {
        return this;
    }


    /*
    If the discovery was successful, the bond is treated as complete; otherwise service discovery
    is started again.
     */
    @Override
    public State onServicesDiscovered(BluetoothGatt gatt, boolean success) {
        State nextState = this;
        if(success) {
            isServicesDiscovered = true;
            // A successful discovery stands in for the bond event, so the state advances through
            // the same path as onBonded.
            nextState = onBonded();
        } else {
            // On failure, discovery is simply requested again. No attempt count is kept here.
            getDeviceInterface().discoverServices(gatt);
        }



        return nextState;
    }

    @Override
    public State disconnect() {
        // Unlike onDisconnected, the gatt is disconnected rather than closed here, and
        // DisconnectingState keeps the same gatt.
        disconnectGatt();
        return new DisconnectingState(getDeviceInterface(), getGatt());
    }

    @Override
    public State onDisconnected(BluetoothGatt gatt, boolean success) {
        // The link is already down, so the gatt is closed and a reconnect follows with the flag
        // set to true.
        closeGatt();
        return new ShouldReconnectState(getDeviceInterface(), true);
    }

    @Override
    public State onAclDisconnected() {
        closeGatt();
        return new ShouldReconnectState(getDeviceInterface(), true);
    }

    @Override
    public State onBluetoothTurnedOff() {
        closeGatt();
        return new ShouldConnectOnEnabledState(getDeviceInterface());
    }

    @Override
    public State onBluetoothTurnedOn() {
        return this;
    }

    @Override
    public State onBonded() {
        return nextStateOnBonded();
    }

    @Override
    public State onBonding() {
        return this;
    }


    /*
    If we're doing link negotiation and experience an auth failed error, retry writing the link
    value.
     */
    @Override
    public State onAuthFailed(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        State nextState = this;
        switch(getDeviceInterface().getBondState()) {
            case BluetoothDevice.BOND_NONE:
                Log.w("DeviceConnection", ".onAuthFailed with bondState: BOND_NONE called in " + getClass().getSimpleName()+" this should'nt happen.");
                break;
            default:
                Log.w("DeviceConnection", "Unsupported bond state, " + getDeviceInterface().getBondState() + " in " + getClass().getSimpleName() + ".onAuthFailed");
                // falls through to the bonding/bonded handling
            case BluetoothDevice.BOND_BONDING:
            case BluetoothDevice.BOND_BONDED:
                if(characteristic.getUuid().equals(UUIDS.ALERT_LEVEL_UUID)) {
                    getDeviceInterface().setLinkLossValue(gatt, 1);
                } else if(characteristic.getUuid().equals(UUIDS.FIRMWARE_REVISON_UUID)) {
                    getDeviceInterface().readFirmwareVersion(gatt);
                } else {
                    Log.w("DeviceConnection", ConnectedState.class.getSimpleName() + " Read unexpected characteristic: " + characteristic.getUuid());
                }
                // In the bonding and bonded cases, the state also advances as if the bond had
                // completed, after the retry is issued.
                nextState = onBonded();
                break;
        }

        return nextState;
    }

    @Override
    public State onReceiveRssi(int rssi) {
        return this;
    }

    @Override
    public State onGattServerConnected() {
        // Records that the server connected, so a later bond chooses ConnectedState.
        return new BindingGattServerConnectedState(getDeviceInterface(), getGatt());
    }

    @Override
    public State onGattServerDisconnected() {
        return this;
    }


    @Override
    public DeviceConnectionState getConnectionState() {
        return DeviceConnectionState.CONNECTING;
    }


    @Override
    protected State onTimeout() {

        // On timeout the server is made to run as well as the client link being dropped, so the
        // next attempt finds it running.
        getDeviceInterface().disconnectGatt(getGatt());
        getDeviceInterface().ensureGattServerIsRunning();
        return new ShouldReconnectState(getDeviceInterface(), true);
    }

    /*
    ConnectedBinding transitions to either ConnectedState or ConnectedNoGattServerState depending
    on whether the gatt server has connected.
     */
    protected State nextStateOnBonded() {
        // The flag is false because this base state is kept only while the gatt server is not
        // connected. BindingGattServerConnectedState overrides this with true.
        return ConnectedState.debounceConnectedAndGetState(getDeviceInterface(), getGatt(), false);
    }
}
