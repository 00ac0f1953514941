/*
 * Queues an immediate run of DownloadJobService, passing the sync flag and the urls string as job
 * extras.
 */
package app.storage;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.PersistableBundle;

import com.cyratix.sync.DownloadJobService;

public class SyncScheduler {

    public static void scheduleSync(Context context, boolean sync, String urls, int requestId) {
        PersistableBundle bundle = new PersistableBundle();
        bundle.putBoolean("sync", sync);
        bundle.putString("urls", urls);

        JobScheduler scheduler = (JobScheduler) context.getApplicationContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        ComponentName componentName = new ComponentName(context, DownloadJobService.class);
        // requestId is the job id, so scheduling again with the same id replaces a pending job;
        // the 1 ms minimum latency and override deadline make it run almost at once.
        JobInfo download = new JobInfo.Builder(requestId, componentName)
                .setExtras(bundle)
                .setMinimumLatency(1)
                .setOverrideDeadline(1)
                .build();
        scheduler.schedule(download);
    }
}
