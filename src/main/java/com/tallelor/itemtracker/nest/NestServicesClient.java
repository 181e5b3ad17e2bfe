/*
 * Exchanges an OAuth authorization code for an access token with one POST to the token endpoint
 * and reports the outcome in an AccessTokenResult. The response code holds the HTTP status on a
 * direct reply, or one of three local values: -1 when no status was read, -2 when a 200 body could
 * not be parsed, and 402 when the reply came from a different host.
 */
package com.tallelor.itemtracker.nest;

import android.net.Uri;

import com.tallelor.common.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class NestServicesClient {

    public static final String LOG_TAG = "NestServicesClient";

    private static final String PARAM_ACCESS_TOKEN_URI_CODE = "code";

    /**
     * Timeouts are in milliseconds: 15 s to connect and 10 s to read.
     */
    public static final int TIMEOUT_CONNECTION = 15000;

    public static final int TIMEOUT_READ = 10000;

    /**
     * The system property nest.token.url, when set, replaces the default endpoint. The client
     * credentials and grant type are fixed query parameters, and the code is appended on each
     * call.
     */
    private static final String ACCESS_TOKEN_URI_BASE = System.getProperty("nest.token.url", "https://api.home.nest.com/oauth2/access_token")
            + "?client_id=YOUR_CLIENT_ID"
            + "&client_secret=YOUR_CLIENT_SECRET"
            + "&grant_type=authorization_code";

    /**
     * accessToken is set only for a 200 response whose JSON contains access_token; in every other
     * case it stays null.
     */
    public static class AccessTokenResult {
        public int responseCode;
        public String accessToken;
        /**
         * Reuses the HTTP 402 number as a local marker for a reply that came from another host.
         */
        public static int RESPONSE_CODE_NETWORK_SIGN_ON = 402;
    }

    public static AccessTokenResult getAccessToken(String authorizationCode) {
        HttpURLConnection urlConnection = null;
        AccessTokenResult result = new AccessTokenResult();
        // Stays -1 if building the URL or opening the connection throws before a status is read.
        result.responseCode = -1;
        try {
            URL url = new URL(Uri.parse(ACCESS_TOKEN_URI_BASE)
                    .buildUpon()
                    .appendQueryParameter(PARAM_ACCESS_TOKEN_URI_CODE, authorizationCode)
                    .build()
                    .toString());
            // the query holds the client secret and the authorization code, so it is left out of the logs
            String loggableUrl = url.getProtocol() + "://" + url.getHost() + url.getPath();
            if (Log.isLoggable(LOG_TAG, Log.VERBOSE))
                Log.v(LOG_TAG, "Request to " + loggableUrl);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setReadTimeout(TIMEOUT_READ);
            urlConnection.setConnectTimeout(TIMEOUT_CONNECTION);
            urlConnection.setRequestMethod("POST");
            result.responseCode = urlConnection.getResponseCode();
            // getResponseCode() sends the request and follows same-protocol redirects, so getURL()
            // now gives the final location. A different host means the reply came from elsewhere,
            // and its body is not read.
            if (!url.getHost().equals(urlConnection.getURL().getHost())) {
                // probably redirected to login page because they're on a wifi hotspot (hotel) or something
                result.responseCode = AccessTokenResult.RESPONSE_CODE_NETWORK_SIGN_ON;
                if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                    Log.w(LOG_TAG, "Response URL host doesn't match request.  Probably in a hotel or somewhere where login is required.");
                }
            } else {
                if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                    Log.d(LOG_TAG, "Response code from " + loggableUrl + ": " + result.responseCode);
                }
                // Any status other than 200 is returned as it is, with no token.
                if (result.responseCode == HttpURLConnection.HTTP_OK) {
                    StringBuilder sb = new StringBuilder();
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    String line;
                    while ((line = bufferedReader.readLine()) != null) {
                        sb.append(line);
                        sb.append("\n");
                    }
                    if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
                        // the body holds the access token, so only its size is logged
                        Log.v(LOG_TAG, "Response from " + loggableUrl + ": " + sb.length() + " chars");
                    }
                    JSONObject response;
                    try {
                        response = new JSONObject(sb.toString());
                        // A body that is not JSON, or that lacks access_token, lands in the catch
                        // below.
                        result.accessToken = response.getString("access_token");
                    } catch (JSONException e) {
                        if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                            Log.w(LOG_TAG, "Could not parse response to JSON: " + sb);
                        }
                        result.responseCode = -2;
                    }
                }
            }
        } catch (MalformedURLException e) {
            Log.w(LOG_TAG, "Failed to create URL", e);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return result;
    }

}
