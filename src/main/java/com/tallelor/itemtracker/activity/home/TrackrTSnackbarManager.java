package com.tallelor.itemtracker.activity.home;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.legacy.app.ActivityCompat;

import com.androidadvance.topsnackbar.TSnackbar;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.tallelor.ble.official.BluetoothStateListener;
import com.tallelor.common.DaggerAndroid;
import com.tallelor.common.LocationStateListener;
import com.tallelor.common.Log;
import com.tallelor.common.TrackrApp;
import com.tallelor.itemtracker.R;
import com.tallelor.itemtracker.service.LocationServiceClient;
import com.tallelor.itemtracker.utility.ServiceAndPermissionEnabler;
import com.tallelor.trackr.data.preferences.InitialLocationPermissionRequestPreference;
import com.tallelor.utility.LocationUtils;

import java.text.MessageFormat;
import java.util.Objects;

import javax.inject.Inject;

/**
 * This manages and displays TSnackbar items. There are currently 5 TSnackbars that may be displayed
 * by this class.
 * <p>
 * Note: It is important that when a TSnackbar is dismissed, the next TSnackbar that is relevant in
 * the stack order, is shown.
 */
public class TrackrTSnackbarManager
        implements LocationServiceClient.Listener,
        BluetoothStateListener.BluetoothAdapterListener,
        LocationStateListener.LocationServiceListener,
        InternetConnectivityStateListener.InternetConnectivityListener {
    public static final String LOG_TAG = "TrackrTSHelper";
    @Inject
    InitialLocationPermissionRequestPreference permissionsRequestPref;
    /**
     * A reference to the activity that is currently showing snack bar messages
     */
    private AppCompatActivity activity;
    /**
     * This will be the top level container layout used to display a top snackbar through an
     * instance of {@link TSnackbar}.
     */
    private CoordinatorLayout snackbarCoordinator;
    /**
     * Client used to request the device location. Results arrive through
     * {@link #onLocationServiceConnected()}, {@link #onHasLocation()}, {@link #onLocationFailed()}
     */
    private LocationServiceClient locationServiceClient;
    /**
     * {@link LocalGetUsersNearbyTask} is executed at an opportune time to retrieve a count of
     * users sharing items nearby, based on a location retrieved from {@link #locationServiceClient}
     */
    private LocalGetUsersNearbyTask getUsersNearbyTask;
    /**
     * Used to check the location settings and prompt the user to enable Location Services when
     * the action of the location service snackbar is tapped.
     */
    private GoogleApiClient googleApiClient;
    /**
     * A helper object to retrieve if Bluetooth service is enabled.
     * {@link com.tallelor.ble.official.BluetoothStateListener}, {@link #bluetoothAdapterStateListener},
     * {@link #onBluetoothAdapterTurnedOn()}, {@link #onBluetoothAdapterTurnedOff()}
     */
    private BluetoothStateListener bluetoothAdapterStateListener;
    /**
     * A helper object to retrieve if Location permission and services are enabled.
     * {@link com.tallelor.common.LocationStateListener.LocationServiceListener},
     * {@link LocationStateListener}, {@link LocationStateListener.LocationServiceListener},
     * {@link #onLocationServicePermissionGranted()},
     * {@link #onLocationServicePermissionDenied()}, {@link #onLocationServiceTurnedOn()},
     * {@link #onLocationServiceTurnedOff()}
     */
    private LocationStateListener locationStateListener;
    /**
     * A helper object to retrieve if Internet connectivity is enabled.
     * {@link InternetConnectivityStateListener},
     * {@link #onInternetConnectivityEnabled()}, {@link #onInternetConnectivityDisabled()}
     */
    private InternetConnectivityStateListener internetConnectivityListener;
    /**
     * The currently displayed TSnackbar. {@link #show()}, {@link #dismiss()}
     */
    private TSnackbar snackbar;
    /**
     * The currently visible TSnackbar as determined by its {@link TSnackbar#getView()}
     */
    private View snackbarView;
    /**
     * True once {@link #register(AppCompatActivity, CoordinatorLayout)} has completed, until
     * {@link #unregister()} is called.
     */
    private boolean isRegistered = false;
    /**
     * When true, show a TSnackbar for the count of users nearby {@link #activity}
     */
    private boolean shouldShowUserRadius = false;
    /**
     * A local helper flag to keep track of location permissions. When false, an attempt is made to
     * show {@link #showSnackbarEnableLocationPermission(boolean)}
     */
    private boolean isLocationPermissionsGranted = false;
    /**
     * A local helper flag to keep track of location services. When false, an attempt is made to
     * show {@link #showSnackbarEnableLocationService(boolean)}
     */
    private boolean isLocationServicesEnabled = false;
    /**
     * A local helper flag to keep track of bluetooth services. When false, an attempt is made to
     * show {@link #showSnackbarEnableBluetooth(boolean)}
     */
    private boolean isBluetoothEnabled = false;
    /**
     * A local helper flag to keep track of if the {@link #showSnackbarUsersInRadius(int)}
     * is currently being displayed to the user.
     */
    private boolean isUserRadiusSnackBarVisible = false;
    /**
     * This ensures that we only show users nearby once, the first time through, and then it prevent
     * future attempts to show users nearby.
     * A local helper flag to keep track of if
     * {@link #showUsersInNearbyRadius(Location)} has been displayed at least once.
     */
    private boolean hasUserRadiusSnackbarBeenShown = false;
    /**
     * A local helper flag to keep track of Internet connectivity.
     */
    private boolean isInternetConnectivityEnabled = false;
    /**
     * A local helper flag set once the initial checks of {@link LocalPermissionsAndServicesEnabler}
     * have completed. Until then, state changes do not show snack bar prompts to the user.
     */
    private boolean haveInitialChecksCompleted = false;
    /**
     * A reference to the single instance of Location, that will
     * either be supplied by {@link #locationServiceClient}'s {@link #onHasLocation()} call, or by
     * {@link #onLocationServiceConnected()}.
     * When set, it prevents future calls to {@link #locationServiceClient}
     */
    private Location currentLocation;
    private String SNACKBAR_USER_RADIUS_TAG = "user_radius";
    private String SNACKBAR_LOCATION_PERMISSION_TAG = "location_permission";
    private String SNACKBAR_LOCATION_SERVICE_TAG = "location_service";
    private String SNACKBAR_BLUETOOTH_TAG = "bluetooth";
    private String SNACKBAR_INTERNET_CONNECTIVITY_TAG = "internet_connectivity";
    /**
     * a reference to the TAG of the currently visible TSnackbar
     */
    private String snackBarViewTag = SNACKBAR_LOCATION_PERMISSION_TAG;
    /**
     * Request codes that tell the activity's result callbacks which request replied.
     */
    private static final int PERMISSION_REQUEST_LOCATION = 99;
    private static final int REQUEST_CHECK_LOCATION = 1;

    /**
     * @param shouldShowUserRadius whether the count of nearby users should be shown
     */
    public TrackrTSnackbarManager(boolean shouldShowUserRadius) {
        // Set before injection, because injection only fills permissionsRequestPref.
        this.shouldShowUserRadius = shouldShowUserRadius;
        // Fills permissionsRequestPref, which requestLocationPermissions relies on.
        DaggerAndroid.inject(this);
    }

    /**
     * Binds this manager to the activity and its coordinator layout, and registers the state
     * listeners.
     *
     * @param activity            the activity showing the snackbars
     * @param snackbarCoordinator the layout the snackbars are shown in
     */
    public synchronized void register(AppCompatActivity activity, CoordinatorLayout snackbarCoordinator) {
        // Repeated calls while registered, and null arguments, are ignored.
        if (!isRegistered && activity != null && snackbarCoordinator != null) {
            this.activity = activity;
            this.snackbarCoordinator = snackbarCoordinator;

            // A location client is needed only to fetch the nearby count. Any earlier client is
            // detached before being replaced, so its callbacks stop reaching this manager.
            if (shouldShowUserRadius) {
                if (locationServiceClient != null) {
                    locationServiceClient.setListener(null);
                    locationServiceClient.unbind(activity);
                }
                locationServiceClient = new LocationServiceClient();
                locationServiceClient.setListener(this);
                locationServiceClient.bind(activity);
                locationServiceClient.requestLocation();
            }

            // Any settings client left over is dropped. A new one is built on the next tap of the
            // services action.
            if (googleApiClient != null) {
                googleApiClient.disconnect();
                googleApiClient = null;
            }

            // Listeners are created only when absent. unregister() nulls them, so each
            // registration gets new ones.
            if (bluetoothAdapterStateListener == null) {
                bluetoothAdapterStateListener = new BluetoothStateListener(this);
                bluetoothAdapterStateListener.register(activity);
            }

            if (locationStateListener == null) {
                locationStateListener = new LocationStateListener(this);
                locationStateListener.register(activity);
            }

            if (internetConnectivityListener == null) {
                internetConnectivityListener = new InternetConnectivityStateListener(this);
                internetConnectivityListener.register(activity);
            }

            // Set last. Until then isBound() stays false, and show() does nothing.
            isRegistered = true;
        }
    }

    public synchronized void unregister() {
        // Runs only while bound. A second call, or a call before register, does nothing.
        if (isBound() && this.activity != null) {
            isRegistered = false;
            // Prompts stay suppressed until the next show() completes its checks.
            haveInitialChecksCompleted = false;

            if (getUsersNearbyTask != null) {
                getUsersNearbyTask.cancel(true);
                getUsersNearbyTask = null;
            }

            if (permissionsAndServicesEnabler != null) {
                permissionsAndServicesEnabler.cancel(true);
                permissionsAndServicesEnabler = null;
            }

            if (googleApiClient != null) {
                googleApiClient.disconnect();
                googleApiClient = null;
            }

            if (bluetoothAdapterStateListener != null) {
                bluetoothAdapterStateListener.unregister(activity);
                bluetoothAdapterStateListener = null;
            }

            if (locationServiceClient != null) {
                locationServiceClient.setListener(null);
                locationServiceClient.unbind(activity);
                locationServiceClient = null;
            }

            if (locationStateListener != null) {
                locationStateListener.unregister(activity);
                locationStateListener = null;
            }

            if (internetConnectivityListener != null) {
                internetConnectivityListener.unregister(activity);
                internetConnectivityListener = null;
            }

            // The snackbar is not dismissed here. Clearing its callback stops a later dismissal
            // from advancing the stack after unbinding.
            if (this.snackbar != null) {
                this.snackbar.setCallback(null);
            }

            this.snackbarCoordinator = null;
            this.activity = null;
            // currentLocation, hasUserRadiusSnackbarBeenShown and shouldShowUserRadius are kept.
            // Once a location or the count has been handled, it is not handled again after
            // re-registering.
            isLocationPermissionsGranted = false;
            isLocationServicesEnabled = false;
            isBluetoothEnabled = false;
            this.isInternetConnectivityEnabled = false;
            snackBarViewTag = SNACKBAR_LOCATION_PERMISSION_TAG;
        }
    }

    /**
     * The running initial-checks task. Each show() replaces it, and unregister() cancels it.
     */
    private LocalPermissionsAndServicesEnabler permissionsAndServicesEnabler;

    /**
     * Will show the top snackbar {@link #snackbar} if the Location Permission, Services or Bluetooth
     * services are not enabled.
     */
    public void show() {
        if (this.isBound()) {
            // Only one checks task runs at a time. Snackbars appear from its onPostExecute, not
            // from show() itself.
            if (permissionsAndServicesEnabler != null &&
                    !permissionsAndServicesEnabler.isCancelled()) {
                permissionsAndServicesEnabler.cancel(true);
                permissionsAndServicesEnabler = null;
            }

            permissionsAndServicesEnabler = new LocalPermissionsAndServicesEnabler(activity);
            permissionsAndServicesEnabler.execute();
        }
    }

    public void dismiss() {
        if (isBound() && snackbar != null) {
            // The prompt callbacks react only to swipes. The count callback reacts to any
            // dismissal.
            snackbar.dismiss();
        }
    }

    /**
     * This will verify that the {@link #activity} and {@link #snackbarCoordinator} are bound to this
     * helper, and not null.
     *
     * @return true when bound and registered
     */
    private synchronized boolean isBound() {
        return (activity != null && snackbarCoordinator != null && isRegistered);
    }

    private void onSnackBarDismissedShowNextInStack() {
        // Picks the next prompt by priority: location permission, then location services, then
        // Bluetooth, then Internet. While the nearby-users count is visible, nothing replaces it.
        // snackBarViewTag holds the tag of the last snackbar configured, and it stays set after
        // that snackbar is swiped away. So a services, Bluetooth or Internet prompt that was just
        // swiped away is skipped, not shown again. The permission prompt has no such check.
        if (!isUserRadiusSnackBarVisible) {
            if (!isLocationPermissionsGranted) {
                showSnackbarEnableLocationPermission(false/*show*/);
            } else if (!isLocationServicesEnabled
                    && !snackBarViewTag.equals(SNACKBAR_LOCATION_SERVICE_TAG)) {

                // Since a request for location is shown to prompt user, do not show again unless
                // conditions are met
                showSnackbarEnableLocationService(false /*show*/);
            } else if (!isBluetoothEnabled
                    && !snackBarViewTag.equals(SNACKBAR_BLUETOOTH_TAG)) {
                showSnackbarEnableBluetooth(false /*show*/);
            } else if (!isInternetConnectivityEnabled
                    && !snackBarViewTag.equals(SNACKBAR_INTERNET_CONNECTIVITY_TAG)
                    && isBluetoothEnabled
                    && isLocationPermissionsGranted
                    && isLocationServicesEnabled) {
                // The Internet prompt is shown only when permission, services and Bluetooth are
                // all enabled, so it never hides a more important prompt.
                showSnackbarEnableInternetConnectivity(false /*show*/);
            }
        }
    }

    /**
     * Shows the count of nearby users, only while {@link #isBound()} is true.
     *
     * @param nearbyUsersCount the count of nearby users loaded by {@link LocalGetUsersNearbyTask}
     */
    private void showSnackbarUsersInRadius(int nearbyUsersCount) {
        if (this.shouldShowUserRadius && isBound()) {

            // Any snackbar on screen is dismissed before the count is shown.
            if (this.snackbar != null
                    && this.snackbarView != null) {
                this.snackbar.dismiss();
                onSnackBarDismissedShowNextInStack();
            }

            // MessageFormat puts the count into argument 0 of the pattern, using locale grouping.
            // For example, in a US locale, 1234 becomes "1,234".
            this.snackbar = TSnackbar.make(snackbarCoordinator,
                    MessageFormat.format(
                            this.activity.getString(R.string.gps_users_nearby),
                            Integer.valueOf(nearbyUsersCount)), TSnackbar.LENGTH_INDEFINITE);
            // The snackbar is created as indefinite and then switched to LENGTH_LONG, so the
            // nearby-users count hides itself. Its dismissal then fires the callback below, which
            // moves on to the next prompt in the stack.
            this.snackbar.setDuration(TSnackbar.LENGTH_LONG);
            this.snackbar.setCallback(new TSnackbar.Callback() {
                @Override
                public void onDismissed(TSnackbar snackbar, int event) {
                    // This reacts to every dismiss event, not only swipes. Setting
                    // hasUserRadiusSnackbarBeenShown here stops onReceiveLocation from fetching
                    // the count again.
                    isUserRadiusSnackBarVisible = false;
                    hasUserRadiusSnackbarBeenShown = true;
                    onSnackBarDismissedShowNextInStack();
                }
            });

            configureSnackBarView(SNACKBAR_USER_RADIUS_TAG, 1, R.color.silver_tree);

            // Display the snack bar
            this.snackbar.show();
            isUserRadiusSnackBarVisible = true;
            // Cleared so that onInternetConnectivityEnabled and the initial checks never show the
            // count a second time.
            shouldShowUserRadius = false;
        }
    }

    /**
     * Show the device Location Permission snack bar.
     *
     * @param isDismissed true to dismiss the snackbar if it is showing, false to show it
     */
    private void showSnackbarEnableLocationPermission(boolean isDismissed) {
        if (isDismissed) {
            // Location Permissions Snackbar
            if (snackbar != null &&
                    (snackbarView != null) &&
                    snackbarView.getTag().equals(SNACKBAR_LOCATION_PERMISSION_TAG)) {
                snackbar.dismiss();
                // The callback ignores non-swipe dismissals, so the next prompt is shown directly.
                onSnackBarDismissedShowNextInStack();
            }
        } else {
            if (isBound()) {
                snackbar =
                        TSnackbar.make(snackbarCoordinator,
                                R.string.location_permissions,
                                TSnackbar.LENGTH_INDEFINITE);
                snackbar.setAction(activity.getString(R.string.TURN_ON),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                requestLocationPermissions();
                            }
                        });
                snackbar.setCallback(new TSnackbar.Callback() {
                    @Override
                    public void onDismissed(TSnackbar snackbar, int event) {
                        // Only a swipe advances the stack here. Dismissals made by this class call
                        // onSnackBarDismissedShowNextInStack themselves, so reacting to other
                        // events would advance the stack twice.
                        if (event == TSnackbar.Callback.DISMISS_EVENT_SWIPE) {
                            onSnackBarDismissedShowNextInStack();
                        }
                    }
                });

                // The permission text may take up to 3 lines.
                configureSnackBarView(SNACKBAR_LOCATION_PERMISSION_TAG, 3, R.color.orange_light);
                // Display the snack bar
                snackbar.show();
            }
        }
    }

    /**
     * Show the device Location Services snack bar.
     *
     * @param isDismissed true to dismiss the snackbar if it is showing, false to show it
     */
    private void showSnackbarEnableLocationService(boolean isDismissed) {
        if (isDismissed) {
            // Location Services Snackbar
            if (snackbar != null &&
                    (snackbarView != null) &&
                    snackbarView.getTag().equals(SNACKBAR_LOCATION_SERVICE_TAG)) {
                snackbar.dismiss();
                onSnackBarDismissedShowNextInStack();
            }
        } else {
            if (isBound()) {
                snackbar =
                        TSnackbar.make(snackbarCoordinator,
                                R.string.location_service_disabled,
                                TSnackbar.LENGTH_INDEFINITE);
                snackbar.setAction(activity.getString(R.string.TURN_ON),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (activity != null) {
                                    // check if user is running in airplane mode and prompt user to disable it
                                    if (Settings.Global.getInt(TrackrApp.getAppContext().getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0) {
                                        Toast.makeText(TrackrApp.getAppContext(), R.string.airplane_mode_off, Toast.LENGTH_LONG).show();
                                        onSnackBarDismissedShowNextInStack();
                                        return;
                                    }
                                    // Connect to the Google Play services location API
                                    if (googleApiClient == null) {
                                        googleApiClient = new GoogleApiClient.Builder(TrackrApp.getAppContext())
                                                .addApi(LocationServices.API)
                                                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                                                    @Override
                                                    public void onConnected(@Nullable Bundle bundle) {
                                                    }

                                                    @Override
                                                    public void onConnectionSuspended(int i) {
                                                    }
                                                })
                                                .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                                                    @Override
                                                    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
                                                    }
                                                })
                                                .build();
                                        googleApiClient.connect();
                                    }
                                    // This request only describes the required settings for
                                    // checkLocationSettings. No updates are requested. The
                                    // intervals are 30000 ms and 5000 ms.
                                    LocationRequest locationRequest = LocationRequest.create();
                                    locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                                    locationRequest.setInterval(30 * 1000);
                                    locationRequest.setFastestInterval(5 * 1000);
                                    LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
                                    builder.setAlwaysShow(true);

                                    PendingResult<LocationSettingsResult> result =
                                            LocationServices.SettingsApi
                                                    .checkLocationSettings(googleApiClient, builder.build());
                                    result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
                                        @Override
                                        public void onResult(LocationSettingsResult result) {
                                            final Status status = result.getStatus();
                                            switch (status.getStatusCode()) {
                                                // Nothing is done on success.
                                                // onLocationServiceTurnedOn removes the prompt once
                                                // services report as enabled.
                                                case LocationSettingsStatusCodes.SUCCESS:
                                                    // All location settings are satisfied.
                                                    break;
                                                case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                                                    // Location settings are not satisfied.
                                                    // But could be fixed by showing the user a dialog.
                                                    try {
                                                        // Show the dialog by calling startResolutionForResult().
                                                        status.startResolutionForResult(activity,
                                                                REQUEST_CHECK_LOCATION);
                                                    } catch (IntentSender.SendIntentException e) {
                                                        // Ignore the error.
                                                    }
                                                    break;
                                                case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                                                    // Location settings are not satisfied. However, we have no way
                                                    // to fix the settings so we won't show the dialog.
                                                    break;
                                            }
                                        }
                                    });
                                }
                            }
                        });
                snackbar.setCallback(new TSnackbar.Callback() {
                    @Override
                    public void onDismissed(TSnackbar snackbar, int event) {
                        if (event == TSnackbar.Callback.DISMISS_EVENT_SWIPE) {
                            onSnackBarDismissedShowNextInStack();
                        }
                    }
                });

                configureSnackBarView(SNACKBAR_LOCATION_SERVICE_TAG, 1, R.color.orange_light);
                // Display the snack bar
                snackbar.show();
            }
        }
    }

    /**
     * Show the Bluetooth snack bar.
     *
     * @param isDismissed true to dismiss the snackbar if it is showing, false to show it
     */
    private void showSnackbarEnableBluetooth(boolean isDismissed) {
        if (isDismissed) {
            // Bluetooth Snackbar
            if (snackbar != null && (snackbarView != null)
                    && snackbarView.getTag().equals(SNACKBAR_BLUETOOTH_TAG)) {
                snackbar.dismiss();
                onSnackBarDismissedShowNextInStack();
            }
        } else {
            if (isBound()) {
                snackbar =
                        TSnackbar.make(snackbarCoordinator,
                                R.string.bluetooth_is_disabled,
                                TSnackbar.LENGTH_INDEFINITE);
                snackbar.setAction(activity.getString(R.string.TURN_ON),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                                // A null default adapter means the device has no Bluetooth
                                // adapter.
                                if (bluetoothAdapter == null) {
                                    Toast.makeText(activity,
                                            R.string.bluetooth_error_restart_and_try_again,
                                            Toast.LENGTH_SHORT)
                                            .show();
                                } else {
                                    if (!bluetoothAdapter.isEnabled()) {
                                        // Enabling is asynchronous. The prompt is removed by
                                        // onBluetoothAdapterTurnedOn, not here.
                                        bluetoothAdapter.enable();
                                    }
                                }
                            }
                        });
                snackbar.setCallback(new TSnackbar.Callback() {
                    @Override
                    public void onDismissed(TSnackbar snackbar, int event) {
                        if (event == TSnackbar.Callback.DISMISS_EVENT_SWIPE) {
                            onSnackBarDismissedShowNextInStack();
                        }
                    }
                });

                configureSnackBarView(SNACKBAR_BLUETOOTH_TAG, 1, R.color.red_soft);
                // Display the snack bar
                snackbar.show();
            }
        }
    }

    /**
     * Show the Internet connectivity snack bar.
     *
     * @param isDismissed true to dismiss the snackbar if it is showing, false to show it
     */
    private void showSnackbarEnableInternetConnectivity(boolean isDismissed) {
        if (isDismissed) {
            // Internet connectivity Snackbar
            if (snackbar != null && (snackbarView != null)
                    && snackbarView.getTag().equals(SNACKBAR_INTERNET_CONNECTIVITY_TAG)) {
                snackbar.dismiss();
                snackBarViewTag = SNACKBAR_LOCATION_PERMISSION_TAG;
                onSnackBarDismissedShowNextInStack();
            }
        } else {
            if (isBound()) {
                // This prompt has no action and no callback, so it disappears only when a later
                // snackbar replaces it or when it is dismissed from this class.
                snackbar =
                        TSnackbar.make(snackbarCoordinator,
                                R.string.no_internet_connection_detected,
                                TSnackbar.LENGTH_INDEFINITE);

                // The Internet text may take up to 2 lines and is centered.
                configureSnackBarView(SNACKBAR_INTERNET_CONNECTIVITY_TAG, 2, R.color.orange_light);
                // Display the snack bar
                snackbar.show();
            }
        }
    }

    /**
     * Styles the current snackbar view: layout, tag, colors, text and action button. The
     * TextView is forced to take up additional space as we set its max width to 3000. The button
     * bar of the root layout is then placed beneath the message center layout.
     *
     * @param snackBarViewTag        the tag identifying the snackbar
     * @param maxLines               used to limit the maximum number of lines the text in the view is allowed
     *                               to be. This must be set to a value greater than 1, or it will be default
     *                               to 1
     * @param backgroundTintColorRes the color to set the snackbar on display
     */
    @SuppressLint("RestrictedApi")
    private void configureSnackBarView(String snackBarViewTag, int maxLines, int backgroundTintColorRes) {
        if (snackbar != null) {
            // Forces the display of a one line (or two if necessary) TSnackbar
            snackbar.setActionTextColor(Color.WHITE);
            // A width of 3000 px exceeds typical screen widths, so the snackbar is not narrowed by
            // a max width.
            snackbar.setMaxWidth(3000);

            snackbarView = snackbar.getView();
            Context context = snackbarView.getContext();

            // The view fills the coordinator in both directions and is centered vertically.
            CoordinatorLayout.LayoutParams params =
                    new CoordinatorLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT);
            params.gravity = Gravity.CENTER_VERTICAL;
            snackbarView.setLayoutParams(params);
            snackbarView.setTag(snackBarViewTag);
            // Kept for onSnackBarDismissedShowNextInStack. It changes when another snackbar is
            // configured, on unregister, and when the Internet prompt is removed.
            this.snackBarViewTag = snackBarViewTag;

            // Change the background color
            snackbarView.setBackgroundColor(
                    ContextCompat.getColor(activity, backgroundTintColorRes)
            );
            TextView textView = (TextView) snackbarView.findViewById(R.id.snackbar_text);
            textView.setTextColor(
                    ContextCompat.getColor(activity, R.color.md_white_1000));

            // Resizes the height to ensure the action button remains visible
            textView.setMinHeight(context.getResources()
                    .getDimensionPixelSize(
                            R.dimen.item_distance_text_height));

            // Forces the TSnackbar to display the Action button to the right on one line (but depends on TextView length)
            Button button = (Button) snackbarView.findViewById(R.id.snackbar_action);
            button.setBackground(ContextCompat.getDrawable(context, R.drawable.ic_turn_on));
            button.setTextSize(14);

            LinearLayout.LayoutParams buttonParams =
                    new LinearLayout.LayoutParams(
                            (int) context.getResources().getDimension(R.dimen.action_button_width),
                            (int) context.getResources().getDimension(R.dimen.action_button_height));
            buttonParams.gravity = Gravity.CENTER;
            button.setLayoutParams(buttonParams);

            // The snackbar view's context must be an Activity, and its content view must contain
            // constraintlayout_button_bar, constraintlayout_message_center and
            // bottom_sheet_container, or the casts and lookups here fail.
            final View rootContentView = ((Activity) context).getWindow().getDecorView().findViewById(android.R.id.content);
            final ConstraintLayout constraintButtonLayout = (ConstraintLayout) rootContentView.findViewById(R.id.constraintlayout_button_bar);

            // Runs after layout so that constraintlayout_message_center has a real height. Before
            // the first layout pass, getHeight() returns 0.
            textView.post(() -> {
                    // Set ConstraintLayout beneath center of address sheet. Must be done in post to get the message layout height properly
                    View constraintMessageLayout = rootContentView.findViewById(R.id.constraintlayout_message_center);
                    long messageHeight = constraintMessageLayout.getHeight();
                    CoordinatorLayout.LayoutParams buttonLayoutParams = new CoordinatorLayout.LayoutParams(
                            CoordinatorLayout.LayoutParams.MATCH_PARENT,
                            CoordinatorLayout.LayoutParams.WRAP_CONTENT);
                    // The top margin equals the measured message height. For example, a message
                    // layout 240px high places the button bar 240px below the top of
                    // bottom_sheet_container.
                    buttonLayoutParams.setMargins(0, (int) messageHeight, 0, 0);
                    buttonLayoutParams.setAnchorId(R.id.bottom_sheet_container);
                    buttonLayoutParams.anchorGravity = Gravity.END | Gravity.TOP;
                    constraintButtonLayout.setLayoutParams(buttonLayoutParams);
            });

            // So far 3 lines is the max used
            if (maxLines > 1) {
                textView.setMaxLines(maxLines);
                textView.setEllipsize(null);
            } else {
                textView.setMaxLines(1);
            }
            // Only the count and Internet texts are centered.
            if (Objects.equals(this.snackBarViewTag, SNACKBAR_USER_RADIUS_TAG)
                    || Objects.equals(this.snackBarViewTag, SNACKBAR_INTERNET_CONNECTIVITY_TAG)) {
                textView.setGravity(Gravity.CENTER);
            }
        }
    }

    /**
     * Show users in nearby radius.
     *
     * @param location - {@link #currentLocation}
     */
    private void showUsersInNearbyRadius(Location location) {
        // Cancelled first so that at most one lookup can deliver a result.
        if (this.getUsersNearbyTask != null) {
            this.getUsersNearbyTask.cancel(true);
            this.getUsersNearbyTask = null;
        }

        // Without connectivity nothing is fetched. onInternetConnectivityEnabled retries with
        // currentLocation.
        if (isInternetConnectivityEnabled) {
            getUsersNearbyTask = new LocalGetUsersNearbyTask();
            this.getUsersNearbyTask.execute(location);
        } else {
            isUserRadiusSnackBarVisible = false;
        }
    }

    // Helpers

    private void requestLocationPermissions() {
        // The first tap shows the runtime permission dialog and records that it ran. Every later
        // tap opens this app's details screen in system settings instead.
        if (permissionsRequestPref.hasRequestRunAtLeastOnce()) {
            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", activity.getPackageName(), null));
            // Needed because the settings screen is started as its own task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        } else {
            permissionsRequestPref.setRequestAsHasRun();
            // The result returns to the activity's permission callback under
            // PERMISSION_REQUEST_LOCATION. This class sees the change only through
            // onLocationServicePermissionGranted.
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    PERMISSION_REQUEST_LOCATION);
        }
    }

    // Listener Methods

    /**
     * These callbacks may fire right after registration, so prompts are only shown once
     * {@link #haveInitialChecksCompleted} is true.
     */

    @Override
    public void onBluetoothAdapterTurnedOn() {
        isBluetoothEnabled = true;
        // Turning something on always removes its prompt. Turning it off shows a prompt only after
        // the initial checks, so events fired right after registration stay silent.
        showSnackbarEnableBluetooth(true /*dismissed*/);
    }

    @Override
    public void onBluetoothAdapterTurnedOff() {
        isBluetoothEnabled = false;
        if (haveInitialChecksCompleted) {
            showSnackbarEnableBluetooth(false /*show*/);
        }
    }

    @Override
    public void onLocationServicePermissionGranted() {
        isLocationPermissionsGranted = true;
        showSnackbarEnableLocationPermission(true /*dismissed*/);
    }

    @Override
    public void onLocationServicePermissionDenied() {
        isLocationPermissionsGranted = false;
        if (haveInitialChecksCompleted) {
            showSnackbarEnableLocationPermission(false /*show*/);
        }
    }

    @Override
    public void onLocationServiceTurnedOn() {
        isLocationServicesEnabled = true;
        showSnackbarEnableLocationService(true /*dismissed*/);
    }

    @Override
    public void onLocationServiceTurnedOff() {
        isLocationServicesEnabled = false;
        if (haveInitialChecksCompleted) {
            showSnackbarEnableLocationService(false /*show*/);
        }
    }

    // LocationServiceClient.Listener

    @Override
    public void onReceiveLocation(final Location location) {
        // Accepts only the first valid location, and only while the count is still wanted and has
        // not been shown. In both branches the client is detached and unbound, so no more
        // locations arrive after the first one.
        if (shouldShowUserRadius
                && !hasUserRadiusSnackbarBeenShown
                && currentLocation == null
                && LocationUtils.isProvidedLocationObjectValid(location)) {

            currentLocation = location;

            if (this.locationServiceClient != null) {
                this.locationServiceClient.setListener(null);
                this.locationServiceClient.unbind(activity);
            }
            // Continue on the UI thread
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // If the initial checks are still running, their onPostExecute picks up
                    // currentLocation. If Internet is off, onInternetConnectivityEnabled picks it
                    // up later.
                    if (isInternetConnectivityEnabled && haveInitialChecksCompleted) {
                        showUsersInNearbyRadius(location);
                    }
                }
            });
        } else {
            if (this.locationServiceClient != null) {
                this.locationServiceClient.setListener(null);
                this.locationServiceClient.unbind(activity);
            }
        }
    }

    @Override
    public void onLocationFailed() {
        // A failed lookup only logs. No count is shown, and the prompts are unaffected.
        if (Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) Log.d(LOG_TAG, "onLocationFailed");
    }

    @Override
    public void onLocationServiceConnected() {
        Location location;
        // This may return null or a stale fix. Only a location that passes
        // isProvidedLocationObjectValid is forwarded.
        location = locationServiceClient.getBestLocation();
        if (Log.isLoggable(LOG_TAG, android.util.Log.DEBUG))
            Log.d(LOG_TAG, "onLocationServiceConnected(), bestLocation: " + location);

        if (LocationUtils.isProvidedLocationObjectValid(location)) {
            onReceiveLocation(location);
        }
    }

    @Override
    public void onHasLocation() {
        Location location;
        location = locationServiceClient.getBestLocation();
        if (Log.isLoggable(LOG_TAG, android.util.Log.DEBUG))
            Log.d(LOG_TAG, "onHasLocation(), bestLocation: " + location);

        if (LocationUtils.isProvidedLocationObjectValid(location)) {
            onReceiveLocation(location);
        }
    }

    // InternetConnectivityStateListener.InternetConnectivityListener

    @Override
    public void onInternetConnectivityEnabled() {
        isInternetConnectivityEnabled = true;

        if (haveInitialChecksCompleted) {
            // When connectivity returns with a location still pending, the current snackbar is
            // replaced by a new count lookup. Otherwise only the Internet prompt is removed.
            if (shouldShowUserRadius && LocationUtils.isProvidedLocationObjectValid(currentLocation)) {

                if (this.snackbar != null
                        && this.snackbarView != null) {
                    this.snackbar.dismiss();
                    onSnackBarDismissedShowNextInStack();
                }

                showUsersInNearbyRadius(currentLocation);
            } else {
                showSnackbarEnableInternetConnectivity(true /*dismissed*/);
            }
        }
    }

    @Override
    public void onInternetConnectivityDisabled() {
        isInternetConnectivityEnabled = false;
        if (haveInitialChecksCompleted) {
            // May show the Internet prompt, but only if the other three conditions are met.
            onSnackBarDismissedShowNextInStack();
        }
    }

    /**
     * Loads the count of nearby users for a location and shows it in a snackbar, or shows the
     * next snackbar in the stack when no count is available.
     */
    private class LocalGetUsersNearbyTask extends GetUsersNearbyTask {
        @Override
        protected void onPostExecute(Integer count) {
            if (!isCancelled()) {
                // A null or negative count means no count is available, so the next prompt is
                // shown instead.
                if (count != null && count >= 0) {
                    showSnackbarUsersInRadius(count);
                } else {
                    isUserRadiusSnackBarVisible = false;
                    onSnackBarDismissedShowNextInStack();
                }
            }
        }
    }

    private class LocalPermissionsAndServicesEnabler extends ServiceAndPermissionEnabler {

        /**
         * @param activity - a reference to an Activity required to run this task
         */
        LocalPermissionsAndServicesEnabler(AppCompatActivity activity) {
            super(activity);
        }

        @Override
        protected void onPostExecute(Boolean permissionAndServicesEnabled) {
            if (!isCancelled()) {
                // These values are a fresh snapshot that replaces whatever the listeners reported
                // before the checks finished. The completed flag is set before any prompt is
                // shown, so later state callbacks may show prompts too.
                TrackrTSnackbarManager.this.isLocationPermissionsGranted = isLocationPermissionsGranted();
                TrackrTSnackbarManager.this.isLocationServicesEnabled = isLocationServiceEnabled();
                TrackrTSnackbarManager.this.isBluetoothEnabled = isBluetoothServiceEnabled();
                TrackrTSnackbarManager.this.haveInitialChecksCompleted = true;

                // Show the nearby users count when a location is available, otherwise show the
                // next snackbar in the stack
                if (shouldShowUserRadius && LocationUtils.isProvidedLocationObjectValid(currentLocation) && isBound()) {
                    showUsersInNearbyRadius(currentLocation);
                } else {
                    onSnackBarDismissedShowNextInStack();
                }
            }
        }
    }
}
