/*
 * Decides off the main thread whether to send the user to LaunchActivity, which happens only when
 * no user is signed in and the tracking service reports no tracked items. Back on the main thread,
 * the task either opens that screen and finishes the current activity or counts one more app use
 * through the injected preference.
 */
package com.tallelor.itemtracker.utility;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;

import com.tallelor.itemtracker.activity.LaunchActivity;
import com.tallelor.itemtracker.preferences.Preferences;
import com.tallelor.trackr.TrackrServiceClient;
import com.tallelor.trackr.TrackrUser;
import com.tallelor.common.DaggerAndroid;
import com.tallelor.common.Log;

import javax.inject.Inject;

public class CheckUserAndItemsTask extends AsyncTask<Void, Void, Boolean> {
    public final static String LOG_TAG = "CheckUserItemsTask";

    @Inject Preferences.AppUseCountWithDevices appUseCountWithDevicesPref;

    private final Activity activity;

    public CheckUserAndItemsTask(final Activity activity) {
        // Injecting in the constructor sets appUseCountWithDevicesPref before onPostExecute reads
        // it.
        DaggerAndroid.inject(this);
        this.activity = activity;
    }

    @Override
    protected Boolean doInBackground(Void... v) {
        Boolean redirectToConfiguration = false;

        if (!isCancelled()) {
            final TrackrUser trackrUser = TrackrUser.getCurrentUser(activity);

            // A signed-in user skips the item check, so the result stays false and a use is
            // counted.
            if (trackrUser == null) {
                TrackrServiceClient trackrServiceClient = new TrackrServiceClient();
                trackrServiceClient.bind(activity);
                try {
                    int itemsCount = trackrServiceClient.getTrackedItemsCount();

                    // If there are no items in the system, show the launch page
                    if (itemsCount <= 0) {
                        redirectToConfiguration = true;
                    }
                } catch (Exception e) {
                    if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                        Log.w(LOG_TAG, "Couldn't get tracked items in HomeActivity: " + e.getMessage(), e);
                    }
                } finally {
                    // Unbinds whether or not the count query succeeded.
                    trackrServiceClient.unbind(activity);
                }
            }
        }


        return redirectToConfiguration;
    }

    @Override
    protected void onPostExecute(Boolean redirectToConfiguration) {
        if(!isCancelled()) {
            if (redirectToConfiguration) {
                final Intent intent = new Intent(activity, LaunchActivity.class);
                activity.startActivity(intent);
                // Finishing removes the current activity, so Back from the launch screen does not
                // return to it.
                activity.finish();
            }
            else {
                appUseCountWithDevicesPref.incrementUses();
            }
        }
    }
}
