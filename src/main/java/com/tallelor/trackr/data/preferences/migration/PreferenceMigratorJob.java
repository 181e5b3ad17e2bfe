/*
 * Runs the preference migration as a background job through the android-job library. It reports
 * SUCCESS when migrate returns and FAILURE when migrate throws a RuntimeException.
 */
package com.tallelor.trackr.data.preferences.migration;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobRequest;

public class PreferenceMigratorJob extends Job {

    public static final String TAG = "pref_migrator_tag";

    @Override
    protected Job.Result onRunJob(Job.Params params) {
        Result result = Result.FAILURE;
        try {
            PreferenceMigrator migrator = new PreferenceMigrator(getContext());
            migrator.migrate();
            result = Result.SUCCESS;
        } catch (RuntimeException e) {
            result = Result.FAILURE;
        }
        return result;
    }

    /**
     * setUpdateCurrent(true) replaces a pending request with the same tag, and startNow asks for
     * an immediate run.
     */
    public static void scheduleJob() {
        new JobRequest.Builder(TAG)
                .setUpdateCurrent(true)
                .startNow()
                .build()
                .schedule();
    }
}
