/*
 * Arms and cancels the background mail checks that MailCheckJob runs: a persisted periodic job
 * under PERIODIC and a one-off job under SOON. schedule can be called on every app start because
 * it leaves an existing pending periodic job untouched.
 */
package com.renralia.mail;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;

/** Arms the background check. */
final class MailChecks {

    /** Every 15 minutes. */
    private static final long INTERVAL = 15 * 60 * 1000L;
    /**
     * JobScheduler keys jobs by id, so scheduling under an id that is already in use replaces the
     * earlier job.
     */
    static final int PERIODIC = 1;
    /** One-shot check, e.g. after a quick action. Its own id so it never
     * displaces the periodic one. */
    static final int SOON = 2;

    private MailChecks() {}

    static void schedule(Context context, boolean enabled) {
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        if (!enabled) {
            // Disabling cancels only the periodic job; a SOON job that is already queued still
            // runs.
            scheduler.cancel(PERIODIC);
            return;
        }
        // Already pending: leave it alone, rescheduling would cancel + rearm
        // and push the next tick away on every app start.
        if (scheduler.getPendingJob(PERIODIC) != null) return;

        // A persisted job survives reboots, which requires the RECEIVE_BOOT_COMPLETED permission.
        // NETWORK_TYPE_ANY only waits until some connection is up.
        scheduler.schedule(new JobInfo.Builder(
                PERIODIC,
                new ComponentName(context, MailCheckJob.class))
                .setPeriodic(INTERVAL)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPersisted(true)
                .build());
    }

    /** Runs once, as soon as the system allows, and does not touch the periodic
     * schedule that already exists. */
    static void checkSoon(Context context) {
        JobInfo.Builder job = new JobInfo.Builder(
                SOON,
                new ComponentName(context, MailCheckJob.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        // Expedited on the versions that support it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) job.setExpedited(true);
        // Because the id is always SOON, calling this again before the last one ran replaces it,
        // so a burst of calls collapses into one check.
        context.getSystemService(JobScheduler.class).schedule(job.build());
    }
}
