/*
 * Checks with the server whether this device's Alexa pairing still holds when ACTION_VERIFY_ALEXA
 * arrives, using the app's InstanceID "GCM" token to identify the device. The reply updates the
 * PIN kept in AlexaRegistrationPreference, and a 400 that clears a stored PIN also records a
 * "Disconnected" analytics event. After any reply, a set registered flag is cleared and a
 * notification is posted that opens AlexaActivity so the PIN can be entered again.
 */
package com.tallelor.itemtracker.service.GCM;

import android.app.PendingIntent;
import android.content.Intent;

import com.google.android.gms.iid.InstanceID;
import com.tallelor.common.DaggerAndroid;
import com.tallelor.common.Log;
import com.tallelor.common.NotificationUtility;
import com.tallelor.common.TrackrApp;
import com.tallelor.common.utilities.BasePendingForegroundService;
import com.tallelor.itemtracker.ItemtrackerApplication;
import com.tallelor.itemtracker.R;
import com.tallelor.itemtracker.activity.AlexaActivity;
import com.tallelor.itemtracker.crowd.CrowdClient;
import com.tallelor.trackr.data.preferences.AlexaRegistrationPreference;
import com.tallelor.utility.analytics.AnalyticsHelper;

import java.io.IOException;

import javax.inject.Inject;

public class VerifyAlexaIntentService extends BasePendingForegroundService {

    public static final String ACTION_VERIFY_ALEXA = "com.tallelor.service.gcm.verifyalexaintentservice.action.verify";

    private static final String LOG_TAG = "VrfyAlxIntntSvc";

    @Inject
    AnalyticsHelper analyticsHelper;
    @Inject
    AlexaRegistrationPreference alexaRegistrationPref;

    public VerifyAlexaIntentService() {
        super(VerifyAlexaIntentService.class.getSimpleName() );
    }

    @Override
    public void onCreate() {
        // Injection runs before the base class's onCreate, so both injected fields are set before
        // any intent is handled.
        DaggerAndroid.inject(this);
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if( intent != null && intent.getAction() != null ) {
            if( intent.getAction().equals(ACTION_VERIFY_ALEXA) ) {
                InstanceID instanceID = InstanceID.getInstance(this);
                // If getToken throws, the token stays null and is still sent to the server rather
                // than ending the handling.
                String token = null;
                try {
                    token = instanceID.getToken(
                            ItemtrackerApplication.Companion.getTRACKR_GOOGLE_SERVICES_PROJECT_NUMBER(),
                            "GCM", null);
                } catch (IOException e) {
                    Log.w( LOG_TAG, "Unable to get GCM token");
                }
                int statusCode = CrowdClient.verifyAlexaPairingFromDevice( token );

                // A 200 overwrites the PIN only while the registered flag is set. A 400 empties a
                // non-empty PIN and logs the event once, because the isEmpty check skips pins that
                // are already cleared. Other codes leave the PIN alone.
                if( statusCode == 200 ) {
                    if( alexaRegistrationPref.isRegistered() ) {
                        alexaRegistrationPref.setPin("PLACEHOLDER");
                    }
                } else if( statusCode == 400 ) {
                    if (!alexaRegistrationPref.getPin().isEmpty()) {
                        alexaRegistrationPref.setPin("");
                        analyticsHelper.addEvent("Device State", "Disconnected", "alexa");
                    }
                }

                // Runs for every status code, so a device marked registered gets its flag cleared
                // and sees the expiry notification once until the flag is set again.
                if( alexaRegistrationPref.isRegistered() ) {
                    alexaRegistrationPref.setIsRegistered( false );
                    showAlexaExpiredNotification();
                }

            }
        }
    }

    private void showAlexaExpiredNotification() {
        PendingIntent returnIntent = PendingIntent.getActivity(this, 0, new Intent(this, AlexaActivity.class), 0);
        NotificationUtility.postNotification(TrackrApp.getAppContext(), NotificationUtility.NotificationId.ALEXA_EXPIRED,
                getString(R.string.trackr),
                "Your Alexa skill may have expired.  If the Find My Phone skill no longer works, " +
                "click here to re-enter your pin",
                null, null, returnIntent, null, null, null, 0);
    }
}
