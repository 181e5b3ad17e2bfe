/*
 * A daily background job compares the server's Terms of Service answer for the current user with
 * the acceptance stored locally under the account name. schedule() registers the job once per tag
 * and cancelJob() removes it. Each run injects the preference store, queries the server, then adds
 * or removes the local record depending on the status code.
 */
package com.tallelor.itemtracker.dialog.tos

import com.evernote.android.job.DailyJob
import com.evernote.android.job.Job
import com.evernote.android.job.JobManager
import com.evernote.android.job.JobRequest
import com.tallelor.common.DaggerAndroid
import com.tallelor.common.Log
import com.tallelor.itemtracker.crowd.CrowdClient
import com.tallelor.trackr.TrackrUser
import com.tallelor.trackr.data.preferences.TosPreference

import java.util.concurrent.TimeUnit

import javax.inject.Inject

/**
 * Checks daily to see if the current user has accepted the Terms of Service.
 * If they have, we save this on disk; if the server doesn't know of an acceptance, the saved one is removed.
 */
class TosCheckDailyJob : DailyJob() {
    @Inject
    lateinit var tosPreference: TosPreference

    override fun onRunDailyJob(params: Params): DailyJobResult {
        DaggerAndroid.inject(this)
        val user = TrackrUser.getCurrentUser(context)
        if (user != null) {
            val userToken = user.getAuthToken(context)
            val phEmail = user.name
            // A 404 drops any saved acceptance and a 401 is only logged. A 200 saves the current
            // time unless an acceptance is already stored, which keeps the earlier timestamp. Any
            // other code changes nothing.
            when (CrowdClient.hasUserAcceptedTermsOfService(userToken)) {
                404 -> {
                    tosPreference.removeUserWhoAcceptedTos(phEmail)
                }
                401 -> {
                    Log.w(TAG,  "usertoken is not valid")
                }
                200 -> {
                    if (tosPreference.hasUserAcceptedTos(phEmail)) {
                        Log.v(TAG, "User has already accepted tos, not persisting")
                    } else {
                        Log.v(TAG, "User has accepted tos, persisting")
                        tosPreference.setUserWhoAcceptedTos(phEmail, System.currentTimeMillis())
                    }
                }
            }
        }
        // SUCCESS is returned on every path, including when no user is signed in.
        return DailyJobResult.SUCCESS
    }

    companion object {
        const val TAG = "tos_check_daily_job_tag"

        fun schedule() {
            // If a request already exists under this tag, the job is already scheduled, so
            // repeated calls never stack duplicates.
            if (JobManager.instance().getAllJobRequestsForTag(TAG).isNotEmpty()) return

            // Both offsets count from midnight, so the run window goes from 23:00 to 06:00 across
            // midnight.
            DailyJob.schedule(JobRequest.Builder(TAG).setRequiredNetworkType(JobRequest.NetworkType.NOT_ROAMING),
                TimeUnit.HOURS.toMillis(23), TimeUnit.HOURS.toMillis(6))
        }

        fun cancelJob() {
            JobManager.instance().cancelAllForTag(TAG)
        }
    }
}
