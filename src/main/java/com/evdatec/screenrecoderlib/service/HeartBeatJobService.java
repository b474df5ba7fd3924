/*
 * Each time the scheduler runs this job, it asks the shared socket service to start its heartbeat
 * thread, then ends the job.
 */
package com.evdatec.screenrecoderlib.service;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.util.Log;

import com.evdatec.screenrecoderlib.ScreenRecorderCtrl;

public class HeartBeatJobService extends JobService {
    @Override
    public boolean onStartJob(JobParameters params) {
        Log.d("[edu_cast]","JOB 运行中："+ System.currentTimeMillis());

        ScreenRecorderCtrl.getInstance().getSocketService().heart_thrd_start();
        // Passing false asks the scheduler not to reschedule this run.
        jobFinished(params, false);
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
