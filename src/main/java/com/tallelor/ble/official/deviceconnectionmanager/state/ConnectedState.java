package com.tallelor.ble.official.deviceconnectionmanager.state;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.tallelor.ble.DeviceConnectionState;
import com.tallelor.ble.UUIDS;
import com.tallelor.ble.official.deviceconnectionmanager.DeviceInterface;
import com.tallelor.common.Log;

/**
 * In this state, both the client and the server are connected.
 */
public class ConnectedState extends GattState {
    /**
     * This is also the base of ConnectedNoGattServerState, which inherits every handler it does
     * not override, including onBonded and getConnectionState.
     */
    protected ConnectedState(DeviceInterface manager, BluetoothGatt gatt) {
        super(manager, gatt);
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


    /**
     * Notifies the device interface that the device is connected and returns the connected state
     * matching whether the gatt server is connected.
     * @param manager the device interface owner of this state
     * @param gatt Gatt client initialized in onConnect, required for calling service discovery.
     * @param gattServiceIsConnected indicates if this gatt server is connected
     * @return either a ConnectedState or ConnectedNoGattServerState depending on whether the gatt
     * server is connected.
     */

    public static ConnectedState debounceConnectedAndGetState(DeviceInterface manager, BluetoothGatt gatt, boolean gattServiceIsConnected) {
        // Every call notifies connected, whichever state is returned.
        manager.notifyConnected();
        // ConnectedNoGattServerState starts its own 90 s timer when constructed.
        return gattServiceIsConnected ? new ConnectedState(manager, gatt) : new ConnectedNoGattServerState(manager, gatt);
    }

    @Override
    public State connect() {
        return this;
    }

    @Override
    public State onConnected(BluetoothGatt gatt, boolean success) {
        // A failed connect report drops back to the default ConnectingState: a 500 ms discovered
        // timeout and no switch timer.
        return success ? this : new ConnectingState(getDeviceInterface(), gatt);
    }

    @Override
    public State onServicesDiscovered(BluetoothGatt gatt, boolean success) {
        return this;
    }

    @Override
    public State disconnect() {
        // The device is removed from the interface before the gatt is disconnected.
        getDeviceInterface().removeDevice(getGatt());
        disconnectGatt();
        return new DisconnectingState(getDeviceInterface(), getGatt());
    }

    @Override
    public State onDisconnected(BluetoothGatt gatt, boolean success) {
        closeGatt();
        // This passes false to ShouldReconnectState, unlike the connecting and binding states,
        // which pass true.
        return new ShouldReconnectState(getDeviceInterface(), false);
    }

    @Override
    public State onAclDisconnected() {
        closeGatt();
        return new ShouldReconnectState(getDeviceInterface(), false);
    }

    @Override
    public State onBonded() {
        return this;
    }

    @Override
    public State onBonding() {
        // The gatt server is connected in this state, so binding remembers that and ends in
        // ConnectedState.
        return new BindingGattServerConnectedState(getDeviceInterface(), getGatt());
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
                // onBonded returns this, so auth handling never changes state here. A
                // ConnectedNoGattServerState also stays where it is.
                nextState = onBonded();
                break;
        }

        return nextState;
    }

    @Override
    public boolean readRssi() {
        // Returning true only means the request was passed on. No result is checked in these
        // methods.
        getDeviceInterface().readRemoteRssi(getGatt());
        return true;
    }

    @Override
    public boolean readBattery() {
        getDeviceInterface().readBattery(getGatt());
        return true;
    }

    @Override
    public boolean enableBatteryNotification() {
        getDeviceInterface().enableBatteryNotification(getGatt());
        return true;
    }

    @Override
    public boolean disableBatteryNotification() {
        getDeviceInterface().disableBatteryNotification(getGatt());
        return true;
    }

    @Override
    public boolean readAlert() {
        getDeviceInterface().readAlert(getGatt());
        return true;
    }

    @Override
    public boolean readFirmwareVersion() {
        getDeviceInterface().readFirmwareVersion(this.getGatt());
        return true;
    }

    @Override
    public State onReceiveRssi(int rssi) {
        return this;
    }

    @Override
    public State onGattServerConnected() {
        // We're already in state GattServerConnected, so we don't need to do anything
        return this;
    }

    @Override
    public State onGattServerDisconnected() {
        /*
        if the server disconnects, we want treat it as if it's in transition.  We make the state transition
        here so that the ble library will not immediately report a disconnect to the application if
        the server connects again; it gives the bond sequence time to complete.
         */
        getDeviceInterface().notifyConnecting();
        return new ConnectedNoGattServerState(getDeviceInterface(), getGatt());
    }

    @Override
    public boolean setAlertLevelValue(int alertLevel, int alertType) {
        getDeviceInterface().setAlertLevelValue(getGatt(), alertLevel, alertType);
        return true;
    }

    @Override
    public boolean setLinkLossValue(int linkLoss) {
        getDeviceInterface().setLinkLossValue(getGatt(), linkLoss);
        return true;
    }

    @Override
    public boolean readLinkLossValue() {
        // Only an unbonded device is read. When bonding or bonded, link loss value 1 is written
        // instead.
        if(getDeviceInterface().getBondState() == BluetoothDevice.BOND_NONE) {
            getDeviceInterface().readLinkLossValue(getGatt());
        } else {
            getDeviceInterface().setLinkLossValue(getGatt(), 1);
        }
        return true;
    }

    @Override
    public DeviceConnectionState getConnectionState() {
        // ConnectedNoGattServerState inherits this, so it also reports CONNECTED even after
        // notifyConnecting.
        return DeviceConnectionState.CONNECTED;
    }
}
