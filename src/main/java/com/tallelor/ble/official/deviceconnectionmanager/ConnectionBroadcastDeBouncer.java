/*
 * Turns bursts of connect and disconnect events for one device into a single delayed broadcast.
 * onConnect and onDisconnect move a three-state machine and push a deadline forward; one
 * background thread, started on the first event, waits on this object's monitor until the deadline
 * passes, then sends a successful-connection or device-disconnected intent according to the state
 * and resets to DE_BOUNCED. An opposite event inside the window cancels out: the state returns to
 * DE_BOUNCED and the thread sends nothing. onConnecting broadcasts at once and leaves the state
 * alone.
 */
package com.tallelor.ble.official.deviceconnectionmanager;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.tallelor.common.Log;

class ConnectionBroadcastDeBouncer {

    /**
     * Added to every deadline on top of the per-event period, so even a connect (period 0) waits
     * 100 ms for a cancelling disconnect.
     */
    public static final long DEBOUNCE_STATIC_WAIT_PERIOD = 100;
    public static final long DEBOUNCE_DISCONNECT_PERIOD = 5000;
    public static final long DEBOUNCE_CONNECT_PERIOD = 0;
    public static final String LOG_TAG = "ConnectionDebouncer";
    private final BluetoothDevice device;
    //vars common to all states
    private boolean isStarted = false;
    private State state = State.DE_BOUNCED;
    /**
     * Holds the most recent ctx passed in; the thread sends through it, and a null here makes the
     * thread log a warning and send nothing.
     */
    private Context context;
    //debounce period is set to zero, for connection attempts
    public long debouncePeriod;
    /**
     * Absolute SystemClock.uptimeMillis deadline; the thread rereads it after each wait, so later
     * events can only push it forward.
     */
    private long broadcastTime;
    private boolean isBleError;

    ConnectionBroadcastDeBouncer(BluetoothDevice device) {
        this.device = device;
    }

    public synchronized void onDisconnect(Context ctx, boolean isBleError) {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "onDisconnect(..., " + device + ", " + isBleError + "), state: " + state);
        }

        context = ctx;
        switch (state) {
            case DE_BOUNCED:
                // No break: after moving to DISCONNECTED, execution falls through to record the
                // error flag and arm the 5000 ms timer.
                state = State.DISCONNECTED;
            case DISCONNECTED:
                this.isBleError = isBleError;
                this.debouncePeriod = DEBOUNCE_DISCONNECT_PERIOD;
                start();
                break;
            case CONNECTED:
                // A disconnect during a pending connect cancels both; the timer is not rearmed, so
                // the thread wakes at the old deadline, sees DE_BOUNCED and sends nothing.
                state = State.DE_BOUNCED;
                break;
        }
    }

    public synchronized void onConnect(Context ctx) {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "onConnect(..., " + device + "), state: " + state);
        }

        context = ctx;
        switch (state) {
            case DE_BOUNCED:
                // No break: falls through to arm the timer with period 0.
                state = State.CONNECTED;
            case CONNECTED:
                this.debouncePeriod = DEBOUNCE_CONNECT_PERIOD;
                start();
                break;
            case DISCONNECTED:
                state = State.DE_BOUNCED;
                break;
        }
    }

    public synchronized void onConnecting(Context ctx) {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "onConnecting(..., " + device + "), state: " + state);
        }

        Intent intent;
        // Sent straight away, outside the debounce state; ctx must be non-null here, unlike
        // onConnect and onDisconnect, which only store it.
        intent = new Intent("com.tallelor.ble.action.connecting");
        intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
        ctx.sendBroadcast(intent);
    }

    private synchronized void start() {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "start(), isStarted: " + isStarted);
        }

        // At most one thread per debouncer; while it waits, later events only move broadcastTime.
        if (!isStarted) {
            isStarted = true;
            (new BroadcastThread(this)).start();
        }

        // Example: a disconnect at uptime 1000 sets 1000 + 5000 + 100 = 6100; a repeat disconnect
        // at 3000 moves it to 8100.
        broadcastTime = SystemClock.uptimeMillis() + debouncePeriod + DEBOUNCE_STATIC_WAIT_PERIOD;
    }

    private synchronized void onStop() {
        // Runs on the thread while it still holds the lock, so any event arriving afterwards finds
        // isStarted false and starts a fresh thread.
        state = State.DE_BOUNCED;
        isStarted = false;
    }

    private enum State {CONNECTED, DISCONNECTED, DE_BOUNCED}

    private static class BroadcastThread extends Thread {
        private final ConnectionBroadcastDeBouncer deBouncer;

        public BroadcastThread(ConnectionBroadcastDeBouncer deBouncer) {
            this.deBouncer = deBouncer;
        }

        @Override
        public void run() {
            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                Log.d(LOG_TAG, "run()");
            }

            // wait releases the lock, letting onConnect and onDisconnect run and move
            // broadcastTime; nothing calls notify, so the thread wakes at the earlier deadline,
            // recomputes the delay and waits again if it moved.
            synchronized (deBouncer) {
                try {
                    long delay = deBouncer.broadcastTime - SystemClock.uptimeMillis();
                    while (delay > 0) {
                        deBouncer.wait(delay);
                        delay = deBouncer.broadcastTime - SystemClock.uptimeMillis();
                    }
                    // DE_BOUNCED matches no case, which is how a cancelled pair ends with no
                    // broadcast.
                    switch (deBouncer.state) {
                        case DISCONNECTED:
                            if (deBouncer.context != null) {
                                Intent intent = new Intent("com.tallelor.ble.action.devicedisconnected");
                                intent.putExtra(BluetoothDevice.EXTRA_DEVICE, deBouncer.device);
                                // Carries the isBleError value from the latest onDisconnect before
                                // the deadline, not from the first one.
                                intent.putExtra("com.tallelor.ble.extra.bleerror", deBouncer.isBleError);
                                if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                                    if (deBouncer.device != null) {
                                        Log.d(LOG_TAG, "Broadcasting FRAMEWORK_DISCONNECTED for " + deBouncer.device.getAddress() + ", isBleError: " + deBouncer.isBleError);
                                    } else {
                                        Log.d(LOG_TAG, "Broadcasting FRAMEWORK_DISCONNECTED for null device, isBleError: " + deBouncer.isBleError);
                                    }
                                }
                                deBouncer.context.sendBroadcast(intent);
                            } else {
                                Log.w(LOG_TAG, "null context in run(), disconnected");
                            }
                            break;
                        case CONNECTED:
                            if (deBouncer.context != null) {
                                Log.v(LOG_TAG, "Device connected, " + deBouncer.device.getAddress() + ", sending FRAMEWORK_SUCCESSFUL_CONNECTION");
                                Intent intent = new Intent("com.tallelor.ble.action.successfulconnection");
                                intent.putExtra(BluetoothDevice.EXTRA_DEVICE, deBouncer.device);
                                deBouncer.context.sendBroadcast(intent);
                            } else {
                                Log.w(LOG_TAG, "null context in run(), connected");
                            }
                            break;
                    }
                } catch (InterruptedException e) {
                    Log.w(LOG_TAG, ConnectionBroadcastDeBouncer.class.getSimpleName() + ".run() interrupted.", e);
                }
                deBouncer.onStop();
            }
        }
    }

}
