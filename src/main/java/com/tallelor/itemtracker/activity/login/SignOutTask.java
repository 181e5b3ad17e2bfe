package com.tallelor.itemtracker.activity.login;

import android.content.Context;
import android.os.AsyncTask;
import android.os.RemoteException;

import com.tallelor.common.Log;
import com.tallelor.itemtracker.crowd.CrowdClient;
import com.tallelor.itemtracker.dialog.tos.TosCheckDailyJob;
import com.tallelor.itemtracker.service.GCM.GCMIntentService;
import com.tallelor.trackr.TrackrServiceClient;
import com.tallelor.trackr.TrackrUser;
import com.tallelor.trackr.data.preferences.AlexaRegistrationPreference;
import com.tallelor.utility.analytics.AnalyticsHelper;

import java.net.HttpURLConnection;

/**
 * Signs the current user out off the main thread and yields true once no user is signed in. A
 * paired Alexa link is reset first; if that reset fails the task yields false and the user stays
 * signed in, so the sign-out can be retried. Subclasses act on the result in onPostExecute.
 */
public class SignOutTask extends AsyncTask<Void, Void, Boolean> {
    private final String logTag;
    private final Context context;
    private final TrackrServiceClient trackrServiceClient;
    private final AnalyticsHelper analyticsHelper;
    private final AlexaRegistrationPreference alexaRegistrationPreference;
    private final boolean shouldDisconnectTrackrUserFromDevice;
    private final boolean shouldRequestStopTrackingAllItems;

    /**
     * @param shouldDisconnectTrackrUserFromDevice unlink this device's push token from the user
     * @param shouldRequestStopTrackingAllItems stop tracking every item on this phone
     */
    public SignOutTask(String logTag, Context context, TrackrServiceClient trackrServiceClient,
                       AnalyticsHelper analyticsHelper, AlexaRegistrationPreference alexaRegistrationPreference,
                       boolean shouldDisconnectTrackrUserFromDevice, boolean shouldRequestStopTrackingAllItems) {
        this.logTag = logTag;
        this.context = context;
        this.trackrServiceClient = trackrServiceClient;
        this.analyticsHelper = analyticsHelper;
        this.alexaRegistrationPreference = alexaRegistrationPreference;
        this.shouldDisconnectTrackrUserFromDevice = shouldDisconnectTrackrUserFromDevice;
        this.shouldRequestStopTrackingAllItems = shouldRequestStopTrackingAllItems;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        TrackrUser user = TrackrUser.getCurrentUser(context);
        if (user == null) {
            return true;
        }
        if (isCancelled()) {
            return false;
        }
        // An empty pin is the unpaired state, as in LaunchActivity and AlexaSettingsActivity.
        if (!alexaRegistrationPreference.getPin().isEmpty()) {
            int response = CrowdClient.resetAlexaIDFromDevice(GCMIntentService.getCurrentGcmToken(context));
            if (response != HttpURLConnection.HTTP_OK) {
                Log.w(logTag, "Sign out stopped: Alexa reset answered " + response);
                return false;
            }
            alexaRegistrationPreference.setPin("");
            alexaRegistrationPreference.setIsRegistered(false);
            analyticsHelper.addEvent("Device State", "Disconnected", "alexa");
        }
        // Needs the account's auth token, so it runs before the account is deleted.
        if (shouldDisconnectTrackrUserFromDevice) {
            GCMIntentService.disconnectDeviceFromUser(context);
        }
        long deviceCount = 0;
        try {
            // Only asked when already connected: getTrackedItemsCount waits for the connection.
            if (trackrServiceClient.isConnected()) {
                deviceCount = trackrServiceClient.getTrackedItemsCount();
            }
        } catch (RemoteException e) {
            Log.w(logTag, "Couldn't get number of devices.");
        }
        analyticsHelper.addEvent("Account Settings", "Sign Out", Long.toString(deviceCount));
        if (shouldRequestStopTrackingAllItems) {
            TrackrServiceClient.requestStopTrackingAllItemsOnClient(context);
        }
        user.delete(context);
        TosCheckDailyJob.Companion.cancelJob();
        Log.d(logTag, "Signed out " + user.getName());
        return true;
    }
}
