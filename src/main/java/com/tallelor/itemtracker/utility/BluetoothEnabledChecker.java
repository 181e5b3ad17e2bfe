/*
 * Checks off the main thread whether the default Bluetooth adapter is on, then on the main thread
 * asks the user to enable it when it is not. The activity receives the outcome in onActivityResult
 * under REQUEST_CODE.
 */
package com.tallelor.itemtracker.utility;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.AsyncTask;

import com.tallelor.common.Log;

public class BluetoothEnabledChecker extends AsyncTask<Void, Void, Boolean> {
    public final static String LOG_TAG = "BluetoothEnChecker";
    public static final int REQUEST_CODE = 1052;

    private final Activity activity;

    public BluetoothEnabledChecker(final Activity activity) {
        this.activity = activity;
    }

    @Override
    protected final Boolean doInBackground(Void... v) {
        // Stays false when the device has no adapter, which also leads to the enable prompt.
        boolean service = false;

        if (!isCancelled()) {
            BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();

            if (btAdapter != null) {
                service = btAdapter.isEnabled();
            }
            else if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                Log.w(LOG_TAG, "There is no bluetooth adapter.");
            }
        }
        return service;
    }

    @Override
    protected void onPostExecute(Boolean isEnabled) {
        if (!isCancelled()) {
            if (!isEnabled) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                activity.startActivityForResult(enableBtIntent, REQUEST_CODE);
            }
        }
    }
}
