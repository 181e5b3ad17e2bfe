package com.tallelor.common;

import android.os.Build;

/**
 * Compares the running platform's API level with a given one.
 */
public class ApiLevelHelper {

    public static boolean isAtLeast(int apiLevel) {
        return Build.VERSION.SDK_INT >= apiLevel;
    }

    public static boolean isLowerThan(int apiLevel) {
        return Build.VERSION.SDK_INT < apiLevel;
    }
}
