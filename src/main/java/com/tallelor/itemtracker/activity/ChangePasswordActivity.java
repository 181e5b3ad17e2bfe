/*
 * Lets the signed-in user change their account password from three fields, each with a show/hide
 * toggle. Tapping update first checks the fields locally. It then runs a background task that
 * signs in with the current password to get a user token and sends the new password with that
 * token and the app's version name. The task reports through a Bundle, and onPostExecute judges
 * the outcome only by whether a failure message is present. A message is shown as a toast;
 * otherwise the new password is stored on the user, an analytics event is logged, and the activity
 * finishes. The progress bar is shown on tap and hidden on local rejection or when the task
 * returns.
 */
package com.tallelor.itemtracker.activity;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.tallelor.common.DaggerAndroid;
import com.tallelor.common.Log;
import com.tallelor.itemtracker.R;
import com.tallelor.itemtracker.crowd.CrowdClient;
import com.tallelor.itemtracker.crowd.response.UserTokenResponse;
import com.tallelor.trackr.TrackrUser;
import com.tallelor.utility.analytics.AnalyticsHelper;

import java.net.HttpURLConnection;

import javax.inject.Inject;

public class ChangePasswordActivity extends AppCompatActivity {

    public static final String LOG_TAG = "ChangePasswordActivity";
    private boolean newPasswordShown = false;
    private boolean confirmNewPasswordShown = false;
    private boolean currentPasswordShown = false;
    private EditText currentPasswordView;
    private EditText newPasswordView;
    private EditText confirmNewPasswordView;
    private TextView showHideNewPassword;
    private TextView showHideCurrentPassword;
    private TextView showHideConfirmNewPassword;
    /**
     * Holds this activity for the success toast; failure toasts use the application context
     * instead.
     */
    private Context context;
    private ProgressBar progressBar;

    @Inject
    AnalyticsHelper analyticsHelper;

    private TrackrUser user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Injection runs before super.onCreate, so analyticsHelper is set before any click can
        // reach onPostExecute.
        DaggerAndroid.inject(this);
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_change_password);

        user = TrackrUser.getCurrentUser(getApplicationContext());
        // With no current user the activity finishes before any view is bound or listener set, so
        // none of the handlers below can run.
        if (user == null) {
            Log.w(LOG_TAG, "Null user for " + ChangePasswordActivity.class.getSimpleName());
            finish();
            return;
        }

        currentPasswordView = (EditText) findViewById(R.id.current_password);
        newPasswordView = (EditText) findViewById(R.id.new_password);
        confirmNewPasswordView = (EditText) findViewById(R.id.confirm_new_password);
        showHideNewPassword = (TextView) findViewById(R.id.show_hide_new_password);
        showHideCurrentPassword = (TextView) findViewById(R.id.show_hide_current_password);
        showHideConfirmNewPassword = (TextView) findViewById(R.id.show_hide_confirm_new_password);

        progressBar = (ProgressBar) findViewById(R.id.loading);

        findViewById(R.id.change_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickUpdate();
            }
        });

        // Each toggle flips its field between the password and visible-password variations,
        // keeping TYPE_CLASS_TEXT, and swaps the label between show and hide. The boolean tracks
        // which state is showing.
        showHideCurrentPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (currentPasswordShown) {
                    currentPasswordView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    showHideCurrentPassword.setText(getString(R.string.show));
                    currentPasswordShown = false;
                } else {
                    currentPasswordView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    showHideCurrentPassword.setText(getString(R.string.hide));
                    currentPasswordShown = true;
                }
            }
        });

        showHideNewPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (newPasswordShown) {
                    newPasswordView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    showHideNewPassword.setText(getString(R.string.show));
                    newPasswordShown = false;
                } else {
                    newPasswordView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    showHideNewPassword.setText(getString(R.string.hide));
                    newPasswordShown = true;
                }
            }
        });

        showHideConfirmNewPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (confirmNewPasswordShown) {
                    confirmNewPasswordView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    showHideConfirmNewPassword.setText(getString(R.string.show));
                    confirmNewPasswordShown = false;
                } else {
                    confirmNewPasswordView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    showHideConfirmNewPassword.setText(getString(R.string.hide));
                    confirmNewPasswordShown = true;
                }
            }
        });
    }

    private void onClickUpdate() {
        progressBar.setVisibility(View.VISIBLE);

        // Both validators run before the && test, so an empty current password and a bad new
        // password are flagged together in one tap.
        boolean currentPasswordValidated = validatePassword(currentPasswordView.getText());
        boolean newPasswordValidated = validateNewPassword(newPasswordView.getText(), confirmNewPasswordView.getText());

        if (currentPasswordValidated && newPasswordValidated) {
            // Parameter order is name, current password, new password; doInBackground reads them
            // by index 0, 1, 2.
            new ChangePasswordTask().execute(user.getName(), currentPasswordView.getText().toString(), newPasswordView.getText().toString());
        } else {
            // Reached on any local rejection, including a confirmation mismatch, and no request is
            // made.
            progressBar.setVisibility(View.INVISIBLE);
            if (Log.isLoggable(LOG_TAG, android.util.Log.WARN)) Log.w(LOG_TAG, "A password field is empty");
        }
    }

    private boolean validatePassword(Editable password) {
        if (TextUtils.isEmpty(password)) {
            currentPasswordView.setError(getResources().getString(R.string.error_no_password));
            return false;
        }
        return true;
    }

    /**
     * Checks run in order and stop at the first failure, which puts an error on one field. For
     * example, new "abcd" with confirm "abce" passes both emptiness checks and fails the match on
     * the confirm field.
     */
    private boolean validateNewPassword(Editable newPassword, Editable confirmNewPassword) {
        if (TextUtils.isEmpty(newPassword)) {
            newPasswordView.setError(getResources().getString(R.string.error_no_password));
            return false;
        }

        if (TextUtils.isEmpty(confirmNewPassword)) {
            confirmNewPasswordView.setError(getResources().getString(R.string.error_no_confirm_password));
            return false;
        }

        if (!TextUtils.equals(newPassword, confirmNewPassword)) {
            confirmNewPasswordView.setError(getResources().getString(R.string.error_password_dont_match));
            return false;
        }

        return true;
    }

    /**
     * Only the locally held password is updated, and only when the user has a name. Called after
     * the server has accepted the change.
     */
    private void updatePassword(String newPassword) {
        if (user.getName() != null) {
            user.setPassword(this, newPassword);
        } else {
            Log.w(LOG_TAG, "null user in updatePasswordAndFinish");
        }
    }

    /**
     * Bundle keys shared by doInBackground and onPostExecute. KEY_SUCCESS is written but
     * onPostExecute does not read it.
     */
    private interface ChangePasswordResult {
        String KEY_SUCCESS = "ChangePasswordResult.success";
        String KEY_FAILURE_MESSAGE = "ChangePasswordResult.failure";
        String KEY_NEW_PASSWORD = "ChangePasswordResult.newpassword";
    }

    private class ChangePasswordTask extends AsyncTask<String, Void, Bundle> {
        private String email;
        private String currentPassword;
        private String newPassword;

        @Override
        protected Bundle doInBackground(String... params) {

            Bundle result = new Bundle();
            // A cancelled task returns an empty Bundle; AsyncTask hands a cancelled task's result
            // to onCancelled rather than onPostExecute.
            if (isCancelled()) {
                return result;
            }

            email = params[0];
            currentPassword = params[1];
            newPassword = params[2];
            if (currentPassword == null || newPassword == null) {
                result.putString(ChangePasswordResult.KEY_FAILURE_MESSAGE, getString(R.string.blank_pass_fields));
                return result;
            }

            // New passwords of three characters or fewer are rejected before any network use:
            // "abc" fails, "abcd" passes.
            if (newPassword.length() <= 3) {
                result.putBoolean(ChangePasswordResult.KEY_SUCCESS, false);
                result.putString(ChangePasswordResult.KEY_FAILURE_MESSAGE, getString(R.string.password_must_be_greater));
                return result;
            }

            boolean isConnected;
            // Connectivity is checked before both server calls. No active network, or one not
            // connected, gives the network-specific failure message.
            ConnectivityManager connMgr = (ConnectivityManager)
                    getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
            isConnected = (networkInfo != null && networkInfo.isConnected());

            if (!isConnected) {
                result.putBoolean(ChangePasswordResult.KEY_SUCCESS, false);
                result.putString(ChangePasswordResult.KEY_FAILURE_MESSAGE, getString(R.string.crowd_changing_password_failed_network));
                return result;
            }

            // Requesting a token with the current password is what verifies it. An empty token
            // means sign-in failed, and the response flags are checked in this order to choose the
            // message; unknown failure and the final fallback share the same text.
            UserTokenResponse userTokenResponse = CrowdClient.getUserToken(email, currentPassword);
            String userToken = userTokenResponse.getUserToken();
            if (TextUtils.isEmpty(userToken)) {
                result.putBoolean(ChangePasswordResult.KEY_SUCCESS, false);
                if (userTokenResponse.isUnexistingUser()) {
                    result.putString(ChangePasswordResult.KEY_FAILURE_MESSAGE, getString(R.string.crowd_login_no_user));
                } else if (userTokenResponse.isWrongPassword()) {
                    result.putString(ChangePasswordResult.KEY_FAILURE_MESSAGE, getString(R.string.crowd_login_wrong_password));
                } else if (userTokenResponse.isUnknownFailure()) {
                    result.putString(ChangePasswordResult.KEY_FAILURE_MESSAGE, getString(R.string.crowd_login_failed));
                } else if (userTokenResponse.isNotVerified()) {
                    result.putString(ChangePasswordResult.KEY_FAILURE_MESSAGE, getString(R.string.crowd_login_not_verified));
                } else {
                    result.putString(ChangePasswordResult.KEY_FAILURE_MESSAGE, getString(R.string.crowd_login_failed));
                }

                return result;
            }

            // The version name, not the numeric version code, is sent despite the variable name.
            // It is null when no package manager is available.
            String versionCode = null;
            try {
                versionCode = getPackageManager() != null
                        ? getPackageManager().getPackageInfo(getPackageName(), 0).versionName : null;

                int responseCode = CrowdClient.updateUserPassword(email, newPassword, userToken, versionCode);

                // Only HTTP 200 returns the new password and no failure message, which is the one
                // path onPostExecute treats as success. A 401 reuses the wrong-password text, and
                // any other code gets a generic message and is logged.
                switch (responseCode) {
                    case HttpURLConnection.HTTP_OK:
                        result.putBoolean(ChangePasswordResult.KEY_SUCCESS, true);
                        result.putString(ChangePasswordResult.KEY_NEW_PASSWORD, newPassword);
                        break;
                    case HttpURLConnection.HTTP_UNAUTHORIZED:
                        result.putBoolean(ChangePasswordResult.KEY_SUCCESS, false);
                        result.putString(ChangePasswordResult.KEY_FAILURE_MESSAGE, getString(R.string.crowd_login_wrong_password));
                        break;
                    default:
                        result.putBoolean(ChangePasswordResult.KEY_SUCCESS, false);
                        result.putString(ChangePasswordResult.KEY_FAILURE_MESSAGE, getString(R.string.crowd_changing_password_failed));
                        if (Log.isLoggable(LOG_TAG, android.util.Log.WARN)) {
                            Log.w(LOG_TAG, "Failed to update user password, response code: " + responseCode);
                        }
                }
            } catch (PackageManager.NameNotFoundException e) {
                Log.w(LOG_TAG, "Failed to get package info for current version", e);
                result.putString(ChangePasswordResult.KEY_FAILURE_MESSAGE, getString(R.string.could_not_find_package_info));
            }

            return result;
        }

        @Override
        protected void onPostExecute(Bundle result) {
            progressBar.setVisibility(View.INVISIBLE);
            // Any non-empty failure message keeps the activity open so the user can edit the
            // fields and retry.
            if (!TextUtils.isEmpty(result.getString(ChangePasswordResult.KEY_FAILURE_MESSAGE))) {
                Toast.makeText(getApplicationContext(), result.getString(ChangePasswordResult.KEY_FAILURE_MESSAGE), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(context, getResources().getString(R.string.password_changed), Toast.LENGTH_LONG).show();
                // The local password is stored before finish so the user object holds the new
                // password once this screen closes.
                updatePassword(result.getString(ChangePasswordResult.KEY_NEW_PASSWORD));
                analyticsHelper.addEvent("Account Settings", "Change Password");
                finish();
            }
        }
    }
}
