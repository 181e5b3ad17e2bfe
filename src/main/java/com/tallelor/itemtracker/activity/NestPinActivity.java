/*
 * Takes a Nest PIN, trades it for an access token off the UI thread, and stores the token on the
 * Nest account. Authorize checks that the field is non-empty, then runs GetAccessCodeTask with the
 * text. A 200 response stores the token through AccountManager, sets RESULT_OK and opens
 * NestSettingsActivity. Any other code shows a toast. A null result only hides the spinner.
 */
package com.tallelor.itemtracker.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.tallelor.itemtracker.R;
import com.tallelor.itemtracker.account.NestAuthenticatorService;
import com.tallelor.itemtracker.nest.NestServicesClient;

public class NestPinActivity extends AppCompatActivity {

    private Button authorize;
    private EditText pin;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nest_pin);

        authorize = (Button)findViewById(R.id.authorize);
        pin = (EditText)findViewById(R.id.pin);

        authorize.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickAuthorize();
            }
        });
    }

    private void onClickAuthorize() {
        // Validate the form.
        if(validateForm()) {
            GetAccessCodeTask task = new GetAccessCodeTask();
            task.execute(pin.getText().toString());
        }
    }

    /**
     * Returns false and shows an error on the field when it is empty; otherwise clears any earlier
     * error and returns true.
     */
    private boolean validateForm() {
        boolean validates = false;
        if(TextUtils.isEmpty(pin.getText())) {
            pin.setError(getString(R.string.please_enter_pin));
        } else {
            validates = true;
            pin.setError(null);
        }

        return validates;
    }

    /**
     * Shows the spinner while NestServicesClient.getAccessToken runs in the background, then
     * handles the response on the UI thread. The pin field keeps the submitted value so
     * onPostExecute can derive the account from it.
     */
    private class GetAccessCodeTask extends AsyncTask<String, Void, NestServicesClient.AccessTokenResult> {

        private ProgressBar progressBar;
        private String pin;

        public GetAccessCodeTask() {
            // The spinner is looked up when the task is built, so the task must be created after
            // setContentView.
            progressBar = (ProgressBar)findViewById(R.id.loading);
        }

        @Override
        protected void onPreExecute() {
            if (!isCancelled()) {
                progressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected NestServicesClient.AccessTokenResult doInBackground(String... params) {
            NestServicesClient.AccessTokenResult accessToken = null;
            // If cancelled before starting, no request is made and the result is null.
            if (!isCancelled()) {
                //Get Access Code
                pin = params[0];
                accessToken = NestServicesClient.getAccessToken(pin);
            }
            return accessToken;
        }

        @Override
        protected void onPostExecute(NestServicesClient.AccessTokenResult result) {
            if (!isCancelled()) {
                if (result != null) {
                    switch (result.responseCode) {
                        case 200: //Success
                            // The account is derived from the submitted PIN, and the token is
                            // stored under the fixed token-type string below. If AccountManager is
                            // null, the token is not stored, but the flow still continues.
                            Account account = NestAuthenticatorService.getNestAccount(pin);
                            AccountManager am = AccountManager.get(NestPinActivity.this);
                            if (am != null) {
                                am.setAuthToken(account,
                                        "nest.phone-halo.com",
                                        result.accessToken);
                            }

                            Intent returnIntent = new Intent();
                            // The result only reaches a caller that started this screen for a
                            // result; NestSettingsActivity opens in either case.
                            setResult(Activity.RESULT_OK, returnIntent);
                            startActivity(new Intent(NestPinActivity.this, NestSettingsActivity.class));
                            finish();
                            break;
                        default:
                            Toast.makeText(getApplicationContext(), getString(R.string.pin_incorrect), Toast.LENGTH_LONG).show();
                            break;
                    }
                }
            }
            // Runs on every path through onPostExecute, including a null result or a non-200 code.
            progressBar.setVisibility(View.INVISIBLE);
        }
    }
}
