/*
 * Decides per log tag whether a message goes to logcat and whether it goes to file, using per-tag
 * levels read from a JSON file on external storage. Each query first reloads the file if more than
 * five minutes of uptime have passed since the last attempt, then looks the tag up in the current
 * settings. Tags not in the file fall back to Log.isLoggable for logcat and to WARN and above for
 * file. A reload swaps in a whole new settings object, and a failed parse keeps the previous one.
 */
package com.tallelor.utils;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LogSettings
{
   @SuppressWarnings("UnusedDeclaration")
   public static final String LOG_TAG = "LogSettings";
   /**
    * Interval between reload attempts in uptime milliseconds: 5 * 60 * 1000 = 300000.
    */
   private static final long DEFAULT_LOAD_TIME = 5 * 60 * 1000; //5 minutes

   private static final String JSON_ELEMENT_TAGS = "tags";

   private static final File LOG_SETTINGS_FILE = new File(Environment.getExternalStorageDirectory(), "trackr_log.conf");

   /**
    * Starts at 0, so the first query loads the file only once uptime exceeds five minutes; before
    * that, queries use the empty initial settings.
    */
   private static long lastLoaded = 0;

   /**
    * Starts empty and is swapped for a newly built object on each successful load; its map is not
    * changed after that object is built.
    */
   private static LogSettings settings = new LogSettings();

   private final Map<String, TagConfig> tagConfigs = new HashMap<String, TagConfig>();

   public static void loadIfNotLoadedRecently()
   {
      // With lastLoaded at 1000000, a call at 1200000 (200000 elapsed) skips the load, while one
      // at 1400000 (400000 elapsed) reloads.
      if ((android.os.SystemClock.uptimeMillis() - lastLoaded) > DEFAULT_LOAD_TIME) {
         loadSettings();
      }
   }

   /**
    * Determines if a message for a certain tag and priority should be logged to file.  The file level from the
    * debug log settings file is used if the tag is configured there; otherwise warnings and above are logged.
    *
    * @return true if the log tag and run level should be logged to file
    */
   @SuppressWarnings("RedundantIfStatement")
   public static boolean isLoggableToFile(String tag, int logLevel)
   {
      loadIfNotLoadedRecently();
      boolean isLoggable = false;
      TagConfig tagConfig = settings.tagConfigs.get(tag);
      if (tagConfig != null) {
         // A configured tag uses its file level alone, even below WARN; with file_level DEBUG,
         // DEBUG messages for that tag reach the file.
         if (logLevel >= tagConfig.fileLevel) {
            isLoggable = true;
         } else {
            isLoggable = false;
         }
      } else if(logLevel >= Log.WARN)
      {
         // Unconfigured tags send only WARN and higher priorities to file.
         isLoggable = true;
      }
      return isLoggable;

   }

   /**
    * Determines if a message for a certain tag and priority should be logged.  The level from the debug log
    * settings file is used if the tag is configured there; otherwise the regular Log.isLoggable setting is used.
    *
    * @return true if the log tag and run level should be logged
    */
   public static boolean isLoggable(String tag, int logLevel)
   {
      loadIfNotLoadedRecently();
      boolean isLoggable;
      TagConfig tagConfig = settings.tagConfigs.get(tag);
      if (tagConfig != null) {
         if (logLevel >= tagConfig.logLevel) {
            isLoggable = true;
         } else {
            isLoggable = false;
         }
      } else {
         // Unconfigured tags defer to the platform's per-tag setting.
         isLoggable = Log.isLoggable(tag, logLevel);
      }
      return isLoggable;

   }

   public static void loadSettings()
   {
      // The time is recorded before the file is read, so a missing or broken file is not retried
      // for another five minutes.
      lastLoaded = android.os.SystemClock.uptimeMillis();

      if (LOG_SETTINGS_FILE.exists()) {
         try {
            Scanner scanner = new Scanner(LOG_SETTINGS_FILE);
            try {
               // The \Z delimiter (end of input) makes next() return the whole file as one token;
               // an empty file gives the empty string, which JSONObject rejects, so the previous
               // settings stay.
               scanner.useDelimiter("\\Z");
               JSONObject json = new JSONObject(scanner.hasNext() ? scanner.next() : "");
               // Assigned only after fromJson finishes, so one bad tag entry discards the whole
               // file and keeps the old settings.
               settings = fromJson(json);
               if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                  Log.d(LOG_TAG, "Loaded log settings file");
               }
            } catch (JSONException e) {
               if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                  Log.w(LOG_TAG, "Couldn't parse JSON: " + e.getMessage(), e);
               }
            } finally {
               scanner.close();
            }
         } catch (FileNotFoundException e) {
            // Reached if the file goes away between the exists check and opening it.
            if (Log.isLoggable(LOG_TAG, Log.WARN)) {
               Log.w(LOG_TAG, "Logging config file, " + LOG_SETTINGS_FILE.getAbsolutePath() + ", not found", e);
            }
         }
      } else if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
         Log.d(LOG_TAG, "There is no log settings file.");
      }
   }


   private static LogSettings fromJson(JSONObject json) throws JSONException
   {
      LogSettings settings = new LogSettings();

      // A file without a tags array yields empty settings, so every tag falls back to the
      // defaults.
      if (json.has(JSON_ELEMENT_TAGS)) {
         JSONArray tagsJson = json.getJSONArray(JSON_ELEMENT_TAGS);
         for (int i = 0; i < tagsJson.length(); i++) {
            JSONObject tagJson = tagsJson.getJSONObject(i);
            TagConfig tagConfig = TagConfig.fromJson(tagJson);
            // A later entry with the same tag name overwrites an earlier one.
            settings.tagConfigs.put(tagConfig.tagName, tagConfig);
         }
         if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
            Log.v(LOG_TAG, "LogSettings has " + settings.tagConfigs.size() + " tags: ");
            for (TagConfig config : settings.tagConfigs.values()) {
               Log.v(LOG_TAG, "  " + config.toString());
            }
         }
      }

      return settings;
   }


   public static class TagConfig
   {
      private static final String JSON_ELEMENT_LEVEL = "level";
      private static final String JSON_ELEMENT_FILE_LEVEL = "file_level";
      private static final String JSON_ELEMENT_TAG = "tag";

      private String tagName;
      private int logLevel;
      private int fileLevel;

      public static TagConfig fromJson(JSONObject json) throws JSONException
      {
         TagConfig tagConfig = new TagConfig();
         // The tag field is required; getString throws when it is missing, failing the whole load.
         tagConfig.tagName = json.getString(JSON_ELEMENT_TAG);
         if (json.has(JSON_ELEMENT_LEVEL)) {
            tagConfig.logLevel = getLevelFromString(json.getString(JSON_ELEMENT_LEVEL));
         } else {
            // An entry without a level is logged to logcat at INFO and above.
            tagConfig.logLevel = Log.INFO;
         }

         if (json.has(JSON_ELEMENT_FILE_LEVEL)) {
            tagConfig.fileLevel = getLevelFromString(json.getString(JSON_ELEMENT_FILE_LEVEL));
         } else {
            // An entry without a file level sends only ERROR and higher priorities to file.
            tagConfig.fileLevel = Log.ERROR;
         }
         return tagConfig;
      }

      public static int getLevelFromString(String level) throws JSONException
      {
         int levelParsed;
         // Matches without regard to case, e.g. "warn" gives Log.WARN; any other word, ASSERT
         // included, throws and fails the load.
         switch (level.toUpperCase()) {
         case "VERBOSE":
            levelParsed = Log.VERBOSE;
            break;
         case "DEBUG":
            levelParsed = Log.DEBUG;
            break;
         case "INFO":
            levelParsed = Log.INFO;
            break;
         case "WARN":
            levelParsed = Log.WARN;
            break;
         case "ERROR":
            levelParsed = Log.ERROR;
            break;
         default:
            throw new JSONException("Unsupported level value, " + level);
         }
         return levelParsed;
      }

      @Override
      public String toString()
      {
         return "TagConfig{" +
               "tagName='" + tagName + '\'' +
               ", logLevel=" + logLevel +
               ", fileLevel=" + fileLevel +
               '}';
      }
   }
}
