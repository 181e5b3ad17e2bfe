/*
 * Decides, per tag and level, whether a message goes to the system log and to the log file. The
 * rules come from a JSON config file in external storage, reread at most once per five minutes of
 * uptime. The file holds a "tags" array, and each entry names a tag plus optional "level" and
 * "file_level" strings. Tags without an entry fall back to defaults: file output from WARN up, and
 * the platform's own check for the system log. A parse failure keeps whatever settings were loaded
 * before.
 */
package com.tallelor.common;

import android.os.Environment;
import android.os.SystemClock;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LogSettings {
    public static final String LOG_TAG = "LogSettings";
    private final static String JSON_ELEMENT_TAGS = "tags";
    private final static File LOG_SETTINGS_FILE = new File(Environment.getExternalStorageDirectory(), "trackr_log.conf");
    /**
     * 300000 ms is five minutes, measured with SystemClock.uptimeMillis, which does not count deep
     * sleep.
     */
    private final static long DEFAULT_LOAD_TIME = 300000;
    /**
     * Uptime of the last load attempt. A reload happens once more than DEFAULT_LOAD_TIME has
     * passed since then.
     */
    private static long lastLoaded = 0;

    /**
     * Replaced as a whole by each successful parse. It starts with no tags, so every tag uses the
     * defaults until a file is loaded.
     */
    private static LogSettings settings = new LogSettings();

    private final Map<String, TagConfig> tagConfigs =
            new HashMap<String, TagConfig>();

    /**
     * Example: with the last load at 1,000,000 ms of uptime, a call at 1,250,000 skips the reload,
     * while a call at 1,300,001 reloads because the gap exceeds 300000.
     */
    public static void loadIfNotLoadedRecently() {
        if (SystemClock.uptimeMillis() - lastLoaded > DEFAULT_LOAD_TIME) {
            loadSettings();
        }
    }

    /**
     * A configured tag passes when level is at least its fileLevel. For example, fileLevel ERROR
     * (6) admits ERROR and WTF (10) but not WARN (5).
     */
    public static boolean isLoggableToFile(final String tag, final int level) {
        loadIfNotLoadedRecently();
        TagConfig config = settings.tagConfigs.get(tag);
        if (config != null) {
            return level >= config.fileLevel;
        }
        // For unconfigured tags, WARN, ERROR and WTF reach the file.
        return level >= Log.WARN;
    }

    public static boolean isLoggable(final String tag, final int level) {
        loadIfNotLoadedRecently();
        TagConfig config = settings.tagConfigs.get(tag);
        if (config != null) {
            return level >= config.logLevel;
        }
        // Unconfigured tags defer to the platform check, which allows INFO and above unless a
        // system property sets that tag's level.
        return android.util.Log.isLoggable(tag, level);
    }

    public static void loadSettings() {
        // The timestamp is set before reading, so a missing or broken file is not retried until
        // the interval passes again.
        lastLoaded = SystemClock.uptimeMillis();
        if (LOG_SETTINGS_FILE.exists()) {
            try {
                final Scanner scanner = new Scanner(LOG_SETTINGS_FILE);
                try {
                    // The \Z delimiter makes next() return the whole file as one token. An empty
                    // file gives an empty string, which JSONObject rejects with JSONException.
                    scanner.useDelimiter("\\Z");
                    final JSONObject json = new JSONObject(scanner.hasNext() ? scanner.next() : "");
                    settings = fromJson(json);
                    if (android.util.Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                        android.util.Log.d(LOG_TAG, "Loaded log settings file");
                    }
                } catch (JSONException e) {
                    if (android.util.Log.isLoggable(LOG_TAG, Log.WARN)) {
                        android.util.Log.w(LOG_TAG, "Couldn't parse JSON: " + e.getMessage(), e);
                    }
                } finally {
                    scanner.close();
                }
            } catch (FileNotFoundException e) {
                if (android.util.Log.isLoggable(LOG_TAG, Log.WARN)) {
                    android.util.Log.w(LOG_TAG, "Logging config file, " + LOG_SETTINGS_FILE.getAbsolutePath() + ", not found", e);
                }
            }
        } else if (android.util.Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            android.util.Log.d(LOG_TAG, "There is no log settings file.");
        }
    }

    /**
     * Builds a fresh instance. A file without "tags" yields empty settings, which puts every tag
     * back on the defaults.
     */
    private static LogSettings fromJson(JSONObject jsonObject) throws JSONException {
        LogSettings settings = new LogSettings();
        if (jsonObject.has(JSON_ELEMENT_TAGS)) {
            final JSONArray tags = jsonObject.getJSONArray(JSON_ELEMENT_TAGS);
            for (int i = 0; i < tags.length(); i++) {
                final LogSettings.TagConfig tagConfig =
                        LogSettings.TagConfig.fromJson(tags.getJSONObject(i));
                // If a tag is listed twice, its last entry wins, because put replaces the earlier
                // one.
                settings.tagConfigs.put(tagConfig.tagName, tagConfig);
            }
            if (android.util.Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
                android.util.Log.v(LOG_TAG, "LogSettings has " +
                        settings.tagConfigs.size() + " tags: ");
                for (TagConfig tagConfig : settings.tagConfigs.values()) {
                    android.util.Log.v(LOG_TAG, "  " + tagConfig.toString());
                }
            }
        }
        return settings;
    }

    public static class TagConfig {
        private final static String JSON_ELEMENT_TAG = "tag";
        private final static String JSON_ELEMENT_LEVEL = "level";
        private final static String JSON_ELEMENT_FILE_LEVEL = "file_level";

        public static TagConfig fromJson(JSONObject jsonObject) throws JSONException {
            TagConfig tagConfig = new TagConfig();
            // getString throws JSONException when "tag" is absent, which aborts the whole load.
            tagConfig.tagName = jsonObject.getString(JSON_ELEMENT_TAG);
            if (jsonObject.has(JSON_ELEMENT_LEVEL)) {
                tagConfig.logLevel = TagConfig.getLevelFromString(jsonObject.getString(JSON_ELEMENT_LEVEL));
            } else {
                // Without "level", a configured tag sends INFO and above to the system log and no
                // longer consults the platform check.
                tagConfig.logLevel = Log.INFO;
            }
            if (jsonObject.has(JSON_ELEMENT_FILE_LEVEL)) {
                tagConfig.fileLevel = TagConfig.getLevelFromString(jsonObject.getString(JSON_ELEMENT_FILE_LEVEL));
            } else {
                // Without "file_level", only ERROR and WTF reach the file for this tag.
                tagConfig.fileLevel = Log.ERROR;
            }
            return tagConfig;
        }

        public static int getLevelFromString(String level) throws JSONException {
            // Matching ignores case, so "warn" and "Warn" both give WARN (5). WTF has no name
            // here, so it cannot be set as a threshold.
            switch (level.toUpperCase()) {
                case "VERBOSE":
                    return Log.VERBOSE;
                case "DEBUG":
                    return Log.DEBUG;
                case "INFO":
                    return Log.INFO;
                case "WARN":
                    return Log.WARN;
                case "ERROR":
                    return Log.ERROR;
                default:
                    // Any other string throws, which discards the settings of the whole file.
                    throw new JSONException("Unsupported level value, " + level);
            }
        }

        @Override
        public String toString() {
            return "TagConfig{" +
                    "tagName='" + tagName + '\'' +
                    ", logLevel=" + logLevel +
                    ", fileLevel=" + fileLevel +
                    '}';
        }

        private String tagName;
        private int logLevel;
        private int fileLevel;
    }
}
