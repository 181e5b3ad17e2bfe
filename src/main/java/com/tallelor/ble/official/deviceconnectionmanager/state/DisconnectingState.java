package com.tallelor.ble.official.deviceconnectionmanager.state;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.tallelor.ble.DeviceConnectionState;
import com.tallelor.ble.official.deviceconnectionmanager.DeviceInterface;
import com.tallelor.common.Log;

/**
 * We enter this state if we receive a disconnect command.
 * 
 * Once we receive an onDisconnected event we move to a DisconnectedState.
 * 
 */
public class DisconnectingState extends TransientGattState {

    /**
     * 15 * 1000 = 15000 ms, passed to TransientGattState as the wait for a disconnect callback.
     * When it runs out, onTimeout closes the gatt.
     */
    public static final long TIMEOUT = 15 * 1000;    // 15 seconds

    public DisconnectingState(DeviceInterface deviceInterface, BluetoothGatt gatt) {
        super(deviceInterface, gatt, TIMEOUT);
    }

    /**
     * Connecting mid-disconnect drops the old gatt entirely. ShouldReconnectState builds a fresh
     * one after its timer.
     */
    @Override
    public State connect() {
        closeGatt();
        return new ShouldReconnectState(getDeviceInterface(), true);
    }

    /**
     * The state's gatt and the callback's gatt are both closed, so a callback on a different gatt
     * object is not left open.
     */
    @Override
    public State onConnected(BluetoothGatt gatt, boolean success) {
        Log.w("DeviceConnection", "onConnected called from " + DisconnectingState.class.getSimpleName() + ", this shouldn't happen.");
        closeGatts(gatt);

        // Disconnect never succeeded, but can assume a disconnect happened.
        return new DisconnectedState(getDeviceInterface());
    }

    @Override
    public State onServicesDiscovered(BluetoothGatt gatt, boolean success) {
        return this;
    }

    @Override
    public State disconnect() {
        //Already disconnecting...
        return this;
    }

    @Override
    public State onDisconnected(BluetoothGatt gatt, boolean success) {
        closeGatts(gatt);
        return new DisconnectedState(getDeviceInterface());
    }

    /**
     * ACL loss counts as the disconnect finishing, and the gatt is closed on this path.
     */
    @Override
    public State onAclDisconnected() {
        closeGatt();
        return new DisconnectedState(getDeviceInterface());
    }

    @Override
    public DeviceConnectionState getConnectionState() {
        return DeviceConnectionState.DISCONNECTED;
    }

    /**
     * An auth failure during a disconnect ends the link the same way a disconnect callback does.
     */
    @Override
    public State onAuthFailed(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        closeGatts(gatt);
        return new DisconnectedState(getDeviceInterface());
    }

    @Override
    protected State onTimeout() {
        //No disconnect event arrived in time; close and treat as disconnected.
        closeGatt();
        return new DisconnectedState(getDeviceInterface());
    }

    /**
     * With the adapter off, no disconnect callback is waited for and the gatt is closed at once.
     */
    @Override
    public State onBluetoothTurnedOff() {
        closeGatt();
        return new DisconnectedState(getDeviceInterface());
    }

    @Override
    public State onBluetoothTurnedOn() {
        return this;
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
