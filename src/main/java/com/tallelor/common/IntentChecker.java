/*
 * Tells whether any installed activity can handle an implicit intent with the given action, by
 * asking the package manager for matching activities that accept the default category.
 */
package com.tallelor.common;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

public class IntentChecker {
    public static boolean isIntentAvailable(Context context, String action) {
        final PackageManager packageManager = context.getPackageManager();
        final Intent intent = new Intent(action);
        List<ResolveInfo> resolveInfos =
                packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        // An empty list means nothing can handle the action, and starting such an intent would
        // throw ActivityNotFoundException.
        if (resolveInfos.size() > 0)
            return true;
        return false;
    }
}
