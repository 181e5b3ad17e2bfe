/*
 * Waits for the gatt client connection to the device. A successful connection starts service
 * discovery and moves to the state returned by the nextStateOnConnected hook, which subclasses
 * override; failure, disconnects, a time event or Bluetooth turning off lead to reconnect or
 * re-enable states. When built without autoConnect, a 10 s timer is armed and is cancelled through
 * onExit. Seeing the device's advertisement moves to ConnectingDiscoveredState with the configured
 * discovery timeout.
 */
package com.tallelor.ble.official.deviceconnectionmanager.state;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.tallelor.ble.DeviceConnectionState;
import com.tallelor.ble.gap.AdvertisingResponse;
import com.tallelor.ble.official.deviceconnectionmanager.DeviceInterface;
import com.tallelor.common.Log;

import java.util.Timer;
import java.util.TimerTask;

public class ConnectingState extends GattState {
    /**
     * Not used in this class; ConnectingDiscoveredState passes it to ShouldReconnectState when its
     * discovery timeout expires.
     */
    public final static long TIMEOUT_RECONNECT_SUBSEQUENT = 45000;
    /**
     * Default discovery timeout, in ms, for the two-argument constructor.
     */
    public final static long TIMEOUT_RECONNECT_FIRST = 500;

    private final static long TIMEOUT_RECONNECT_SWITCH = 10000;

    /**
     * Null unless autoConnect is false, which is why onExit checks for null before cancelling.
     */
    private final Timer reconnectTimer;
    private final long onDiscoveredTimeout;
    private boolean autoConnect = true;

    public ConnectingState(DeviceInterface manager, BluetoothGatt gatt) {
        super(manager, gatt);
        this.onDiscoveredTimeout = TIMEOUT_RECONNECT_FIRST;
        reconnectTimer = null;

    }
    public ConnectingState(DeviceInterface manager, BluetoothGatt gatt, long onDiscoveredTimeout, boolean autoConnect) {
        super(manager, gatt);
        this.onDiscoveredTimeout = onDiscoveredTimeout;
        this.autoConnect = autoConnect;
        if(!this.autoConnect) {
            // Only a non-auto connection attempt gets the 10 s switch timer; its tick reaches
            // onTimeEvent through the device interface.
            reconnectTimer = setupTimer(manager);
        } else {
            reconnectTimer = null;
        }

    }

    @Override
    public State connect() {
        return this;
    }

    @Override
    public final State onConnected(BluetoothGatt gatt, boolean success) {
        State nextState;
        if(success) {
            // Discovery is requested here, before the hook picks the next state, which then
            // receives onServicesDiscovered.
            getDeviceInterface().discoverServices(gatt);
            nextState = nextStateOnConnected(gatt);
        } else {
            getDeviceInterface().disconnectGatt(getGatt());
            nextState = new ShouldReconnectState(getDeviceInterface(), true);
        }
        return nextState;
    }

    @Override
    public State onServicesDiscovered(BluetoothGatt gatt, boolean success) {
        Log.w("DeviceConnection", "onServicesDiscovered on " + ConnectingState.class.getSimpleName() + ".  This is unexpected.");
        return ConnectedState.debounceConnectedAndGetState(getDeviceInterface(), gatt, false);
    }

    @Override
    public State disconnect() {
        disconnectGatt();
        return new DisconnectingState(getDeviceInterface(), getGatt());
    }

    @Override
    public State onDisconnected(BluetoothGatt gatt, boolean success) {
        Log.d("DeviceConnection", ConnectingState.class.getSimpleName() + ".onDisconnected called. Will switch to attempting a background reconnection.");
        // Unlike onAclDisconnected, which closes the gatt, this path only asks the interface to
        // disconnect it.
        getDeviceInterface().disconnectGatt(getGatt());
        return new ShouldReconnectState(getDeviceInterface(), true);
    }

    /*
    When we receive a disconnected indication from the Acl baseband, we close the gatt and
    transition to ShouldReconnectState.
     */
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
        Log.w("DeviceConnection", ConnectingState.class.getSimpleName()+".onBluetoothTurnedOn called.  This shouldn't happen.");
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
    public State onAuthFailed(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        Log.w("DeviceConnection", ConnectingState.class.getSimpleName() + ".onAuthFailed");
        return this;
    }

    @Override
    public State onReceiveRssi(int rssi) {
        return this;
    }

    @Override
    public State onGattServerConnected() {
        return new ConnectingGattServerConnectedState(getDeviceInterface(), getGatt());
    }

    @Override
    public State onGattServerDisconnected() {
        return this;
    }

    private static Timer setupTimer(final DeviceInterface deviceInterface) {
        Timer reconnectTimer = new Timer();
        reconnectTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                deviceInterface.onTimeEvent();
            }
        }, TIMEOUT_RECONNECT_SWITCH);
        return reconnectTimer;
    }

    @Override
    public State onTimeEvent() {
        // No time check here: any time event reaching this state, including the 10 s switch timer,
        // ends the attempt and moves to a background reconnect.
        getDeviceInterface().disconnectGatt(getGatt());
        return new ShouldReconnectState(getDeviceInterface(), true);
    }

    @Override
    public State onExit(State nextState) {
        // Skipped when the transition returns this same object, so the timer keeps running across
        // self-transitions.
        if(nextState != this) {
            if (reconnectTimer != null) {
                reconnectTimer.cancel();
            }
        }
        return nextState;
    }

    @Override
    public State onDiscovered(int rssi, AdvertisingResponse ar) {
        // An advertisement builds a ConnectingDiscoveredState with this state's timeout, e.g. 500
        // ms for the default constructor; that state ignores further advertisements.
        return new ConnectingDiscoveredState(getDeviceInterface(), getGatt(), onDiscoveredTimeout);
    }

    @Override
    public DeviceConnectionState getConnectionState() {
        // Reports DISCONNECTED, while the two connecting subclasses in this package report
        // CONNECTING.
        return DeviceConnectionState.DISCONNECTED;
    }

    protected State nextStateOnConnected(BluetoothGatt gatt) {
        return new DiscoveringServicesState(getDeviceInterface(), gatt);
    }
}
