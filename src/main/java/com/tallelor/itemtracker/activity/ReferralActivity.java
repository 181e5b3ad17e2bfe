/*
 * Takes an email address, requests a referral code for it in the background, then shows the
 * returned referral link with a share button. Pressing Done on the keyboard or tapping the join
 * button validates the address, shows a spinner and starts ReferralTask. onPostExecute hides the
 * spinner. On success it stores the code in refCode and swaps the email form for the referral
 * layout. On failure it shows a toast that depends on network state. The share handler reads
 * refCode, and a separate button opens the home page with a campaign parameter added.
 */
package com.tallelor.itemtracker.activity;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tallelor.itemtracker.ItemtrackerApplication;
import com.tallelor.itemtracker.R;
import com.tallelor.itemtracker.connections.ReferralCodeClient;
import com.tallelor.utility.analytics.AnalyticsHelper;
import com.tallelor.common.DaggerAndroid;

import javax.inject.Inject;

public class ReferralActivity extends AppCompatActivity {
    /**
     * The application's home URI with a utm_campaign query parameter added; the buy button opens
     * it.
     */
    public static final Uri URI_TRACKR_HOME = ItemtrackerApplication.URI_TRACKR_HOME.buildUpon()
                              .appendQueryParameter("utm_campaign",
                              "button_launch_screen")
                              .build();
    private EditText email;
    /**
     * Set only in onPostExecute when the request succeeds; the share handler builds its message
     * from its referralLink.
     */
    private ReferralCodeClient.ReferralCode refCode;

    @Inject
    AnalyticsHelper analyticsHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        DaggerAndroid.inject(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_referral);
        final Button noDeviceJoinButton = (Button) findViewById(R.id.no_device_join_button);
        email = (EditText) findViewById(R.id.no_device_email);
        email.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done on the keyboard goes through the join button's click, so the same
                // validation applies; other actions are left to the default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    noDeviceJoinButton.performClick();
                    return true;
                }
                return false;
            }
        });
        noDeviceJoinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (validateEmail()) {
                    // The spinner shown here is hidden again in onPostExecute, whatever the
                    // result.
                    findViewById(R.id.loading).setVisibility(View.VISIBLE);
                    // Hides the keyboard so it doesn't cover the spinner or the result.
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(email.getWindowToken(), 0);
                    // The request runs off the main thread; only the trimmed-free raw text of the
                    // field is passed.
                    new ReferralTask().execute(email.getText().toString());
                }
            }
        });

        findViewById(R.id.share_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                analyticsHelper.addEvent("Referral Page", "Share");
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                // The message is the shared text, a space, then the referral link.
                String shareBody = getResources().getString(R.string.share_content) + " " + refCode.referralLink;
                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_subject));
                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.share_via)));
            }
        });

        findViewById(R.id.buy_one_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Intent.ACTION_VIEW, URI_TRACKR_HOME));
                analyticsHelper.addEvent("Order More Devices",
                        "Referral Screen");
            }
        });
    }

    private boolean validateEmail() {
        // True only when the field is non-empty and matches the standard email pattern. For
        // example, an empty field fails the first check and gets the error.
        boolean ok = false;
        if (!TextUtils.isEmpty(email.getText())) {
            if (Patterns.EMAIL_ADDRESS.matcher(email.getText()).matches()) {
                ok = true;
            }
        }
        if (!ok) {
            email.setError(getString(R.string.error_no_email));
        }
        return ok;
    }

    private class ReferralTask extends AsyncTask<String, Void, ReferralCodeClient.ReferralCode> {

        @Override
        protected ReferralCodeClient.ReferralCode doInBackground(String... params) {
            // The only parameter is the email passed by the join button.
            String email = params[0];
            ReferralCodeClient.ReferralCode referralCode = ReferralCodeClient.requestReferralCode(email);
            return referralCode;
        }

        @Override
        protected void onPostExecute(ReferralCodeClient.ReferralCode referralCode) {
            findViewById(R.id.loading).setVisibility(View.INVISIBLE);

            // Connectivity is checked after the request returns, only to choose which failure
            // message to show.
            boolean isConnected = false;

            ConnectivityManager cm =
                    (ConnectivityManager) getSystemService (Context.CONNECTIVITY_SERVICE);

            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if (activeNetwork != null && activeNetwork.isConnectedOrConnecting()) {
                isConnected = true;
            }

            // A null code and a code that reports failure are both treated as failure.
            if (referralCode != null && referralCode.isSuccess()) {
                analyticsHelper.addEvent("Referral Page", "Email",
                        "Success");
                refCode = referralCode;
                LinearLayout referralLayout = (LinearLayout) findViewById(R.id.show_referral_layout);
                findViewById(R.id.enter_referral_email_layout).setVisibility(View.GONE);
                referralLayout.setVisibility(View.VISIBLE);
                TextView friendsURL = (TextView) findViewById(R.id.referral_link);
                friendsURL.setText(referralCode.referralLink);
            } else {
                analyticsHelper.addEvent("Referral Page", "Email",
                        "Failed");
                if (!isConnected) {
                    Toast.makeText(ReferralActivity.this, R.string.no_network, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(ReferralActivity.this, R.string.unknown_error, Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}
