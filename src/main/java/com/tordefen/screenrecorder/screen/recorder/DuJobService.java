/*
 * Keeps a periodic job registered with JobScheduler. startJobService starts this class as an
 * ordinary started service, and its onStartCommand schedules a persisted hourly job with id 1 that
 * targets this same class. When the job fires, onStartJob only logs and returns false, which tells
 * the scheduler the work is already finished. onStopJob schedules the same job again.
 */
package com.tordefen.screenrecorder.screen.recorder;

import android.app.AlarmManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.tordefen.screenrecorder.screen.recorder.utils.Logger;

public class DuJobService extends JobService {


    public static void startJobService(Context context) {
        Intent intent = new Intent(context, DuJobService.class);
        context.startService(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        JobInfo jobInfo = buildJobInfo();
        int result = scheduleJob(jobInfo);
        Logger.info("DuJobService", "finish to schedule job,return value:" + result);

        // START_NOT_STICKY: the system does not recreate this started service after a kill; the
        // scheduled job keeps running on its own.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        if (params != null) {
            Logger.info("DuJobService", "Wake up app ,jobId:" + params.getJobId());
        }
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {

        if (params != null) {
            Logger.info("DuJobService", "stop job, id:" + params.getJobId());
        }
        // Rescheduling with the same id replaces the pending job instead of adding a second one.
        scheduleJob(buildJobInfo());
        return false;
    }

    private JobInfo buildJobInfo() {
        ComponentName jobService = new ComponentName(getPackageName(), DuJobService.class.getName());
        // Job id 1 is fixed, so each scheduling call replaces the pending job with id 1.
        JobInfo.Builder builder = new JobInfo.Builder(1, jobService);
        // 执行周期为1小时
        builder.setPersisted(true).setPeriodic(AlarmManager.INTERVAL_HOUR);

        return builder.build();
    }

    private int scheduleJob(JobInfo jobInfo) {
        JobScheduler jobScheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // JobScheduler returns RESULT_SUCCESS or RESULT_FAILURE; onStartCommand only logs this
        // value.
        return jobScheduler.schedule(jobInfo);
    }
}
