/*
 * The periodic job that Schedule.scheduleJob schedules as job 7: like the alarm and the widget
 * tick, it refreshes the stored schedule and re-plans the warning alarm off the main thread, then
 * reports the job finished.
 */
package ua.callatix.graf;

import android.app.job.JobParameters;
import android.app.job.JobService;

public class RefreshJob extends JobService {
    @Override
    public boolean onStartJob(JobParameters params) {
        new Thread(() -> {
            try {
                Schedule.refresh(this);
                Schedule.reschedule(this);
            } catch (Throwable ignore) {
            }
            jobFinished(params, false);
        }).start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
