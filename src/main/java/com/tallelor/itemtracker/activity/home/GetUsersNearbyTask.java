/*
 * Looks up, off the main thread, how many users the crowd service reports around one location.
 * doInBackground takes the first location given to execute and returns the count from CrowdClient.
 * It returns null instead when the task was cancelled, the location fails validation, or the
 * request throws.
 */
package com.tallelor.itemtracker.activity.home;

import android.location.Location;
import android.os.AsyncTask;

import com.tallelor.common.Log;
import com.tallelor.itemtracker.crowd.ConnectionException;
import com.tallelor.itemtracker.crowd.CrowdClient;
import com.tallelor.itemtracker.crowd.UnexpectedResponseException;
import com.tallelor.utility.LocationUtils;

/*
 * Get the number of Trackr users in a given location asynchronously
 */
class GetUsersNearbyTask extends AsyncTask<Location, Void, Integer> {
    public static final String LOG_TAG = "UsersInRadiusDisplay";

    @Override
    protected Integer doInBackground(Location... params) {

        if (!isCancelled()) {
            // Only params[0] is read, so calling execute with no location would throw here.
            Location location = params[0];
            if (LocationUtils.isProvidedLocationObjectValid(location)) {
                try {
                    Log.d(LOG_TAG, "Fetching users nearby " + location);
                    return CrowdClient.getTrackersInRadius(location.getLatitude(), location.getLongitude());
                } catch (ConnectionException e) {
                    Log.w(LOG_TAG, "Connection problem fetching users nearby", e);
                } catch (UnexpectedResponseException e) {
                    Log.w(LOG_TAG, "Unexpected response when fetching users nearby", e);
                }
            }
        }

        return null;
    }
}
