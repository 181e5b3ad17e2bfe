/*
 * Background task that checks whether Bluetooth is on, the location permission is granted and
 * location services are on. Back on the main thread it asks the user for the first missing one
 * only. doInBackground fills the status fields that onPostExecute and the getters read, so those
 * values mean something only once the task has finished. The order is Bluetooth, then permission,
 * then location services. A later item is requested only once the earlier ones pass, so reaching
 * the next one takes a new task run after each answer.
 */
package com.tallelor.itemtracker.utility;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.provider.Settings;

import androidx.appcompat.app.AppCompatActivity;
import androidx.legacy.app.ActivityCompat;

import com.tallelor.common.Log;
import com.tallelor.common.PermissionChecker;
import com.tallelor.itemtracker.R;
import com.tallelor.itemtracker.dialog.TrackRAlertDialog;

/**
 * Checks Bluetooth, location permission and location services, and requests
 * whichever of them is missing first.
 */
public class ServiceAndPermissionEnabler extends AsyncTask<Void, Void, Boolean> {

    /**
     * Request code passed to requestPermissions; the activity's permission-result callback
     * receives 99 for this request.
     */
    private static final int PERMISSION_REQUEST_LOCATION = 99;
    /**
     * Request code for the Bluetooth enable screen; the activity's onActivityResult sees 1052 when
     * the user answers.
     */
    public static final int REQUEST_CODE = 1052;
    public static final String LOG_TAG = "Enabler";

    private final AppCompatActivity activity;

    /**
     * The three status fields are written in doInBackground and read in onPostExecute; each stays
     * false until its check sets it.
     */
    private boolean isBluetoothServiceEnabled = false;
    private boolean isLocationPermissionsGranted = false;
    private boolean isLocationServiceEnabled = false;
    /**
     * These flags are set once a request has been made, so this instance asks for each of these at
     * most once; the Bluetooth request has no such flag.
     */
    private boolean isLocationPermissionRequested = false;
    private boolean isLocationServicesRequested = false;

    public ServiceAndPermissionEnabler(AppCompatActivity activity) {
        this.activity = activity;
    }

    @Override
    protected final Boolean doInBackground(final Void... params) {
        if (isCancelled()) {
            return false;
        }

        // The checks run in this order, and each field is assigned as soon as its check completes,
        // so if one check throws, the earlier ones keep their results. For example, if the
        // permission check throws after Bluetooth passed, the task returns false with Bluetooth
        // true and permission false, and onPostExecute requests the permission.
        try {
            isBluetoothServiceEnabled = checkBluetoothService();
            isLocationPermissionsGranted = checkLocationPermissions(activity);
            isLocationServiceEnabled = checkLocationServices(activity);

            return (
                    isBluetoothServiceEnabled &&
                            isLocationPermissionsGranted &&
                            isLocationServiceEnabled
            );
        } catch (Exception e) {
            Log.w(LOG_TAG, "An error occurred while trying to check permissions and services", e);
            return false;
        }
    }

    @Override
    protected void onPostExecute(final Boolean success) {
        if (isCancelled()) {
            return;
        }

        // Only the first failed check in this chain gets a request. With Bluetooth off and the
        // permission missing, for example, only the Bluetooth prompt is shown.
        if (!success) {
            if (!isBluetoothServiceEnabled) {
                requestBluetoothService();
            } else if (!isLocationPermissionsGranted) {
                requestLocationPermissions();
            } else if (!isLocationServiceEnabled) {
                requestLocationService();
            }
        }
    }

    private boolean checkBluetoothService() {
        // A null default adapter means the device has no Bluetooth, and that is reported as not
        // enabled.
        return (BluetoothAdapter.getDefaultAdapter() != null && BluetoothAdapter.getDefaultAdapter().isEnabled());
    }

    private boolean checkLocationPermissions(final Context context) {
        return PermissionChecker.isLocationPermissionGranted(context);
    }

    private boolean checkLocationServices(final Activity activity) {
        boolean isLocationServicesEnabled = false;

        // Starts at OFF, so a missing setting counts as disabled.
        int mode = Settings.Secure.LOCATION_MODE_OFF;
        try {
            mode = Settings.Secure.getInt(
                    activity.getContentResolver(),
                    Settings.Secure.LOCATION_MODE
            );
        } catch (Settings.SettingNotFoundException e) {
            if (Log.isLoggable(LOG_TAG, android.util.Log.WARN)) {
                Log.w(LOG_TAG, "Could not find location setting");
            }
        }

        // Any mode other than OFF, such as battery saving, sensors only or high accuracy, counts
        // as enabled.
        if (mode != Settings.Secure.LOCATION_MODE_OFF) {
            isLocationServicesEnabled = true;
        }

        return isLocationServicesEnabled;
    }

    private void requestBluetoothService() {
        Intent enableBluetoothIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        activity.startActivityForResult(enableBluetoothIntent, REQUEST_CODE);
    }

    private boolean requestLocationPermissions() {
        // Returns true when the request is issued now, and false when this instance has already
        // issued it.
        if (!isLocationPermissionRequested) {

            isLocationPermissionRequested = true;

            // No explanation is shown, just the location permission request
            ActivityCompat.requestPermissions(
                    activity,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    PERMISSION_REQUEST_LOCATION
            );

            return true;
        }

        return false;
    }

    private boolean requestLocationService() {
        if (!isLocationServicesRequested) {
            isLocationServicesRequested = true;
            showLocationServicesDialog();
            return true;
        }

        return false;
    }

    private void showLocationServicesDialog() {
        final TrackRAlertDialog alertDialog = new TrackRAlertDialog();
        alertDialog.setTitle(activity.getString(R.string.warning));
        alertDialog.setMessage(activity.getString(R.string.location_services_disabled));
        alertDialog.setPositiveButton(
                activity.getString(android.R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        // Opens the system location settings screen. Whether the user actually
                        // turns services on is not checked here; that needs a new task run.
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        activity.startActivity(intent);
                        dialog.dismiss();
                    }
                }
        );
        // Shown with no tag through the activity's support fragment manager, so the activity must
        // still be able to commit fragments when this runs.
        alertDialog.show(activity.getSupportFragmentManager(), null);
    }

    public boolean isBluetoothServiceEnabled() {
        return isBluetoothServiceEnabled;
    }

    public boolean isLocationPermissionsGranted() {
        return isLocationPermissionsGranted;
    }

    public boolean isLocationServiceEnabled() {
        return isLocationServiceEnabled;
    }

    public boolean isLocationPermissionRequested() {
        return isLocationPermissionRequested;
    }

    public boolean isLocationServicesRequested() {
        return isLocationServicesRequested;
    }
}
