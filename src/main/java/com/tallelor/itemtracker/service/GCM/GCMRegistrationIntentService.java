/*
 * Fetches a push token for the project number from InstanceID on the service's worker thread and
 * posts it, with the signed-in user's auth token if there is one, through CrowdClient. The token
 * is saved through the injected GCMRegistration preference only after a 200 reply. Fields are
 * injected in onCreate, before any intent is handled.
 */
package com.tallelor.itemtracker.service.GCM;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.iid.InstanceID;
import com.tallelor.itemtracker.ItemtrackerApplication;
import com.tallelor.itemtracker.crowd.CrowdClient;
import com.tallelor.itemtracker.preferences.Preferences;
import com.tallelor.trackr.TrackrUser;
import com.tallelor.common.DaggerAndroid;

import javax.inject.Inject;

public class GCMRegistrationIntentService extends IntentService {

    private static final String LOG_TAG = "RegIntentService";

    private static final String TRACKR_GOOGLE_SERVICES_PROJECT_NUMBER =
            ItemtrackerApplication.Companion.getTRACKR_GOOGLE_SERVICES_PROJECT_NUMBER();

    @Inject Preferences.GCMRegistration gcmRegistration;

    public GCMRegistrationIntentService() {
        super(LOG_TAG);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must happen before onHandleIntent, since sendRegistrationToServer writes through
        // gcmRegistration.
        DaggerAndroid.inject(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            InstanceID instanceID = InstanceID.getInstance(this);
            String newGCMToken = instanceID.getToken(TRACKR_GOOGLE_SERVICES_PROJECT_NUMBER,
                    "GCM", null);
            Log.i(LOG_TAG, "GCM Registration Token received");

            // Without a current user the token is still posted, with a null user token.
            String userToken = null;
            final TrackrUser trackrUser = TrackrUser.getCurrentUser(this);
            if (trackrUser != null) {
                userToken = trackrUser.getAuthToken(this);
            }
            sendRegistrationToServer(newGCMToken, userToken);
        } catch (Exception e) {
            Log.d(LOG_TAG, "Failed to complete token refresh", e);
        }
    }

    private void sendRegistrationToServer(final String newGCMToken, final String userToken) {
        int responseCode = CrowdClient.registerDeviceForPush(newGCMToken, null, userToken);
        Log.i(LOG_TAG, "Token REST post response is  " + responseCode);
        // Only exactly 200 counts as success.
        if (responseCode == 200) {
            //so the response was successful, save the token for future reference
            gcmRegistration.setGCMToken(newGCMToken);
        }
    }
}
