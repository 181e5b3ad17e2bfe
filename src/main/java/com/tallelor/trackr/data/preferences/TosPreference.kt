/*
 * Keeps users who accepted the terms of use as one JSON object string under a single key, mapping
 * each name to its acceptance time. Each call parses that string afresh through
 * usersWhoAcceptedTos, changes the copy and writes the whole object back. The literal string
 * "null" marks an empty record.
 */
package com.tallelor.trackr.data.preferences

import android.content.Context
import org.json.JSONObject

class TosPreference(context: Context) : Preference(context) {

    fun setUserWhoAcceptedTos(user: String, dateAccepted: Long) {
        val jsonObject = usersWhoAcceptedTos
        // Both branches end with the name mapped to the new time, because put overwrites an
        // existing key; accepting at 2000 after 1000 leaves only 2000.
        if (hasUserAcceptedTos(user)) {
            jsonObject.remove(user)
            jsonObject.put(user, dateAccepted)
        } else {
            jsonObject.put(user, dateAccepted)
        }
        val editor = preferences.edit()
        editor.putString(TOS_USER, jsonObject.toString())
        editor.apply()
    }

    fun hasUserAcceptedTos(user: String): Boolean {
        val jsonObject = usersWhoAcceptedTos

        var hasUser = false
        val keysItr = jsonObject.keys()

        while (keysItr.hasNext()) {
            val key = keysItr.next()
            if (key == user) {
                hasUser = true
            }
        }
        return hasUser
    }

    val usersWhoAcceptedTos: JSONObject
        get() {
            val usersWhoAcceptedTos = preferences.getString(TOS_USER, DEFAULT_VALUE_IS_REGISTERED)

            // A missing value comes back as the default and becomes an empty object, like the
            // reset written by removeAllUsersWhoAcceptedTos.
            return if (usersWhoAcceptedTos != DEFAULT_VALUE_IS_REGISTERED) {
                JSONObject(usersWhoAcceptedTos)
            } else {
                JSONObject()
            }
        }

    fun removeUserWhoAcceptedTos(user: String) {
        val jsonObject = usersWhoAcceptedTos
        jsonObject.remove(user)

        val editor = preferences.edit()
        editor.putString(TOS_USER, jsonObject.toString())
        editor.apply()
    }

    fun removeAllUsersWhoAcceptedTos() {
        val usersWhoAcceptedTos = preferences.getString(TOS_USER, DEFAULT_VALUE_IS_REGISTERED)

        val editor = preferences.edit()
        // Writes the marker instead of removing the key, which the getter reads as empty.
        editor.putString(TOS_USER, DEFAULT_VALUE_IS_REGISTERED)
        editor.apply()
    }


    companion object {
        const val TOS_USER = "tos_is_accepted"
        const val DEFAULT_VALUE_IS_REGISTERED = "null"
    }
}
