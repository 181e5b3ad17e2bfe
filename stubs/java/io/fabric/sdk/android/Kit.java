// Stand-in for Fabric's io.fabric.sdk.android.Kit (Fabric SDK): a component that Fabric.with starts.
package io.fabric.sdk.android;

import android.content.Context;

public abstract class Kit {
    /** Called once by {@link Fabric#with} with the application context. */
    protected abstract void onInit(Context context);
}
