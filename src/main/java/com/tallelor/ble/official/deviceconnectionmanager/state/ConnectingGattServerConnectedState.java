/*
 * Variant of connecting used while the local gatt server already holds a connection from the
 * device. A 30 s timer bounds the wait. A successful client connect moves to the
 * gatt-server-connected discovery state, and losing the server connection falls back to plain
 * ConnectingState.
 */
package com.tallelor.ble.official.deviceconnectionmanager.state;

import android.bluetooth.BluetoothGatt;
import android.os.SystemClock;

import com.tallelor.ble.DeviceConnectionState;
import com.tallelor.ble.official.deviceconnectionmanager.DeviceInterface;
import com.tallelor.common.Log;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Connecting, but the Gatt Server is connected.
 */
public class ConnectingGattServerConnectedState extends ConnectingState {
    private final static long RECONNECT_TIME = 30000;

    private final Timer reconnectTimer = new Timer();
    /**
     * Set by the field initializer, so it is taken as the object is built, just before the
     * constructor schedules the timer.
     */
    private final long startTime = SystemClock.uptimeMillis();
    public ConnectingGattServerConnectedState(DeviceInterface manager, BluetoothGatt gatt){
        super(manager, gatt);
        reconnectTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                getDeviceInterface().onTimeEvent();
            }
        }, RECONNECT_TIME);
    }

    /*
    Services discovered while still connecting is unexpected; since the gatt server is connected,
    go straight to the connected state.
     */
    @Override
    public State onServicesDiscovered(BluetoothGatt gatt, boolean success) {
        Log.w("DeviceConnection", "onServicesDiscovered on " + ConnectingGattServerConnectedState.class.getSimpleName() + ".  This is unexpected.");
        // Passing true yields a full ConnectedState, because the server side is already connected.
        return ConnectedState.debounceConnectedAndGetState(getDeviceInterface(), gatt, true);
    }

    @Override
    public State onGattServerConnected() {
        return this;
    }

    @Override
    public State onGattServerDisconnected() {
        // Uses the two-argument constructor, so the fallback starts with the 500 ms discovery
        // timeout, autoConnect true and no switch timer.
        return new ConnectingState(getDeviceInterface(), getGatt());
    }

    @Override
    public State onTimeEvent() {
        State result = this;
        // Elapsed-time check with 100 ms of slack: time events earlier than 29900 ms after
        // construction, which other timers may also raise through the device interface, leave this
        // state unchanged.
        if(SystemClock.uptimeMillis() - startTime >= RECONNECT_TIME - 100) {
            Log.w("DeviceConnection", ConnectingGattServerConnectedState.class.getSimpleName()+" timed out.");
            getDeviceInterface().disconnectGatt(getGatt());
            result = new ShouldReconnectState(getDeviceInterface(), true);
        }

        return result;
    }

    @Override
    public DeviceConnectionState getConnectionState() {
        return DeviceConnectionState.CONNECTING;
    }

    @Override
    public State onExit(State nextState) {
        if(nextState != this) {
            if (reconnectTimer != null) {
                reconnectTimer.cancel();
            }
        }
        return nextState;
    }

    @Override
    protected State nextStateOnConnected(BluetoothGatt gatt) {
        // Called by the inherited onConnected after service discovery has been requested.
        return new DiscoveringServicesGattServerConnectedState(getDeviceInterface(), gatt);
    }
}
