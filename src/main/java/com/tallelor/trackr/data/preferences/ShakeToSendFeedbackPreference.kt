/*
 * Stores the shake-to-send-feedback switch, off by default, and on each write also passes the new
 * value to the application's shakeDelegate.
 */
package com.tallelor.trackr.data.preferences

import android.content.Context
import com.tallelor.itemtracker.ItemtrackerApplication

class ShakeToSendFeedbackPreference(private val context: Context) : Preference(context) {

    var isEnabled: Boolean
        get() = preferences.getBoolean(KEY, DEFAULT_VALUE)
        set(enabled) {
            val editor = preferences.edit()
            editor.putBoolean(KEY, enabled)
            editor.apply()
            (context as ItemtrackerApplication).shakeDelegate?.setIsEnabled(enabled)
        }

    companion object {
        private const val DEFAULT_VALUE = false
        private const val KEY = "com.tallelor.itemtracker.pref.shake_for_feedback"
    }

}
