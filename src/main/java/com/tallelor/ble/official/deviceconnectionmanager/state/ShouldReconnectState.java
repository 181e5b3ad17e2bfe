package com.tallelor.ble.official.deviceconnectionmanager.state;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.tallelor.ble.DeviceConnectionState;
import com.tallelor.ble.official.deviceconnectionmanager.DeviceInterface;
import com.tallelor.common.Log;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Represents the state where we have tried a connection retry on a device.  This is to prevent multiple retry timers
 * from happening.
 */
public class ShouldReconnectState extends State {

    /**
     * Passed to ConnectingState when the timer fires: 500 ms unless the first constructor sets it.
     */
    private final long onDiscoveredTimeout;

    /**
     * Each instance starts its own timer when it is built; onExit cancels it when leaving for
     * another state.
     */
    private final Timer reconnectTimer;

    /**
     * Records gatt server events seen while waiting, so a late onConnected can pick the
     * GattServerConnected variants.
     */
    private boolean isGattServerConnected = false;

    /**
     * Used both for connectGatt and for the ConnectingState built when the timer fires. Retries
     * after a failed connectGatt always use true.
     */
    private boolean autoConnect;

    /**
     * 1200 ms = 1.2 s before the one-shot retry fires.
     */
    private static final long TIMEOUT_RECONNECT = 1200;

    public ShouldReconnectState(DeviceInterface deviceInterface, long onDiscoveredTimerTime, boolean autoConnect) {
        super(deviceInterface);
        this.onDiscoveredTimeout = onDiscoveredTimerTime;
        reconnectTimer = setupTimer(deviceInterface);
        this.autoConnect = autoConnect;
    }

    public ShouldReconnectState(DeviceInterface deviceInterface, boolean autoConnect) {
        super(deviceInterface);
        this.onDiscoveredTimeout = 500;  //Default to .5 seconds
        reconnectTimer = setupTimer(deviceInterface);
        this.autoConnect = autoConnect;
    }

    /**
     * The task runs once, on the Timer's own thread, so onTimeEvent reaches DeviceInterface off
     * the caller's thread. The thread lives until cancel().
     */
    private static Timer setupTimer(final DeviceInterface deviceInterface) {
        Timer localTimer = new Timer();
        localTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                deviceInterface.onTimeEvent();
            }
        }, TIMEOUT_RECONNECT);

        return localTimer;
    }

    @Override
    public State connect() {
        // This is an ignorable event, as we are already pending a reconnection from an earlier disconnect.
        return this;
    }

    /**
     * A connection that arrives anyway is still used. Success starts discovery, and failure goes
     * back to connecting with the same gatt.
     */
    @Override
    public State onConnected(BluetoothGatt gatt, boolean success) {
        State nextState;
        Log.w("DeviceConnection", "onConnected on " + ShouldReconnectState.class.getSimpleName() + ".  This is unexpected.");

        if (success) {
            getDeviceInterface().discoverServices(gatt);
            //If we are already in progress with the gattServer use the connectedGattServerConnectionState.
            if (isGattServerConnected) {
                nextState = new DiscoveringServicesGattServerConnectedState(getDeviceInterface(), gatt);
            } else {
                nextState = new DiscoveringServicesState(getDeviceInterface(), gatt);
            }
        } else {
            if (isGattServerConnected) {
                nextState = new ConnectingGattServerConnectedState(getDeviceInterface(), gatt);
            } else {
                nextState = new ConnectingState(getDeviceInterface(), gatt);
            }
        }

        return nextState;
    }

    /**
     * Returning a new instance starts a fresh 1.2 s timer. This instance's timer is stopped in
     * onExit.
     */
    @Override
    public State onServicesDiscovered(BluetoothGatt gatt, boolean success) {
        State nextState = this;

        Log.w("DeviceConnection", "onServicesDiscovered on " + ShouldReconnectState.class.getSimpleName() + ".  This is unexpected.");

        if (success) {
            //Time to retry our connection.
            if (gatt != null) {
                gatt.close();
            }
            //Reset our states state and return for immediate processing.
            nextState = new ShouldReconnectState(getDeviceInterface(), true);
        }
        return nextState;
    }

    /**
     * Leaving through onExit is what stops the pending retry timer.
     */
    @Override
    public State disconnect() {
        //We are already disconnected.
        return new DisconnectedState(getDeviceInterface());
    }

    @Override
    public State onDisconnected(BluetoothGatt gatt, boolean success) {
        //Already handle it by doing a retry.
        return this;
    }

    @Override
    public State onAclDisconnected() {
        return this;
    }

    @Override
    public DeviceConnectionState getConnectionState() {
        return DeviceConnectionState.DISCONNECTED;
    }

    /**
     * Bluetooth off abandons the timed retry; reconnection waits for the adapter to turn on.
     */
    @Override
    public State onBluetoothTurnedOff() {
        return new ShouldConnectOnEnabledState(getDeviceInterface());
    }

    @Override
    public State onBluetoothTurnedOn() {
        //We are already retrying a connection
        return this;
    }

    /**
     * A failed connectGatt builds a fresh ShouldReconnectState, so retries repeat every 1.2 s
     * until one returns a gatt.
     */
    @Override
    public State onTimeEvent() {
        State nextState;
        //Timer fired, retry the connection.
        BluetoothGatt localGatt = getDeviceInterface().connectGatt(autoConnect);

        if (localGatt != null) {
            nextState = new ConnectingState(getDeviceInterface(), localGatt, onDiscoveredTimeout, autoConnect);
        } else {
            //Problem with connectGatt, schedule another retry.
            nextState = new ShouldReconnectState(getDeviceInterface(), true);
        }

        return nextState;
    }

    /**
     * Compared by identity, so a fresh ShouldReconnectState still cancels this timer. Only
     * returning this itself keeps it running.
     */
    @Override
    public State onExit(State nextState) {
        //If we're reentering ourselves, do not cancel the timer quite yet
        if (nextState != this) {
            //Make sure our timer is cleaned up.
            reconnectTimer.cancel();
        }
        return nextState;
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
        Log.w("DeviceConnection", ShouldReconnectState.class.getSimpleName() + ".onAuthFailed");
        return this;
    }

    @Override
    public State onReceiveRssi(int rssi) {
        return this;
    }

	@Override
	public State onGattServerConnected() {
		isGattServerConnected = true;
		return this;
	}

	@Override
	public State onGattServerDisconnected() {
		isGattServerConnected = false;
		return this;
	}
}
