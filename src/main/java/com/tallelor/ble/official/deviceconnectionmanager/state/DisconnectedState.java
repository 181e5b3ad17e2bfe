/*
 * Models the idle, disconnected state of a per-device connection state machine, where each event
 * handler returns the State to use next and almost every handler here returns this instance
 * unchanged. Only connect() starts work: it asks the device interface for a new GATT client and
 * moves to ConnectingState, or to ShouldReconnectState, which arms a retry timer, when no GATT
 * object comes back. A successful onConnected arriving here is logged and its GATT closed.
 */
package com.tallelor.ble.official.deviceconnectionmanager.state;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.tallelor.ble.DeviceConnectionState;
import com.tallelor.ble.official.deviceconnectionmanager.DeviceInterface;
import com.tallelor.common.Log;

/**
 * Represents the state where a connection with the Device's GATT server is not active.
 */
public class DisconnectedState extends State {
    public DisconnectedState(DeviceInterface deviceInterface) {
        super(deviceInterface);
    }

    @Override
    public State connect() {
        State nextState;

        // false is the auto-connect flag, as ShouldReconnectState passes its autoConnect field in
        // this position; a null return means no GATT client was created.
        BluetoothGatt localGatt = getDeviceInterface().connectGatt(false);

        if (localGatt != null) {
            //Expected path.
            nextState = new ConnectingState(getDeviceInterface(), localGatt, 500, false);
        } else {
            //connectGatt failed, retry later.
            nextState = new ShouldReconnectState(getDeviceInterface(), true);
        }
        return nextState;
    }

    @Override
    public State onConnected(BluetoothGatt gatt, boolean success) {
        // A failed connection callback is ignored; a successful one has no state to own its GATT
        // here, so that GATT is closed rather than left open.
        if (success) {
            Log.w("DeviceConnection", "onConnected called from " + DisconnectedState.class.getSimpleName() + ", this shouldn't happen.");
            if (gatt != null) {
                gatt.close();
            }
        }
        return this;
    }

    @Override
    public State onServicesDiscovered(BluetoothGatt gatt, boolean success) {
        Log.w("DeviceConnection", "onServicesDiscovered on " + DisconnectedState.class.getSimpleName() + ".  This is unexpected.");
        return this;
    }

    @Override
    public State disconnect() {
        //Already disconnected.
        return this;
    }

    @Override
    public State onDisconnected(BluetoothGatt gatt, boolean success) {
        //Not expected in this state, ignored.
        return this;
    }

    @Override
    public State onAclDisconnected() {
        //Not expected in this state, ignored.
        return this;
    }

    @Override
    public State onBluetoothTurnedOff() {
        //Already Disconnected.
        return this;
    }

    /**
     * Turning Bluetooth on starts nothing from this state; only connect() opens a GATT client.
     */
    @Override
    public State onBluetoothTurnedOn() {
        return this;
    }


    @Override
    public DeviceConnectionState getConnectionState() {
        return DeviceConnectionState.DISCONNECTED;
    }

    @Override
    public State onBonded() {
        return this;
    }

    @Override
    public State onBonding() {
        return this;
    }

    @Override
    public State onAuthFailed(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        return this;
    }

    @Override
    public State onReceiveRssi(int rssi) {
        return this;
    }

	@Override
	public State onGattServerConnected() {
		return this;
	}

	@Override
	public State onGattServerDisconnected() {
		return this;
	}
}
