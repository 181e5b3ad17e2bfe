/*
 * Connecting state entered once the device's advertisement has been seen. It arms a one-shot timer
 * for the given discovery timeout. When a late enough time event arrives, it disconnects the gatt
 * and hands off to ShouldReconnectState with the 45 s subsequent timeout.
 */
package com.tallelor.ble.official.deviceconnectionmanager.state;

import android.bluetooth.BluetoothGatt;
import android.os.SystemClock;

import com.tallelor.ble.DeviceConnectionState;
import com.tallelor.ble.gap.AdvertisingResponse;
import com.tallelor.ble.official.deviceconnectionmanager.DeviceInterface;

import java.util.Timer;
import java.util.TimerTask;

public class ConnectingDiscoveredState extends ConnectingState {
    private final Timer exitTimeout = new Timer();
    private final long timeoutTime;

    public ConnectingDiscoveredState(DeviceInterface manager, BluetoothGatt gatt, long onDiscoveredTimeout) {
        super(manager, gatt);
        // Deadline on the uptime clock; e.g. created at 10000 ms with the 500 ms first timeout, it
        // is 10500 ms.
        this.timeoutTime = SystemClock.uptimeMillis()+onDiscoveredTimeout;
        exitTimeout.schedule(new TimerTask() {
            @Override
            public void run() {
                getDeviceInterface().onTimeEvent();
            }
        }, onDiscoveredTimeout);
    }


    @Override
    public State onDiscovered(int rssi, AdvertisingResponse ar) {
        // Further advertisements keep this object, so the deadline is not restarted.
        return this;
    }

    @Override
    public State onTimeEvent() {
        State nextState = this;
        // Allows 100 ms of slack so a timer firing slightly early still counts; in the example,
        // events from 10400 ms on time out, and earlier shared time events leave the state
        // unchanged.
        if(SystemClock.uptimeMillis() >= timeoutTime - 100) {
            getDeviceInterface().disconnectGatt(getGatt(), false);
            nextState = new ShouldReconnectState(getDeviceInterface(), ConnectingState.TIMEOUT_RECONNECT_SUBSEQUENT, true);
        }
        return nextState;
    }

    @Override
    public DeviceConnectionState getConnectionState() {
        return DeviceConnectionState.CONNECTING;
    }

    @Override
    public State onExit(State nextState) {
        if(nextState != this) {
            exitTimeout.cancel();
        }
        return nextState;
    }

}
