/*
 * Runs device push-registration work: onHandleIntent takes one of three actions, checks that
 * Google Play Services is available, and calls the matching static method. Each action has a pair
 * of overloads. The one taking only a Context looks up the current TrackrUser, waits up to 15
 * seconds for an auth token, and passes it to the overload that takes an auth token. The
 * two-argument versions fetch this app's InstanceID token with the "GCM" scope and send it, with
 * the auth token, through CrowdClient to register for push, link the account to the device, or log
 * the user out of it. A successful register or connect (status 200) stores the token in
 * GCMRegistrationPreference.
 */
package com.tallelor.itemtracker.service.GCM;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.iid.InstanceID;
import com.tallelor.common.Log;
import com.tallelor.common.utilities.BasePendingForegroundService;
import com.tallelor.itemtracker.ItemtrackerApplication;
import com.tallelor.itemtracker.crowd.CrowdClient;
import com.tallelor.trackr.TrackrUser;
import com.tallelor.trackr.data.preferences.GCMRegistrationPreference;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class GCMIntentService extends BasePendingForegroundService {

    private static final String LOG_TAG = "GCMIntentSvc";

    /**
     * Action strings accepted by onHandleIntent; any other action, or a null action or intent, is
     * ignored without logging.
     */
    public static final String ACTION_REGISTER_GCM_TOKEN = "com.tallelor.itemtracker.service.action.registerGcmToken";
    public static final String ACTION_CONNECT_DEVICE_TO_USER = "com.tallelor.itemtracker.service.action.connectDeviceToUser";
    public static final String ACTION_DISCONNECT_DEVICE_FROM_USER = "com.tallelor.itemtracker.service.action.disconnectDeviceFromUser";

    /**
     * Optional extra whose string value each action passes on as the auth token; when it is
     * absent, the service fetches the current user's auth token itself.
     */
    public static final String EXTRA_TOKEN = "com.tallelor.itemtracker.service.extra.token";

    public GCMIntentService() {
        super(GCMIntentService.class.getSimpleName() );
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if( intent != null ) {
            String action = intent.getAction();
            if( action != null ) {

                // When Play Services is unavailable the intent is dropped without retry, and
                // checkPlayServices only logs the reason.
                if (checkPlayServices(this)) {

                    switch (action) {
                        case ACTION_REGISTER_GCM_TOKEN:
                            if (intent.hasExtra(EXTRA_TOKEN)) {
                                registerDeviceGCMToken(this, intent.getStringExtra(EXTRA_TOKEN));
                            } else {
                                registerDeviceGCMToken(this);
                            }
                            break;
                        case ACTION_CONNECT_DEVICE_TO_USER:
                            if (intent.hasExtra(EXTRA_TOKEN)) {
                                connectDeviceToUser(this, intent.getStringExtra(EXTRA_TOKEN));
                            } else {
                                connectDeviceToUser(this);
                            }
                            break;
                        case ACTION_DISCONNECT_DEVICE_FROM_USER:
                            if (intent.hasExtra(EXTRA_TOKEN)) {
                                disconnectDeviceFromUser(this, intent.getStringExtra(EXTRA_TOKEN));
                            } else {
                                disconnectDeviceFromUser(this);
                            }
                            break;
                    }
                }
            }
        }
    }

    /**
     * Resolves the auth token for the signed-in user, blocking up to 15 seconds, then delegates;
     * with no current user nothing is registered.
     */
    public static void registerDeviceGCMToken( Context context ){
        TrackrUser trackrUser = TrackrUser.getCurrentUser( context );
        if( trackrUser != null ) {
            // A null result is handed on and rejected with a warning by the overload below.
            String authToken = trackrUser.getAuthToken( context, 15, TimeUnit.SECONDS );
            registerDeviceGCMToken( context, authToken );
        } else {
            Log.i(LOG_TAG, "There is no current user to connect to this device");
        }
    }

    /**
     * Gets the InstanceID token for the project number from ItemtrackerApplication with the "GCM"
     * scope and hands it to sendGCMToken. An IOException from getToken is logged and the method
     * returns without registering. The boolean returned by sendGCMToken is not used here.
     */
    public static void registerDeviceGCMToken( Context context, String authToken ) {

        String token;
        if( authToken != null ) {
            InstanceID instanceID = InstanceID.getInstance(context);
            if( instanceID != null ) {
                try {
                    token = instanceID.getToken(ItemtrackerApplication.Companion.getTRACKR_GOOGLE_SERVICES_PROJECT_NUMBER(),
                            "GCM", null);
                    sendGCMToken( context, token, authToken );
                } catch (IOException e) {
                    Log.w(LOG_TAG, "Failed getting GCM token", e);
                }
            } else {
                Log.w( LOG_TAG, "Couldn't get instanceID for GCM token." );
            }
        } else {
            Log.w( LOG_TAG, "Can't register GCM token with null auth token" );
        }
    }

    /**
     * Posts the push token with no previous token. Returns true only when both tokens are non-null
     * and the server answers 200, in which case the token is also saved to
     * GCMRegistrationPreference. Any other code, such as 400 or 500, leaves the saved token
     * unchanged and returns false.
     */
    public static boolean sendGCMToken( Context context, String gcmToken, String authToken ){
        boolean result = false;
        if( gcmToken != null && authToken != null ) {

            int statusCode = CrowdClient.registerDeviceForPush( gcmToken, null/*old token*/, authToken);

            Log.i(LOG_TAG, "Token REST post response is  " + statusCode);

            if (statusCode == 200) {
                GCMRegistrationPreference prefs = new GCMRegistrationPreference( context );
                prefs.setGCMToken( gcmToken);
                result = true;
            }
        }
        return result;
    }

    /**
     * Same lookup as registerDeviceGCMToken(Context): up to 15 seconds for the auth token, then
     * the two-argument overload.
     */
    public static void connectDeviceToUser( Context context ){
        TrackrUser trackrUser = TrackrUser.getCurrentUser( context );
        if( trackrUser != null ) {
            String authToken = trackrUser.getAuthToken( context, 15, TimeUnit.SECONDS );
            connectDeviceToUser( context, authToken);
        } else {
            Log.i(LOG_TAG, "There is no current user to connect to this device");
        }
    }

    /**
     * Fetches the InstanceID token and asks CrowdClient to link the user's account to this device.
     * Only a 200 reply stores the token; other codes are neither logged nor retried.
     */
    public static void connectDeviceToUser( Context context, String authToken ) {

        String token;
        if( authToken != null ) {
            InstanceID instanceID = InstanceID.getInstance(context);
            if( instanceID != null ) {
                try {
                    token = instanceID.getToken(ItemtrackerApplication.Companion.getTRACKR_GOOGLE_SERVICES_PROJECT_NUMBER(),
                            "GCM", null);
                    Log.d( LOG_TAG, "Connecting CrowdLocate account to device" );

                    int statusCode = CrowdClient.connectCrowdGPSAccountToDevice( token, authToken );

                    if( statusCode == 200 ) {
                        GCMRegistrationPreference prefs = new GCMRegistrationPreference(context);
                        prefs.setGCMToken(token);
                    }

                } catch (IOException e) {
                    Log.w(LOG_TAG, "Failed getting GCM token", e);
                }
            } else {
                Log.w( LOG_TAG, "Couldn't get instanceID for GCM token." );
            }
        } else {
            Log.w( LOG_TAG, "Can't connect device to user with null auth token" );
        }
    }

    public static void disconnectDeviceFromUser( Context context ){
        TrackrUser trackrUser = TrackrUser.getCurrentUser(context);
        if( trackrUser != null ) {
            String authToken = trackrUser.getAuthToken( context, 15, TimeUnit.SECONDS );
            disconnectDeviceFromUser( context, authToken );
        } else {
            Log.i(LOG_TAG, "There is no current user to connect to this device");
        }
    }

    /**
     * Logs the user out of this device using the token freshly returned by getCurrentGcmToken
     * rather than the one saved in GCMRegistrationPreference. Nothing is done with the outcome of
     * the CrowdClient call, and the saved token is left as is.
     */
    public static void disconnectDeviceFromUser( Context context, String authToken ) {
        if( authToken != null ) {
            Log.d( LOG_TAG, "Disassociating CrowdGPS account to device" );

            String currentGcmToken = getCurrentGcmToken( context );
            if( currentGcmToken != null ) {
                CrowdClient.userLogoutOfDevice(currentGcmToken, authToken);
            } else {
                Log.w( LOG_TAG, "Can't connect device to user with null currentGcmToken" );
            }
        } else {
            Log.w( LOG_TAG, "Can't connect device to user with null auth token" );
        }
    }

    /**
     * Returns the InstanceID token for the "GCM" scope, or null when InstanceID is unavailable,
     * when getToken throws IOException, or when it returns null, so callers only need a null
     * check.
     */
    public static String getCurrentGcmToken( Context context ){
        String token;
        InstanceID instanceID = InstanceID.getInstance(context);
        if( instanceID != null ) {
            try {
                token = instanceID.getToken(ItemtrackerApplication.Companion.getTRACKR_GOOGLE_SERVICES_PROJECT_NUMBER(),
                        "GCM", null);
                if( token != null ) {
                    return token;
                }

            } catch (IOException e) {
                Log.w(LOG_TAG, "Failed getting GCM token", e);
            }
        } else {
            Log.w( LOG_TAG, "Couldn't get instanceID for GCM token." );
        }
        return null;
    }

    /**
     * Checks that Google Play Services is available on the device and logs
     * the reason when it isn't.
     */
    public static boolean checkPlayServices(Context context) {
        // Any code other than SUCCESS returns false; whether the error is user-resolvable only
        // changes the logged message, and no resolution dialog is shown.
        GoogleApiAvailability api = GoogleApiAvailability.getInstance();
        int resultCode = api.isGooglePlayServicesAvailable(context);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (api.isUserResolvableError(resultCode)) {
                Log.i(LOG_TAG, "API Version not supported.");
            } else {
                Log.i(LOG_TAG, "This device is not supported.");
            }
            return false;
        }
        return true;
    }

}
