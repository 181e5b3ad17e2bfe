/*
 * Starts a service through ContextCompat, which chooses the start method suited to the platform
 * level.
 */
package com.tallelor.common.utilities

import android.content.Context
import android.content.Intent

import androidx.core.content.ContextCompat

class ServiceUtils {
    companion object {
        fun startService(context: Context, intent: Intent?) {
            // A null intent throws a NullPointerException here.
            ContextCompat.startForegroundService(context, intent!!)
        }
    }
}
