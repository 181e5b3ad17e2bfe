/*
 * Account settings screen that shows the current user's alert statistics, holds switches for
 * ring-always, vibrate and shake-to-send-feedback, and offers notification, password, group and
 * sign-out actions. onCreate injects dependencies and inflates the layout. onStart registers a
 * local receiver for ACTION_UPDATE_UI and binds the service client, and onStop undoes both and
 * cancels any running sign-out. Each onResume, and each ACTION_UPDATE_UI broadcast, re-reads the
 * user; a missing user sends the screen to login. Sign-out goes through one or two confirmation
 * dialogs and then runs a LocalSignOutTask, whose outcome either closes the activity or shows a
 * toast.
 */
package com.tallelor.itemtracker.activity;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.jaredrummler.android.device.DeviceName;
import com.tallelor.common.ApiLevelHelper;
import com.tallelor.common.DaggerAndroid;
import com.tallelor.common.IntentChecker;
import com.tallelor.common.Log;
import com.tallelor.common.TrackrApp;
import com.tallelor.itemtracker.R;
import com.tallelor.itemtracker.activity.family.ManageGroupsActivity;
import com.tallelor.itemtracker.activity.login.AccountLoginActivity;
import com.tallelor.itemtracker.activity.login.SignOutTask;
import com.tallelor.itemtracker.databinding.ActivityAccountSettingsBinding;
import com.tallelor.itemtracker.dialog.TrackRAlertDialog;
import com.tallelor.itemtracker.dialog.TrackRPermissionsAlertDialog;
import com.tallelor.itemtracker.provider.PhSyncService;
import com.tallelor.trackr.TrackrServiceClient;
import com.tallelor.trackr.TrackrUser;
import com.tallelor.trackr.data.preferences.AlexaRegistrationPreference;
import com.tallelor.trackr.data.preferences.GCMRegistrationPreference;
import com.tallelor.trackr.data.preferences.ShakeToSendFeedbackPreference;
import com.tallelor.trackr.data.preferences.SoundModeAlertPreference;
import com.tallelor.utility.EventRegistrar;
import com.tallelor.utility.analytics.AnalyticsHelper;
import com.tallelor.utility.annotations.OnClick;

import javax.inject.Inject;

public class AccountSettingsActivity extends AppCompatActivity {

    /**
     * Broadcasts with this action make the receiver refresh the statistics shown on this screen.
     */
    public static final String ACTION_UPDATE_UI = "com.tallelor.itemtracker.accountsettings.update_ui";
    public static final String LOG_TAG = "SettingsAct";

    /**
     * Set by the inject adapter, which assigns these fields directly, so they must not be private.
     */
    @Inject AnalyticsHelper analyticsHelper;
    @Inject AlexaRegistrationPreference alexaRegistrationPreference;
    @Inject SoundModeAlertPreference soundModePreferences;
    @Inject GCMRegistrationPreference gcmRegistration;
    @Inject ShakeToSendFeedbackPreference shakeToSendFeedbackPreference;
    /**
     * Created once per activity instance in the constructor, bound in onStart and unbound in
     * onStop.
     */
    private TrackrServiceClient trackrServiceClient;
    private UpdateAccountSettingsUIReceiver updateAccountSettingsUIReceiver;

    /**
     * Null until onCreate sets the content view; verifyCurrentUser and verifyNotificationPolicies
     * dereference it, so they rely on onCreate having run.
     */
    ActivityAccountSettingsBinding b;

    public AccountSettingsActivity() {
        updateAccountSettingsUIReceiver = new UpdateAccountSettingsUIReceiver();
        trackrServiceClient = new TrackrServiceClient();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Injection runs before super.onCreate so the injected fields are set before any later
        // step of creation reads them.
        DaggerAndroid.inject(this);
        super.onCreate(savedInstanceState);

        b = DataBindingUtil.setContentView(this, R.layout.activity_account_settings);
        EventRegistrar.register(this);
        // The layout may lack a toolbar, so the action bar is set up only when one is present.
        if (b.toolbarAccountSettings != null) {
            setSupportActionBar(b.toolbarAccountSettings);

            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setDisplayShowHomeEnabled(true);
            }
        }

        Resources res = getResources();
        // Joins two strings with a single space, so the label reads the enable word followed by
        // the dialog title.
        String shakyText = res.getString(R.string.enable) + " " + res.getString(R.string.shaky_dialog_title);
        b.shakeToSendFeedbackText.setText(shakyText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with the unregister in onStop, so UI updates are received only while the activity
        // is started.
        TrackrApp.registerLocalReceiver(updateAccountSettingsUIReceiver, new IntentFilter(ACTION_UPDATE_UI));
        trackrServiceClient.bind(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume so the counters and switches pick up changes made on other screens
        // or in system settings.
        verifyCurrentUser();
        verifyNotificationPolicies();

        // Sync as soon as we return to this activity
        PhSyncService.syncImmediately(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        // Cancelling the task here stops its onPostExecute from finishing the activity or showing
        // a toast after it has stopped; clearing the field lets a later sign-out start fresh.
        if (localSignOutTask != null) {
            Log.d(LOG_TAG, "onDestroy(): cancelling local signing out task");
            localSignOutTask.cancel(true);
            localSignOutTask = null;
        }

        TrackrApp.unregisterLocalReceiver(updateAccountSettingsUIReceiver);
        trackrServiceClient.unbind(this);
        super.onStop();
    }

    /**
     * Current user is cleaned out after signing out there could be a state when user is null
     * run a check
     */
    private void verifyCurrentUser() {

        // After sign-out the stored user is cleared, so a null here means there is no signed-in
        // account to show.
        TrackrUser user = TrackrUser.getCurrentUser(getApplicationContext());
        if (user == null) {
            // go back to login screen
            Intent intent = new Intent(AccountSettingsActivity.this, AccountLoginActivity.class);
            // The login activity receives the enum constant's name as a string to select which
            // screen to open.
            intent.putExtra("login_screen", AccountLoginActivity.AccountScreens.LOGIN.name());
            startActivity(intent);
            // Finishing removes this screen from the back stack, so Back cannot return to settings
            // without a user.
            finish();
        } else {
            // Each count is shown as a plain decimal string, for example 3 becomes "3".
            b.phoneRings.setText(Integer.toString(user.getPhoneAlertCount(this)));
            b.deviceRings.setText(Integer.toString(user.getDeviceAlertCount(this)));
            b.separationAlerts.setText(Integer.toString(user.getSeparationAlertCount(this)));
            b.crowdTracked.setText(Integer.toString(user.getCrowdTrackedCount(this)));

            //force labels (locale)
            b.phoneRingsLabel.setText(getResources().getString(R.string.phone_statistic_label_1));
            b.deviceRingsLabel.setText(getResources().getString(R.string.phone_statistic_label_2));

        }
    }

    private void requestPushNotificationsPermissions() {
        // Any dialog already shown under the same tag is removed in this transaction, so repeated
        // taps replace the dialog rather than stacking copies.
        FragmentTransaction df = getSupportFragmentManager().beginTransaction();
        Fragment frag =
            getSupportFragmentManager().findFragmentByTag(LaunchActivity.Companion.getNOTIFICATION_PERMISSIONS_TAG());
        if (frag != null) {
            df.remove(frag);
        }
        df.addToBackStack(null);
        TrackRPermissionsAlertDialog alertDialog = new TrackRPermissionsAlertDialog();
        alertDialog.setTitle(getString(R.string.permissions_request_push_notifications));
        alertDialog.setMessage(getString(R.string.permission_request_notification_message));
        // Not dismissible, so the user has to choose one of the two buttons.
        alertDialog.setNotDismissible();
        alertDialog.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only the stored preference changes here; this code makes no system permission
                // request.
                gcmRegistration.setIsNotificationsEnabled(true);
            }
        });
        alertDialog.setNegativeButton(getString(android.R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                gcmRegistration.setIsNotificationsEnabled(false);
            }
        });
        alertDialog.show(df, LaunchActivity.Companion.getNOTIFICATION_PERMISSIONS_TAG());
    }

    @OnClick(R.id.btn_change_notification_settings)
    public void onChangeNotifications(View v) {
        requestPushNotificationsPermissions();
    }


    @OnClick(R.id.btnChangePassword)
    public void onClickChangePasswordButton(View v) {
        Intent changePasswordIntent = new Intent(this.getApplicationContext(), ChangePasswordActivity.class);
        startActivity(changePasswordIntent);
    }

    @OnClick(R.id.settings_groups)
    public void onClickGroups(View v) {
        Intent manageGroupsIntent = new Intent(this.getApplicationContext(), ManageGroupsActivity.class);
        startActivity(manageGroupsIntent);
    }

    @OnClick(R.id.signOut)
    public void onClickSignOut(View v) {
        TrackRAlertDialog alertDialog = new TrackRAlertDialog();
        alertDialog.setTitle(getString(R.string.sign_out));
        alertDialog.setMessage(getString(R.string.sign_out_message));
        // After the first confirmation, an account registered with Alexa gets a second warning
        // dialog; otherwise sign-out starts at once.
        alertDialog.setPositiveButton(getString(android.R.string.yes), (dialog, which) -> {
            dialog.dismiss();
            if (alexaRegistrationPreference.isRegistered()) {
                onConfirmSignOutAlexa();
            } else {
                onConfirmSignOut();
            }
        });
        alertDialog.setNegativeButton(getString(android.R.string.cancel), (dialog, which) -> { dialog.dismiss(); });

        alertDialog.show(getSupportFragmentManager(), null);
    }

    /**
     * Reached only from the first sign-out dialog when Alexa is registered; only its positive
     * button continues to onConfirmSignOut.
     */
    public void onConfirmSignOutAlexa() {
        //this is only called from a double dialog!
        TrackRAlertDialog alertDialog = new TrackRAlertDialog();
        alertDialog.setTitle(getString(R.string.sign_out));
        alertDialog.setMessage(getString(R.string.signing_out_alexa_warning));
        alertDialog.setPositiveButton(getString(android.R.string.yes), (dialog, which) -> {
            dialog.dismiss();
            onConfirmSignOut();
        });
        alertDialog.setNegativeButton(getString(android.R.string.cancel), (dialog, which) -> { dialog.dismiss(); });

        alertDialog.show(getSupportFragmentManager(), null);
    }

    /**
     * The switch state starts false and is set per API level. On M and later it mirrors whether
     * the system has granted notification policy access, and that result overwrites the stored
     * preference. On Lollipop it comes from the stored preference, and the row is hidden on a
     * Galaxy S5. On KitKat the row is hidden and the switch stays off. Below KitKat no branch
     * matches, so the row stays visible and unchecked.
     */
    private void verifyNotificationPolicies() {
        boolean isAlwaysRingPhoneAlertEnabled = false;
        String deviceName = DeviceName.getDeviceName();

        // alwaysRing
        if (ApiLevelHelper.isAtLeast(Build.VERSION_CODES.M)) {
            NotificationManager nManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nManager.isNotificationPolicyAccessGranted()) {
                // apps does have permission, overwrite pref
                soundModePreferences.setIsAlwaysRingPhoneAlert(true);
                isAlwaysRingPhoneAlertEnabled = true;
            } else {
                // App does not have permission, overwrite pref
                soundModePreferences.setIsAlwaysRingPhoneAlert(false);
            }
        } else if (ApiLevelHelper.isAtLeast(Build.VERSION_CODES.LOLLIPOP)) {
                if(deviceName.equals("Galaxy S5")) {
                    b.ringAlwaysContainer.setVisibility(View.GONE);
                    b.notificationSeparatorView1.setVisibility(View.GONE);
                }
                // lollipop setting
                isAlwaysRingPhoneAlertEnabled = soundModePreferences.isAlwaysRingPhoneAlert();
        } else if (ApiLevelHelper.isAtLeast(Build.VERSION_CODES.KITKAT)) {
            // no setting for this feature
            b.ringAlwaysContainer.setVisibility(View.GONE);
            b.notificationSeparatorView1.setVisibility(View.GONE);
        }
        // The listener is removed before setChecked so the programmatic update does not fire
        // onRingAlwaysSwitchToggled, which on M and later would open system settings.
        b.ringAlwaysSwitch.setOnCheckedChangeListener(null);
        b.ringAlwaysSwitch.setChecked(isAlwaysRingPhoneAlertEnabled);
        b.ringAlwaysSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                onRingAlwaysSwitchToggled(isChecked);
            }
        });

        // vibrateMode
        boolean isVibrateModePhoneAlertEnabled = soundModePreferences.isVibratePhoneModeEnabled();
        // Same detach, set, reattach order as above, so restoring the stored value does not write
        // it back.
        b.vibrateModeSwitch.setOnCheckedChangeListener(null);
        b.vibrateModeSwitch.setChecked(isVibrateModePhoneAlertEnabled);
        b.vibrateModeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                onVibrateModeSwitchToggled(isChecked);
            }
        });

        // shakeToSendFeedback
        boolean isShakeToSendFeedbackEnabled = shakeToSendFeedbackPreference.isEnabled();
        // Again detached first so that setting the saved value does not call the toggle handler.
        b.shakeToSendFeedbackModeSwitch.setOnCheckedChangeListener(null);
        b.shakeToSendFeedbackModeSwitch.setChecked(isShakeToSendFeedbackEnabled);
        b.shakeToSendFeedbackModeSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            onShakeToSendFeedbackSwitchToggled(isChecked);
        });
    }

    public void onRingAlwaysSwitchToggled(boolean isChecked) {
        // On M and later the toggle stores nothing; it opens the system access screen, and the
        // switch is brought back in line with the granted state by verifyNotificationPolicies on
        // the next resume.
        if (ApiLevelHelper.isAtLeast(Build.VERSION_CODES.M)) {
            // no setting to pref for this feature, it is controlled by the system
            if (IntentChecker.isIntentAvailable(this, Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS)) {
                Intent dndPolicyAccess = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
                if (dndPolicyAccess.resolveActivity(getApplicationContext().getPackageManager()) != null) {
                    startActivity(dndPolicyAccess);
                } else {
                    Log.w(LOG_TAG, "Do not disturb settings not found");
                    Toast.makeText(getApplicationContext(), R.string.setting_unavailable, Toast.LENGTH_LONG).show();
                }
            }
        } else {
            // this setting is implemented on Lollipop, set pref
            soundModePreferences.setIsAlwaysRingPhoneAlert(isChecked);
        }
    }

    /**
     * Stores the switch state as is: checked saves true, unchecked saves false.
     */
    public void onVibrateModeSwitchToggled(boolean isChecked) {
        if (isChecked) {
            soundModePreferences.setVibratePhoneMode(true);
        } else {
            soundModePreferences.setVibratePhoneMode(false);
        }
    }

    /**
     * Stores the switch state directly in the shake-to-send-feedback preference.
     */
    public void onShakeToSendFeedbackSwitchToggled(boolean isChecked) {
        if (isChecked) {
            shakeToSendFeedbackPreference.setEnabled(true);
        } else {
            shakeToSendFeedbackPreference.setEnabled(false);
        }
    }

    void onConfirmSignOut() {


        Log.d(LOG_TAG, "onConfirmSignOut");
        // Any earlier task is cancelled first, so at most one sign-out task is held by this
        // activity at a time.
        if (localSignOutTask != null) {
            Log.d(LOG_TAG, "onDestroy(): cancelling local sing out task");
            localSignOutTask.cancel(true);
            localSignOutTask = null;
        }

        // Both trailing flags are true, requesting that the user be disconnected from the device
        // and that tracking of all items be stopped.
        localSignOutTask = new LocalSignOutTask(LOG_TAG, getApplicationContext(), trackrServiceClient, analyticsHelper, alexaRegistrationPreference, true, true);
        localSignOutTask.execute();
    }

    /**
     * Holds the running sign-out task, or null when none is running; onStop and onConfirmSignOut
     * cancel it and clear it.
     */
    private LocalSignOutTask localSignOutTask;

    /**
     * Inner class so onPostExecute can finish this activity or show a toast in it.
     */
    private class LocalSignOutTask extends SignOutTask {

        LocalSignOutTask(String LOG_TAG, Context context, TrackrServiceClient trackrServiceClient, AnalyticsHelper analyticsHelper, AlexaRegistrationPreference alexaRegistrationPreference, boolean shouldDisconnectTrackrUserFromDevice, boolean shouldRequestStopTrackingAllItems) {
            super(LOG_TAG, context, trackrServiceClient, analyticsHelper, alexaRegistrationPreference, shouldDisconnectTrackrUserFromDevice, shouldRequestStopTrackingAllItems);
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            // The superclass runs first; if the task was cancelled, for example from onStop, the
            // activity's UI is left alone.
            super.onPostExecute(result);

            if (isCancelled())
                return;

            // True closes the settings screen; false keeps it open and shows a short failure
            // toast.
            if (result) {
                AccountSettingsActivity.this.finish();
            } else {
                Toast.makeText(AccountSettingsActivity.this, getString(R.string.failed_to_sign_out), Toast.LENGTH_SHORT)
                        .show();
            }
        }
    }

    /**
     * Registered through TrackrApp in onStart with a filter for ACTION_UPDATE_UI; the action is
     * checked again before acting.
     */
    class UpdateAccountSettingsUIReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (ACTION_UPDATE_UI.equals(intent.getAction())) {
                Log.i(LOG_TAG, "AccountSettings values updated");
                // Re-reading the user refreshes the counters, or redirects to login if the user
                // has been cleared in the meantime.
                verifyCurrentUser();
            }
        }
    }
}
