/*
 * Base for GATT states that end after a delay. The constructor injects a clock, records a deadline
 * and schedules a one-shot timer that calls the device interface's onTimeEvent. onTimeEvent
 * compares the clock with the deadline and either passes control to the subclass's onTimeout or
 * keeps this state, and onExit cancels the timer when another state takes over.
 */
package com.tallelor.ble.official.deviceconnectionmanager.state;

import android.bluetooth.BluetoothGatt;

import com.tallelor.ble.official.deviceconnectionmanager.DeviceInterface;
import com.tallelor.common.DaggerAndroid;
import com.tallelor.utils.SystemClock;

import java.util.Timer;
import java.util.TimerTask;

import javax.inject.Inject;

public abstract class TransientGattState extends GattState {
    @Inject
    SystemClock systemClock;

    private final Timer timeoutTimer = new Timer();
    private final long timeoutTime;

    public TransientGattState(DeviceInterface manager, BluetoothGatt gatt, long timeout) {
        super(manager, gatt);

        // This must come before the deadline is computed, because systemClock stays null until
        // injection fills it.
        DaggerAndroid.inject(this);

        // The deadline is 100 ms before the timer delay, so a timer that fires slightly early
        // still counts; for example, timeout 5000 at uptime 1000 gives deadline 5900 while the
        // timer fires near 6000.
        timeoutTime = systemClock.uptimeMillis() + timeout - 100;

        timeoutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // This runs on the Timer's own background thread, not on the thread that built the
                // state.
                getDeviceInterface().onTimeEvent();
            }
        }, timeout);
    }

    @Override
    public State onTimeEvent() {
        if (systemClock.uptimeMillis() >= timeoutTime) {
            return onTimeout();
        } else {
            return this;
        }
    }

    @Override
    public State onExit(State nextState) {
        // Returning to this same state keeps the pending timeout; a cancelled Timer cannot be
        // scheduled again.
        if (nextState != this && timeoutTimer != null)
            timeoutTimer.cancel();

        return super.onExit(nextState);
    }

    protected abstract State onTimeout();
}
