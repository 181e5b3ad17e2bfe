/*
 * Supplies milliseconds since boot, counting deep sleep and unaffected by wall-clock changes.
 */
package com.tallelor.utility;

import android.os.SystemClock;

public class ElapsedTimeClockSource implements ClockSource {
    @Override
    public long getTimeMillis() {
        return SystemClock.elapsedRealtime();
    }
}
