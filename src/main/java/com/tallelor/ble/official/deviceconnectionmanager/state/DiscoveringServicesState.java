/*
 * Handles the step after a GATT link comes up, while the remote services are being discovered,
 * with a 60-second limit passed to the TransientGattState superclass and an onTimeout that
 * disconnects and schedules a reconnect. A successful onServicesDiscovered logs the service UUIDs
 * at verbose level, refreshes the bond, then asks two overridable hooks for the next state: a
 * bonded device goes through ConnectedState's debounce, an unbonded one to BindingState. Link
 * losses fall back to ConnectingState, a disconnect request to DisconnectingState, and a
 * gatt-server-connected event swaps in the subclass that assumes bonding.
 */
package com.tallelor.ble.official.deviceconnectionmanager.state;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.tallelor.ble.DeviceConnectionState;
import com.tallelor.ble.official.deviceconnectionmanager.DeviceInterface;
import com.tallelor.common.Log;

import java.util.List;

/**
 * Reached when we're discovering services after connection.
 * Once all services are discovered, we go to ConnectedState.
 * If timeout, disconnect and schedule a reconnect.
 * 
 */
public class DiscoveringServicesState extends TransientGattState {
    /**
     * In milliseconds: 60 * 1000 = 60000, given to the superclass as this state's time limit.
     */
    public static final long TIMEOUT = 60 * 1000;    // 60 seconds

    public DiscoveringServicesState(DeviceInterface deviceInterface, BluetoothGatt gatt) {
        super(deviceInterface, gatt, TIMEOUT);
    }

    @Override
    public State connect() {
        // Ignore, already connecting.
        return this;
    }

    @Override
    public State onConnected(BluetoothGatt gatt, boolean success) {
        State nextState = this;

        // On failure the GATT held by this state is disconnected, not the callback's gatt, and
        // recovery is left to ShouldReconnectState, which calls connectGatt again when its timer
        // fires.
        if (success) {
            getDeviceInterface().discoverServices(gatt);
        } else {
            //Clean up our connecting gatt and move to shouldReconnect and let it rebuild it.
            getDeviceInterface().disconnectGatt(getGatt());
            nextState = new ShouldReconnectState(getDeviceInterface(), true);
        }
        return nextState;
    }

    @Override
    public State onServicesDiscovered(BluetoothGatt gatt, boolean success) {
        State nextState = this;

        // A failed discovery requests discovery again and stays here, repeating until one succeeds
        // or onTimeout ends the state.
        if (success) {

            // 2 = verbose log level
            if (Log.isLoggable("DeviceConnection", Log.VERBOSE)) {
                List<BluetoothGattService> services = gatt.getServices();
                StringBuilder s = new StringBuilder();
                s.append("Device, ");
                s.append(gatt.getDevice().getAddress());
                s.append(", discovered with these services:");
                for (BluetoothGattService service : services) {
                    s.append("\n");
                    s.append("\t").append(service.getUuid());
                }
                Log.v("DeviceConnection", s.toString());
            }

            // Call the service refresh in an attempt to prevent the pairing request
            getDeviceInterface().refreshBond(gatt);

            // Subclasses pick the follow-on state through these hooks.
            if (assumeBonded() || gatt.getDevice().getBondState() == BluetoothDevice.BOND_BONDED) {
                // assumeBonded() is checked first, so a subclass returning true skips the
                // bond-state query; DiscoveringServicesGattServerConnectedState always takes this
                // branch and debounces with true.
                nextState = nextBoundStateOnServicesDiscovered(gatt);
            } else {
                // Reached only when assumeBonded() is false and the bond state is not BOND_BONDED,
                // for example BOND_NONE or BOND_BONDING.
                nextState = nextUnboundStateOnServicesDiscovered(gatt);
            }
        } else {
            //Retry within this state.
            getDeviceInterface().discoverServices(gatt);
        }

        return nextState;
    }

    @Override
    public State disconnect() {
        disconnectGatt();
        // The same GATT object moves into DisconnectingState, which closes it when the disconnect
        // callback, an ACL loss or its own timeout arrives.
        return new DisconnectingState(getDeviceInterface(), getGatt());
    }

    @Override
    public State onDisconnected(BluetoothGatt gatt, boolean success) {
        // No new client is opened: the callback's gatt is carried unchanged into ConnectingState.
        return new ConnectingState(getDeviceInterface(), gatt);
    }

    @Override
    public State onAclDisconnected() {
        return new ConnectingState(getDeviceInterface(), getGatt());
    }

    @Override
    public State onBluetoothTurnedOff() {
        // With the adapter off, the GATT is closed and ShouldConnectOnEnabledState waits for
        // onBluetoothTurnedOn to open a new one.
        closeGatt();
        return new ShouldConnectOnEnabledState(getDeviceInterface());
    }

    @Override
    public State onBluetoothTurnedOn() {
        return this;
    }


    @Override
    public DeviceConnectionState getConnectionState() {
        // CONNECTING is reported until discovery finishes, even though the link itself is already
        // up.
        return DeviceConnectionState.CONNECTING;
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
    public State onAuthFailed(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        Log.w("DeviceConnection", DiscoveringServicesState.class.getSimpleName() + ".onAuthFailed");
        return this;
    }

    @Override
    protected State onTimeout() {
        disconnectGatt();
        // The gatt is disconnected and the GATT server is checked before ShouldReconnectState
        // schedules a new connectGatt after its 1200 ms timer.
        getDeviceInterface().ensureGattServerIsRunning();
        return new ShouldReconnectState(getDeviceInterface(), true);
    }

    /**
     * @return the state to use when services are discovered and the device is not bonded
     */
    protected State nextUnboundStateOnServicesDiscovered(BluetoothGatt gatt) {
        return new BindingState(getDeviceInterface(), gatt);
    }

    protected State nextBoundStateOnServicesDiscovered(BluetoothGatt gatt) {
    	return ConnectedState.debounceConnectedAndGetState(getDeviceInterface(), gatt, false);
    }

    /**
     * @return true if we are indeed paired with this device
     */
    protected boolean assumeBonded() {
        // By default bonding must be confirmed by the device's bond state; a subclass overrides
        // this to skip that check.
        return false;
    }

	@Override
	public State onGattServerConnected() {
		// The same GATT object is carried into the subclass, which assumes bonding and leads to
		// the gatt-server-connected variants of the binding and connected states.
		State nextState = new DiscoveringServicesGattServerConnectedState(getDeviceInterface(), getGatt());
		return nextState;
	}

	@Override
	public State onGattServerDisconnected() {
		return this;
	}
}
