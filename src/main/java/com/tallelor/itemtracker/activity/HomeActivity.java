/*
 * Hosts the main screen between a start drawer and an end drawer, and turns drawer moves and item
 * selections into app-wide broadcasts. onCreate runs injection first, registers a receiver for
 * account-drawer selections and attaches a drawer listener that throttles its 'changing'
 * broadcasts. Each onResume starts background services and an item sync, replaces two async
 * checks, and asks for fine location permission once. It may also open the rating dialog and shows
 * or hides the network and location banners. In the rating flow, a rating above 3 leads to a store
 * prompt and anything else to a feedback prompt, and each answer is sent off the main thread by
 * RatingTask.
 */
package com.tallelor.itemtracker.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;

import com.tallelor.itemtracker.R;
import com.tallelor.itemtracker.connections.ReviewRequestClient;
import com.tallelor.itemtracker.dialog.TrackRAlertDialog;
import com.tallelor.itemtracker.fragment.ItemListFragment;
import com.tallelor.itemtracker.preferences.Preferences;
import com.tallelor.itemtracker.provider.PhSyncService;
import com.tallelor.itemtracker.service.GCM.VerifyAlexaIntentService;
import com.tallelor.itemtracker.utility.BluetoothEnabledChecker;
import com.tallelor.itemtracker.utility.CheckUserAndItemsTask;
import com.tallelor.trackr.GroupService;
import com.tallelor.trackr.TrackrItem;
import com.tallelor.trackr.TrackrService;
import com.tallelor.trackr.TrackrUser;
import com.tallelor.common.DaggerAndroid;
import com.tallelor.common.Log;
import com.tallelor.common.PermissionChecker;

import java.util.Arrays;
import java.util.List;
import java.util.Random;

import javax.inject.Inject;

/**
 * Implements ItemListFragment.ItemSelectionListener so the item list can hand a chosen item to
 * onItemSelectedInList.
 */
public class HomeActivity extends AppCompatActivity implements ItemListFragment.ItemSelectionListener {
    private static final String LOG_TAG = "HomeActivity";
    /**
     * Broadcast event for the application.
     */
    public static final String ACTION_REQUEST_SELECT_DEVICE_FROM_ACCOUNT =
            "com.tallelor.itemtracker.action.requestselectitemclosedrawer";
    /**
     * Broadcast at most once per 500 ms while a drawer slides, and again on every drawer state
     * change.
     */
    public static final String ACTION_ON_DRAWER_CHANGING =
            "com.tallelor.itemtracker.activity.ondrawerchanging";
    /**
     * Broadcast when a drawer finishes closing, and from onResume when neither drawer is open.
     */
    public static final String ACTION_ON_CONTENT_SHOWN =
            "com.tallelor.itemtracker.activity.oncontentshown";
    /**
     * Broadcast when a drawer finishes opening or a menu action opens one, and from onResume when
     * either drawer is open.
     */
    public static final String ACTION_ON_CONTENT_HIDDEN =
            "com.tallelor.itemtracker.activity.oncontenthidden";

    private DrawerLayout drawer;
    private CheckUserAndItemsTask checkUserAndItemsTask;
    private BluetoothEnabledChecker bluetoothEnabledChecker;

    /**
     * Guards RequestReceiver against registering or unregistering twice. It is only read and
     * written inside the receiver's synchronized register and unregister.
     */
    private boolean isRegistered;
    /**
     * Keeps the last location snackbar shown, so a later permission grant can dismiss it.
     */
    private Snackbar snackbar;
    /**
     * Matched in onRequestPermissionsResult to recognise the answer to the location request.
     */
    private static final int PERMISSION_REQUEST_LOCATION = 0x63;

    @Inject
    Preferences.AppUseCountWithDevices appUseCountWithDevicesPref;

    @Inject
    Preferences.RatingRequest ratingRequestPrefs;

    @Inject
    Preferences.RatingPreferences ratingPrefs;

    /**
     * Set before the rating dialog shows, so later resumes of this instance don't open a second
     * one. Only the dialog's 'no thanks' button clears it, so after OK it stays set for the life
     * of this activity instance.
     */
    private boolean ratingDialogShown = false;
    /**
     * Starts at 3, so pressing OK without touching the bar counts as 3, which is not above 3 and
     * leads to the feedback dialog.
     */
    private float localRating = 3;

    private RequestReceiver receiver = new RequestReceiver();
    /**
     * Makes the system permission prompt fire at most once per activity instance. Later resumes
     * that still lack the permission show the settings snackbar instead.
     */
    private boolean permissionRequested = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The injected preference fields are read in onResume, so injecting first guarantees they
        // are set by then.
        DaggerAndroid.inject(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        // Registered here and unregistered only in onDestroy, so account selections still arrive
        // while the activity is paused.
        receiver.register(this);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTitle("");
            setSupportActionBar(toolbar);
            toolbar.setNavigationIcon(R.drawable.button_upleft);
        }

        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.setDrawerListener(new DrawerLayout.DrawerListener() {
            private static final long MIN_TIME_LAST_SENT = 500;
            // Shared by onDrawerSlide and onDrawerStateChanged. A state change resets it, so
            // slides within 500 ms after a state change send nothing extra.
            private long timeLastChangedSent;

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                if (Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) {
                    Log.d(LOG_TAG, "onDrawerStateChanged");
                }

                // Example: with the last send at 1000 ms, a slide at 1400 ms is dropped and a
                // slide at 1501 ms sends and moves the mark to 1501.
                if (SystemClock.uptimeMillis() - timeLastChangedSent > MIN_TIME_LAST_SENT) {
                    timeLastChangedSent = SystemClock.uptimeMillis();
                    Intent intent = new Intent(ACTION_ON_DRAWER_CHANGING);
                    sendBroadcast(intent);
                }
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                if (Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) {
                    Log.d(LOG_TAG, "onDrawerOpened");
                }
                Intent intent = new Intent(ACTION_ON_CONTENT_HIDDEN);
                sendBroadcast(intent);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                if (Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) {
                    Log.d(LOG_TAG, "onDrawerClosed");
                }
                Intent intent = new Intent(ACTION_ON_CONTENT_SHOWN);
                sendBroadcast(intent);
            }

            @Override
            public void onDrawerStateChanged(int newState) {
                if (Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) {
                    Log.d(LOG_TAG, "onDrawerStateChanged");
                }
                timeLastChangedSent = SystemClock.uptimeMillis();
                Intent intent = new Intent(ACTION_ON_DRAWER_CHANGING);
                sendBroadcast(intent);
            }
        });

        Point screenSize = new Point();
        getWindowManager().getDefaultDisplay().getSize(screenSize);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // These four requests go out on every resume, not just the first. They start the group
        // service, send the stop-ringing action to the tracker service, start the Alexa verify
        // action and request a sync.
        Intent groupServiceStartIntent = new Intent(this, GroupService.class);
        startService(groupServiceStartIntent);

        Intent stopRingingPhoneIntent = new Intent(this, TrackrService.class);
        stopRingingPhoneIntent.setAction("com.tallelor.trackr.action.stopringingphone");
        startService(stopRingingPhoneIntent);

        //Start the verify Alexa intent service
        Intent startIntent = new Intent(this, VerifyAlexaIntentService.class);
        startIntent.setAction("com.tallelor.service.gcm.verifyalexaintentservice.action.verify");
        startService(startIntent);

        Bundle args = new Bundle();
        // The boolean extra marks this sync request as one that should sync items.
        args.putBoolean("com.tallelor.itemtracker.provider.extra.syncitems", true);
        PhSyncService.requestSync(args);

        //This will make sure location permissions are given
        if (!PermissionChecker.isLocationPermissionGranted(this)) {
            // The first resume without the permission asks the system, and the answer arrives in
            // onRequestPermissionsResult. From then on, each resume without it shows the snackbar.
            if (!permissionRequested) {
                permissionRequested = true;
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        PERMISSION_REQUEST_LOCATION);
            } else {
                showSnackbar();
            }
        }

        // A still-running check from an earlier resume is cancelled before a new task replaces it,
        // so at most one of each task is tracked at a time.
        if (checkUserAndItemsTask != null && !checkUserAndItemsTask.isCancelled()) {
            checkUserAndItemsTask.cancel(true);
        }
        checkUserAndItemsTask = new CheckUserAndItemsTask(this);
        checkUserAndItemsTask.execute();

        if (bluetoothEnabledChecker != null && !bluetoothEnabledChecker.isCancelled()) {
            bluetoothEnabledChecker.cancel(true);
        }

        bluetoothEnabledChecker = new BluetoothEnabledChecker(this);
        bluetoothEnabledChecker.execute();

        //If the user has no last rating and either has never been asked, or has used the app with
        //  devices more than 5 times and was last asked over a week ago, show the dialog
        if (!ratingPrefs.hasLastRating() && (((appUseCountWithDevicesPref.getUses() > 5
                && ratingRequestPrefs.getTimeSinceLastRequest() > 604800000L)
                || ratingRequestPrefs.getTimeSinceLastRequest() == 0))) {
            // The preference test can hold on several resumes in a row. This flag keeps one
            // activity instance from stacking the dialog while it is pending or after it was
            // accepted.
            if (!ratingDialogShown) {
                showRateDialog();
            }
        }

        View networkErrorView = findViewById(R.id.network_error);
        if (networkErrorView != null) {
            // Only a connected or connecting active network counts as available here, so the
            // banner shows when there is no connection.
            if (!isNetworkAvailable()) {
                networkErrorView.setVisibility(View.VISIBLE);
            } else {
                networkErrorView.setVisibility(View.GONE);
            }
        }

        View locationErrorView = findViewById(R.id.location_error);
        // Below API 23 the location setting is not checked at all and the banner is hidden. On
        // newer versions the warning dialog opens on every resume while location stays off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !isLocationServiceEnabled()) {
            showLocationServicesDialog();
            if (locationErrorView != null) {
                locationErrorView.setVisibility(View.VISIBLE);
            }
            //Setup location settings onClick
            View locationSettingsView = findViewById(R.id.location_settings);
            if (locationSettingsView != null) {
                // Each resume with location off attaches a fresh listener that opens the system
                // location source settings.
                locationSettingsView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(intent);
                    }
                });
            }
        } else if (locationErrorView != null) {
            locationErrorView.setVisibility(View.GONE);
        }

        // Reports the current content visibility on each resume, so listeners get a state even
        // when no drawer callback has fired since the activity came back.
        if (!drawer.isDrawerOpen(Gravity.START) && !drawer.isDrawerOpen(Gravity.END)) {
            Intent intent = new Intent(ACTION_ON_CONTENT_SHOWN);
            sendBroadcast(intent);
        } else {
            Intent intent = new Intent(ACTION_ON_CONTENT_HIDDEN);
            sendBroadcast(intent);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_LOCATION: {
                // An empty grantResults means the request was interrupted. Nothing is shown then,
                // and the next resume shows the snackbar because permissionRequested is already
                // set.
                if (grantResults.length > 0) {
                    List<String> permissionsAsList = Arrays.asList(permissions);
                    if (permissionsAsList.contains(Manifest.permission.ACCESS_FINE_LOCATION)) {
                        // The index is looked up rather than assumed to be 0, so the grant result
                        // is read at the same position as the fine-location entry.
                        int permissionIndex = permissionsAsList.indexOf
                                (Manifest.permission.ACCESS_FINE_LOCATION);
                        if (grantResults[permissionIndex] == PackageManager.PERMISSION_GRANTED) {
                            if (snackbar != null) {
                                snackbar.dismiss();
                            }
                        } else {
                            showSnackbar();
                        }
                    }
                }
            }
        }
    }

    private void showSnackbar() {
        // The snackbar is indefinite, so it stays until a later grant dismisses it. Each call
        // overwrites the field with a new snackbar.
        snackbar = Snackbar.make
                (findViewById(R.id.drawer_layout), R.string.need_location, Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction(R.string.settings_button, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens this app's details page in system settings, where the user can grant the
                // permission by hand.
                Intent intent = new Intent(
                        android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", HomeActivity.this.getPackageName(), null));
                // The settings screen is started as a new task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                HomeActivity.this.startActivity(intent);
            }
        });
        snackbar.show();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Tasks are cancelled and dropped on pause, and onResume makes new ones. A task that is
        // already cancelled keeps its reference until the next resume replaces it.
        if (checkUserAndItemsTask != null && !checkUserAndItemsTask.isCancelled()) {
            checkUserAndItemsTask.cancel(true);
            checkUserAndItemsTask = null;
        }

        if (bluetoothEnabledChecker != null && !bluetoothEnabledChecker.isCancelled()) {
            bluetoothEnabledChecker.cancel(true);
            bluetoothEnabledChecker = null;
        }
    }

    @Override
    protected void onDestroy() {
        // Pairs with the register call in onCreate. unregister does nothing if isRegistered is
        // already false.
        receiver.unregister(this);
        super.onDestroy();
    }

    /**
     * Shows the location dialog to the user if the location services are disabled
     */
    private void showLocationServicesDialog() {
        ///Show an alert dialog
        TrackRAlertDialog trackrAlertDialog = new TrackRAlertDialog();
        trackrAlertDialog.setTitle(getString(R.string.warning));
        trackrAlertDialog.setMessage(getString(R.string.location_services_disabled));
        // OK sends the user to the location source settings. The dialog goes through the platform
        // fragment manager with no tag.
        trackrAlertDialog.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(intent);
                dialog.dismiss();
            }
        });
        trackrAlertDialog.show(getFragmentManager(), null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_home, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();

        switch (itemId) {
            // The toolbar navigation icon opens the start drawer. The hidden broadcast goes out
            // before the drawer moves, and onDrawerOpened sends it again once the drawer is open.
            case android.R.id.home: {
                Intent intent = new Intent(ACTION_ON_CONTENT_HIDDEN);
                sendBroadcast(intent);
                drawer.openDrawer(Gravity.START);
                return true;
            }
            // The menu action opens the end drawer, with the same early hidden broadcast as the
            // start drawer.
            case R.id.action_right_drawer: {
                Intent intent = new Intent(ACTION_ON_CONTENT_HIDDEN);
                sendBroadcast(intent);
                drawer.openDrawer(Gravity.END);
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (Log.isLoggable(LOG_TAG, android.util.Log.VERBOSE)) {
            Log.v(LOG_TAG, "onBackPressed(), left drawer open: " + drawer.isDrawerOpen(Gravity.START) +
                    ", right drawer open: " + drawer.isDrawerOpen(Gravity.END));
        }

        // If both drawers are open, the start drawer closes first. Back leaves the activity only
        // when both are closed.
        if (drawer.isDrawerOpen(Gravity.START)) {
            drawer.closeDrawer(Gravity.START);
        } else if (drawer.isDrawerOpen(Gravity.END)) {
            drawer.closeDrawer(Gravity.END);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onItemSelectedInList(TrackrItem trackrItem) {
        if (drawer.isDrawerOpen(Gravity.END)) {
            drawer.closeDrawer(Gravity.END);
        }
        // The item travels as a Parcelable extra under the same key RequestReceiver reads. This
        // path closes the end drawer, while the account path closes the start drawer and uses a
        // different action.
        Intent intent = new Intent("com.tallelor.itemtracker.action.requestselectitem");
        intent.putExtra("com.tallelor.itemtracker.extra.item", trackrItem);
        sendBroadcast(intent);
    }

    private void onItemSelectedInAccountSettings(TrackrItem trackrItem) {
        if (drawer.isDrawerOpen(Gravity.START)) {
            drawer.closeDrawer(Gravity.START);
        }

        // Reached only from RequestReceiver.onReceive, which passes along whatever item the
        // broadcast carried.
        Intent intent = new Intent("com.tallelor.itemtracker.action.requestselectedafterload");
        intent.putExtra("com.tallelor.itemtracker.extra.item", trackrItem);
        sendBroadcast(intent);
    }

    /**
     * @description This method will show a dialog asking the user to rate or review the app.  If
     * they rate it high enough it will show the google playstore rate dialog.  If they give is a bad
     * review then it will show a dialog asking for the feedback for the reason
     */
    private void showRateDialog() {
        // The flag and the request record are both set before the dialog shows. A declined or
        // dismissed dialog therefore still counts as a request for the timing test in onResume.
        ratingDialogShown = true;
        ratingRequestPrefs.recordRequest();
        TrackRAlertDialog trackrAlertDialog = new TrackRAlertDialog();
        trackrAlertDialog.setTitle(getString(R.string.rate_experience));
        trackrAlertDialog.setMessage(getString(R.string.enjoying_trackr));
        trackrAlertDialog.setRatingBarListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                localRating = rating;
                // Any rating below 2 snaps the bar back to 1, so the bar never shows fewer than
                // one star.
                if (rating < 2) {
                    ratingBar.setRating(1.0f);
                }
            }
        });
        trackrAlertDialog.setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The rating is stored with the current wall-clock time before branching,
                // whichever follow-up dialog comes next.
                ratingPrefs.setLastRating(getApplicationContext(), new Preferences.RatingPreferences.Rating(System.currentTimeMillis(),
                        localRating));
                // Example: a rating of 4 goes to the store prompt, while 3, including the
                // untouched default, goes to the feedback dialog.
                if (localRating > 3) {
                    showGoogleRateDialog();
                } else {
                    showContactSupportDialog();
                }
            }
        });
        trackrAlertDialog.setNegativeButton(getString(R.string.no_thanks), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ratingDialogShown = false;
            }
        });
        trackrAlertDialog.show(getFragmentManager(), null);
    }

    /**
     * @description Shows the question asking to rate the app in the google playstore.
     */
    private void showGoogleRateDialog() {
        TrackRAlertDialog trackrAlertDialog = new TrackRAlertDialog();
        trackrAlertDialog.setTitle(getString(R.string.write_review));
        trackrAlertDialog.setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String emailForRateReview;

                // With no current user, the name sent is 'unknown' followed by a random number
                // from 0 to 99999999.
                TrackrUser user = TrackrUser.getCurrentUser();
                if (user != null) {
                    emailForRateReview = user.getName();
                } else {
                    int randomInt = new Random().nextInt(100000000);
                    emailForRateReview = "unknown" + randomInt;
                }
                final String comment = "";

                // 'yes' records that the user agreed to review, with an empty comment. The report
                // runs in the background while the store listing opens at once.
                new RatingTask(emailForRateReview, localRating, comment, "yes").execute();

                // The market-scheme URI asks the system to open this app's store listing.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.tallelor.itemtracker"));
                startActivity(intent);
            }
        });

        trackrAlertDialog.setNegativeButton(getString(R.string.no_thanks), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String emailForRateReview;

                TrackrUser user = TrackrUser.getCurrentUser();
                if (user != null) {
                    emailForRateReview = user.getName();
                } else {
                    int randomInt = new Random().nextInt(100000000);
                    emailForRateReview = "unknown" + randomInt;
                }
                final String comment = "";

                // Declining the store prompt still reports the rating, with 'no' as the reviewed
                // flag.
                new RatingTask(emailForRateReview, localRating, comment, "no").execute();
            }
        });

        trackrAlertDialog.show(getFragmentManager(), null);
    }

    /**
     * @description Shows the dialog for feedback for the poor app rating.
     */
    private void showContactSupportDialog() {
        TrackRAlertDialog trackrAlertDialog = new TrackRAlertDialog();
        // Turns on the dialog's text field. The OK handler looks it up by R.id.feedback_edit_text,
        // so the two must stay in step.
        trackrAlertDialog.setEditText(true);
        trackrAlertDialog.setTitle(getString(R.string.contact_support));
        trackrAlertDialog.setMessage(getString(R.string.feedback));
        trackrAlertDialog.setPositiveButton(
                getResources().getString(android.R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String emailForRateReview;
                        TrackrUser user = TrackrUser.getCurrentUser();
                        if (user != null) {
                            emailForRateReview = user.getName();
                        } else {
                            int randomInt = new Random().nextInt(100000000);
                            emailForRateReview = "unknown" + randomInt;
                        }
                        String comment = "";

                        // The DialogInterface given to the click handler is cast to Dialog so its
                        // view tree can be searched for the feedback field.
                        EditText editText = (EditText) Dialog.class.cast(dialog).findViewById(R.id.feedback_edit_text);

                        if (editText.getText() != null) {
                            comment = editText.getText().toString();
                        }
                        // Sent with 'no' as the reviewed flag and the typed text as the comment,
                        // or an empty comment when the field holds no text.
                        new RatingTask(emailForRateReview, localRating, comment, "no").execute();
                    }
                });
        trackrAlertDialog.setNegativeButton(
                getString(R.string.no_thanks),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
        trackrAlertDialog.show(getFragmentManager(), null);
    }

    //Private async class for the rating of the app
    private class RatingTask extends AsyncTask<Void, Void, Void> {
        /**
         * Fields hold the values passed at construction, so a later change to the activity's
         * localRating doesn't alter a report already created.
         */
        String emailForRateReview;
        Float localRating;
        String comment;
        String appReviewed;

        public RatingTask(
                String locEmail, float locRating, String locComment, String locAppReviewed) {
            this.emailForRateReview = locEmail;
            this.localRating = locRating;
            this.comment = locComment;
            this.appReviewed = locAppReviewed;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Runs on AsyncTask's background thread. No result is returned and nothing updates the
            // UI afterwards.
            ReviewRequestClient.reviewRequest(emailForRateReview, localRating, comment, appReviewed);
            return null;
        }
    }

    /**
     * Check if there is a internet connection.
     *
     * @return boolean for if there is a connection
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager cmg = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        // With no active network the first call returns null, which counts as unavailable.
        return cmg.getActiveNetworkInfo() != null &&
                cmg.getActiveNetworkInfo().isConnectedOrConnecting();
    }

    /**
     * Check if the location service on android is enabled by the user or not.
     *
     * @return if the user has the location service enabled.
     */
    public boolean isLocationServiceEnabled() {
        int locationMode = 0;
        try {
            // Reads the system-wide location mode from secure settings.
            locationMode = Settings.Secure.getInt(getApplicationContext().getContentResolver(), Settings.Secure.LOCATION_MODE);
        } catch (Settings.SettingNotFoundException e) {
            if (Log.isLoggable(LOG_TAG, android.util.Log.ERROR)) {
                Log.v(LOG_TAG, "Could not find location setting");
            }
        }
        // If the setting is missing, locationMode stays 0, which is LOCATION_MODE_OFF, so the
        // method reports location as disabled. Any other mode counts as enabled.
        return locationMode != Settings.Secure.LOCATION_MODE_OFF;
    }

    /**
     * Listens only for ACTION_REQUEST_SELECT_DEVICE_FROM_ACCOUNT and hands the carried item to the
     * activity.
     */
    class RequestReceiver extends BroadcastReceiver {
        /**
         * Synchronized on the receiver, so concurrent register and unregister calls can't both act
         * on the same isRegistered value.
         */
        public synchronized void register(Context context) {
            if (!isRegistered) {
                isRegistered = true;
                IntentFilter filter = new IntentFilter();
                filter.addAction(ACTION_REQUEST_SELECT_DEVICE_FROM_ACCOUNT);

                // Registered with the context passed in, so unregister must get the same context,
                // as onCreate and onDestroy both pass the activity.
                context.registerReceiver(this, filter);
            }
        }

        public synchronized void unregister(Context context) {
            if (isRegistered) {
                isRegistered = false;
                context.unregisterReceiver(this);
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (ACTION_REQUEST_SELECT_DEVICE_FROM_ACCOUNT.equals(intent.getAction())) {
                // The item is null if the sender left out the extra, and it is passed on
                // unchanged.
                final TrackrItem trackrItem = intent.getParcelableExtra("com.tallelor.itemtracker.extra.item");
                onItemSelectedInAccountSettings(trackrItem);
            }
        }
    }
}
