// Stand-in for Fabric's io.fabric.sdk.android.Fabric (Fabric SDK): starts the given kits once per
// application.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    private static Fabric singleton;
    private final Context context;

    private Fabric(Context context) {
        this.context = context;
    }

    public static synchronized Fabric with(Context context, Kit... kits) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (singleton == null || singleton.context != app) {
            singleton = new Fabric(app);
            for (Kit kit : kits) {
                kit.onInit(app);
            }
        }
        return singleton;
    }
}
