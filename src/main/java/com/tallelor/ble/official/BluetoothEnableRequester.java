/*
 * Starts the system prompt that asks the user to turn Bluetooth on, but only once a 10-second
 * window on the uptime clock ends with no cancel() and no interrupt. run() holds the object's
 * monitor while it waits on it. wait() releases that monitor, so cancel() can take it, set the
 * flag and wake the waiter, and run() then skips the prompt.
 */
package com.tallelor.ble.official;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.tallelor.common.Log;

public class BluetoothEnableRequester extends Thread {
    public static final String LOG_TAG = "OfficialGatt";
    /**
     * Length of the whole wait window in uptime milliseconds, and also the timeout of each single
     * wait() call.
     */
    public static final long DE_BOUNCE_TIME = 10000;
    private final Context context;
    private boolean isCancelled = false;

    public BluetoothEnableRequester(Context context) {
        this.context = context;
    }

    @Override
    public synchronized void run() {
        if (Log.isLoggable(LOG_TAG, android.util.Log.VERBOSE)) {
            Log.v(LOG_TAG, BluetoothEnableRequester.class.getSimpleName() + ".run()");
        }

        long startTime = SystemClock.uptimeMillis();
        boolean sendIntent = true;
        // The loop rechecks elapsed time, so an early wake-up without a cancel goes back to
        // waiting. Once 10000 ms have passed, the loop exits with sendIntent still true.
        while ((SystemClock.uptimeMillis() - startTime) < DE_BOUNCE_TIME) {
            try {
                wait(DE_BOUNCE_TIME);
            } catch (InterruptedException e) {
                // an interrupt counts as a cancel
                sendIntent = false;
                break;
            }

            if (isCancelled) {
                sendIntent = false;
                break;
            }
        }

        if (Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) {
            Log.d(LOG_TAG, "Should request bluetooth enable: " + sendIntent);
        }

        if (sendIntent && context != null) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // NEW_TASK is needed because the Context may not be an Activity, and starting an
            // activity from a non-Activity context requires this flag.
            enableBtIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(enableBtIntent);
        }
    }

    public synchronized void cancel() {
        if (Log.isLoggable(LOG_TAG, android.util.Log.VERBOSE)) {
            Log.v(LOG_TAG, BluetoothEnableRequester.class.getSimpleName() + ".cancel()");
        }
        isCancelled = true;
        notifyAll();
    }
}
