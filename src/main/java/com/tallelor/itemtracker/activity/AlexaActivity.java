/*
 * Walks a user through pairing Alexa by PIN. onCreate either skips straight to LaunchActivity when
 * a PIN is already stored, or shows a setup panel that the Next button swaps for a PIN form.
 * Submit starts RegisterAlexaTask with the trimmed PIN. The task fetches an instance-ID token off
 * the main thread, registers it with the PIN through CrowdClient, and retries once after
 * re-registering for push on a 401. On success it pushes the phone's location from the
 * LocationServiceClient that onResume binds and onPause unbinds. The result code picks the dialog
 * or toast shown, and a 200 stores the PIN so later launches skip the form.
 */
package com.tallelor.itemtracker.activity;

import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.google.android.gms.iid.InstanceID;
import com.tallelor.common.DaggerAndroid;
import com.tallelor.common.Log;
import com.tallelor.itemtracker.ItemtrackerApplication;
import com.tallelor.itemtracker.R;
import com.tallelor.itemtracker.activity.home.HomeActivity;
import com.tallelor.itemtracker.crowd.CrowdClient;
import com.tallelor.itemtracker.dialog.TrackRAlertDialog;
import com.tallelor.itemtracker.service.LocationServiceClient;
import com.tallelor.itemtracker.utility.ViewFadeDrawable;
import com.tallelor.trackr.TrackrUser;
import com.tallelor.trackr.data.preferences.AlexaRegistrationPreference;
import com.tallelor.trackr.data.preferences.GCMRegistrationPreference;
import com.tallelor.trackr.data.preferences.UpdateDeviceLocationPreference;
import com.tallelor.utility.LocationUtils;
import com.tallelor.utility.analytics.AnalyticsHelper;

import java.io.IOException;

import javax.inject.Inject;

public class AlexaActivity extends AppCompatActivity
{
    private static final String                   LOG_TAG = "AlexaActivity";
    /**
     * Bound in onResume and unbound in onPause; RegisterAlexaTask reads locations from it on its
     * background thread.
     */
    private final        LocationServiceClient    locationService = new LocationServiceClient();
    /**
     * Optional intent extra whose string value is sent as the third argument of the "Add Alexa"
     * analytics event when pairing succeeds.
     */
    public static final  String                   EXTRA_FLOW_TYPE = "com.tallelor.itemtracker.activity.AlexaActivity.extra.flowtype";

    @Inject              GCMRegistrationPreference         gcmRegistration;
    @Inject              UpdateDeviceLocationPreference    updateDeviceLocationPref;
    @Inject              AlexaRegistrationPreference       alexaRegistrationPref;
    @Inject              AnalyticsHelper                   analyticsHelper;

              /**
               * The form that gets a fade overlay and the spinner shown while a task runs;
               * onPostExecute and onCancelled both reset them.
               */
              View                        formContents;
              ProgressBar                 progressBar;
    private   EditText                    pinEditText;
    /**
     * Holds only the most recently started task, which is the one onStop cancels.
     */
    private   RegisterAlexaTask           registerAlexaTask;

    private   View                        alexaSetupView;
    private   View                        alexaPinView;

    @Override
    protected   void                onCreate                (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Injection must come before the preference check, because alexaRegistrationPref is null
        // until DaggerAndroid.inject fills it.
        DaggerAndroid.inject(this);
        setContentView(R.layout.activity_alexa);
        // A non-empty stored PIN means pairing already succeeded, so the activity hands off to
        // LaunchActivity and returns before any views are looked up or listeners set.
        if (!alexaRegistrationPref.getPin().isEmpty()) {
            startActivity(new Intent(this, LaunchActivity.class));
            finish();
            return;
        }
        Button nextButton = findViewById(R.id.next_button);

        alexaSetupView = findViewById(R.id.alexa_setup_view);
        alexaPinView = findViewById(R.id.alexa_pin_view);

        pinEditText  = findViewById(R.id.alexa_pin);
        formContents = findViewById(R.id.container);
        progressBar  = findViewById(R.id.progress_bar);

        ImageView alexaGifImageView = findViewById(R.id.alexa_gif);
        GlideDrawableImageViewTarget target = new GlideDrawableImageViewTarget(alexaGifImageView);
        // Glide loads the raw animation into the image view and shows the placeholder drawable
        // until the animation is ready.
        Glide.with(this)
                .load(R.raw.alexa_gif)
                .placeholder(R.drawable.alexa_placeholder)
                .into(target);

        // Only toggles visibility between the two panels; nothing is sent until Submit.
        nextButton.setOnClickListener((v) -> {
            alexaSetupView.setVisibility(View.GONE);
            alexaPinView.setVisibility(View.VISIBLE);
        });

        Button submitButton = findViewById(R.id.submit_button);
        submitButton.setOnClickListener((v) -> {
            // Trimmed so spaces typed around the PIN are not sent; an empty field still starts a
            // task, and the result code then decides which message appears.
            registerAlexaTask = new RegisterAlexaTask(pinEditText.getText().toString().trim());
            registerAlexaTask.execute();
        });
    }

    @Override
    protected   void                onResume                ()
    {
        super.onResume();

        // Requesting a location here lets a fix already be available by the time doInBackground
        // asks for one.
        locationService.bind(this);
        locationService.requestLocation();
    }


    @Override
    protected   void                onPause                 ()
    {
        // Unbinding before super.onPause mirrors the bind that follows super.onResume.
        locationService.unbind(this);

        super.onPause();
    }


    @Override
    protected   void                onStop                  ()
    {
        super.onStop();

        if (registerAlexaTask != null) {

            // cancel(false) does not interrupt a running doInBackground, so the request still
            // finishes, and AsyncTask then calls onCancelled with its result instead of
            // onPostExecute.
            registerAlexaTask.cancel(false);
        }
    }

    private class RegisterAlexaTask extends AsyncTask<Void, Void, Integer>
    {
        private String pin;

        /**
         * pin is the trimmed text from the form; it is sent to the server and, on a 200, saved as
         * the stored PIN.
         */
        RegisterAlexaTask(String pin) {
            this.pin = pin;
        }

        @Override
        protected   void                onPreExecute            ()
        {
            progressBar.setVisibility (View.VISIBLE);
            // The fade overlay stays until onPostExecute or onCancelled clears it.
            formContents.getOverlay().add(new ViewFadeDrawable(ContextCompat.getColor(AlexaActivity.this, R.color.creamer)));
        }


        @Override
        protected   Integer             doInBackground          (Void... params)
        {
            String token;

            // Initialize with an error so that a cancelled task returns an error.
            Integer returnValue = -1;

            // A task cancelled before it starts skips every network call and returns -1.
            if (isCancelled()) {

                return returnValue;
            }

            try {
                InstanceID instanceID = InstanceID.getInstance(AlexaActivity.this);
                // The instance-ID token scoped to "GCM" for the project number is the device
                // identifier sent with the PIN; getToken blocks, which is why it is called here
                // off the main thread.
                token = instanceID.getToken(ItemtrackerApplication.Companion.getTRACKR_GOOGLE_SERVICES_PROJECT_NUMBER(),
                                            "GCM",
                                            null);
                returnValue = CrowdClient.registerDeviceEndpoint(pin, token);
                Log.v(LOG_TAG, "Token REST post response for Alexa is  " + returnValue);

                // The endpoint rejected the token: register the device for push again and retry.
                if (returnValue == 401) {
                    String gcmToken = gcmRegistration.getGCMToken();
                    TrackrUser user = TrackrUser.getCurrentUser(getApplicationContext());
                    // With no signed-in user the auth token is null, and that null is still passed
                    // to registerDeviceForPush.
                    String authToken = (user == null) ? null : user.getAuthToken(AlexaActivity.this.getApplicationContext());
                    // Both the stored GCM token and the new instance-ID token are sent; only a 200
                    // replaces the stored token with the new one.
                    int returnvalueSuccess = CrowdClient.registerDeviceForPush(token,
                                                                               gcmToken,
                                                                               authToken);

                    if (returnvalueSuccess == 200) {

                        gcmRegistration.setGCMToken(token);
                    }

                    // The endpoint call is retried exactly once, whatever the push registration
                    // returned. For example, 401 then 200 ends as 200, while 401 then 401 ends as
                    // 401 and shows the registration error.
                    returnValue = CrowdClient.registerDeviceEndpoint(pin, token);
                }

                if (returnValue == 200)
                {
                    Log.d(LOG_TAG, "EnableAlexa success");

                    // The location push is best effort: its result never changes returnValue, so
                    // pairing counts as successful even if no location is sent.
                    Location location = locationService.getUpToDateLocation();
                    if ( LocationUtils.isProvidedLocationObjectValid( location ) )
                    {
                        Log.d(LOG_TAG, "Updating phone's current location.");
                        int updateLocationResult = CrowdClient.updateDeviceLocation( token, location );
                        if ( updateLocationResult == 200 )
                        {
                            // The timestamp is recorded only for an up-to-date location that the
                            // server accepted with a 200.
                            updateDeviceLocationPref.setTimeStamp( System.currentTimeMillis() );
                        }
                    } else {

                        // Fallback: the best known location is pushed without recording a
                        // timestamp, and a new location request is made so a better fix may
                        // follow.
                        location = locationService.getBestLocation();

                        if (LocationUtils.isProvidedLocationObjectValid(location)) {

                            CrowdClient.updateDeviceLocation(token, location);
                            Log.d(LOG_TAG, "Pushed a location which is likely not accurate enough.");
                        }

                        Log.d(LOG_TAG, "Requesting location, " + locationService.isConnected());
                        locationService.requestLocation();

                    }

                }

            }
            catch (IOException exception) {
                // The caught IOException leaves returnValue as last set, which is -1 when getToken
                // itself failed, so the form shows the verify-PIN message.
                Log.w(LOG_TAG, "Could not get token instance");
            }

            return  returnValue;
        }



        @Override
        protected   void                onPostExecute           (Integer result)
        {
            // Returns before the form is restored; for a cancelled task, onCancelled does the
            // restore.
            if (isCancelled()) {

                return;
            }

            progressBar.setVisibility (View.GONE);
            formContents.getOverlay().clear();
            // Unboxes result and maps codes to outcomes: 200 pairs, 403 means already paired, and
            // 401 (after the retry) means registration failed. Anything else, including -1 from a
            // failure, asks the user to check the PIN.
            switch (result) {
                case 200: {
                    sendAlexaPairedAnalytics();

                    // Saving the PIN is what makes onCreate redirect on later launches, and it is
                    // what AlexaSettingsActivity clears on removal.
                    alexaRegistrationPref.setPin(pin);
                    TrackRAlertDialog dialog = new TrackRAlertDialog();
                    dialog.setTitle(getString(R.string.congratulations));
                    dialog.setMessage(getString(R.string.alexa_paired_successfully));
                    // Continue opens HomeActivity and finishes this activity, so Back does not
                    // return to the PIN form.
                    dialog.setPositiveButton(getString(R.string.continue_caps), (d, i) -> {
                        Intent goToNextActivity = new Intent(getApplicationContext(), HomeActivity.class);
                        AlexaActivity.this.startActivity(goToNextActivity);
                        AlexaActivity.this.finish();
                    });
                    dialog.show(getSupportFragmentManager(), null);

                    break;
                }

                case 403: {
                    pinEditText.setText("");
                    Toast.makeText(AlexaActivity.this,
                            R.string.already_paired,
                            Toast.LENGTH_LONG).show();

                    break;
                }

                case 401: {
                    pinEditText.setText("");
                    Toast.makeText(AlexaActivity.this,
                            R.string.registration_error,
                            Toast.LENGTH_LONG).show();

                    break;
                }

                default : {
                    pinEditText.setText("");
                    Toast.makeText(AlexaActivity.this,
                            R.string.verify_pin,
                            Toast.LENGTH_LONG).show();

                    break;
                }
            }
        }

        @Override
        protected   void                onCancelled             (Integer result)
        {
            progressBar.setVisibility (View.GONE);
            formContents.getOverlay().clear();
            // A pairing the server accepted before cancellation is still recorded and reported,
            // without the dialog; any other result is dropped silently.
            if (result != null && result == 200) {
                sendAlexaPairedAnalytics();
                alexaRegistrationPref.setPin(pin);
            }
        }

        private void sendAlexaPairedAnalytics() {
            analyticsHelper.addEvent("Device State",
                    "Connected",
                    "alexa");
            // When the flow-type extra is present, its value labels the event; otherwise the
            // two-argument form is sent.
            if(getIntent() != null && getIntent().hasExtra(EXTRA_FLOW_TYPE)) {
                analyticsHelper.addEvent("Alexa",
                        "Add Alexa",
                        getIntent().getStringExtra(EXTRA_FLOW_TYPE));
            } else {
                analyticsHelper.addEvent("Alexa",
                        "Add Alexa");
            }
        }
    }
}
