/*
 * Declares clock readings and a sleep call as an interface, so callers can depend on an injected
 * implementation.
 */
package com.tallelor.utils;

public interface SystemClock
{
   boolean setCurrentTimeMillis(long millis);

   long currentThreadTimeMillis();

   long elapsedRealtime();

   long elapsedRealtimeNanos();

   long uptimeMillis();

   void sleep(long millis);
}
