/*
 * A static logging front end that sends each message to two places, chosen separately per tag by
 * LogSettings: a file in external storage and the Android system log. Every level method follows
 * the same order. It checks the file threshold, creating the file if needed, appends to the file,
 * then checks the system-log threshold and forwards the message. Messages become text through
 * String.valueOf, so a null message logs as "null". The file grows by appending and restarts with
 * a fresh header once it reaches 10 MB.
 */
package com.tallelor.common;

import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class Log {

    /**
     * VERBOSE through ERROR match android.util.Log's priority values, so they can be passed
     * straight to it. WTF is 10, above ERROR, so it passes any threshold that can be configured.
     */
    public static final int VERBOSE = 2;
    public static final int DEBUG = 3;
    public static final int INFO = 4;
    public static final int WARN = 5;
    public static final int ERROR = 6;
    public static final int WTF = 10;

    /**
     * The file is not created here; isLoggableToFile creates it on first need.
     */
    private final static File LOG_FILE = new File(Environment.getExternalStorageDirectory(), "trackr.log");

    /**
     * The file check and the system-log check are independent, so a message may go to either, both
     * or neither.
     */
    public static void d(String tag, Object msg) {
        if (isLoggableToFile(tag, DEBUG)) {
            logToFile(DEBUG, tag, String.valueOf(msg), null);
        }
        if (isLoggable(tag, DEBUG)) {
            android.util.Log.d(tag, String.valueOf(msg));
        }
    }

    public static void d(String tag, Object msg, Throwable tr) {
        if (isLoggableToFile(tag, DEBUG)) {
            logToFile(DEBUG, tag, String.valueOf(msg), tr);
        }
        if (isLoggable(tag, DEBUG)) {
            android.util.Log.d(tag, String.valueOf(msg), tr);
        }
    }

    public static void e(String tag, Object msg) {
        if (isLoggableToFile(tag, ERROR)) {
            logToFile(ERROR, tag, String.valueOf(msg), null);
        }
        if (isLoggable(tag, ERROR)) {
            android.util.Log.e(tag, String.valueOf(msg));
        }
    }

    public static void e(String tag, Object msg, Throwable tr) {
        if (isLoggableToFile(tag, ERROR)) {
            logToFile(ERROR, tag, String.valueOf(msg), tr);
        }
        if (isLoggable(tag, ERROR)) {
            android.util.Log.e(tag, String.valueOf(msg), tr);
        }
    }

    public static void v(String tag, Object msg) {
        if (isLoggableToFile(tag, VERBOSE)) {
            logToFile(VERBOSE, tag, String.valueOf(msg), null);
        }
        if (isLoggable(tag, VERBOSE)) {
            android.util.Log.v(tag, String.valueOf(msg));
        }
    }

    public static void i(String tag, Object msg) {
        if (isLoggableToFile(tag, INFO)) {
            logToFile(INFO, tag, String.valueOf(msg), null);
        }
        if (isLoggable(tag, INFO)) {
            android.util.Log.i(tag, String.valueOf(msg));
        }
    }

    public static void w(String tag, Object msg) {
        if (isLoggableToFile(tag, WARN)) {
            logToFile(WARN, tag, String.valueOf(msg), null);
        }
        if (isLoggable(tag, WARN)) {
            android.util.Log.w(tag, String.valueOf(msg));
        }
    }

    public static void w(String tag, Object msg, Throwable tr) {
        if (isLoggableToFile(tag, WARN)) {
            logToFile(WARN, tag, String.valueOf(msg), tr);
        }
        if (isLoggable(tag, WARN)) {
            android.util.Log.w(tag, String.valueOf(msg), tr);
        }
    }

    public static void wtf(String tag, Object msg) {
        if (isLoggableToFile(tag, WTF)) {
            logToFile(WTF, tag, String.valueOf(msg), null);
        }
        if (isLoggable(tag, WTF)) {
            android.util.Log.wtf(tag, String.valueOf(msg));
        }
    }

    public static void wtf(String tag, Object msg, Throwable tr) {
        if (isLoggableToFile(tag, WTF)) {
            logToFile(WTF, tag, String.valueOf(msg), tr);
        }
        if (isLoggable(tag, WTF)) {
            android.util.Log.wtf(tag, String.valueOf(msg), tr);
        }
    }

    public static boolean isLoggable(final String tag, final int level) {
        return LogSettings.isLoggable(tag, level);
    }

    /**
     * Returns true only when LogSettings allows this level for file output and the file exists or
     * could be created. A failed creation returns false, so logToFile is skipped.
     */
    private static boolean isLoggableToFile(final String tag, final int level) {
        boolean isLoggable = LogSettings.isLoggableToFile(tag, level);
        if (isLoggable) {
            if (!LOG_FILE.exists()) {
                isLoggable = createNewLogFile();
            }
        }
        return isLoggable;
    }

    private static void logToFile(final int level, final String tag, final String msg, final Throwable tr) {
        if (!LOG_FILE.canWrite()) {
            LOG_FILE.setWritable(true);
        }
        try {
            // 10 * 1024 * 1024 is 10,485,760 bytes. At or past that size the file is deleted and
            // recreated, so it starts over with only the header rather than keeping its recent
            // tail.
            if (LOG_FILE.length() >= 10 * 1024 * 1024) { // Truncate the file if it is larger than 10mb
                LOG_FILE.delete();
                createNewLogFile();
            }
            // Each thread gets its own formatter because SimpleDateFormat is not thread-safe.
            final String time = DATE_FORMAT.get().format(new Date());
            // The file is opened in append mode on every call and closed in the finally block, so
            // no file handle is held between messages.
            final PrintWriter writer = new PrintWriter(new FileWriter(LOG_FILE, true));
            try {
                // Each label is padded to ten characters so tags line up, and an unknown level
                // keeps ten blanks. Example: WARN with tag "Net" and msg "x" writes the time
                // followed by "    warn: Net: x".
                String level_string = "          ";
                switch (level) {
                    case VERBOSE:
                        level_string = " verbose: ";
                        break;
                    case DEBUG:
                        level_string = "   debug: ";
                        break;
                    case INFO:
                        level_string = "    info: ";
                        break;
                    case WARN:
                        level_string = "    warn: ";
                        break;
                    case ERROR:
                        level_string = "   error: ";
                        break;
                    case WTF:
                        level_string = "     wtf: ";
                        break;
                }
                writer.write(time + level_string + tag + ": " + msg);
                writer.println();
                // A throwable's stack trace follows on the next lines, through the same writer,
                // before the flush.
                if (tr != null) {
                    tr.printStackTrace(writer);
                }
                writer.flush();
            } finally {
                writer.close();
            }
        } catch (IOException e) {
            // Ignore if we can't write to the log file
            if (android.util.Log.isLoggable(LogSettings.LOG_TAG, DEBUG)) {
                // An IOException is only reported to the system log under the LogSettings tag and
                // is not rethrown to the caller.
                android.util.Log.d(LogSettings.LOG_TAG, "Couldn't write to log file: " + e.getMessage(), e);
            }
        }
    }

    /**
     * Creates the file if it is absent and, if the path is a regular file, appends a header: "Log
     * started", then the OS version, SDK level and several device build fields. The return value
     * says whether the path is a regular file, which decides whether file logging goes ahead.
     */
    private static boolean createNewLogFile() {
        boolean isLoggable = false;
        try {
            LOG_FILE.createNewFile();
            isLoggable = LOG_FILE.isFile();
            if (isLoggable) {
                FileWriter writer = new FileWriter(LOG_FILE, true);
                try {
                    writer.write("Log started\n" + System.getProperty("os.version") + " " + Build.VERSION.SDK_INT + " " + Build.DEVICE + " " + Build.MODEL + " " + Build.MANUFACTURER + " " + Build.HARDWARE + " " + Build.BRAND + "\n");
                    writer.flush();
                } finally {
                    writer.close();
                }
            }
        } catch (IOException e) {
            if (isLoggable("LOG", DEBUG)) {
                android.util.Log.d("LOG", "IOException", e);
            }
        }
        return isLoggable;
    }

    private static final ThreadLocal<SimpleDateFormat> DATE_FORMAT = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            return new SimpleDateFormat("yyyyMMdd_HH:mm:ss");
        }
    };

    public static final ThreadLocal<SimpleDateFormat> SERVER_DATE_FORMAT = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            return new SimpleDateFormat("EEE MMM dd HH:mm:ss z yyyy");
        }
    };
}
