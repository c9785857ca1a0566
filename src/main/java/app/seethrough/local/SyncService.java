/*
 * Runs Local.refresh in the background through JobScheduler, so the outbox is replayed and busy
 * items are re-fetched while no screen is open. Every schedule uses the same job id, so a new one
 * replaces the job still waiting.
 */
package app.seethrough.local;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

public class SyncService extends JobService {
  static final int JOB = 1;

  /**
   * A later retry, while outbox entries wait or items are still busy.
   */
  static void schedule(Context c) {
    schedule(c, false);
  }

  /**
   * now runs the job as soon as a network is there; otherwise it waits at least 30 seconds.
   */
  static void schedule(Context c, boolean now) {
    JobInfo.Builder job =
        new JobInfo.Builder(JOB, new ComponentName(c, SyncService.class))
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
    if (!now) job.setMinimumLatency(30000);
    c.getSystemService(JobScheduler.class).schedule(job.build());
  }

  @Override
  public boolean onStartJob(JobParameters params) {
    Local.refresh(this, () -> jobFinished(params, false));
    return true;
  }

  /**
   * Ends the running pass early and asks for the job to be run again.
   */
  @Override
  public boolean onStopJob(JobParameters params) {
    Local.stopSync = true;
    return true;
  }
}
