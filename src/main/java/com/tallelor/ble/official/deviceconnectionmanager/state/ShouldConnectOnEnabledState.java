/*
 * Waits while the Bluetooth adapter is off and makes no link until it is on again. connect() and
 * onBluetoothTurnedOff change nothing; onBluetoothTurnedOn opens a new GATT client and moves to
 * ConnectingState, or to ShouldReconnectState when none is returned. Stray GATT callbacks each
 * query the default adapter: if it is already enabled, connection and discovery callbacks close
 * their gatt and schedule a reconnect, while disconnect callbacks go straight through
 * onBluetoothTurnedOn. disconnect() drops to DisconnectedState, so nothing connects when the
 * adapter returns.
 */
package com.tallelor.ble.official.deviceconnectionmanager.state;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.tallelor.ble.DeviceConnectionState;
import com.tallelor.ble.official.deviceconnectionmanager.DeviceInterface;
import com.tallelor.common.Log;

/*
 * Represents the state where we have attempted to make a connection, but the adapter is turned off.
 * We wait to connect until the adapter is turned on.
 * Actively listening to onBluetoothTurnedOn events.
 */
public class ShouldConnectOnEnabledState extends State {
    public ShouldConnectOnEnabledState(DeviceInterface deviceInterface) {
        super(deviceInterface);
    }

    @Override
    public State connect() {
        // Ignored, the connection is made once the adapter is turned on.
        return this;
    }

    @Override
    public State onConnected(BluetoothGatt gatt, boolean success) {
        State nextState = this;

        // 5 = warn log level
        if (Log.isLoggable("DeviceConnection", Log.WARN)) {
            Log.w("DeviceConnection", ShouldConnectOnEnabledState.class.getSimpleName() + ".onConnected() called.");
        }

        BluetoothAdapter mBtAdapter = BluetoothAdapter.getDefaultAdapter();

        // The callback itself says nothing about the adapter, so its current state is queried;
        // while it is still off the event is ignored and this state stays.
        if (mBtAdapter.isEnabled()) {
            //Time to retry our connection.
            if (gatt != null) {
                // The callback's gatt is closed because ShouldReconnectState opens its own client
                // when its timer fires; a null gatt is skipped.
                gatt.close();
            }

            //Reset our states state and return for immediate processing.
            nextState = new ShouldReconnectState(getDeviceInterface(), true);
        }
        return nextState;
    }

    @Override
    public State onServicesDiscovered(BluetoothGatt gatt, boolean success) {
        State nextState = this;

        if (Log.isLoggable("DeviceConnection", Log.WARN)) {
            Log.w("DeviceConnection", ShouldConnectOnEnabledState.class.getSimpleName() + ".onServicesDiscovered() called.");
        }

        BluetoothAdapter mBtAdapter = BluetoothAdapter.getDefaultAdapter();

        // Same rule as onConnected: only an enabled adapter leads to closing the gatt and
        // scheduling a reconnect.
        if (mBtAdapter.isEnabled()) {
            //Time to retry our connection.
            if (gatt != null) {
                gatt.close();
            }

            //Reset our states state and return for immediate processing.
            nextState = new ShouldReconnectState(getDeviceInterface(), true);
        }
        return nextState;
    }

    @Override
    public State disconnect() {
        // DisconnectedState ignores onBluetoothTurnedOn, so after this no connection is made when
        // the adapter comes back.
        return new DisconnectedState(getDeviceInterface());
    }

    @Override
    public State onDisconnected(BluetoothGatt gatt, boolean success) {
        State nextState = this;

        if (Log.isLoggable("DeviceConnection", Log.WARN)) {
            Log.w("DeviceConnection", ShouldConnectOnEnabledState.class.getSimpleName() + ".onDisconnected(" + Boolean.toString(success) + ") called.");
        }

        BluetoothAdapter mBtAdapter = BluetoothAdapter.getDefaultAdapter();

        if (mBtAdapter.isEnabled()) {
            // Calling onBluetoothTurnedOn directly means a disconnect seen with the adapter
            // already on connects at once, without ShouldReconnectState's 1200 ms delay.
            nextState = onBluetoothTurnedOn();
        }
        return nextState;
    }

    @Override
    public State onAclDisconnected() {
        State nextState = this;

        if (Log.isLoggable("DeviceConnection", Log.WARN)) {
            Log.w("DeviceConnection", ShouldConnectOnEnabledState.class.getSimpleName() + ".onAclDisconnected() called.");
        }

        BluetoothAdapter mBtAdapter = BluetoothAdapter.getDefaultAdapter();

        if (mBtAdapter.isEnabled()) {
            // Same shortcut as onDisconnected: an enabled adapter triggers an immediate
            // connectGatt.
            nextState = onBluetoothTurnedOn();
        }
        return nextState;
    }

    @Override
    public State onBluetoothTurnedOff() {
        // Already waiting for the adapter, so a repeated off event changes nothing.
        return this;
    }

    @Override
    public State onBluetoothTurnedOn() {
        State nextState;

        // false is the auto-connect flag, so a direct connection is attempted; a null result means
        // no client was created.
        BluetoothGatt localGatt = getDeviceInterface().connectGatt(false);

        if (localGatt != null) {
            // 500 is the on-discovered timeout handed to ConnectingState, matching
            // ShouldReconnectState's default.
            nextState = new ConnectingState(getDeviceInterface(), localGatt, 500, false);
        } else {
            //Problem with connectGatt, retry later.
            nextState = new ShouldReconnectState(getDeviceInterface(), true);
        }
        return nextState;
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
        // Auth failures are only logged; this state holds no GATT object, so there is nothing to
        // close.
        if (Log.isLoggable("DeviceConnection", Log.WARN)) {
            Log.w("DeviceConnection", ShouldConnectOnEnabledState.class.getSimpleName() + ".onAuthFailed");
        }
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
