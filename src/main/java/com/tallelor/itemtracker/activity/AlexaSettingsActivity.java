/*
 * Lets a user remove a paired Alexa device. The remove button opens a confirmation dialog, and
 * confirming starts RemoveAlexaTask, which fetches the instance-ID token and asks CrowdClient to
 * reset the Alexa ID for it. A 200 clears the stored PIN, logs a disconnect event and finishes the
 * activity; any other code shows a generic error. Pausing the activity cancels the running task,
 * and onCancelled still records a removal the server already accepted.
 */
package com.tallelor.itemtracker.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.gms.iid.InstanceID;
import com.tallelor.common.DaggerAndroid;
import com.tallelor.common.Log;
import com.tallelor.itemtracker.ItemtrackerApplication;
import com.tallelor.itemtracker.R;
import com.tallelor.itemtracker.crowd.CrowdClient;
import com.tallelor.itemtracker.dialog.TrackRAlertDialog;
import com.tallelor.itemtracker.utility.ViewFadeDrawable;
import com.tallelor.trackr.data.preferences.AlexaRegistrationPreference;
import com.tallelor.utility.analytics.AnalyticsHelper;

import java.io.IOException;

import javax.inject.Inject;

public class AlexaSettingsActivity extends AppCompatActivity implements View.OnClickListener
{
    private static final String                   LOG_TAG            = "AlexaSettingsActivity";

    @Inject       AlexaRegistrationPreference       alexaRegistrationPref;
    @Inject       AnalyticsHelper                   analyticsHelper;

            /**
             * Set when the user confirms and cleared in onPause, so only the latest task is
             * referenced.
             */
            private RemoveAlexaTask             removeAlexaTask;

            private View                        formContents;
            private ProgressBar                 progressBar;
            private Button                      removeAlexaButton;


    @Override
    protected   void                onCreate                (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        DaggerAndroid.inject(this);

        setContentView(R.layout.activity_alexa_settings);

        formContents      = findViewById(R.id.form_contents);
        progressBar       = findViewById(R.id.progress_bar);
        removeAlexaButton = findViewById(R.id.remove_alexa_button);

        removeAlexaButton.setOnClickListener(this);
    }


    @Override
    protected   void                onPause                 ()
    {
        if (removeAlexaTask != null) {

            // cancel(true) may interrupt the background thread during the network call; clearing
            // the field drops the reference either way.
            removeAlexaTask.cancel(true);
            removeAlexaTask = null;
        }

        super.onPause();
    }


    @Override
    public      void                onClick                 (View view)
    {
        // Only the remove button leads to onClickRemoveAlexaButton; any other view id does
        // nothing.
        switch (view.getId()) {

            case R.id.remove_alexa_button: {

                onClickRemoveAlexaButton();
            }

            default: {

                break;
            }
        }
    }

    private   void                onClickRemoveAlexaButton()
    {
        // Nothing is sent until the user taps OK; the negative button's handler does nothing.
        TrackRAlertDialog dialog = new TrackRAlertDialog();
        dialog.setTitle(getString(R.string.warning));
        dialog.setMessage(getString(R.string.remove_alexa_device));
        dialog.setPositiveButton(getString(android.R.string.ok),
                (d, w) -> {
                    removeAlexaTask = new AlexaSettingsActivity.RemoveAlexaTask();
                    removeAlexaTask.execute();
                });
        dialog.setNegativeButton(getString(android.R.string.cancel),
                (d, w) -> {

                });
        dialog.show(getSupportFragmentManager(), null);
    }

    private class RemoveAlexaTask extends AsyncTask<Void, Void, Integer>
    {
        @Override
        protected   void                onPreExecute            ()
        {
            progressBar.setVisibility (View.VISIBLE);
            formContents.getOverlay().add(new ViewFadeDrawable(ContextCompat.getColor(AlexaSettingsActivity.this, R.color.creamer)));
        }


        @Override
        protected   Integer             doInBackground          (Void... params)
        {
            String token = null;

            // Set an error state so that a cancelled task goes through post execute as a failure.
            Integer returnValue = -1;
            if (isCancelled()) {

                return returnValue;
            }

            try {
                // token stays null if getToken throws, and the reset request below is still sent
                // with that null token.
                token = InstanceID.getInstance(AlexaSettingsActivity.this).getToken(ItemtrackerApplication.Companion.getTRACKR_GOOGLE_SERVICES_PROJECT_NUMBER(),
                                                                                   "GCM",
                                                                                   null);
            }
            catch (IOException exception) {
                Log.w(LOG_TAG, "Could not get token instance");
            }

            // The server's status code is returned unchanged; unlike the 401 path in pairing,
            // there is no retry here.
            returnValue = CrowdClient.resetAlexaIDFromDevice(token);
            Log.v(LOG_TAG, "Token REST post response for Alexa is  " + returnValue);

            return returnValue;
        }

        @Override
        protected   void                onPostExecute           (Integer result)
        {
            // The form is restored before the cancellation check, unlike AlexaActivity, where the
            // check comes first.
            progressBar.setVisibility (View.GONE);
            formContents.getOverlay().clear();
            if (isCancelled()) {

                return;
            }

            // Unboxes result; only 200 counts as success, and -1 or any other code shows the
            // generic error while the activity stays open.
            if (result == 200) {
                sendUnpairAlexaAnalytics();

                // An empty PIN is what AlexaActivity's onCreate treats as unpaired, so its pairing
                // form shows again next time.
                alexaRegistrationPref.setPin("");
                Toast.makeText(getApplicationContext(),
                               R.string.alexa_successfully_removed,
                               Toast.LENGTH_LONG).show();
                finish();
            } else {

                Toast.makeText(getApplicationContext(),
                               R.string.something_went_wrong,
                               Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected   void                onCancelled             (Integer result)
        {
            // A cancelled task does not reach onPostExecute, so the form is restored here and a
            // removal that the server already completed still clears the stored PIN.
            progressBar.setVisibility (View.GONE);
            formContents.getOverlay().clear();
            if (result != null && result == 200) {
                sendUnpairAlexaAnalytics();
                alexaRegistrationPref.setPin("");
                // Unlike onPostExecute, no toast is shown here, only the finish.
                finish();
            }
        }
    }


    /**
     * Counterpart of the "Connected" event sent on pairing, with the same category and label.
     */
    private void            sendUnpairAlexaAnalytics    ()
    {
        analyticsHelper.addEvent("Device State",
                                 "Disconnected",
                                 "alexa");
    }
}
