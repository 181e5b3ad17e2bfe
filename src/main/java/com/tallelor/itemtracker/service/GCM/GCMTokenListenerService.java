package com.tallelor.itemtracker.service.GCM;

import com.google.android.gms.iid.InstanceID;
import com.google.android.gms.iid.InstanceIDListenerService;
import com.tallelor.common.DaggerAndroid;
import com.tallelor.common.Log;
import com.tallelor.itemtracker.ItemtrackerApplication;
import com.tallelor.itemtracker.crowd.CrowdClient;
import com.tallelor.trackr.TrackrUser;
import com.tallelor.trackr.data.preferences.GCMRegistrationPreference;

import java.io.IOException;

import javax.inject.Inject;

public class GCMTokenListenerService extends InstanceIDListenerService {

    private static final String LOG_TAG = "MyInstanceIDLS";

    @Inject
    GCMRegistrationPreference gcmRegistration;

    @Override
    public void onCreate() {
        super.onCreate();
        // Injection follows super.onCreate and runs before any onTokenRefresh call, so
        // gcmRegistration is set by then.
        DaggerAndroid.inject(this);
    }

    /**
     * Called if InstanceID token is updated. This may occur if the security of
     * the previous token had been compromised. Note that this is called when the InstanceID token
     * is initially generated so this is where you would retrieve the token.
     */
    @Override
    public void onTokenRefresh() {
        InstanceID instanceID = InstanceID.getInstance(this);
        String token;
        try {
            token = instanceID.getToken(
                    ItemtrackerApplication.Companion.getTRACKR_GOOGLE_SERVICES_PROJECT_NUMBER(),
                    "GCM", null);
            // the previously registered token
            String currentToken = gcmRegistration.getGCMToken();
            String authToken = null;

            TrackrUser trackrUser = TrackrUser.getCurrentUser(getApplicationContext());
            if( trackrUser != null ) {
                // With no signed-in user the auth token stays null and the request is still sent.
                authToken = trackrUser.getAuthToken( this );
            }
            int statusCode = CrowdClient.registerDeviceForPush(token, currentToken, authToken);

            // The new token is saved only on 200. After a failed post the old token is sent again
            // as the previous one on the next refresh.
            if (statusCode == 200) {
                gcmRegistration.setGCMToken(token);
            }
        } catch (IOException e) {
            Log.w( LOG_TAG, "Unable to get and send GCM token");
        }
    }
}
