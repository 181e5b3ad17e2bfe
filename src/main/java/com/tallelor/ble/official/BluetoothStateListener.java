/*
 * Turns the system's Bluetooth adapter state-change broadcasts into two callbacks on a
 * BluetoothAdapterListener: one for the adapter coming on and one for it going off. register() and
 * unregister() share the isRegistered flag under the object's lock. Repeated calls are therefore
 * ignored, rather than registering twice or unregistering a receiver that is not registered. The
 * on-callback is delayed and posted to the main thread, while the off-callback runs directly
 * inside onReceive.
 */
package com.tallelor.ble.official;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.tallelor.common.Log;

/**
 * BroadcastReceiver that listens for state changes in the Bluetooth state of the Android Bluetooth
 * subsystem. A client registers it with a Context and unregisters it when it is no longer needed.
 * <p>
 * A listener object must be implemented so that we can notify the client of a change in state.
 * The listener must implement onBluetoothAdapterTurnedOn and onBluetoothAdapterTurnedOff.
 */
public class BluetoothStateListener extends BroadcastReceiver {

    public static final String LOG_TAG = "BluetoothStateListener";

    public interface BluetoothAdapterListener {
        void onBluetoothAdapterTurnedOn();

        void onBluetoothAdapterTurnedOff();
    }

    /**
     * Shared by every instance, so only ACTION_STATE_CHANGED broadcasts are delivered to
     * onReceive.
     */
    private static final IntentFilter INTENT_FILTER = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
    private final BluetoothAdapterListener listener;
    /**
     * Guards against a second registerReceiver call, and against calling unregisterReceiver on a
     * receiver that is not registered, which throws IllegalArgumentException.
     */
    private boolean isRegistered = false;

    public BluetoothStateListener(BluetoothAdapterListener listener) {
        this.listener = listener;
    }

    public synchronized void register(Context context) {
        if (!isRegistered && context != null) {
            context.registerReceiver(this, INTENT_FILTER);
            isRegistered = true;
        }
    }

    public synchronized void unregister(Context context) {
        if (isRegistered && context != null) {
            context.unregisterReceiver(this);
            isRegistered = false;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any non-empty action is handled as a state change, since the filter is what limits which
        // actions arrive. A missing state or previous-state extra reads as STATE_OFF.
        if (intent != null && !TextUtils.isEmpty(intent.getAction())) {
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
            int previousState = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, BluetoothAdapter.STATE_OFF);
            Log.d(LOG_TAG, "[Broadcast] Action received: "
                    + BluetoothAdapter.ACTION_STATE_CHANGED + ", state changed to " + state2String(state));
            switch (state) {
                case BluetoothAdapter.STATE_ON:
                    // notify the listener 600 ms after the adapter reports it is on
                    Handler restartHandler = new Handler(Looper.getMainLooper());
                    // A new main-looper Handler is made for each ON broadcast, so the listener
                    // runs on the main thread whatever thread delivered the broadcast. Two ON
                    // broadcasts in a row give two callbacks.
                    restartHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            listener.onBluetoothAdapterTurnedOn();
                        }
                    }, 600);
                    break;
                case BluetoothAdapter.STATE_OFF:
                case BluetoothAdapter.STATE_TURNING_OFF:
                    // Reports each shutdown once. ON to TURNING_OFF fires the callback, while the
                    // following TURNING_OFF to OFF is skipped because the previous state is
                    // already TURNING_OFF. TURNING_ON matches no case and is ignored.
                    if (previousState != BluetoothAdapter.STATE_TURNING_OFF
                            && previousState != BluetoothAdapter.STATE_OFF) {
                        listener.onBluetoothAdapterTurnedOff();
                    }
                    break;
            }
        } else {
            Log.w(LOG_TAG, BluetoothStateListener.class.getSimpleName() + "onReceive called with no intent, " + intent + ", or empty action.");
        }
    }

    /**
     * Gives a readable name for a BluetoothAdapter state, used in logging; an unlisted value such
     * as 99 becomes "UNKNOWN (99)".
     */
    public String state2String(int state) {
        String stateStr;
        switch (state) {
            case BluetoothAdapter.STATE_OFF:
                stateStr = "OFF";
                break;
            case BluetoothAdapter.STATE_TURNING_ON:
                stateStr = "TURNING ON";
                break;
            case BluetoothAdapter.STATE_ON:
                stateStr = "ON";
                break;
            case BluetoothAdapter.STATE_TURNING_OFF:
                stateStr = "TURNING OFF";
                break;
            default:
                stateStr = "UNKNOWN (" + state + ")";
        }
        return stateStr;
    }

    /**
     * True only when a default adapter exists and reports itself enabled; a device with no
     * Bluetooth hardware gives false.
     */
    public boolean getBluetoothState() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }
}
