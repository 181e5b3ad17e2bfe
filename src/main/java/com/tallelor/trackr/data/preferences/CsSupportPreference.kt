/*
 * Persists whether customer support is enabled in the inherited shared preferences, reading true
 * when never set.
 */
package com.tallelor.trackr.data.preferences

import android.content.Context

class CsSupportPreference(context: Context) : Preference(context) {
    var isCsSupportEnabled: Boolean
        get() = preferences.getBoolean(IS_CS_SUPPORT_ENABLED, DEFAULT_VALUE)
        set(isFirstDevice) {
            val editor = preferences.edit()
            // apply writes to disk later, but the getter sees the new value at once.
            editor.putBoolean(IS_CS_SUPPORT_ENABLED, isFirstDevice)
            editor.apply()
        }

    companion object {
        private const val IS_CS_SUPPORT_ENABLED = "is_cs_support_enabled"
        private const val DEFAULT_VALUE = true
    }
}
