/*
 * A job that fetches and posts notifications on a new thread, schedules its next run with the
 * stored delay, then reports itself finished.
 */
package com.evlario.funny.free.service;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Build;
import android.support.annotation.RequiresApi;

import com.evlario.funny.free.common.Commons;

/**
 * The scheduled job (API 23 and up) that posts the server's new notifications and schedules its
 * next run.
 */
@RequiresApi(api = Build.VERSION_CODES.M)
public class NotificationJobService extends JobService {

    @Override
    public boolean onStartJob(final JobParameters params) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    AlarmNotification.showNewNotifications(getApplicationContext(), "job");
                } catch (Exception e) {
                    Commons.LOG(e, "NotificationJobService");
                }
                // Rescheduled even when fetching failed, so the chain of jobs keeps going.
                Commons.scheduleJob(getApplicationContext(), AlarmNotification.getAwaitSend());
                // false means no retry, since the next job has just been scheduled.
                jobFinished(params, false);
            }
        }).start();
        // true tells the system the work continues on the thread until jobFinished is called.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // true asks the system to reschedule the job if it is stopped before it finishes.
        return true;
    }
}
