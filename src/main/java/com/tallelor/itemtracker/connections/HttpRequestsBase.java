package com.tallelor.itemtracker.connections;

import com.tallelor.common.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Connection helpers for the REST calls to the web platform, over HttpURLConnection.
 * <p>
 * allowRetry: whether the request body is buffered, so the HTTP stack may send the request again
 * (redirect, authentication, a stale pooled connection); false streams the body in chunks, so it
 * goes out once. socketTimeout: read timeout in ms, 0 for the default.
 */
public class HttpRequestsBase {

    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 30000;

    /**
     * Status code and body of an answer. body is the body parsed as a JSON object, empty when it
     * was not asked for or is no object; bodyText is the raw body, null when it was not asked for.
     */
    public static class Response {
        public final int responseCode;
        public final JSONObject body;
        public final String bodyText;

        Response(int responseCode, JSONObject body, String bodyText) {
            this.responseCode = responseCode;
            this.body = body;
            this.bodyText = bodyText;
        }
    }

    /**
     * Status code and body of an answer whose body is a JSON array (empty when it is none).
     */
    public static class ResponseArray {
        public final int responseCode;
        public final JSONArray body;

        ResponseArray(int responseCode, JSONArray body) {
            this.responseCode = responseCode;
            this.body = body;
        }
    }

    protected static HttpURLConnection getBaseConnection(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(READ_TIMEOUT_MS);
        connection.setUseCaches(false);
        connection.setRequestProperty("Accept", "application/json");
        return connection;
    }

    protected static HttpURLConnection getConnection(URL url) throws IOException {
        HttpURLConnection connection = getBaseConnection(url);
        connection.setRequestMethod("GET");
        return connection;
    }

    protected static HttpURLConnection postConnection(URL url, boolean allowRetry, int socketTimeout)
            throws IOException {
        return connection(url, "POST", allowRetry, socketTimeout, true);
    }

    protected static HttpURLConnection putConnection(URL url, boolean allowRetry, int socketTimeout)
            throws IOException {
        return connection(url, "PUT", allowRetry, socketTimeout, true);
    }

    protected static HttpURLConnection deleteConnection(URL url, boolean allowRetry, int socketTimeout,
                                                        boolean hasDoOutput) throws IOException {
        return connection(url, "DELETE", allowRetry, socketTimeout, hasDoOutput);
    }

    private static HttpURLConnection connection(URL url, String method, boolean allowRetry,
                                                int socketTimeout, boolean doOutput) throws IOException {
        HttpURLConnection connection = getBaseConnection(url);
        connection.setRequestMethod(method);
        connection.setDoOutput(doOutput);
        if (socketTimeout > 0) {
            connection.setReadTimeout(socketTimeout);
        }
        if (doOutput && !allowRetry) {
            connection.setChunkedStreamingMode(0);
        }
        return connection;
    }

    /**
     * Writes a JSON object or array as the request body.
     */
    protected static void writeJson(HttpURLConnection connection, Object json) throws IOException {
        connection.setRequestProperty("Content-Type", "application/json");
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(connection.getOutputStream(), "UTF-8"));
        writer.write(json.toString());
        writer.flush();
    }

    /**
     * @param readJson parse the body as a JSON object into body
     * @param readText keep the body's text in bodyText
     */
    protected static Response getResponse(String logTag, HttpURLConnection connection, URL url,
                                          boolean readJson, boolean readText) throws IOException {
        int responseCode = connection.getResponseCode();
        String text = readJson || readText ? readBody(connection, responseCode) : null;
        Log.d(logTag, "Response " + responseCode + " from " + url.getPath());
        JSONObject body = new JSONObject();
        if (readJson && text != null && !text.trim().isEmpty()) {
            try {
                body = new JSONObject(text);
            } catch (JSONException e) {
                Log.w(logTag, "Response from " + url.getPath() + " is no JSON object");
            }
        }
        return new Response(responseCode, body, readText ? text : null);
    }

    /**
     * Like getResponse, for a body that is a JSON array.
     */
    protected static ResponseArray getResponseArray(String logTag, HttpURLConnection connection, URL url,
                                                    boolean readJson, boolean readText) throws IOException {
        int responseCode = connection.getResponseCode();
        String text = readJson || readText ? readBody(connection, responseCode) : null;
        Log.d(logTag, "Response " + responseCode + " from " + url.getPath());
        JSONArray body = new JSONArray();
        if (readJson && text != null && !text.trim().isEmpty()) {
            try {
                body = new JSONArray(text);
            } catch (JSONException e) {
                Log.w(logTag, "Response from " + url.getPath() + " is no JSON array");
            }
        }
        return new ResponseArray(responseCode, body);
    }

    private static String readBody(HttpURLConnection connection, int responseCode) throws IOException {
        InputStream in = responseCode >= HttpURLConnection.HTTP_BAD_REQUEST
                ? connection.getErrorStream() : connection.getInputStream();
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
