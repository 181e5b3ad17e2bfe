// Stand-in for Crashlytics (com.crashlytics.android.Crashlytics, Fabric kit): reports uncaught
// exceptions to the log, then hands them on to the handler that was installed before it.
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
    private static final String TAG = "CrashlyticsCore";

    @Override
    protected void onInit(Context context) {
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            Log.e(TAG, "Crashlytics is handling uncaught exception in thread " + thread.getName(), error);
            if (previous != null) {
                previous.uncaughtException(thread, error);
            }
        });
    }
}
