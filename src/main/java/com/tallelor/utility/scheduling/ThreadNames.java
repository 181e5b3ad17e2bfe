/*
 * Holds thread-name constants and checks whether the calling thread is the Android main thread or
 * a given thread; on a mismatch each check logs a warning naming the request and the current
 * thread, then returns false instead of throwing.
 */
package com.tallelor.utility.scheduling;

import android.os.Looper;

import com.tallelor.common.Log;

public class ThreadNames {
	public static final String BACKGROUND_COMPUTATION = "computation_background";
	public static final String BLUETOOTH_CALLBACKS = "bluetooth_callbacks";
	public static final String BLUETOOTH_OPERATIONS = "bluetooth_operations";
	public static final String COMPUTATION = "computation";
	public static final String TIMEOUT = "timeout";

	public static boolean isOnMainThread(String requestName) {
		// Compares Thread objects by identity, not by name.
		if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
			Log.w("Gatt.Thread.Names", "Request: " + requestName + " is not being executed on the main thread. Running on thread: " + Thread.currentThread().getName());
			return false;
		}
		return true;
	}

	public static boolean isOnThread(Thread expectedThread, String requestName) {
		// expectedThread must be non-null: a null never matches, so its getName call on the
		// warning path would throw.
		if (expectedThread != Thread.currentThread()) {
			Log.w("Gatt.Thread.Names", "Request: " + requestName + " is not being executed on the " + expectedThread.getName() + " thread. Running on thread: " + Thread.currentThread().getName());
			return false;
		}
		return true;
	}

}
