package com.tallelor.itemtracker.dialog.tos

import android.content.Context
import android.content.DialogInterface

import androidx.appcompat.app.AppCompatActivity

import com.tallelor.itemtracker.account.PhCrowdAuthenticatorService
import com.tallelor.trackr.TrackrUser
import com.tallelor.trackr.data.preferences.TosPreference

/**
 * Helper class for reusable TOS checking logic
 */
class TosCheckerUtil {
    companion object {
        /**
         * Fragment tag used when adding the dialog.
         */
        const val touDialogId = "tou"

        /**
         * Returns true if the current user has already accepted the tos or is the anonymous account.
         * For an actual user who hasn't accepted it yet, shows the tos dialog and returns false.
         * Returns false when there is no current user.
         */
        fun isTosAcceptedForegroundCheck(tosAcceptancePreference: TosPreference, activity: AppCompatActivity, listener: DialogInterface.OnDismissListener?): Boolean {
            val trackrUser = TrackrUser.getCurrentUser(activity.applicationContext)
            if (trackrUser != null) {
                val anonymousAccount = PhCrowdAuthenticatorService.getAnonymousAccount(activity.applicationContext)
                // Acceptance is stored under the account name, as every writer stores it.
                val userKey = trackrUser.name
                // For the anonymous account this is always false, so it passes here even with
                // nothing stored under its key.
                if (!tosAcceptancePreference.hasUserAcceptedTos(userKey) && trackrUser.name != anonymousAccount?.name) { //anonymous account tos check should be done in isTosAcceptedBackgroundCheck
                    val dialog = TosDialog()
                    if (listener != null) {
                        dialog.setOnDismissListener(listener)
                    }
                    // Returns false at once; the optional listener is how the caller learns when
                    // the dialog closes.
                    dialog.show(activity.supportFragmentManager, touDialogId)
                    return false
                } else {
                    return true
                }
            } else {
                return false
            }
        }

        /**
         * Checks whether the current user has accepted the tos without showing any dialog.
         */
        fun isTosAcceptedBackgroundCheck(tosAcceptancePreference: TosPreference, context: Context): Boolean {
            val trackrUser = TrackrUser.getCurrentUser(context.applicationContext)
            if (trackrUser != null) {
                // Same key as the foreground check, but the anonymous account gets no automatic
                // pass and no dialog is shown.
                return tosAcceptancePreference.hasUserAcceptedTos(trackrUser.name)
            } else {
                return false
            }

        }
    }
}
