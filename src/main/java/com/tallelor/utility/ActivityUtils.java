package com.tallelor.utility;

import android.app.Activity;

import androidx.fragment.app.Fragment;

public class ActivityUtils {

    /**
     * @return true when the activity exists and is neither finishing nor destroyed
     */
    public static boolean isActivityValid(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    /**
     * @return true when the fragment is added to an activity that is still valid
     */
    public static boolean isFragmentsActivityValid(Fragment fragment) {
        return fragment != null && fragment.isAdded() && isActivityValid(fragment.getActivity());
    }
}
