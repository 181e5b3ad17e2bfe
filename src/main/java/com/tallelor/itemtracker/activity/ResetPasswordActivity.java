/*
 * Screen where a user resets an account password by entering a temporary passcode and a new
 * password, or asks for the reset email to be sent again. onCreate takes the account name from the
 * intent when the reset extra is present, and otherwise from the current TrackrUser. Each of the
 * two background tasks sits behind a running flag, so repeated taps start at most one of each.
 * onPause cancels any running task, and the task's onCancelled clears its flag. A successful reset
 * stores the account with the new password, opens LaunchActivity and finishes this screen.
 */
package com.tallelor.itemtracker.activity;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.tallelor.common.DaggerAndroid;
import com.tallelor.itemtracker.R;
import com.tallelor.itemtracker.account.PhCrowdAuthenticatorService;
import com.tallelor.itemtracker.crowd.CrowdClient;
import com.tallelor.trackr.TrackrUser;
import com.tallelor.utility.analytics.AnalyticsHelper;

import java.net.HttpURLConnection;

import javax.inject.Inject;

public class ResetPasswordActivity extends AppCompatActivity {
    public static final String LOG_TAG = ResetPasswordActivity.class.getSimpleName();
    public static final String EXTRA_ACCOUNT_NAME = "com.tallelor.itemtracker.activity.loginactivity.extra.accountname";
    public static final String EXTRA_RESET = "com.tallelor.itemtracker.activity.loginactivity.extra.reset";

    @Inject AnalyticsHelper analyticsHelper;

    /**
     * Each run replaces this field with a fresh task, because an AsyncTask instance can be
     * executed only once.
     */
    private ResetPasswordTask resetPasswordTask = new ResetPasswordTask();
    private SendEmailTask sendEmailTask = new SendEmailTask();
    private EditText tempPasswordView;
    private EditText newPasswordView;
    private ProgressBar progressBar;
    private boolean newPasswordShown = false;
    private boolean tempPasswordShown = false;
    private String accountName = null;
    /**
     * These flags are set when a task starts and cleared in its onPostExecute or onCancelled. They
     * are what keeps a second task from starting while one is in flight.
     */
    private boolean passwordResetRunning = false;
    private boolean sendEmailRunning = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Injection runs before super.onCreate, so analyticsHelper is already set for anything
        // that runs later.
        DaggerAndroid.inject(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);
        // The account name is read from the extras only when EXTRA_RESET is present. Otherwise it
        // comes from the stored current user, and stays null if there is none.
        if (getIntent() != null && getIntent().getExtras() != null
                && getIntent().hasExtra(EXTRA_RESET)) {
            accountName = getIntent().getExtras().getString(EXTRA_ACCOUNT_NAME);
        } else {
            TrackrUser user = TrackrUser.getCurrentUser(getApplicationContext());
            if (user!= null) {
                accountName = user.getName();
            }
        }

        tempPasswordView = (EditText) findViewById(R.id.temp_passcode);
        newPasswordView = (EditText)findViewById(R.id.new_password);
        progressBar = (ProgressBar)findViewById(R.id.loading);
        // Toggles between masked and visible text by swapping the password variation while keeping
        // the text class. The link label flips between show and hide to match.
        findViewById(R.id.show_hide_temp_password).setOnClickListener(view -> {
            if (tempPasswordShown) {
                tempPasswordView.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD |
                        InputType.TYPE_CLASS_TEXT);
                TextView showHideTempPasswordView = (TextView) findViewById(R.id.show_hide_temp_password);
                showHideTempPasswordView.setText(getString(R.string.show));
                tempPasswordShown = false;
            } else {
                tempPasswordView.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD |
                        InputType.TYPE_CLASS_TEXT);
                TextView showHideTempPasswordView = (TextView) findViewById(R.id.show_hide_temp_password);
                showHideTempPasswordView.setText(getString(R.string.hide));
                tempPasswordShown = true;
            }
        });

        findViewById(R.id.show_hide_new_password).setOnClickListener(view -> {
            if (newPasswordShown) {
                newPasswordView.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD |
                        InputType.TYPE_CLASS_TEXT);
                TextView showHideNewPasswordView = (TextView) findViewById(R.id.show_hide_new_password);
                showHideNewPasswordView.setText(getString(R.string.show));
                newPasswordShown = false;
            } else {
                newPasswordView.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD |
                        InputType.TYPE_CLASS_TEXT);
                TextView showHideNewPasswordView = (TextView) findViewById(R.id.show_hide_new_password);
                showHideNewPasswordView.setText(getString(R.string.hide));
                newPasswordShown = true;
            }
        });

        findViewById(R.id.reset_password).setOnClickListener(view -> resetPassword());

        // A tap is ignored while a send is already running.
        findViewById(R.id.resend_email).setOnClickListener(view -> {
            if (!sendEmailRunning) {
                sendEmailRunning = true;
                sendEmailTask = new SendEmailTask();
                sendEmailTask.execute();
            }
        });

        // Enter or D-pad center starts a reset only on key down, and the event is consumed; key up
        // and every other key return false so default handling goes on.
        findViewById(R.id.new_password).setOnKeyListener((view, i, keyEvent) -> {
            if(keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                switch (i) {
                    case KeyEvent.KEYCODE_DPAD_CENTER:
                    case KeyEvent.KEYCODE_ENTER:
                        resetPassword();
                        return true;
                    default:
                        break;
                }
            }
            return false;
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // cancel(true) interrupts the background thread. AsyncTask then calls onCancelled instead
        // of onPostExecute, and onCancelled hides the progress bar and clears the running flag.
        if (sendEmailRunning) {
            sendEmailTask.cancel(true);
            sendEmailTask = null;
        }
        if (passwordResetRunning) {
            resetPasswordTask.cancel(true);
            resetPasswordTask = null;
        }
    }

    /**
     * Starts a new ResetPassword Task if there isn't one running.
     */
    private void resetPassword() {
        if (!passwordResetRunning) {
            passwordResetRunning = true;
            resetPasswordTask = new ResetPasswordTask();
            resetPasswordTask.execute();
        }
    }

    private class SendEmailTask extends AsyncTask<String, Void, Integer > {
        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onCancelled() {
            progressBar.setVisibility(View.INVISIBLE);
            sendEmailRunning = false;
        }

        @Override
        protected Integer doInBackground(String... strings) {
            // Starts at -1, which is returned when the task is cancelled or no account name is
            // known. Since -1 is not HTTP_OK, onPostExecute shows the not-sent toast.
            Integer response = -1;
            if (isCancelled()) {
                return response;
            } else {
                if (accountName != null) {
                    response = CrowdClient.lostPassword(accountName);
                }
            }

            return response;
        }

        @Override
        protected void onPostExecute(Integer response) {
            progressBar.setVisibility(View.INVISIBLE);
            if (!isCancelled()) {
                // The Integer is unboxed for comparison with the int constant. Any code other than
                // 200 counts as failure.
                if (response == HttpURLConnection.HTTP_OK) {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.email_sent),
                            Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.email_not_sent),
                            Toast.LENGTH_LONG).show();
                }
            }
            // The flag is cleared whether or not a toast was shown, so the resend link works
            // again.
            sendEmailRunning = false;
            sendEmailTask = null;
        }
    }

    private class ResetPasswordTask extends AsyncTask<String, Void, Bundle> {

        static final String MESSAGE = "ResetPasswordTask.message";
        static final String SUCCESS = "ResetPasswordTask.success";

        private String newPassword;
        private String tempPassword;

        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
            // Both fields are read here on the UI thread, so doInBackground never touches the
            // views.
            newPassword = newPasswordView.getText().toString();
            tempPassword = tempPasswordView.getText().toString();
        }

        @Override
        protected void onCancelled() {
            progressBar.setVisibility(View.INVISIBLE);
            passwordResetRunning = false;
        }

        @Override
        protected Bundle doInBackground(String... strings) {
            Bundle message = new Bundle();
            // The account name is copied once, so the same value goes both to the server call and
            // to the stored account.
            String name = accountName;
            String message1;

            // If the task is cancelled or either field is empty, SUCCESS is left unset and reads
            // false, and MESSAGE asks the user to fill in the missing field.
            if (isCancelled() || "".equals(tempPassword) || "".equals(newPassword)) {
                message.putString(MESSAGE, getString(R.string.missing_field_rest));
                return message;
            }


            // Needs at least four characters: "abcd" (length 4) goes on to the network checks,
            // while "abc" gets the password_must_be_greater message with SUCCESS false.
            if (newPassword.length() > 3) {
                ConnectivityManager connectivityManager
                        = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

                // A missing connectivity service is treated the same as having no active
                // connection.
                if (connectivityManager == null) {
                    message.putString(MESSAGE, getString(R.string.no_network));
                    return message;
                }
                NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
                if (activeNetwork == null || !activeNetwork.isConnected()) {
                    message.putString(MESSAGE, getString(R.string.no_network));
                    return message;
                }

                // Returns a status code that the switch maps to a message; only HTTP_OK counts as
                // success.
                int resetResponse = CrowdClient.resetPassword(name,
                        tempPassword, newPassword);

                switch (resetResponse) {
                    case HttpURLConnection.HTTP_OK:
                        message.putBoolean(SUCCESS, true);
                        // On success the account is stored with the new password while still on
                        // the background thread, before onPostExecute runs.
                        PhCrowdAuthenticatorService.createAndSetCurrentAccount(
                                getApplicationContext(), name, newPassword);
                        message1 = getString(R.string.reset_successful);
                        message.putString(MESSAGE, message1);
                        break;
                    case HttpURLConnection.HTTP_FORBIDDEN:
                        message.putBoolean(SUCCESS, false);
                        message.putString(MESSAGE, getString(R.string.temp_pass_incorrect));
                        break;
                    // A -1 result from the client is shown with the same missing-field message
                    // that the empty-field check uses.
                    case -1:
                        message.putBoolean(SUCCESS, false);
                        message.putString(MESSAGE, getString(R.string.missing_field_rest));
                        break;
                    default:
                        message.putBoolean(SUCCESS, false);
                        message.putString(MESSAGE, getString(R.string.cannot_reset));
                }
            } else {
                message.putBoolean(SUCCESS, false);
                message.putString(MESSAGE, getString(R.string.password_must_be_greater));
            }

            return message;
        }

        @Override
        protected void onPostExecute(Bundle message) {
            if (!isCancelled()) {

                // Bundle.getBoolean returns false when SUCCESS was never put, so the early returns
                // count as failures. On success the event is logged, LaunchActivity is started and
                // this screen finishes; the toast is shown in every non-cancelled case.
                if (message.getBoolean(SUCCESS)) {
                    analyticsHelper.addEvent("Account Settings", "Forgot Password");
                    Intent startMainActivity = new Intent(getApplicationContext(), LaunchActivity.class);
                    startActivity(startMainActivity);
                    finish();
                }

                Toast.makeText(getApplicationContext(), message.getString(MESSAGE),
                        Toast.LENGTH_LONG).show();
            }
            progressBar.setVisibility(View.INVISIBLE);
            // Clearing the flag lets the next button tap or Enter key start a new reset.
            passwordResetRunning = false;
            resetPasswordTask = null;
        }
    }
}
