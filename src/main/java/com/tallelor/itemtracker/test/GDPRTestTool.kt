/*
 * Builds a debug drawer of buttons that list, check, accept, revoke or clear the locally stored
 * terms-of-use acceptances, and that start syncs. Each button's lambda works on the passed-in
 * TosPreference or the sync helpers and reports only through log. All buttons share the user read
 * once in build, so a sign-in change is not seen until build runs again.
 */
package com.tallelor.itemtracker.test

import android.app.Activity
import com.tallelor.common.Log
import com.tallelor.itemtracker.dialog.tos.TosCheckerUtil
import com.tallelor.itemtracker.dialog.tos.TosUserAcceptedJob
import com.tallelor.itemtracker.provider.PhSyncService
import com.tallelor.trackr.TrackrUser
import com.tallelor.trackr.data.preferences.TosPreference
import io.jaldenia.debugdrawer.DebugDrawer
import io.jaldenia.debugdrawer.actions.ActionsModule
import io.jaldenia.debugdrawer.actions.ButtonAction

class GDPRTestTool(private val activity: Activity, private val tosPreference: TosPreference) {

    fun build() {
        // Null means an anonymous session; the check, accept and revoke buttons branch on it.
        val user = TrackrUser.getCurrentUser(activity.applicationContext)
        val listAllUserAction = ButtonAction("List all users who have accepted TOU") {
            log(tosPreference.usersWhoAcceptedTos.toString())
        }

        val clearAllUserAction = ButtonAction("Clear local list of users who accepted TOU") {
            tosPreference.removeAllUsersWhoAcceptedTos()
            log("Cleared local list of users who accepted TOU")
        }

        val checkUserTOUAction = ButtonAction("Check TOU for current User") {
            // The check runs even without a user, but its result is logged only when a user is
            // present.
            val hasAccepted = TosCheckerUtil.isTosAcceptedBackgroundCheck(
                tosPreference,
                activity.applicationContext
            )
            if (user != null) {
                log(if (hasAccepted) "User has accepted the TOU" else "User has not accepted TOU")
            } else {
                log("TOU will not be accepted for an anonymous user")
            }
        }

        val acceptUserTOUAction = ButtonAction("Accept TOU for current User") {
            if (user != null) {
                // Records the current epoch milliseconds as the acceptance time, replacing any
                // earlier entry for this name.
                tosPreference.setUserWhoAcceptedTos(user.name, System.currentTimeMillis())
                log("Accepted TOU for ${user.name}")
            } else {
                log("Will not Accept TOU for anonymous user")
            }
        }

        val revokeUserTOUAction = ButtonAction("Revoke TOU for current User") {
            if (user != null) {
                tosPreference.removeUserWhoAcceptedTos(user.name)
                log("Revoked TOU for ${user.name}")
            } else {
                log("Cannot revoke TOU for anonymous user")
            }
        }

        val syncCurrentAccountAction = ButtonAction("Trigger current Account Sync") {
            PhSyncService.syncImmediatelyForUi(activity)
            log("Syncing...")
        }

        val syncTOUApiAction = ButtonAction("Trigger accept terms of use sync now") {
            // Only schedules the job, so the message reports scheduling, not completion.
            TosUserAcceptedJob.schedule()
            log("scheduling tosuseraccepted job")
        }

        val actionsModule = ActionsModule(
            listAllUserAction,
            clearAllUserAction,
            checkUserTOUAction,
            acceptUserTOUAction,
            revokeUserTOUAction,
            syncCurrentAccountAction,
            syncTOUApiAction
        )

        val debugDrawer = DebugDrawer.Builder(activity)
            .modules(actionsModule)
            .build()

        // The drawer starts closed, keeping the buttons hidden until it is opened.
        debugDrawer.closeDrawer()
    }

    companion object {
        const val TAG = "GDPR"

        /**
         * Every message goes to info level under the GDPR tag, so filtering by that tag shows all
         * button output.
         */
        fun log(message: String) {
            Log.i(TAG, message)
        }
    }
}
