package com.tallelor.ble.official.deviceconnectionmanager.state;

import android.bluetooth.BluetoothGatt;

import com.tallelor.ble.official.deviceconnectionmanager.DeviceInterface;
import com.tallelor.utility.analytics.AnalyticsHelper;
import com.tallelor.common.DaggerAndroid;
import com.tallelor.utils.SystemClock;

import java.util.Timer;
import java.util.TimerTask;

import javax.inject.Inject;

/**
 * Connected but the Gatt Server is not connected.  In this state, a bond sequence may be performed
 * with and device interaction may occur on the remote side.  However, the ble library will not be
 * aware of any interactions.
 */
public class ConnectedNoGattServerState extends ConnectedState{
    public static final long TIMEOUT = 90 * 1000;

    @Inject
    AnalyticsHelper analyticsHelper;

    @Inject
    SystemClock systemClock;

    private final Timer timeoutTimer = new Timer();
    private final long timeoutTime;

    protected ConnectedNoGattServerState(DeviceInterface manager, BluetoothGatt gatt) {
        super(manager, gatt);
        // Injection must run before systemClock is read on the next line, or that field is still
        // null.
        DaggerAndroid.inject(this);
        // The deadline sits 100 ms before the timer's delay, so the timer's own event passes the
        // check. For example, created at uptime 5000, the deadline is 94900 and the timer fires at
        // about 95000.
        timeoutTime = systemClock.uptimeMillis() + TIMEOUT - 100;
        timeoutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                getDeviceInterface().onTimeEvent();
            }
        }, TIMEOUT);
    }

    @Override
    public State onDisconnected(BluetoothGatt gatt, boolean success) {
        closeGatt();
        // A lost link reconnects with false, while the 90 s timeout below uses true.
        return new ShouldReconnectState(getDeviceInterface(), false);
    }

    @Override
    public State onAclDisconnected() {
        closeGatt();
        return new ShouldReconnectState(getDeviceInterface(), false);
    }

    /*
    When we attempt to transition to bonding state from this state, we will go to BindingState.
     */
    @Override
    public State onBonding() {
        return new BindingState(getDeviceInterface(), getGatt());
    }

    /*
    When the gatt server connects, go to the normal connected state, ConnectedState (not this one),
    and notify connected, since a server disconnect notified connecting.
     */
    @Override
    public State onGattServerConnected() {
        return debounceConnectedAndGetState(getDeviceInterface(), getGatt(), true);
    }

    /*
    The gatt server is already disconnected in this state, so there is nothing to do.
     */
    @Override
    public State onGattServerDisconnected() {
        return this;
    }

    @Override
    public State onTimeEvent() {
        // Time events arriving before the deadline leave the state unchanged, whether from this
        // timer or elsewhere.
        State result = this;
        if(systemClock.uptimeMillis() >= timeoutTime) {
            analyticsHelper.addEvent("Ble Library", "Connected, Gatt Server Not Connected");
            getDeviceInterface().disconnectGatt(getGatt());
            getDeviceInterface().ensureGattServerIsRunning();
            result = new ShouldReconnectState(getDeviceInterface(), true);
        }

        return result;
    }

    @Override
    public State onExit(State nextState) {
        // The timer is cancelled on any real transition. Otherwise its task would later call
        // onTimeEvent on whichever state is current then.
        if(nextState != this) {
            if (timeoutTimer != null) {
                timeoutTimer.cancel();
            }
        }
        return super.onExit(nextState);
    }

}
