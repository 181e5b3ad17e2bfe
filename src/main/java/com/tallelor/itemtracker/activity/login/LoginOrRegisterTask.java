/*
 * Signs in or creates an account off the main thread while a progress dialog is shown, and reports
 * the outcome to AccountLoginActivity when the dialog is dismissed. After a sign-in succeeds, the
 * background step creates the Android account, requests a sync and blocks until a broadcast
 * reports it done, connectivity is lost, or 30 seconds pass. It then logs analytics, marks tracked
 * items as new, registers for push messages and refreshes the stored terms acceptance.
 * Registration first tries signing in with the same credentials and, if that works, continues as a
 * sign-in. doInBackground hands onPostExecute a Bundle with a success flag and any failure
 * message.
 */
package com.tallelor.itemtracker.activity.login;

import android.accounts.Account;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;

import com.tallelor.common.DaggerAndroid;
import com.tallelor.common.Log;
import com.tallelor.common.TrackrApp;
import com.tallelor.itemtracker.R;
import com.tallelor.itemtracker.account.PhCrowdAuthenticatorService;
import com.tallelor.itemtracker.crowd.CrowdClient;
import com.tallelor.itemtracker.crowd.response.UserTokenResponse;
import com.tallelor.itemtracker.provider.PhProvider;
import com.tallelor.itemtracker.service.GCM.GCMIntentService;
import com.tallelor.itemtracker.utility.LocaleUtil;
import com.tallelor.trackr.TrackrItem;
import com.tallelor.trackr.TrackrServiceClient;
import com.tallelor.trackr.TrackrUser;
import com.tallelor.trackr.data.preferences.FirstDevicePreference;
import com.tallelor.trackr.data.preferences.GCMRegistrationPreference;
import com.tallelor.trackr.data.preferences.TosPreference;
import com.tallelor.utility.analytics.AnalyticsHelper;

import java.net.HttpURLConnection;

import javax.inject.Inject;

public class LoginOrRegisterTask extends AsyncTask<String, Void, Bundle> {
    /**
     * Keys of the result Bundles. Email, password and auth token travel only in the intermediate
     * bundle from login or register into doInBackground; the bundle returned to onPostExecute
     * carries just the success flag and the failure message.
     */
    private static final String KEY_SUCCESS = "LoginResult.success";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_PASSWORD = "password";
    private static final String KEY_AUTH_TOKEN = "LoginResult.authorized";
    private static final String KEY_FAILURE_MESSAGE = "LoginResult.failure";
    public static final String LOG_TAG = "LoginOrRegisterTask";
    /**
     * Longest time, in milliseconds, that waitForSync blocks: 30 * 1000 = 30000.
     */
    private static final long TIMEOUT = 30*1000L;  // 30 seconds

    /**
     * These fields are filled by DaggerAndroid.inject in the constructor, so they are set before
     * any task step runs.
     */
    @Inject
    AnalyticsHelper analyticsHelper;

    @Inject
    GCMRegistrationPreference gcmRegistration;

    @Inject
    FirstDevicePreference firstDevicePref;

    @Inject
    TosPreference tosPreference;

    /**
     * Starts as the caller's choice, but register() clears it when the credentials already sign
     * in, so later reads in doInBackground and in the dismiss listener treat the attempt as a
     * sign-in.
     */
    private boolean register;
    private FragmentManager fragmentManager;
    /**
     * Written in onPostExecute before the dialog is dismissed, so the dismiss listener reports the
     * final outcome.
     */
    private boolean taskSuccess;
    private Activity activity;
    private LoadingAlertDialog loadingDialog;
    /**
     * Guarded by this task's monitor: startSync, waitForSync and onSyncDone are all synchronized
     * on it, and waitForSync only waits while it is false.
     */
    private boolean isSyncDone = false;
    private final SyncObserver syncObserver = new SyncObserver();

    /**
     * The activity must be an AccountLoginActivity, because the dialog's dismiss listener casts
     * it. Injection runs first so the injected fields are ready for every later step.
     */
    public LoginOrRegisterTask(final Activity activity, final boolean register, final FragmentManager fragmentManager) {
        DaggerAndroid.inject(this);
        this.activity = activity;
        this.register = register;
        this.fragmentManager = fragmentManager;
    }

    @Override
    protected void onPreExecute() {
        loadingDialog = new LoadingAlertDialog();
        Bundle bundle = new Bundle();
        bundle.putBoolean("register", register);
        loadingDialog.setArguments(bundle);
        // Fires after onPostExecute dismisses the dialog, passing taskSuccess and the possibly
        // changed register flag to the activity.
        loadingDialog.setOnDismissListener(di -> {
                ((AccountLoginActivity)activity).onLoginTaskCompletionCheckTOU(taskSuccess, register);
        });
        loadingDialog.show(fragmentManager, null);
    }

    /**
     * obj holds name, email and password when registering, or email and password when signing in.
     * If the task is already cancelled or there is no connected network, no request is made.
     */
    @Override
    protected Bundle doInBackground(final String... obj) {
        Log.d(LOG_TAG, "doInBackground");
        boolean success = false;
        String failure = null;
        // If cancelled here, success stays false and failure stays null, so onPostExecute shows no
        // toast.
        if (!isCancelled()) {
            Log.d(LOG_TAG, "not cancelled");
            final ConnectivityManager cm = (ConnectivityManager) TrackrApp.getAppContext()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            final NetworkInfo ni = cm.getActiveNetworkInfo();
            if (ni != null && ni.isConnected()) {
                Log.d(LOG_TAG, "has network connection.");
                // Registered only for the request and the post-login work; the finally block below
                // removes the receiver even when a step throws.
                final NetworkObserver networkObserver = new NetworkObserver();
                networkObserver.register();
                try {
                    final Bundle result;
                    if (register) {
                        result = register(obj[0], obj[1], obj[2]);
                    } else {
                        result = login(obj[0], obj[1]);
                    }
                    String action = register ? "Register" : "Login";
                    // getBoolean returns false when the key is absent, so a bundle with no success
                    // flag counts as a failure.
                    if (result.getBoolean(KEY_SUCCESS)) {
                        Log.d(LOG_TAG, action + " was successful");
                        loadingDialog.onRegisterOrLoginSuccess();
                        success = true;
                        // Reached with register false, which includes a registration whose
                        // credentials already signed in. A newly created account skips account
                        // setup, sync and every step below.
                        if (!register) {
                            // Registered before the sync is requested so its progress and
                            // completion broadcasts are not missed; onPostExecute or onCancelled
                            // unregisters it.
                            syncObserver.register();
                            // create the android account for this user and make it the current one
                            final Account account = PhCrowdAuthenticatorService.createAndSetCurrentAccount(
                                    TrackrApp.getAppContext(), result.getString(KEY_EMAIL), result.getString(KEY_PASSWORD));

                            Log.d(LOG_TAG, "Starting sync.");
                            startSync(account);
                            Log.d(LOG_TAG, "Waiting for sync to complete...");
                            // Returns when onSyncDone runs, when the timeout passes, or at once if
                            // startSync found no network; an interrupt is only logged and the flow
                            // continues.
                            waitForSync();
                            Log.d(LOG_TAG, "...sync completed.");

                            // Stays 0 when the service call throws RemoteException; unbind runs in
                            // finally whether or not the count was read.
                            long deviceCount = 0;
                            try {
                                TrackrServiceClient trackrServiceClient = new TrackrServiceClient();
                                trackrServiceClient.bind(TrackrApp.getAppContext());
                                try {
                                    deviceCount = trackrServiceClient.getTrackedItemsCount();
                                } finally {
                                    trackrServiceClient.unbind(TrackrApp.getAppContext());
                                }
                            } catch (RemoteException e) {
                                if (Log.isLoggable(LOG_TAG, android.util.Log.WARN)) {
                                    Log.w(LOG_TAG, "Couldn't get number of devices.");
                                }
                            }
                            // register is false on this branch, so the event is always recorded
                            // with the action "Login" and the device count as its label.
                            action = register ? "Register" : "Login";
                            Log.d(LOG_TAG, "Adding GA event for login/register.  deviceCount: " + deviceCount);
                            analyticsHelper.addEvent("Account Settings", action, Long.toString(deviceCount));
                            Log.d(LOG_TAG, "Marking items as new");
                            for (String address : TrackrItem.getTrackedPeripherals()) {
                                PhProvider.markItemAsNew(TrackrApp.getAppContext(), address);
                            }
                            // The token comes from the login result bundle and is used both to
                            // register the device's push token and to link the device to the user.
                            final String authToken = result.getString(KEY_AUTH_TOKEN);
                            // now register this device's GCM token for this user
                            GCMIntentService.registerDeviceGCMToken(TrackrApp.getAppContext(), authToken);
                            // connect this device to the user
                            GCMIntentService.connectDeviceToUser(TrackrApp.getAppContext(), authToken);
                            // check whether the user has accepted the current terms of service
                            TrackrUser user = TrackrUser.getCurrentUser(TrackrApp.getAppContext());
                            // With no current user, the stored terms acceptance is left unchanged.
                            if (user != null) {
                                String token = user.getAuthToken(TrackrApp.getAppContext());
                                String id = user.getName();
                                // 200 means the current terms are accepted, so acceptance is
                                // stored with the current time unless already stored for this
                                // user. 404 means the terms changed, so the stored acceptance is
                                // removed. 401 and any other code leave the preference alone.
                                int responseCode = CrowdClient.hasUserAcceptedTermsOfService(token);
                                switch (responseCode) {
                                    case HttpURLConnection.HTTP_OK:
                                        if (tosPreference.hasUserAcceptedTos(id)) {
                                            Log.v(LOG_TAG, "User has already accepted tos, not persisting");
                                        } else {
                                            Log.v(LOG_TAG, "User has accepted tos, persisting");
                                            tosPreference.setUserWhoAcceptedTos(id, System.currentTimeMillis());
                                        }
                                        break;
                                    case HttpURLConnection.HTTP_UNAUTHORIZED:
                                        Log.w(LOG_TAG, "Usertoken is not valid.");
                                        break;
                                    case HttpURLConnection.HTTP_NOT_FOUND:
                                        Log.v(LOG_TAG, "Tos has been updated, user must accept new terms.");
                                        tosPreference.removeUserWhoAcceptedTos(id);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                    } else {
                        Log.d(LOG_TAG, action + " was unsuccessful");
                        // A missing message, for example when login() matched none of its failure
                        // cases, is replaced by the generic registration or login failure text.
                        failure = result.getString(KEY_FAILURE_MESSAGE);
                        loadingDialog.onRegisterOrLoginFailure();
                        if (failure == null) {
                            failure = register ? TrackrApp.getAppContext().getString(R.string.crowd_registration_failed)
                                    : TrackrApp.getAppContext().getString(R.string.crowd_login_failed);
                        }
                    }

                } finally {
                    networkObserver.unregister();
                }
            } else {
                Log.d(LOG_TAG, "No network info or not connected.");
                failure = TrackrApp.getAppContext().getString(R.string.no_network);
                loadingDialog.onRegisterOrLoginFailure();
            }
        }

        // Email, password and token are not copied into this bundle. When success is false, the
        // message can still be null after an early cancellation.
        Bundle bundle = new Bundle();
        bundle.putBoolean(KEY_SUCCESS, success);
        if (!success) {
            bundle.putString(KEY_FAILURE_MESSAGE, failure);
        }

        return bundle;

    }

    /**
     * Runs on the main thread. The sync observer is unregistered here because doInBackground
     * leaves it registered after a successful sign-in.
     */
    @Override
    protected void onPostExecute(final Bundle result) {
        Log.d(LOG_TAG, "onPostExecute");
        syncObserver.unregister();
        taskSuccess = result.getBoolean(KEY_SUCCESS);
        if (!taskSuccess) {
            final String failure = result.getString(KEY_FAILURE_MESSAGE);
            if (failure != null) {
                Toast.makeText(TrackrApp.getAppContext(), failure, Toast.LENGTH_LONG).show();
            }
        }
        // Only an added dialog is dismissed. Allowing state loss avoids an exception if the
        // activity state has already been saved.
        if (loadingDialog != null && loadingDialog.isAdded()) {
            loadingDialog.dismissAllowingStateLoss();
        }
    }

    /**
     * Only unregisters the sync observer; unregister does nothing when it was never registered.
     */
    @Override
    protected void onCancelled(final Bundle result) {
        syncObserver.unregister();
    }

    /**
     * Returns a bundle in the same form as login(). If login() with the email and password
     * succeeds, its bundle is returned and the register field is cleared. Otherwise, unless
     * cancelled, a new user is created with the app version (empty if the package lookup fails)
     * and the locale's language string.
     */
    private Bundle register(String name, String email, String password) {
        Log.d(LOG_TAG, "register(" + name + ", " + email + ", ...)");
        Bundle bundle = new Bundle();

        // try logging in first; an existing user doesn't need to register.
        final Bundle loginBundle = login(email, password);
        if (loginBundle.getBoolean(KEY_SUCCESS)) {
            Log.d(LOG_TAG, "user already has an user, don't need to register.");
            register = false;
            bundle = loginBundle;
        } else if (!isCancelled()) {
            String appVersion;
            try {
                PackageManager pm = TrackrApp.getAppContext().getPackageManager();
                appVersion = pm.getPackageInfo(TrackrApp.getAppContext().getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException nnfe) {
                if (Log.isLoggable(LOG_TAG, android.util.Log.WARN)) {
                    Log.w(LOG_TAG, "Couldn't find package to get app version for registration.");
                }
                appVersion = "";
            }
            Log.d(LOG_TAG, "User doesn't have an user, will attempt to create.  appVersion: " + appVersion);
            UserTokenResponse response = CrowdClient.createUser(name, email, password, appVersion,
                    LocaleUtil.INSTANCE.getLanguageStringForLocale());
            // A null response leaves the bundle empty, which reads as a failure with no message,
            // so doInBackground shows the generic text.
            if (response != null) {
                int statusCode = response.getResponseCode();
                switch (statusCode) {
                    // On 200 the bundle carries the credentials and the returned token, as a
                    // successful login would.
                    case HttpURLConnection.HTTP_OK:
                        bundle.putBoolean(KEY_SUCCESS, true);
                        bundle.putString(KEY_EMAIL, email);
                        bundle.putString(KEY_PASSWORD, password);
                        bundle.putString(KEY_AUTH_TOKEN, response.getUserToken());
                        break;

                    // 402 adds nothing, so the success flag reads as false and the generic failure
                    // message is used.
                    case 402:
                        break;

                    // 409 gets a specific email-conflict message; other codes fail with no
                    // message, which doInBackground replaces with the generic one.
                    case HttpURLConnection.HTTP_CONFLICT:
                        bundle.putBoolean(KEY_SUCCESS, false);
                        bundle.putString(KEY_FAILURE_MESSAGE, TrackrApp.getAppContext().getResources().getString(R.string.crowd_validation_email_conflict));
                        break;

                    default:
                        bundle.putBoolean(KEY_SUCCESS, false);
                        break;

                }
                Log.d(LOG_TAG, "New user created.");
            }
        } else {
            Log.d(LOG_TAG, "Registration cancelled.");
            bundle.putBoolean(KEY_SUCCESS, false);
            bundle.putString(KEY_FAILURE_MESSAGE, TrackrApp.getAppContext().getResources().getString(R.string.crowd_registration_failed_network));
        }

        return bundle;
    }

    /**
     * Success depends only on a non-empty user token, not on the response code. Failures map to a
     * message by checking, in order, unknown user, wrong password, unknown failure and unverified
     * account; if none holds, the message is left unset.
     */
    private Bundle login(String email, String password) {
        Log.d(LOG_TAG, "login(" + email + ",...)");
        Bundle bundle = new Bundle();

        UserTokenResponse response = CrowdClient.getUserToken(email, password);
        if (!TextUtils.isEmpty(response.getUserToken())) {
            Log.d(LOG_TAG, "User token returned from login");
            bundle.putBoolean(KEY_SUCCESS, true);
            bundle.putString(KEY_AUTH_TOKEN, response.getUserToken());
            bundle.putString(KEY_EMAIL, email);
            bundle.putString(KEY_PASSWORD, password);
        } else {
            bundle.putBoolean(KEY_SUCCESS, false);
            Log.d(LOG_TAG, "No user token returned from login: " + response.getResponseCode() + " isUnknownFailurew" + response.isUnknownFailure());
            if (response.isUnexistingUser()) {
                bundle.putString(KEY_FAILURE_MESSAGE, TrackrApp.getAppContext().getString(R.string.wrong_email));
            } else if (response.isWrongPassword()) {
                bundle.putString(KEY_FAILURE_MESSAGE, TrackrApp.getAppContext().getString(R.string.wrong_password));
            } else if (response.isUnknownFailure()) {
                bundle.putString(KEY_FAILURE_MESSAGE, TrackrApp.getAppContext().getString(R.string.login_failed));
            } else if (response.isNotVerified()) {
                bundle.putString(KEY_FAILURE_MESSAGE, TrackrApp.getAppContext().getString(R.string.crowd_login_not_verified));
            }
            Log.d(LOG_TAG, "No user token returned from login: " + bundle.getString(KEY_FAILURE_MESSAGE));
        }

        return bundle;
    }

    /**
     * Requests a manual, expedited sync of the provider authority for the new account, with one
     * provider-specific extra flag set. It then sets isSyncDone to true when there is no connected
     * network, so waitForSync does not block, and to false otherwise.
     */
    private synchronized void startSync(Account account) {
        final Bundle settingsBundle = new Bundle();
        settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        settingsBundle.putBoolean("com.tallelor.itemtracker.provider.extra.setownersemails", true);
        ContentResolver.requestSync(
                account,
                "com.tallelor.itemtracker.provider.phprovider",
                settingsBundle);
        final ConnectivityManager cm = (ConnectivityManager) TrackrApp.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo ni = (cm != null) ? cm.getActiveNetworkInfo() : null;
        if (ni == null || !ni.isConnected()) {
            // no network means we can't count on the sync completing (or starting).  Just log a message
            // and don't wait for it.
            Log.w(LOG_TAG, "No network connection, so sync will be requested, but we won't wait until it's done.");
            isSyncDone = true;
        } else {
            isSyncDone = false;
        }
    }

    /**
     * wait releases this object's monitor so onSyncDone can run; a single wait is used, so any
     * notify or the timeout ends it.
     */
    private synchronized void waitForSync() {
        if (!isSyncDone) {
            try {
                wait(TIMEOUT);
            } catch (InterruptedException ie) {
                Log.w(LOG_TAG, "Interrupted waiting for sync to complete.");
            }
        }
    }

    /**
     * Called from both receivers; sets the flag and wakes the background thread blocked in
     * waitForSync.
     */
    private synchronized void onSyncDone() {
        isSyncDone = true;
        notifyAll();
    }

    /**
     * Listens for connectivity changes while a request is in progress. A broadcast reporting no
     * connectivity ends any sync wait early, since the sync cannot be expected to finish offline.
     */
    private class NetworkObserver extends BroadcastReceiver {
        boolean isRegistered = false;

        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (intent != null) {
                final String action = intent.getAction();
                if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                    if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
                        LoginOrRegisterTask.this.onSyncDone();
                    }
                }
            }
        }

        /**
         * Synchronized and guarded by isRegistered, so repeated register or unregister calls each
         * touch the global receiver registry at most once.
         */
        synchronized void register() {
            Log.d(LOG_TAG, "registering network observer");
            if (!isRegistered) {
                isRegistered = true;
                TrackrApp.registerGlobalReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            }
        }

        synchronized void unregister() {
            Log.d(LOG_TAG, "unregister network observer");
            if (isRegistered) {
                isRegistered = false;
                TrackrApp.unregisterGlobalReceiver(this);
            }
        }
    }

    /**
     * Receives local progress broadcasts from the sync and drives both the dialog's progress
     * display and the end of the wait.
     */
    private class SyncObserver extends BroadcastReceiver {
        boolean isRegistered = false;

        @Override
        public void onReceive(final Context context, final Intent intent) {
            Log.d(LOG_TAG, "receiver.onReceive(..., " + (intent != null ? intent.getAction() : "null intent)"));
            if (intent != null && intent.getAction() != null) {
                final String action = intent.getAction();
                switch (action) {
                    // A count of 5 sets the progress maximum to 5. A count of 0, or a missing
                    // extra, which defaults to 0, means nothing will load, so the wait ends at
                    // once.
                    case "com.tallelor.itemtrackr.total_num_items":
                        final int numItems = intent.getIntExtra("com.tallelor.itemtrackr.num_items_extra", 0);
                        if (numItems > 0) {
                            if (loadingDialog != null) {
                                loadingDialog.updateProgressMax(numItems);
                            }
                        } else {
                            LoginOrRegisterTask.this.onSyncDone();
                        }
                        break;

                    case "com.tallelor.itemtrackr.loaded_one_item":
                        if (loadingDialog != null) {
                            loadingDialog.updateOne();
                        }
                        break;

                    case "com.tallelor.itemtrackr.done_loading_items":
                        LoginOrRegisterTask.this.onSyncDone();
                        break;

                    default:
                        break;
                }
            }
        }

        /**
         * Same idempotent pattern as NetworkObserver, but it uses the local receiver registry and
         * the three sync actions.
         */
        synchronized void register() {
            Log.d(LOG_TAG, "registering sync observer");
            if (!isRegistered) {
                isRegistered = true;
                final IntentFilter intentFilter = new IntentFilter("com.tallelor.itemtrackr.total_num_items");
                intentFilter.addAction("com.tallelor.itemtrackr.loaded_one_item");
                intentFilter.addAction("com.tallelor.itemtrackr.done_loading_items");
                TrackrApp.registerLocalReceiver(this, intentFilter);
            }
        }

        synchronized void unregister() {
            Log.d(LOG_TAG, "unregister sync observer");
            if (isRegistered) {
                isRegistered = false;
                TrackrApp.unregisterLocalReceiver(this);
            }
        }
    }
}
