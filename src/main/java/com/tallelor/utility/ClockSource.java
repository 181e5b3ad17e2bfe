/*
 * Abstracts a millisecond clock so code can take any time source.
 */
package com.tallelor.utility;

public interface ClockSource {
    public long getTimeMillis();
}
