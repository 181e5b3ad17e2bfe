package com.tallelor.itemtracker.connections;

import com.tallelor.common.Log;
import com.tallelor.itemtracker.crowd.CrowdClient;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends the user's rating of the app to the web platform.
 */
public class ReviewRequestClient extends HttpRequestsBase {

    private static final String LOG_TAG = "ReviewRequestClient";

    /**
     * @param appReviewed "yes" when the user went on to review the app in the store, else "no"
     * @return the response code, or -1 when the request could not be made
     */
    public static int reviewRequest(String email, Float rating, String comment, String appReviewed) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(CrowdClient.API_BASE + "/v1/reviews");
            connection = postConnection(url, true, 0);
            JSONObject review = new JSONObject();
            review.put("email", email);
            review.put("rating", rating);
            review.put("comment", comment);
            review.put("appReviewed", appReviewed);
            writeJson(connection, review);
            return getResponse(LOG_TAG, connection, url, false, false).responseCode;
        } catch (IOException | JSONException e) {
            Log.w(LOG_TAG, "Couldn't send the review", e);
            return -1;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
