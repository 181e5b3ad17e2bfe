package com.tallelor.itemtracker.utility;

import android.content.res.Resources;

public class ImageScaler {

    /**
     * Converts density-independent pixels to pixels with the screen's density; 10 dp on a
     * density of 2.0 give 20 px.
     */
    public static float convertDpToPixel(float dp) {
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }
}
