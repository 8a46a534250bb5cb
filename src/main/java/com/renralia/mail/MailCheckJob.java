/*
 * Runs the scheduled mail check on a worker thread and gives the job id to native code, both to do
 * the work and to stop it early.
 */
package com.renralia.mail;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;

/** The scheduler calls this in the background;
 * all the work happens in native code. */
public final class MailCheckJob extends JobService {
    static {
        System.loadLibrary("renralia_mail_android");
    }

    private static native boolean nativeCheck(Context context, int jobId);

    private static native void nativeStop(int jobId);

    @Override
    public boolean onStartJob(JobParameters params) {
        final Context context = getApplicationContext();
        final int jobId = params.getJobId();
        // nativeCheck blocks this worker thread. Its return value is ignored, and jobFinished is
        // called with false once it returns, so this run asks for no retry.
        new Thread(() -> {
            nativeCheck(context, jobId);
            jobFinished(params, false);
        }, "renralia-mail-check").start();
        // Not finished yet: the work above is still running
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // The system wants the job back: tell the native half to stop doing
        // work for this job now.
        nativeStop(params.getJobId());
        // Returning true asks the scheduler to reschedule the stopped job.
        return true;
    }
}
