// Stand-in for LinkedIn's Shaky library (com.linkedin.android.shaky.ShakeDelegate): the app's hooks
// into the shake-to-send-feedback flow that Shaky runs.
package com.linkedin.android.shaky;

import android.app.Activity;

public abstract class ShakeDelegate {
    /** Shakes start the feedback flow only while this returns true. */
    public boolean isEnabled() {
        return true;
    }

    /** Called on a background thread to add data to the report before it is submitted. */
    public void collectData(Activity activity, Result data) {
    }

    /** Called on the main thread with the finished report. */
    public abstract void submit(Activity activity, Result result);
}
