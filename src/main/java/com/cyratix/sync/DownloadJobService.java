/*
 * Starts the download when the scheduled job runs: reads the extras, starts an anonymous PageSaver
 * with the sync flag as text and the urls string, and returns true so the job stays active until
 * jobFinished is called from onSuccess or onCancelled.
 */
package com.cyratix.sync;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.PersistableBundle;

import app.download.PageSaver;

/**
 * Job scheduled by SyncScheduler: runs PageSaver in the background with the job's "sync" flag
 * (download everything) or its "urls" JSON, and finishes the job when PageSaver is done.
 */
public class DownloadJobService extends JobService {

    @Override
    public boolean onStartJob(final JobParameters params) {
        PersistableBundle extras = params.getExtras();
        boolean sync = extras.getBoolean("sync", false);
        // urls is null when the job has no such extra and is passed to PageSaver as it is.
        String urls = extras.getString("urls");

        new PageSaver(this) {
            @Override
            protected void onSuccess() {
                jobFinished(params, false);
            }

            @Override
            protected void onCancelled() {
                jobFinished(params, false);
            }
        }.execute(String.valueOf(sync), urls);
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning false means a job stopped by the system is not rescheduled.
        return false;
    }
}
