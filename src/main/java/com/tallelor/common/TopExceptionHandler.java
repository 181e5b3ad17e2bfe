package com.tallelor.common;

import java.lang.Thread.UncaughtExceptionHandler;

/**
 * Top level handler for exceptions.
 */

public class TopExceptionHandler implements UncaughtExceptionHandler {
    private static final String LOG_TAG = "CrashReport";

    // We need to keep a reference to the handler we're overriding so we can call down
    // the chain once we're done with our processing.
    private UncaughtExceptionHandler defaultUEH;

    public TopExceptionHandler() {
        this.defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
    }

    public void uncaughtException(Thread t, Throwable e) {
        StackTraceElement[] arr = e.getStackTrace();
        String report = e.toString()+"\n\n";
        report += "--------- Stack trace ---------\n\n";
        for (int i=0; i<arr.length; i++) {
            report += "    "+arr[i].toString()+"\n";
        }
        report += "-------------------------------\n\n";

        report += "--------- Cause ---------\n\n";
        Throwable cause = e.getCause();
        if(cause != null) {
            report += cause.toString() + "\n\n";
            arr = cause.getStackTrace();
            for (int i=0; i<arr.length; i++) {
                report += "    "+arr[i].toString()+"\n";
            }
        }
        report += "-------------------------------\n\n";

        Log.e(LOG_TAG, report);

        defaultUEH.uncaughtException(t, e);
    }
}
