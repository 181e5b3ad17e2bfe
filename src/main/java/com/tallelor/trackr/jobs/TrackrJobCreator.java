/*
 * Maps a job tag to a new job instance for the android-job library. Each of the three known tags
 * yields a fresh PreferenceMigratorJob, TosUserAcceptedJob or TosCheckDailyJob.
 */
package com.tallelor.trackr.jobs;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobCreator;
import com.tallelor.itemtracker.dialog.tos.TosCheckDailyJob;
import com.tallelor.itemtracker.dialog.tos.TosUserAcceptedJob;
import com.tallelor.trackr.data.preferences.migration.PreferenceMigratorJob;

public class TrackrJobCreator implements JobCreator {

    @Override
    public Job create(String tag) {
        switch (tag) {
            case "pref_migrator_tag":
                return new PreferenceMigratorJob();
            case "TosUserAcceptedJob":
                return new TosUserAcceptedJob();
            case "tos_check_daily_job_tag":
                return new TosCheckDailyJob();
            default:
                // Any other tag gives null, which tells the library that this creator does not
                // handle that tag.
                return null;
        }
    }
}
