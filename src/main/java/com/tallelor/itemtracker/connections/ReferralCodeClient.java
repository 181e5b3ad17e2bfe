/*
 * Posts an email address as JSON to the platform's /v1/referrals endpoint and wraps the status
 * code and the answer's referralLink field in a ReferralCode. A failure to build, send or read the
 * request is logged and yields code -1 with no link. Once opened, the connection is disconnected
 * on every path.
 */
package com.tallelor.itemtracker.connections;

import com.tallelor.common.Log;
import com.tallelor.itemtracker.crowd.CrowdClient;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks the web platform for the referral link of an email address.
 */
public class ReferralCodeClient extends HttpRequestsBase {

    private static final String LOG_TAG = "ReferralCodeClient";

    /**
     * The answer: its status code (-1 when the request could not be made) and the referral link.
     */
    public static class ReferralCode {
        public final int responseCode;
        public final String referralLink;

        ReferralCode(int responseCode, String referralLink) {
            this.responseCode = responseCode;
            this.referralLink = referralLink;
        }

        public boolean isSuccess() {
            // Both a 200 and a non-empty link are needed, so a 200 whose body lacks referralLink
            // counts as a failure.
            return responseCode == HttpURLConnection.HTTP_OK && referralLink != null && !referralLink.isEmpty();
        }
    }

    public static ReferralCode requestReferralCode(String email) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(CrowdClient.API_BASE + "/v1/referrals");
            // true buffers the body so the HTTP stack may resend it, and 0 keeps the default 30 s
            // read timeout.
            connection = postConnection(url, true, 0);
            writeJson(connection, new JSONObject().put("email", email));
            Response response = getResponse(LOG_TAG, connection, url, true, false);
            // body is an empty object when the answer is no JSON object, so the link falls back to
            // null instead of throwing.
            return new ReferralCode(response.responseCode, response.body.optString("referralLink", null));
        } catch (IOException | JSONException e) {
            Log.w(LOG_TAG, "Couldn't get a referral link", e);
            return new ReferralCode(-1, null);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
