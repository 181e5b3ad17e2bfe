/*
 * A one-off job, queued when the Terms of Service dialog is dismissed, posts the current user's
 * acceptance to the server. On a 200 reply it records the acceptance locally with the current time
 * under the account name.
 */
package com.tallelor.itemtracker.dialog.tos

import com.evernote.android.job.Job
import com.evernote.android.job.JobRequest
import com.tallelor.common.DaggerAndroid
import com.tallelor.common.Log
import com.tallelor.itemtracker.crowd.CrowdClient
import com.tallelor.trackr.TrackrUser
import com.tallelor.trackr.data.preferences.TosPreference

import javax.inject.Inject

/**
 * Posts that the current user has accepted the terms of service and, on success, records it locally
 */
class TosUserAcceptedJob() : Job() {

    @Inject
    lateinit var tosPreference: TosPreference

    override fun onRunJob(params: Params): Result {
        DaggerAndroid.inject(this)
        val user = TrackrUser.getCurrentUser(context)
        if (user != null) {
            val usertoken = user.getAuthToken(context)
            val response = CrowdClient.acceptTermsOfService(usertoken)
            // Any other code is only logged. The job still returns SUCCESS, so it is not run
            // again.
            if (response != 200) {
                Log.w(TAG, "Failed to post that user has accepted the terms of service responseCode: " + response)
            } else {
                tosPreference.setUserWhoAcceptedTos(user.name, System.currentTimeMillis())
            }
        }
        return Result.SUCCESS
    }

    companion object {
        const val TAG = "TosUserAcceptedJob"

        fun schedule() {
            // startNow asks for the job to run as soon as possible, with no network constraint
            // set.
            JobRequest.Builder(TAG)
                    .startNow()
                    .build()
                    .schedule()
        }
    }
}
