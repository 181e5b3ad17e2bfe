/*
 * Static, blocking HTTP calls to a REST service whose root comes from the crowd.url.base system
 * property. They cover users, terms of service, passwords, push devices, trackers, items and
 * groups. Each call builds a Uri from URL_BASE, opens a connection through the logging wrappers
 * over the HttpRequestsBase helpers, and writes a JSON body with one of the sendRequest variants.
 * It then reads the reply with getResponse or getResponseArray, maps the status code to its result
 * and disconnects in a finally block. Apart from constants, the calls share no state; a string
 * fetched through JNI supplies an API-key header and one path segment, so the native library must
 * load before any call. Failures come back as -1 or -2 codes, null or partly filled response
 * objects rather than exceptions; getTrackersInRadius is the one method that throws.
 */
package com.tallelor.itemtracker.crowd;

import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import com.tallelor.common.Log;
import com.tallelor.itemtracker.connections.HttpRequestsBase;
import com.tallelor.itemtracker.crowd.response.CreateGroupResponse;
import com.tallelor.itemtracker.crowd.response.CreateItemResponse;
import com.tallelor.itemtracker.crowd.response.RetrieveUsersAndItemsOfGroupResponse;
import com.tallelor.itemtracker.crowd.response.RetrievedItemsOfCurrentUserResponse;
import com.tallelor.itemtracker.crowd.response.UpdateBatchTrackersWithSharedSecret;
import com.tallelor.itemtracker.crowd.response.UpdateItemResponse;
import com.tallelor.itemtracker.crowd.response.UserTokenResponse;
import com.tallelor.itemtracker.provider.PhSyncAdapter;
import com.tallelor.trackr.data.Group;
import com.tallelor.trackr.data.GroupMember;
import com.tallelor.trackr.data.Place;
import com.tallelor.utility.security.SecurityUtils;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static members, so callers use it without an instance; every method opens and
 * disconnects its own connection and none keeps state between calls.
 */
public class CrowdClient extends HttpRequestsBase {
    /**
     * Read once when the class is initialized, falling back to a built-in default when the
     * property is unset; setting crowd.url.base after the class has loaded changes nothing,
     * because URL_USERS_IN_RADIUS and every request below are built from this value.
     */
    private static final String URL_BASE = System.getProperty("crowd.url.base", "https://platform.itemfinder.example");
    /**
     * Read from the crowd.api.base system property once at class initialization, with its own
     * default; none of the requests in this class build URLs from it.
     */
    public static final String API_BASE = System.getProperty("crowd.api.base", "https://api.itemfinder.example");
    /**
     * Holds 401, the same number as HttpURLConnection.HTTP_UNAUTHORIZED;
     * retrieveTrackerWithUserToken and retrieveAllGroupsTheUserBelongsTo match it to log that the
     * supplied user token matches no user.
     */
    public static final int OBJECT_NOT_FOUND_RESPONSE = 401;
    public static final String LOG_TAG = "CrowdClient";
    /**
     * Fixed at class initialization from URL_BASE, so it follows the crowd.url.base property only
     * if that is set before this class is first touched.
     */
    static final String URL_USERS_IN_RADIUS = URL_BASE + "/rest/tracker/radius";
    /**
     * Bundle key under which retrieveTrackerWithUserToken stores the HTTP status, or -1 when no
     * response was read.
     */
    public static final String KEY_RESPONSE_CODE = "responseCode";

    static {
        // Runs once when the class is initialized and must succeed before
        // invokeCrowdClientStringFromJni can be called; if the library cannot be loaded, class
        // initialization fails and no method of this class can be used.
        System.loadLibrary("native-lib");
    }

    /**
     * Query-string parameter names shared by the item and group requests that pass the user token
     * in the URL.
     */
    interface QueryParam {

        static final String USERTOKEN = "usertoken";
    }

    /**
     * JSON field names shared by the request builders and by extractServerItem, so a rename here
     * changes both what is sent and what is parsed.
     */
    public interface JsonKey {
        static final String ACCURACY = "accuracy";
        static final String NAME = "name";
        static final String TYPE = "type";
        static final String LAST_SEEN = "lastSeen";
        static final String COUNT = "count";
        static final String RADIUS = "radius";
        static final String LONGITUDE = "longitude";
        static final String LATITUDE = "latitude";
        static final String FIRST_SEEN = "firstSeen";
        static final String TRACKER_ID = "trackerId";
        static final String TRACKER_COUNT = "trackerCount";
        static final String LAST_TIME_SEEN_DIFFERENCE = "lastTimeSeenDiff";
        static final String LAST_KNOWN_LOCATION = "lastKnownLocation";
        static final String LAST_SEEN_BY = "lastSeenBy";
        static final String LAST_KNOWN_PLACES = "lastKnownPlaces";
        static final String TIME_ELAPSED_SYNC = "timeElapsedSync";
        static final String ID = "id";
        static final String BATTERY = "battery";
        static final String BATTERY_ORDER_URL = "batteryOrderUrl";
        static final String IS_CONNECTED = "connected";
        static final String LAST_TIME_UPDATED = "lastTimeUpdated";
        static final String CLIENT_TIME_DIFF = "clientTimeDiff";
        static final String FRIENDLY_NAME = "friendlyName";
        static final String OWNERS_EMAIL = "ownersEmail";
        static final String LAST_UPDATED = "lastUpdated";
        static final String IS_GROUP_ITEM = "groupItem";
        static final String CUSTOM_NAME = "customName";
        static final String ICON = "icon";
        static final String IS_DELETED = "deleted";
        static final String LOCATION_NAME = "locationName";
        static final String PUSH_NOT_TOKEN = "pushNotToken";
        static final String SEARCH_LOCATION = "searchLocation";
        static final String LAST_TIME_SEEN = "lastTimeSeen";
        static final String LOST = "lost";
        static final String TIME_UPDATE_DIF = "timeUpdatedDiff";
        static final String BATTERY_LEVEL = "batteryLevel";
        static final String SEEN_BY_TYPE =   "seenByType";
        static final String OWNERSHIP_ORDER = "ownershipOrder";
    }

    /**
     * POSTs the new account to /rest/user/secure with the language as a query parameter and the
     * credentials and device details in the body. Returns a UserTokenResponse carrying the HTTP
     * code and, on 200, the token from the body. Returns -2 when a 200 body cannot be parsed, and
     * null when the connection fails or the request JSON cannot be built.
     */
    public static UserTokenResponse createUser(String nickname, String email, String password,
                                               String applicationVersion, String language) {
        UserTokenResponse response = null;
        HttpURLConnection urlConnection = null;
        try {
            // Uri.Builder percent-encodes the language value, so any text can be passed without
            // breaking the URL.
            Uri uri = Uri.parse(URL_BASE).buildUpon()
                    .appendPath("rest")
                    .appendPath("user")
                    .appendPath("secure")
                    .appendQueryParameter("language", language)
                    .build();
            URL url = new URL(uri.toString());
            // POST with retry allowed and a socket timeout argument of 0; the connection must be
            // open before sendRequestSecure writes the body.
            urlConnection = postConnectionAndLog(url, true, 0);
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("password", password);
                jsonObject.put("email", email);
                jsonObject.put("nickname", nickname);
                jsonObject.put("deviceType", "Android");
                jsonObject.put("applicationVersion", applicationVersion);
                // Brand and model are joined with an underscore, so brand acme and model X1 are
                // sent as acme_X1.
                jsonObject.put("deviceBrand", Build.BRAND + "_" + Build.MODEL);
                jsonObject.put("deviceId", Build.SERIAL);
                jsonObject.put("osVersion", Build.VERSION.RELEASE);
                // Uses the secure variant, which adds the API-key header that the plain
                // sendRequest does not send.
                sendRequestSecure(urlConnection, jsonObject);
                Response fullResponse = getResponse(LOG_TAG, urlConnection, url, true, false);
                int responseCode = fullResponse.responseCode;
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    try {
                        // A 200 body without a usertoken field still produces a 200 response, with
                        // a null token, so callers must check the token as well as the code.
                        String usertoken = (fullResponse.body.has("usertoken")) ? fullResponse.body.getString("usertoken") : null;
                        response = new UserTokenResponse(HttpURLConnection.HTTP_OK, usertoken);
                    } catch (JSONException e) {
                        if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                            Log.w(LOG_TAG, "Could not parse response from createUser: "
                                    + "email: " + email, e);
                        }
                        // -2 marks a 200 reply whose body could not be read, as distinct from the
                        // -1 that getUserToken uses for a connection failure.
                        response = new UserTokenResponse(-2, null);
                    }
                } else if (responseCode == HttpURLConnection.HTTP_FORBIDDEN) {
                    response = new UserTokenResponse(HttpURLConnection.HTTP_FORBIDDEN, null);
                } else {
                    // Any other status is passed through unchanged, with no token.
                    response = new UserTokenResponse(fullResponse.responseCode, null);
                }
            } catch (JSONException e) {
                Log.w(LOG_TAG, "Problem formatting JSON. email: " + email, e);
            }
        } catch (IOException e) {
            if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                Log.w(LOG_TAG, "Couldn't create user.", e);
            }
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        // Still null if an IOException or a request-building JSONException occurred, because
        // neither catch block assigns a response.
        return response;
    }

    /**
     * Logs in with a GET to /rest/user, carrying email and password as query parameters. Returns
     * the HTTP code with the token on 200, -2 when the 200 body cannot be read, and -1 when the
     * request fails with an IOException, so the result is never null.
     */
    public static UserTokenResponse getUserToken(String email, String password) {
        UserTokenResponse response;
        HttpURLConnection urlConnection = null;
        try {
            // Both values are percent-encoded by Uri.Builder; withoutQuery keeps them out of the
            // debug log line written when the connection opens.
            Uri uri = Uri.parse(URL_BASE).buildUpon()
                    .appendPath("rest")
                    .appendPath("user")
                    .appendQueryParameter("email", email)
                    .appendQueryParameter("password", password)
                    .build();
            URL url = new URL(uri.toString());
            urlConnection = getConnectionAndLog(url);
            Response fullResponse = getResponse(LOG_TAG, urlConnection, url, true, false);
            int responseCode = fullResponse.responseCode;
            if (responseCode == HttpURLConnection.HTTP_OK) {
                try {
                    String usertoken = (fullResponse.body.has("usertoken")) ? fullResponse.body.getString("usertoken") : null;
                    response = new UserTokenResponse(HttpURLConnection.HTTP_OK, usertoken);
                } catch (JSONException e) {
                    if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                        Log.w(LOG_TAG, "Could not parse response from getUserToken: "
                                + "email: " + email, e);
                    }
                    response = new UserTokenResponse(-2, null);
                }
            } else if (responseCode == HttpURLConnection.HTTP_FORBIDDEN) {
                response = new UserTokenResponse(HttpURLConnection.HTTP_FORBIDDEN, null);
            } else {
                response = new UserTokenResponse(fullResponse.responseCode, null);
            }
        } catch (IOException e) {
            if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                Log.w(LOG_TAG, "Couldn't get user token for email: " + email, e);
            }
            // -1 marks a connection or I/O failure, as opposed to a status the server actually
            // sent.
            response = new UserTokenResponse(-1, null);
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return response;
    }

    /**
     * @param usertoken token of the user to check
     * @return the response code of the request, or -1 if the request failed
     */
    public static int hasUserAcceptedTermsOfService(String usertoken) {
        // GETs /rest/user/terms for the given token and returns the raw status, leaving its
        // meaning to the caller; no body is read into the result.
        Uri.Builder uriBuilder =
                Uri.parse(URL_BASE).buildUpon().appendPath("rest").appendPath("user").appendPath(
                        "terms").appendQueryParameter("usertoken", usertoken);

        HttpURLConnection connection = null;

        try {
            URL url = new URL(uriBuilder.build().toString());
            connection = getConnectionAndLog(url);

            Response fullResponse = getResponse(LOG_TAG, connection, url, true, false);

            // The finally block still runs after this return, so the connection is disconnected on
            // success as well.
            return fullResponse.responseCode;
        } catch (IOException e) {
            if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                Log.w(LOG_TAG, "Couldn't send request to check if user has accepted terms of service: ", e);
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        return -1;
    }

    /**
     * Asks the support endpoint whether customer support is enabled.
     * @return the response code of the request, or -1 if the request failed
     */
    public static int isCsSupportEnabled() {
        // Unlike the other GETs, this one needs no user token, only the API-key header.
        Uri.Builder uriBuilder =
                Uri.parse(URL_BASE).buildUpon().appendPath("rest").appendPath("support");
        HttpURLConnection connection = null;

        try {
            URL url = new URL(uriBuilder.build().toString());
            connection = getConnectionAndLog(url);
            // The header value is the native string passed through convertHexToString; it must be
            // set before getResponse, because an HttpURLConnection rejects new request properties
            // once it has connected.
            connection.setRequestProperty("X-TrackR-API-Key",
                    SecurityUtils.INSTANCE.convertHexToString(invokeCrowdClientStringFromJni()));

            Response fullResponse = getResponse(LOG_TAG, connection, url, true, false);
            return fullResponse.responseCode;
        } catch (IOException e) {
            if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                Log.w(LOG_TAG, "Couldn't send request isCsSupportEnabled() ", e);
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        return -1;
    }

    /**
     * Records acceptance with a PUT to the same /rest/user/terms path that
     * hasUserAcceptedTermsOfService reads with a GET. Returns the status, or -1 on an I/O failure.
     */
    public static int acceptTermsOfService(String usertoken) {
        Uri.Builder uriBuilder =
                Uri.parse(URL_BASE).buildUpon().appendPath("rest").appendPath("user").appendPath(
                        "terms").appendQueryParameter("usertoken", usertoken);

        HttpURLConnection connection = null;

        try {
            URL url = new URL(uriBuilder.build().toString());
            connection = putConnectionAndLog(url, true, 0);

            // The body is an empty JSON object, {}, since the PUT needs some body and the token
            // already travels in the query.
            sendRequest(connection, new JSONObject());

            // Unlike the GET above, this call passes false as the first flag to getResponse.
            Response fullResponse = getResponse(LOG_TAG, connection, url, false, false);

            return fullResponse.responseCode;
        } catch (IOException e) {
            Log.w(LOG_TAG,
                    "Could not update when sending confirmation that user has accepted the terms of services",
                    e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return -1;
    }

    /**
     * PUTs the full user record to /rest/user, keyed by the user token in the query and repeated
     * in the body under "token". Returns the status, or -1 when the body cannot be built or the
     * request fails.
     */
    public static int updateUserPassword(String email, String password, String usertoken,
                                         String applicationVersion) {
        Uri.Builder uriBuilder =
                Uri.parse(URL_BASE).buildUpon().appendPath("rest").appendPath("user").appendQueryParameter(
                        QueryParam.USERTOKEN, usertoken);

        HttpURLConnection connection = null;
        int statusCode = -1;

        try {
            URL url = new URL(uriBuilder.build().toString());
            connection = putConnectionAndLog(url, true, 0);
            JSONObject jsonObject = new JSONObject();

            try {
                jsonObject.put("email", email);
                jsonObject.put("password", password);
                jsonObject.put("token", usertoken);
                jsonObject.put("deviceType", "Android");
                jsonObject.put("deviceBrand", Build.MANUFACTURER);
                jsonObject.put("applicationVersion", applicationVersion);
                // verified is always sent as true; no parameter controls it.
                jsonObject.put("verified", true);
                // Joins release and build increment with " - ", so release 13 and increment abc
                // give "13 - abc".
                jsonObject.put("osVersion", Build.VERSION.RELEASE + " - " + Build.VERSION.INCREMENTAL);

                sendRequest(connection, jsonObject);

                Response fullResponse = getResponse(LOG_TAG, connection, url, false, false);
                statusCode = fullResponse.responseCode;
            } catch (JSONException e) {
                Log.w(LOG_TAG, "Problem formatting JSON. email: " + email, e);
            }
        } catch (IOException e) {
            Log.w(LOG_TAG, "Could not update user password for " + email, e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // Stays -1 when a JSONException or IOException is caught before a status is read.
        return statusCode;
    }

    /**
     * Starts the lost-password flow with a GET to /rest/user/lostpassword?email=…, returning the
     * status or -1 on an I/O failure; nothing from the body is returned.
     */
    public static int lostPassword(String email) {
        Uri.Builder uriBuilder =
                Uri.parse(URL_BASE).buildUpon().appendPath("rest").appendPath("user").appendPath(
                        "lostpassword").appendQueryParameter("email", email);
        HttpURLConnection connection = null;
        try {
            URL url = new URL(uriBuilder.build().toString());
            connection = getConnectionAndLog(url);

            Response fullResponse = getResponse(LOG_TAG, connection, url, true, false);

            return fullResponse.responseCode;
        } catch (IOException e) {
            if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                Log.w(LOG_TAG, "Couldn't send lost password for email: " + email, e);
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        return -1;
    }

    /**
     * Completes a reset by POSTing userEmail, tempPassCode and newPassword in the JSON body to
     * /rest/user/resetpassword. Returns the status, or -1 when the body cannot be built or the
     * connection fails.
     */
    public static int resetPassword(String userEmail, String tempPassCode, String newPassword) {
        Uri.Builder uriBuilder = Uri.parse(URL_BASE).buildUpon().appendPath("rest").appendPath(
                "user").appendPath("resetpassword");
        int statusCode = -1;
        HttpURLConnection connection = null;
        try {
            URL url = new URL(uriBuilder.build().toString());
            connection = postConnectionAndLog(url, true, 0);
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("userEmail", userEmail);
                jsonObject.put("tempPassCode", tempPassCode);
                jsonObject.put("newPassword", newPassword);

                sendRequest(connection, jsonObject);
                Response fullResponse = getResponse(LOG_TAG, connection, url, true, false);
                statusCode = fullResponse.responseCode;
            } catch (JSONException e) {
                Log.w(LOG_TAG, "Problem formatting JSON. email: " + userEmail, e);
            }
        } catch (IOException e) {
            if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                Log.w(LOG_TAG, "Couldn't reset. email: " + userEmail, e);
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return statusCode;

    }

    /**
     * POSTs a push token to /rest/device. The previous token and the user token are optional and
     * left out of the body when null, so a first registration sends only pushNotToken and
     * deviceType. Returns the status or -1.
     */
    public static int registerDeviceForPush(String token, String oldToken, String userToken) {
        HttpURLConnection urlConnection = null;
        int statusCode = -1;
        try {
            Uri uri = Uri.parse(URL_BASE).buildUpon()
                    .appendPath("rest")
                    .appendPath("device")
                    .build();
            URL url = new URL(uri.toString());
            urlConnection = postConnectionAndLog(url, true, 0);
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("pushNotToken", token);
                jsonObject.put("deviceType", "ANDROID");
                // Sending oldPushNotToken lets the server tie the new token to the one it
                // replaces.
                if (oldToken != null) {
                    jsonObject.put("oldPushNotToken", oldToken);
                }
                if (userToken != null) {
                    jsonObject.put("userToken", userToken);
                }
                sendRequest(urlConnection, jsonObject);
                Response fullResponse = getResponse(LOG_TAG, urlConnection, url, false, false);
                statusCode = fullResponse.responseCode;
            } catch (JSONException e) {
                Log.w(LOG_TAG, "Problem formatting JSON. GCM token: " + token, e);
            }
        } catch (IOException e) {
            if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                Log.w(LOG_TAG, "Unable to register GCM token " + token, e);
            }
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return statusCode;
    }

    /**
     * PUTs the device's position to /rest/device/update, keyed by its push token. location must
     * not be null, because its getters are called unconditionally. Returns the status or -1.
     */
    public static int updateDeviceLocation(String pushNotToken, Location location) {
        HttpURLConnection connection1 = null;
        int statusCode = -1;
        try {
            Uri uri1 = Uri.parse(URL_BASE).buildUpon()
                    .appendPath("rest")
                    .appendPath("device")
                    .appendPath("update").build();
            URL url1 = new URL(uri1.toString());
            connection1 = putConnectionAndLog(url1, true, 0);
            JSONObject jsonObject1 = new JSONObject();

            try {
                jsonObject1.put(JsonKey.PUSH_NOT_TOKEN, pushNotToken);
                // Latitude and longitude are nested under currentLocation, while accuracy sits at
                // the top level: {"pushNotToken":…, "currentLocation":{"latitude":…,
                // "longitude":…}, "accuracy":…}.
                JSONObject locationJson = new JSONObject();
                locationJson.put(JsonKey.LATITUDE, location.getLatitude());
                locationJson.put(JsonKey.LONGITUDE, location.getLongitude());
                jsonObject1.put("currentLocation", locationJson);
                jsonObject1.put(JsonKey.ACCURACY, location.getAccuracy());

                sendRequest(connection1, jsonObject1);

                Response fullResponse = getResponse(LOG_TAG, connection1, url1, false, false);
                statusCode = fullResponse.responseCode;
            } catch (JSONException e) {
                Log.w(LOG_TAG, "Problem formatting JSON.", e);
            }
        } catch (IOException e) {
            if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                Log.w(LOG_TAG, "Could not update device location", e);
            }
        } finally {
            if (connection1 != null) {
                connection1.disconnect();
            }
        }
        return statusCode;
    }

    /**
     * PUTs to /rest/device/user to link a push token and a user token. The first argument is sent
     * as pushNotToken and the second as userToken. Returns the status or -1.
     */
    public static int connectCrowdGPSAccountToDevice(String token, String gcmToken) {
        HttpURLConnection connection = null;
        int statusCode = -1;

        try {
            Uri uri =
                    Uri.parse(URL_BASE).buildUpon()
                            .appendPath("rest")
                            .appendPath("device")
                            .appendPath("user").build();
            URL url = new URL(uri.toString());
            connection = putConnectionAndLog(url, true, 0);

            JSONObject jsonObject = new JSONObject();

            try {
                jsonObject.put("pushNotToken", token);
                jsonObject.put("userToken", gcmToken);

                sendRequest(connection, jsonObject);

                Response fullResponse = getResponse(LOG_TAG, connection, url, false, false);
                statusCode = fullResponse.responseCode;
            } catch (JSONException e) {
                Log.w(LOG_TAG, "Problem formatting JSON.", e);
            }
        } catch (IOException e) {
            if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                Log.w(LOG_TAG, "Could not associate gcm token with user", e);
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return statusCode;
    }

    /**
     * Sends a DELETE to the same /rest/device/user path that connectCrowdGPSAccountToDevice PUTs
     * to. The same two fields go in a JSON body: the first argument as pushNotToken and the second
     * as userToken. Returns the status or -1.
     */
    public static int userLogoutOfDevice(String token, String gcmToken) {
        HttpURLConnection connection = null;
        int statusCode = -1;

        try {
            Uri uri =
                    Uri.parse(URL_BASE).buildUpon()
                            .appendPath("rest")
                            .appendPath("device")
                            .appendPath("user").build();
            URL url = new URL(uri.toString());
            // The final true asks the helper for a connection that allows a body, which a DELETE
            // normally lacks; without it sendRequest could not obtain the output stream.
            connection = deleteConnectionAndLog(url, true, 0, true);

            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("pushNotToken", token);
                jsonObject.put("userToken", gcmToken);

                sendRequest(connection, jsonObject);
                Response fullResponse = getResponse(LOG_TAG, connection, url, false, false);
                statusCode = fullResponse.responseCode;
            } catch (JSONException e) {
                Log.w(LOG_TAG, "Problem formatting JSON.", e);
            }
        } catch (IOException e) {
            if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                Log.w(LOG_TAG, "Could not associate gcm token with user", e);
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return statusCode;
    }

    /**
     * GETs one tracker by id under /rest/tracker/secure with the user token, and flattens the
     * fields that are present into a Bundle. The bundle always carries KEY_RESPONSE_CODE; the
     * other keys appear only on 200 and only for fields the body contains.
     */
    public static Bundle retrieveTrackerWithUserToken(String usertoken, String trackerId) {
        Bundle trackrBundle = new Bundle();
        // Preset to -1 so that a caller reading the bundle after an IOException can tell that no
        // status was received.
        trackrBundle.putInt(KEY_RESPONSE_CODE, -1);

        Uri uri = Uri.parse(URL_BASE).buildUpon()
                .appendPath("rest")
                .appendPath("tracker").appendPath("secure").appendPath(trackerId)
                .appendQueryParameter(QueryParam.USERTOKEN, usertoken).build();
        HttpURLConnection connection = null;
        try {
            URL url = new URL(uri.toString());
            connection = getConnectionAndLog(url);

            // The body is read as JSON and, in the 200 branch below, used through
            // fullResponse.body.
            Response fullResponse = getResponse(LOG_TAG, connection, url, true, true);

            int responseCode = fullResponse.responseCode;
            // Stored before the switch, so 403, 401, 404 and codes with no case of their own all
            // reach the caller, though only the listed ones are logged.
            trackrBundle.putInt(KEY_RESPONSE_CODE, fullResponse.responseCode);
            switch (responseCode) {
                case HttpURLConnection.HTTP_OK:
                    try {
                        if (fullResponse.body.has("trackerId")) {
                            trackrBundle.putString("trackerId",
                                    fullResponse.body.getString("trackerId"));
                        }
                        if (fullResponse.body.has("battery")) {
                            trackrBundle.putFloat("battery",
                                    (float) fullResponse.body.getDouble("battery"));
                        }
                        if (fullResponse.body.has("batteryOrderUrl")) {
                            trackrBundle.putString("batteryOrderUrl",
                                    fullResponse.body.getString("batteryOrderUrl"));
                        }
                        // Coordinates are copied only when both are present, so a location
                        // carrying just a latitude adds neither key; accuracy is checked on its
                        // own.
                        if (fullResponse.body.has("lastKnownLocation")) {
                            JSONObject location = fullResponse.body.getJSONObject("lastKnownLocation");
                            if (location.has("latitude") && location.has("longitude")) {
                                trackrBundle.putDouble("latitude",
                                        location.getDouble("latitude"));
                                trackrBundle.putDouble("longitude",
                                        location.getDouble("longitude"));
                            }

                            if (location.has("accuracy")) {
                                trackrBundle.putFloat("accuracy",
                                        (float) location.getDouble("accuracy"));
                            }
                        }
                        if (fullResponse.body.has("connected")) {
                            trackrBundle.putBoolean("connected",
                                    fullResponse.body.getBoolean("connected"));
                        }
                        if (fullResponse.body.has("lastTimeUpdated")) {
                            // has() is true for an explicit JSON null, so isNull is checked first
                            // and maps null to 0 instead of letting getLong throw.
                            if (fullResponse.body.isNull("lastTimeUpdated")) {
                                trackrBundle.putLong("lastTimeUpdated", 0);
                            } else {
                                trackrBundle.putLong("lastTimeUpdated",
                                        fullResponse.body.getLong("lastTimeUpdated"));
                            }
                        }
                        if (fullResponse.body.has("timeUpdatedDiff")) {
                            if (fullResponse.body.isNull("timeUpdatedDiff")) {
                                trackrBundle.putLong("timeUpdatedDiff", 0);
                            } else {
                                trackrBundle.putLong("timeUpdatedDiff",
                                        fullResponse.body.getLong("timeUpdatedDiff"));
                            }
                        }
                        if (fullResponse.body.has("friendlyName")) {
                            trackrBundle.putString("friendlyName",
                                    fullResponse.body.getString("friendlyName"));
                        }
                        if (fullResponse.body.has("locationName")) {
                            trackrBundle.putString("locationName",
                                    fullResponse.body.getString("locationName"));
                        }
                    } catch (JSONException e) {
                        Log.w(LOG_TAG, "Could not parse JSON response to update tracker, " + trackerId + ": " + fullResponse.body.toString(), e);
                    }
                    Log.d(LOG_TAG, "Success: " + responseCode + " " + "retrieveTrackerWithUserToken(trackerID = " + trackerId + ")");
                    break;
                case HttpURLConnection.HTTP_FORBIDDEN:
                    Log.w(LOG_TAG, "Error: " + responseCode + " " + "Supplied usertoken does not match the Item's owner. retrieveTrackerWithUserToken(trackerID = " + trackerId + ")");
                    break;
                case OBJECT_NOT_FOUND_RESPONSE:
                    Log.w(LOG_TAG, "Error: " + responseCode + " " + "Supplied usertoken does not match any existing user. retrieveTrackerWithUserToken(trackerID = " + trackerId + ")");
                    break;
                case HttpURLConnection.HTTP_NOT_FOUND:
                    Log.w(LOG_TAG, "Error: " + responseCode + " " + "Supplied trackerId does not match any existing Item. retrieveTrackerWithUserToken(trackerID = " + trackerId + ")");
                    break;
            }
        } catch (IOException e) {
            if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                Log.w(LOG_TAG, "Couldn't get item " + trackerId, e);
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return trackrBundle;
    }

    /**
     * PUTs many trackers at once to /rest/tracker/batch/secure/<value>, where the last segment is
     * the native string after convertHexToString. The reply is a JSON array of the tracker ids the
     * server accepted. The returned object always carries the status once one is read, and the
     * updated ids only when the 200 body parses.
     */
    public static UpdateBatchTrackersWithSharedSecret updateBatchTrackersWithSharedSecret(Collection<PhSyncAdapter.Tracker> trackersToUpdate) {
        UpdateBatchTrackersWithSharedSecret response = new UpdateBatchTrackersWithSharedSecret();
        Uri uri =
                Uri.parse(URL_BASE).buildUpon().appendPath("rest")
                        .appendPath("tracker")
                        .appendPath("batch")
                        .appendPath("secure")
                        .appendPath(SecurityUtils.INSTANCE.convertHexToString(invokeCrowdClientStringFromJni())).build();
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(uri.toString());
            // Calls putConnection directly rather than putConnectionAndLog, so no debug line with
            // this URL and its last path segment is written.
            urlConnection = putConnection(url, true, 0);
            JSONArray jsonArray = new JSONArray();
            // Each tracker serializes itself; the body is the array of those objects, one per
            // tracker, in iteration order.
            for (PhSyncAdapter.Tracker item : trackersToUpdate) {
                JSONObject object = item.toJson();
                jsonArray.put(object);
            }
            sendRequest(urlConnection, jsonArray);
            // Read with getResponseArray because the 200 body is an array rather than an object.
            ResponseArray fullResponse = getResponseArray(LOG_TAG, urlConnection, url, true, false);
            int responseCode = fullResponse.responseCode;
            // Set before the switch, so statuses with no case, such as 500, are still reported to
            // the caller, though not logged.
            response.setResponseCode(responseCode);
            switch (responseCode) {
                case HttpURLConnection.HTTP_OK:
                    try {
                        // Ids are copied in server order; for a body of ["a","b"] the list is [a,
                        // b]. When the array is empty the list is empty, which is still set.
                        ArrayList<String> updatedTrackers = new ArrayList<String>();
                        for (int i = 0; i < fullResponse.body.length(); i++) {
                            String trackerId = fullResponse.body.getString(i);
                            updatedTrackers.add(trackerId);

                        }
                        response.setUpdatedTrackers(updatedTrackers);
                        break;
                    } catch (JSONException e) {
                        Log.w(LOG_TAG,"Failed to parse update trackers response "+fullResponse.body);
                    }
                    // A response that could not be parsed is also reported as an invalid location
                case HttpURLConnection.HTTP_BAD_REQUEST:
                    Log.w(LOG_TAG, "Error :" + responseCode + " \"Location is empty or invalid\", " + "for : updateBatchTrackersWithSharedSecret() for :" + trackersToUpdate.toString());
                    break;
                case HttpURLConnection.HTTP_UNAUTHORIZED:
                    Log.w(LOG_TAG, "Error :" + responseCode + " \"Shared Secret is invalid.\", " + "for : updateBatchTrackersWithSharedSecret() for : " + trackersToUpdate.toString());
                    break;
            }
        } catch (IOException e) {
            if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                Log.w(LOG_TAG, "Couldn't update trackers. " + trackersToUpdate.toString(), e);
            }
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return response;
    }

    /**
     * Get the number of trackers around the given location
     *
     * @param latitude  latitude of geo location
     * @param longitude longitude of geo location
     * @throws ConnectionException
     */
    public static int getTrackersInRadius(double latitude, double longitude) throws ConnectionException, UnexpectedResponseException {
        // POSTs nothing; it PUTs a search location to URL_USERS_IN_RADIUS and returns the
        // trackerCount field. Unlike the other calls it throws: UnexpectedResponseException for
        // any non-200 status, ConnectionException for I/O failures.
        HttpURLConnection connection = null;
        try {
            URL url = new URL(URL_USERS_IN_RADIUS);
            connection = putConnectionAndLog(url, true, 0);

            JSONObject location = new JSONObject();
            // JSONObject.put rejects NaN and infinite doubles with a JSONException, which the
            // catch below turns into an UnexpectedResponseException even though no reply was read.
            location.put(JsonKey.LATITUDE, latitude);
            location.put(JsonKey.LONGITUDE, longitude);

            JSONObject searchJson = new JSONObject();
            searchJson.put(JsonKey.SEARCH_LOCATION, location);

            sendRequest(connection, searchJson);

            Response fullResponse = getResponse(LOG_TAG, connection, url, true, false);
            // Any status other than 200 is thrown with its code, so callers never see a count
            // alongside an error.
            if (fullResponse.responseCode != HttpURLConnection.HTTP_OK) {
                throw new UnexpectedResponseException(fullResponse.responseCode);
            }
            // getInt throws when trackerCount is missing or not numeric, which surfaces as the
            // JSON catch below.
            return fullResponse.body.getInt(JsonKey.TRACKER_COUNT);
        } catch (IOException e) {
            throw new ConnectionException(e);
        } catch (JSONException e) {
            // Every JSONException is reported with code 200, whether it came from building the
            // request or from parsing the body.
            throw new UnexpectedResponseException("Couldn't parse JSON in response", HttpURLConnection.HTTP_OK, e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * POSTs a new item bound to a tracker to /rest/item with the user token. The server's reply
     * body, trimmed, becomes the item id. The returned object is never null; on an I/O or
     * JSON-building failure it keeps whatever defaults CreateItemResponse has.
     */
    public static CreateItemResponse createItemWithTracker(String userToken, String name,
                                                           String icon, String type,
                                                           String trackerId, long lastSyncTime) {
        CreateItemResponse createItemResponse = new CreateItemResponse();

        Uri uri = Uri.parse(URL_BASE).buildUpon()
                .appendPath("rest")
                .appendPath("item")
                .appendQueryParameter(QueryParam.USERTOKEN, userToken).build();

        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(uri.toString());
            urlConnection = postConnectionAndLog(url, true, 0);
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put(JsonKey.CUSTOM_NAME, name);
                jsonObject.put(JsonKey.TYPE, type);
                jsonObject.put(JsonKey.TRACKER_ID, trackerId);
                jsonObject.put(JsonKey.ICON, icon);
                // Sends elapsed milliseconds rather than the timestamp: with lastSyncTime 5,000 ms
                // ago this is 5000, and a lastSyncTime of 0 sends the full current epoch time.
                jsonObject.put(JsonKey.TIME_ELAPSED_SYNC, System.currentTimeMillis() - lastSyncTime);

                sendRequest(urlConnection, jsonObject);

                // Here the reply is used as plain text through bodyText, not as JSON.
                Response fullResponse = getResponse(LOG_TAG, urlConnection, url, false, true);
                createItemResponse.setResponseCode(fullResponse.responseCode);
                if (fullResponse.bodyText != null) {
                    // trim removes surrounding whitespace and line breaks, so a body of "42\n"
                    // gives the id "42".
                    createItemResponse.setItemId(fullResponse.bodyText.trim());
                } else {
                    Log.w(LOG_TAG, "Body Text is null " + fullResponse.responseCode);
                }
            } catch (JSONException e) {
                Log.w(LOG_TAG, "Problem formatting JSON. name: " + name
                        + ", type: " + type + ", trackerId: " + trackerId, e);
            }
        } catch (IOException e) {
            Log.w(LOG_TAG, "Could not create new Item, " + trackerId, e);
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return createItemResponse;
    }

    /**
     * PUTs changed fields of an existing item to /rest/item/<itemId> with the user token. The
     * trimmed reply body is stored as the item id when present. The result is never null.
     */
    public static UpdateItemResponse updateItem(String userToken, String itemId, String name,
                                                String icon, String type, long lastSyncTime,
                                                Boolean lost) {
        UpdateItemResponse updateItemResponse = new UpdateItemResponse();

        Uri uri = Uri.parse(URL_BASE).buildUpon()
                .appendPath("rest")
                .appendPath("item")
                .appendPath(itemId)
                .appendQueryParameter(QueryParam.USERTOKEN, userToken).build();

        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(uri.toString());
            urlConnection = putConnectionAndLog(url, true, 0);
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put(JsonKey.CUSTOM_NAME, name);
                jsonObject.put(JsonKey.TYPE, type);
                jsonObject.put(JsonKey.TRACKER_ID, itemId);
                jsonObject.put(JsonKey.ICON, icon);
                // lost is a boxed Boolean; putting null removes the key, so a null argument leaves
                // lost out of the body entirely.
                jsonObject.put(JsonKey.LOST, lost);
                // Same elapsed-time calculation as createItemWithTracker: the current time minus
                // lastSyncTime, in milliseconds.
                jsonObject.put(JsonKey.TIME_ELAPSED_SYNC, System.currentTimeMillis() - lastSyncTime);

                sendRequest(urlConnection, jsonObject);

                // The reply is again taken as raw text through bodyText.
                Response fullResponse = getResponse(LOG_TAG, urlConnection, url, false, true);
                updateItemResponse.setResponseCode(fullResponse.responseCode);
                if (fullResponse.bodyText != null) {
                    updateItemResponse.setItemId(fullResponse.bodyText.trim());
                } else {
                    Log.w(LOG_TAG, "Body Text is null " + fullResponse.responseCode);
                }
            } catch (JSONException e) {
                Log.w(LOG_TAG, "Problem formatting JSON. name: " + name
                        + ", type: " + type + ", trackerId: " + itemId, e);
            }
        } catch (IOException e) {
            Log.w(LOG_TAG, "Could not update Item, " + itemId, e);
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return updateItemResponse;
    }

    /**
     * GETs /rest/item for the user and turns each array element into a ServerItem with
     * extractServerItem. The response code is always recorded. Items are set only when the whole
     * array parses; if any element fails, no list is set at all.
     */
    public static RetrievedItemsOfCurrentUserResponse retrieveAllItemsOfAUser(String userToken) {
        RetrievedItemsOfCurrentUserResponse response = new RetrievedItemsOfCurrentUserResponse();
        Uri uri = Uri.parse(URL_BASE).buildUpon()
                .appendPath("rest")
                .appendPath("item")
                .appendQueryParameter(QueryParam.USERTOKEN, userToken).build();
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(uri.toString());
            urlConnection = getConnectionAndLog(url);
            // Read with getResponseArray because the 200 body is a JSON array of item objects.
            ResponseArray fullResponse = getResponseArray(LOG_TAG, urlConnection, url, true, false);
            int responseCode = fullResponse.responseCode;
            response.setResponseCode(responseCode);
            if (responseCode == HttpURLConnection.HTTP_OK) {
                try {
                    ArrayList<RetrievedItemsOfCurrentUserResponse.ServerItem> items = new ArrayList<RetrievedItemsOfCurrentUserResponse.ServerItem>();
                    for (int i = 0; i < fullResponse.body.length(); i++) {
                        JSONObject itemObject = fullResponse.body.getJSONObject(i);
                        // extractServerItem returns null for an element it could not parse, and
                        // such elements are skipped rather than failing the whole list.
                        RetrievedItemsOfCurrentUserResponse.ServerItem item = extractServerItem(itemObject);
                        if (item != null) {
                            items.add(item);
                        }
                    }
                    // An empty array produces an empty list, not a missing one.
                    response.setItems(items);
                } catch (JSONException e) {
                    if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                        Log.w(LOG_TAG, "Could not parse response from retrieveAllItemsOfAUser(" + userToken + ")", e);
                    }
                }
            }
        } catch (IOException e) {
            if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                Log.w(LOG_TAG, "Couldn't get items for user: " + userToken, e);
            }
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return response;
    }

    /**
     * Builds one ServerItem from a single item object, returning null only when a JSONException
     * escapes. Most fields use opt getters, so a missing field yields the org.json default (0,
     * false, "" or NaN) instead of failing. Only a present but malformed lastKnownLocation or
     * lastKnownPlaces entry can throw.
     */
    private static RetrievedItemsOfCurrentUserResponse.ServerItem extractServerItem(JSONObject itemObject) {
        RetrievedItemsOfCurrentUserResponse.ServerItem item = null;
        try {
            // optString gives "" when trackerId is absent, so the item is still built with an
            // empty tracker id.
            String trackerId = itemObject.optString(JsonKey.TRACKER_ID);

            Location lastKnownLocation = null;
            if (itemObject.has(JsonKey.LAST_KNOWN_LOCATION)) {
                JSONObject lastKnownLocationJson = itemObject.getJSONObject(JsonKey.LAST_KNOWN_LOCATION);
                if (lastKnownLocationJson.has(JsonKey.LATITUDE) && lastKnownLocationJson.has(JsonKey.LONGITUDE)) {
                    final double latitude = lastKnownLocationJson.getDouble(JsonKey.LATITUDE);
                    final double longitude = lastKnownLocationJson.getDouble(JsonKey.LONGITUDE);
                    // The location's provider string is set to "lastKnownLocation". An object
                    // without both coordinates leaves lastKnownLocation null, even if accuracy is
                    // present.
                    lastKnownLocation = new Location(JsonKey.LAST_KNOWN_LOCATION);
                    lastKnownLocation.setLatitude(latitude);
                    lastKnownLocation.setLongitude(longitude);
                    if (lastKnownLocationJson.has(JsonKey.ACCURACY)) {
                        lastKnownLocation.setAccuracy((float) lastKnownLocationJson.getDouble(JsonKey.ACCURACY));
                    }
                }
            }

            Set<Place> places = new HashSet<Place>();
            // optJSONArray returns null when the field is missing or not an array, and then places
            // stays an empty set.
            JSONArray lastKnownPlaces = itemObject.optJSONArray(JsonKey.LAST_KNOWN_PLACES);
            if (lastKnownPlaces != null) {
                for (int i = 0; i < lastKnownPlaces.length(); i++) {
                    JSONObject placeJson = lastKnownPlaces.getJSONObject(i);
                    long lastSeen = placeJson.optLong(JsonKey.LAST_SEEN);
                    long count = placeJson.optLong(JsonKey.COUNT);
                    // optDouble yields NaN for a missing radius, latitude or longitude, and
                    // optLong yields 0 for missing times and counts, so Place can receive NaN
                    // coordinates.
                    float radius = (float) placeJson.optDouble(JsonKey.RADIUS);
                    double longitude = placeJson.optDouble(JsonKey.LONGITUDE);
                    double latitude = placeJson.optDouble(JsonKey.LATITUDE);
                    long firstSeen = placeJson.optLong(JsonKey.FIRST_SEEN);
                    // Every Place takes the tracker id of the enclosing item, not a field of the
                    // place entry.
                    String trackerId1 = itemObject.optString(JsonKey.TRACKER_ID);
                    JSONObject lastSeenByJson = placeJson.optJSONObject(JsonKey.LAST_SEEN_BY);
                    String seenByType = "";
                    String seenByName = "";
                    if (lastSeenByJson != null) {
                        seenByType = lastSeenByJson.optString(JsonKey.SEEN_BY_TYPE);
                        seenByName = lastSeenByJson.optString(JsonKey.NAME);
                    }
                    // places is a HashSet, so entries whose Place objects compare equal collapse
                    // into one, and the original array order is not kept.
                    places.add(new Place(lastSeen, count, radius, longitude, latitude, firstSeen, trackerId1, seenByType, seenByName));
                }
            }

            // lastSeenBy is read from inside lastKnownLocation for the item as a whole, separately
            // from the per-place lastSeenBy above; both default to empty strings when absent.
            JSONObject locationJson = itemObject.optJSONObject("lastKnownLocation");
            JSONObject lastSeenBy = locationJson != null ? locationJson.optJSONObject("lastSeenBy") : null;
            String seenbyTypeOfItem = "";
            String nameOfItem = "";
            if (lastSeenBy != null) {
                seenbyTypeOfItem = lastSeenBy.optString("seenByType");
                nameOfItem = lastSeenBy.optString("name");
            }

            // ownersEmail and customName use a null default, so absent fields arrive as null
            // rather than "", unlike the other string fields.
            item = new RetrievedItemsOfCurrentUserResponse.ServerItem(
                    itemObject.optInt(JsonKey.OWNERSHIP_ORDER),
                    itemObject.optInt(JsonKey.ID),
                    itemObject.optString(JsonKey.ICON),
                    itemObject.optLong(JsonKey.TIME_UPDATE_DIF),
                    itemObject.optBoolean(JsonKey.LOST),
                    lastKnownLocation,
                    itemObject.optString(JsonKey.OWNERS_EMAIL, null),
                    itemObject.optInt(JsonKey.BATTERY_LEVEL),
                    itemObject.optLong(JsonKey.LAST_UPDATED),
                    itemObject.optBoolean(JsonKey.IS_GROUP_ITEM),
                    itemObject.optString(JsonKey.TYPE),
                    itemObject.optString(JsonKey.CUSTOM_NAME, null),
                    trackerId,
                    itemObject.optString(JsonKey.LAST_TIME_SEEN),
                    itemObject.optBoolean(JsonKey.IS_DELETED),
                    itemObject.optLong(JsonKey.LAST_TIME_SEEN_DIFFERENCE),
                    places,seenbyTypeOfItem,nameOfItem);
        } catch (JSONException e) {
            // The caught exception aborts the whole item, so the method then returns the null it
            // started with.
            Log.e(LOG_TAG, "Failed to retrieve trackerId", e);
        }
        return item;
    }

    /**
     * Sends a bodiless DELETE to /rest/item/<itemId>, passing the user token and elapsed sync time
     * as query parameters. Returns the status, or -1 on an I/O failure.
     */
    public static int deleteItem(String userToken, String itemId, long timeSinceLastSync) {
        HttpURLConnection urlConnection = null;
        try {
            // The third argument is treated as a timestamp: with the current time at 10,000 ms and
            // an argument of 4,000, timeElapsedSync is sent as "6000".
            Uri uri = Uri.parse(URL_BASE).buildUpon()
                    .appendPath("rest")
                    .appendPath("item")
                    .appendPath(itemId)
                    .appendQueryParameter(QueryParam.USERTOKEN, userToken)
                    .appendQueryParameter(JsonKey.TIME_ELAPSED_SYNC, String.valueOf(System.currentTimeMillis() - timeSinceLastSync))
                    .build();
            URL url = new URL(uri.toString());
            // Builds the connection from getBaseConnection and sets DELETE by hand, so this path
            // writes no debug log line and sends no body.
            urlConnection = getBaseConnection(url);
            urlConnection.setRequestMethod("DELETE");
            Response fullResponse = getResponse(LOG_TAG, urlConnection, url, false, false);
            return fullResponse.responseCode;
        } catch (IOException e) {
            if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                Log.w(LOG_TAG, "Couldn't delete item.", e);
            }
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return -1;
    }

    /**
     * PUTs the group's name plus its confirmed and pending member emails to /rest/group/<groupId>.
     * Returns the status, or -1 when the body cannot be built or the request fails.
     */
    public static int updateGroup(String userToken, String name, ArrayList<String> groupMembers,
                                  ArrayList<String> pendingMembers, String groupId) {
        int statusCode = -1;
        Uri uri =
                Uri.parse(URL_BASE).buildUpon().appendPath("rest").appendPath("group").appendPath(
                        groupId).appendQueryParameter(QueryParam.USERTOKEN, userToken).build();
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(uri.toString());
            urlConnection = putConnectionAndLog(url, true, 0);
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("name", name);
                // The lists become JSON arrays in list order; an empty list is sent as [].
                jsonObject.put("groupMembersEmails", new JSONArray(groupMembers));
                jsonObject.put("pendingMembersEmails", new JSONArray(pendingMembers));
                sendRequest(urlConnection, jsonObject);
                Response fullResponse = getResponse(LOG_TAG, urlConnection, url, false, true);
                statusCode = fullResponse.responseCode;
            } catch (JSONException e) {
                Log.w(LOG_TAG, "Problem formatting JSON. groupId: " + groupId + "name: " + name
                        + ", pendingMembersEmails: " + pendingMembers, e);
            }
        } catch (IOException e) {
            Log.w(LOG_TAG, "Could not update group, " + name, e);
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return statusCode;
    }

    /**
     * GETs /rest/group and, for each group listed, makes a further request through
     * showAllUsersAndItemsInASpecificGroup to fetch its owner. So one call with N groups issues
     * N+1 requests. Returns null on any non-200 status or I/O failure, and a list otherwise.
     */
    public static ArrayList<Group> retrieveAllGroupsTheUserBelongsTo(String userToken) {
        Uri uri =
                Uri.parse(URL_BASE).buildUpon().appendPath("rest").appendPath("group")
                        .appendQueryParameter(QueryParam.USERTOKEN, userToken).build();
        HttpURLConnection urlConnection = null;

        // Stays null unless the first request returns 200; a 200 with no groups gives an empty
        // list instead.
        ArrayList<Group> response = null;
        try {
            URL url = new URL(uri.toString());
            urlConnection = getConnectionAndLog(url);

            // The group list is read as a JSON array; its elements need id, name and deleted
            // fields.
            ResponseArray fullResponse = getResponseArray(LOG_TAG, urlConnection, url, true, true);
            int responseCode = fullResponse.responseCode;
            switch (responseCode) {
                case HttpURLConnection.HTTP_OK:
                    // Created before parsing, so a JSONException part way through returns the
                    // groups added so far.
                    response = new ArrayList<Group>();
                    try {
                        if (fullResponse.body != null) {
                            for (int i = 0; i < fullResponse.body.length(); i++) {
                                JSONObject group = fullResponse.body.getJSONObject(i);
                                // The owner email is taken from the detail request, not from the
                                // list element.
                                RetrieveUsersAndItemsOfGroupResponse ret =
                                        showAllUsersAndItemsInASpecificGroup(group.getString("id"),
                                                userToken);
                                // A group whose detail request fails is left out silently, so the
                                // list can be shorter than the server's array.
                                if (ret.getResponseCode() == HttpURLConnection.HTTP_OK) {
                                    response.add(new Group(group.getString("id"),
                                            group.getString("name"), ret.getOwnersEmail(),
                                            group.getBoolean("deleted")));
                                }
                            }
                        }
                    } catch (JSONException e) {
                        Log.w(LOG_TAG, "Unable to process JSON.", e);
                    }
                    break;
                case OBJECT_NOT_FOUND_RESPONSE:
                    Log.w(LOG_TAG, "User token does not match any existing user");
                    break;
            }
        } catch (IOException e) {
            Log.w(LOG_TAG, "Could not retrieve json from server", e);
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return response;
    }

    /**
     * GETs /rest/group/<groupId> and fills the response with name, owner email, members and
     * tracker ids. The response code is always set. The other fields are set in order, so a parse
     * failure leaves the fields before it filled and the rest unset.
     */
    public static RetrieveUsersAndItemsOfGroupResponse showAllUsersAndItemsInASpecificGroup(
            String groupId, String userToken) {

        RetrieveUsersAndItemsOfGroupResponse groupResponse =
                new RetrieveUsersAndItemsOfGroupResponse();
        Uri uri =
                Uri.parse(URL_BASE).buildUpon().appendPath("rest").appendPath("group").appendPath(
                        groupId).appendQueryParameter(QueryParam.USERTOKEN, userToken).build();
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(uri.toString());
            urlConnection = getConnectionAndLog(url);
            Response fullResponse = getResponse(LOG_TAG, urlConnection, url, true, false);
            // Recorded before parsing, so retrieveAllGroupsTheUserBelongsTo can rely on
            // getResponseCode even when the body is malformed.
            groupResponse.setResponseCode(fullResponse.responseCode);
            int responseCode = fullResponse.responseCode;
            switch (responseCode) {
                case HttpURLConnection.HTTP_OK:
                    try {
                        // getString and getJSONArray throw on a missing field; a body without
                        // pendingMembersEmails stops parsing before the members and tracker ids
                        // are stored.
                        groupResponse.setName(fullResponse.body.getString("name"));
                        groupResponse.setOwnersEmail(fullResponse.body.getString("ownersEmail"));
                        // Confirmed members first, then pending ones
                        ArrayList<GroupMember> groupMembers = new ArrayList<GroupMember>();
                        JSONArray confirmedGroupMembers =
                                fullResponse.body.getJSONArray("groupMembersEmails");
                        for (int i = 0; i < confirmedGroupMembers.length(); i++) {
                            groupMembers.add(new GroupMember(confirmedGroupMembers.getString(i),
                                    false));
                        }
                        JSONArray pendingMembers =
                                fullResponse.body.getJSONArray("pendingMembersEmails");
                        for (int i = 0; i < pendingMembers.length(); i++) {
                            groupMembers.add(new GroupMember(pendingMembers.getString(i), true));
                        }
                        groupResponse.setGroupMembers(groupMembers);
                        // trackerIds keeps the server's order; an empty array gives an empty
                        // collection.
                        Collection<String> trackerIds = new ArrayList<String>();
                        JSONArray jsonArray = fullResponse.body.getJSONArray("trackerIds");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            trackerIds.add(jsonArray.getString(i));
                        }
                        groupResponse.setTrackerIds(trackerIds);
                    } catch (JSONException e) {
                        Log.w(LOG_TAG, "Unable to parse JSON.", e);
                    }
                    break;
            }
        } catch (IOException e) {
            Log.w(LOG_TAG, "Could not retrieve json from server", e);
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }

        }
        return groupResponse;
    }

    /**
     * PUTs the given tracker ids to /rest/group/<groupId>/item so the group can see them. Returns
     * the status, or -1 on an I/O failure.
     */
    public static int shareItemsWithGroup(String userToken, String groupId,
                                          ArrayList<String> trackerIds) {

        int responseCode = -1;
        Uri uri =
                Uri.parse(URL_BASE).buildUpon().appendPath("rest").appendPath("group")
                        .appendPath(groupId).appendPath("item").appendQueryParameter(
                        QueryParam.USERTOKEN, userToken).build();
        HttpURLConnection urlConnection = null;

        try {
            URL url = new URL(uri.toString());
            urlConnection = putConnectionAndLog(url, true, 0);
            JSONArray jsonArray = new JSONArray();

            // Wraps each id in its own object: ["a","b"] becomes
            // [{"trackerId":"a"},{"trackerId":"b"}].
            for (int i = 0; i < trackerIds.size(); i++) {
                JSONObject trackerIdjsonObject = new JSONObject();
                try {
                    trackerIdjsonObject.put("trackerId", trackerIds.get(i));
                } catch (JSONException e) {
                    Log.w(LOG_TAG, "Unable to put trackerid into json object.", e);
                }
                // Appended even when the put failed, so the array always has one element per id,
                // possibly an empty object.
                jsonArray.put(trackerIdjsonObject);
            }
            sendRequest(urlConnection, jsonArray);
            Response fullResponse = getResponse(LOG_TAG, urlConnection, url, false, true);
            responseCode = fullResponse.responseCode;
        } catch (IOException e) {
            Log.w(LOG_TAG, "Could not share items with group", e);
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return responseCode;
    }

    /**
     * Removes tracker ids from a group with a PUT, not a DELETE, to
     * /rest/group/<groupId>/item/delete. The body has the same per-id shape as
     * shareItemsWithGroup. Returns the status or -1.
     */
    public static int stopSharingItemsWithGroup(String userToken, String groupId,
                                                ArrayList<String> trackerIds) {

        int responseCode = -1;
        Uri uri =
                Uri.parse(URL_BASE).buildUpon().appendPath("rest").appendPath("group")
                        .appendPath(groupId).appendPath("item").appendPath("delete")
                        .appendQueryParameter(QueryParam.USERTOKEN, userToken).build();
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(uri.toString());
            urlConnection = putConnectionAndLog(url, true, 0);
            JSONArray jsonArray = new JSONArray();

            for (int i = 0; i < trackerIds.size(); i++) {
                JSONObject trackerIdjsonObject = new JSONObject();
                try {
                    trackerIdjsonObject.put("trackerId", trackerIds.get(i));
                } catch (JSONException e) {
                    Log.w(LOG_TAG, "Unable to put trackerid into json object.", e);
                }
                jsonArray.put(trackerIdjsonObject);
            }
            sendRequest(urlConnection, jsonArray);
            Response fullResponse = getResponse(LOG_TAG, urlConnection, url, false, true);
            responseCode = fullResponse.responseCode;
        } catch (IOException e) {
            Log.w(LOG_TAG, "Could not stop sharing items", e);
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return responseCode;
    }

    /**
     * POSTs a new group to /rest/group with its name and the emails to invite; the trimmed reply
     * text becomes the group id. An I/O failure, or a reply with no body, is reported as -2 in
     * place of the HTTP code.
     */
    public static CreateGroupResponse createGroup(String userToken, String name,
                                                  ArrayList<String> pendingMembersEmails) {
        CreateGroupResponse response = new CreateGroupResponse();

        Uri uri =
                Uri.parse(URL_BASE).buildUpon().appendPath("rest").appendPath("group")
                        .appendQueryParameter(QueryParam.USERTOKEN, userToken).build();
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(uri.toString());
            urlConnection = postConnectionAndLog(url, true, 0);
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("name", name);
                jsonObject.put("pendingMembersEmails", new JSONArray(pendingMembersEmails));
                sendRequest(urlConnection, jsonObject);
                // The new id comes back as plain text in bodyText, not as JSON.
                Response fullResponse = getResponse(LOG_TAG, urlConnection, url, false, true);
                response.setResponseCode(fullResponse.responseCode);
                if (fullResponse.bodyText != null) {
                    response.setGroupId(fullResponse.bodyText.trim());
                    response.setName(name);
                } else {
                    // Overwrites the real HTTP status, so even a 200 without a body is reported as
                    // -2.
                    response.setResponseCode(-2);
                }
            } catch (JSONException e) {
                Log.w(LOG_TAG,
                        "Problem formatting JSON. name: " + name + ", pendingMembersEmails: "
                                + pendingMembersEmails, e);
            }
        } catch (IOException e) {
            // Set before logging, so an I/O failure always returns -2 rather than the object's
            // default code.
            response.setResponseCode(-2);
            Log.w(LOG_TAG, "Could not create new group, " + name, e);
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return response;
    }

    /**
     * POSTs an empty JSON object to /rest/group/<groupId>/leave to take the token's user out of
     * the group. Returns the status or -1.
     */
    public static int makeUserLeaveGroup(String userToken, String groupId) {
        int responseCode = -1;
        Uri uri =
                Uri.parse(URL_BASE).buildUpon().appendPath("rest").appendPath("group")
                        .appendPath(groupId).appendPath("leave").appendQueryParameter(
                        QueryParam.USERTOKEN, userToken).build();
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(uri.toString());
            urlConnection = postConnectionAndLog(url, true, 0);
            // The body is {} because the POST needs some body; the group and user are identified
            // by the URL alone.
            sendRequest(urlConnection, new JSONObject());
            Response fullResponse = getResponse(LOG_TAG, urlConnection, url, false, true);
            responseCode = fullResponse.responseCode;
        } catch (IOException e) {
            Log.w(LOG_TAG, "Could not leave group.", e);
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return responseCode;
    }

    /**
     * Deletes a group with a DELETE to /rest/group/<groupId>, without retry and without a body.
     * Returns the status, or -1 on an I/O failure.
     */
    public static int deleteGroup(String userToken, String groupId) {
        int responseCode = -1;
        Uri uri =
                Uri.parse(URL_BASE).buildUpon().appendPath("rest").appendPath("group")
                        .appendPath(groupId).appendQueryParameter(QueryParam.USERTOKEN,
                        userToken).build();
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(uri.toString());
            // Both false flags matter: no retry, and no output, which fits the bodiless
            // sendRequest call below.
            urlConnection = deleteConnectionAndLog(url, false, 0,false);
            // Only sets a Content-Type header; nothing is written, because the connection was
            // opened without output.
            sendRequest(urlConnection);
            Response fullResponse = getResponse(LOG_TAG, urlConnection, url, false, true);
            responseCode = fullResponse.responseCode;
        } catch (IOException e) {
            Log.w(LOG_TAG, "Could not leave group.", e);
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return responseCode;
    }

   /**
    * POSTs a pairing between a push token and a random identifier to the device registration
    * endpoint. The first argument goes under randomIdentifier and the second under
    * pushNotificationToken. Returns the status or -1.
    */
   public static int registerDeviceEndpoint(String alexaToken, String gcmToken) {
        HttpURLConnection urlConnection = null;
        int statusCode = -1;
        try {
            Uri uri = Uri.parse(URL_BASE).buildUpon()
                    .appendPath("rest")
                    .appendPath("device")
                    .appendPath("alexa")
                    .appendPath("registration")
                    .build();
            URL url = new URL(uri.toString());
            urlConnection = postConnectionAndLog(url, true, 0);
            JSONObject jsonObject = new JSONObject();
            try {
                // These requests use the field name pushNotificationToken, while
                // registerDeviceForPush and resetAlexaIDFromDevice use pushNotToken.
                jsonObject.put("pushNotificationToken", gcmToken);
                jsonObject.put("randomIdentifier", alexaToken);
                sendRequest(urlConnection, jsonObject);

                Response fullResponse = getResponse(LOG_TAG, urlConnection, url, false, false);
                statusCode = fullResponse.responseCode;
            } catch (JSONException e) {
                Log.w(LOG_TAG, "Problem formatting JSON. Alexa Token: " + alexaToken + ", GCM token: " + gcmToken, e);
            }
        } catch (IOException e) {
            if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                Log.w(LOG_TAG, "Failed to register Alexa Pin " + alexaToken + " and GCM token  " + gcmToken, e);
            }
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return statusCode;
    }

    /**
     * PUTs a push token and a timestamp to the device timestamp-check endpoint and returns the
     * status, or -1 on failure.
     */
    public static int verifyTimeStamp(String gcmToken, Long timeStamp) {
        HttpURLConnection urlConnection = null;
        int statusCode = -1;
       try {
            Uri uri = Uri.parse(URL_BASE).buildUpon()
                    .appendPath("rest")
                    .appendPath("device")
                    .appendPath("alexa")
                    .appendPath("rang")
                    .appendPath("timestamp")
                    .build();
            URL url = new URL(uri.toString());
            urlConnection = putConnectionAndLog(url, true, 0);
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("pushNotificationToken", gcmToken);
                // timeStamp is a boxed Long; putting null removes the key, so a null timestamp
                // leaves the field out of the body.
                jsonObject.put("timeStamp", timeStamp);
                sendRequest(urlConnection, jsonObject);
                Response fullResponse = getResponse(LOG_TAG, urlConnection, url, false, false);
                statusCode = fullResponse.responseCode;
            } catch (JSONException e) {
                Log.w(LOG_TAG, "Problem formatting JSON. GCM token: " + gcmToken, e);
            }
        } catch (IOException e) {
            if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                Log.w(LOG_TAG, "Alexa Find My Phone verification failed for GCM token  " + gcmToken + " and time stamp  " + timeStamp, e);
            }
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return statusCode;
    }

    /**
     * PUTs a push token, under pushNotToken, to the device reset endpoint and returns the status
     * or -1.
     */
    public static int resetAlexaIDFromDevice(String gcmToken) {
        HttpURLConnection urlConnection = null;
        int statusCode = -1;
        try {
            Uri uri = Uri.parse(URL_BASE).buildUpon()
                    .appendPath("rest")
                    .appendPath("device")
                    .appendPath("alexa")
                    .appendPath("reset")
                    .build();
            URL url = new URL(uri.toString());
            urlConnection = putConnectionAndLog(url, true, 0);
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("pushNotToken", gcmToken);
                sendRequest(urlConnection, jsonObject);
                Response fullResponse = getResponse(LOG_TAG, urlConnection, url, false, false);
                statusCode = fullResponse.responseCode;
            } catch (JSONException e) {
                Log.w(LOG_TAG, "Problem formatting JSON. GCM token: " + gcmToken, e);
            }
        } catch (IOException e) {
            if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                Log.w(LOG_TAG, "Alexa connection reset unsuccessful for GCM token  " + gcmToken, e);
            }
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return statusCode;
    }

    /**
     * PUTs a push token to the registration-verify endpoint and returns the status or -1; no reply
     * body is examined.
     */
    public static int verifyAlexaPairingFromDevice(String gcmToken) {
        HttpURLConnection urlConnection = null;
        int statusCode = -1;
        try {
            Uri uri = Uri.parse(URL_BASE).buildUpon()
                    .appendPath("rest")
                    .appendPath("device")
                    .appendPath("alexa")
                    .appendPath("registration")
                    .appendPath("verify")
                    .build();
            URL url = new URL(uri.toString());
            urlConnection = putConnectionAndLog(url, true, 0);
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("pushNotificationToken", gcmToken);
                sendRequest(urlConnection, jsonObject);
                Response fullResponse = getResponse(LOG_TAG, urlConnection, url, false, false);
                statusCode = fullResponse.responseCode;
            } catch (JSONException e) {
                Log.w(LOG_TAG, "Problem formatting JSON. GCM token: " + gcmToken, e);
            }
        } catch (IOException e) {
            if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                Log.w(LOG_TAG, "Unable to verify Alexa connection for GCM token " + gcmToken, e);
            }
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return statusCode;
    }

    // Leaves out the query, which can carry passwords and user tokens
    private static String withoutQuery(URL url) {
        return url.getProtocol() + "://" + url.getHost() + url.getPath();
    }

    /**
     * Logging wrapper over the HttpRequestsBase GET helper; only the scheme, host and path are
     * written.
     */
    private static HttpURLConnection getConnectionAndLog(URL url) throws
            IOException {
        Log.d(LOG_TAG, "Request to " + withoutQuery(url));
        return getConnection(url);
    }

    /**
     * Logging wrapper over the POST helper. allowRetry and socketTimeout are passed through
     * unchanged; every caller in this class passes retry true and timeout 0.
     */
    private static HttpURLConnection postConnectionAndLog(URL url, boolean allowRetry,
                                                          int socketTimeout)
            throws IOException {
        Log.d(LOG_TAG, "Post to " + withoutQuery(url));
        return postConnection(url, allowRetry, socketTimeout);
    }

    /**
     * Logging wrapper over the DELETE helper. hasDoOutput decides whether a body may be written:
     * userLogoutOfDevice passes true, deleteGroup false.
     */
    private static HttpURLConnection deleteConnectionAndLog(URL url, boolean allowRetry, int socketTimeout,boolean hasDoOutput)
            throws IOException {
        Log.d(LOG_TAG, "Delete to " + withoutQuery(url));
        return deleteConnection(url, allowRetry, socketTimeout ,hasDoOutput);
    }

    /**
     * Logging wrapper over the PUT helper, with the same pass-through arguments as the POST
     * wrapper.
     */
    private static HttpURLConnection putConnectionAndLog(URL url, boolean allowRetry, int socketTimeout)
            throws IOException {
        Log.d(LOG_TAG, "Put to " + withoutQuery(url));
        return putConnection(url, allowRetry, socketTimeout);
    }

    /**
     * Writes a JSON object as the request body, then leaves reading the reply to getResponse on
     * the same connection. The writer is flushed so the bytes reach the connection before the
     * reply is requested.
     */
    private static void sendRequest(HttpURLConnection urlConnection,
                                    JSONObject jsonObject)
            throws IOException {
        // Headers must be set before getOutputStream, which connects; afterwards HttpURLConnection
        // rejects new request properties.
        urlConnection.setRequestProperty("Content-Type", "application/json");
        String requestString = jsonObject.toString();
        Log.v(LOG_TAG, "Request (" + urlConnection.getRequestMethod() + ") to " + withoutQuery(urlConnection.getURL()));
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(
                urlConnection.getOutputStream()));
        writer.write(requestString);
        // flush pushes the buffered text into the connection's stream; without it the server could
        // receive an incomplete or empty body.
        writer.flush();
    }

    /**
     * Same as sendRequest(JSONObject) but also adds the API-key header built from the native
     * string; createUser is its caller.
     */
    private static void sendRequestSecure(HttpURLConnection urlConnection,
                                    JSONObject jsonObject)
            throws IOException {
        urlConnection.setRequestProperty("Content-Type", "application/json");
        // Must come before getOutputStream below, for the same reason as the Content-Type header.
        urlConnection.setRequestProperty("X-TrackR-API-Key",
                SecurityUtils.INSTANCE.convertHexToString(invokeCrowdClientStringFromJni()));
        String requestString = jsonObject.toString();
        Log.v(LOG_TAG, "Request (" + urlConnection.getRequestMethod() + ") to " + withoutQuery(urlConnection.getURL()));
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(
                urlConnection.getOutputStream()));
        writer.write(requestString);
        writer.flush();
    }

    /**
     * Variant that adds an Authentication header with the given token. It logs under its own tag,
     * with the full URL, including any query, and the whole body.
     */
    private static void sendRequest(HttpURLConnection urlConnection,
                                    JSONObject jsonObject, String authenticationToken)
            throws IOException {
        urlConnection.setRequestProperty("Content-Type", "application/json");
        urlConnection.setRequestProperty("Authentication", authenticationToken);
        String requestString = jsonObject.toString();
        Log.v("PurchaseSource", "Request (" + urlConnection.getRequestMethod() + ") to " + urlConnection.getURL().toString()
                + " : " + requestString);
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(
                urlConnection.getOutputStream()));
        writer.write(requestString);
        writer.flush();
    }

    /**
     * Array-body variant used by the batch and group-sharing calls. It logs the whole serialized
     * array at debug level instead of the URL.
     */
    private static void sendRequest(HttpURLConnection urlConnection,
                                    JSONArray jsonArray)
            throws IOException {
        urlConnection.setRequestProperty("Content-Type", "application/json");
        String requestString = jsonArray.toString();
        Log.d(LOG_TAG, "Request (" + urlConnection.getRequestMethod() + "): " + requestString);
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(
                urlConnection.getOutputStream()));
        writer.write(requestString);
        writer.flush();
    }

    /**
     * Writes nothing: it only sets Content-Type, for requests whose connection was opened without
     * output, such as deleteGroup.
     */
    private static void sendRequest(HttpURLConnection urlConnection)
            throws IOException {
        urlConnection.setRequestProperty("Content-Type", "application/form-data");
    }

    /**
     * Backed by the library loaded in the static block. Its result goes through convertHexToString
     * before being sent, both as the API-key header and as the last path segment of the batch
     * tracker update.
     */
    private static native String invokeCrowdClientStringFromJni();
}
