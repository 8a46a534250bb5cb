/*
 * Robolectric tests of the background mail check. MailChecks puts jobs into the JobScheduler, and
 * MailCheckJob forwards started and stopped jobs to native code, recorded here by NativeHalf. The
 * first test schedules a job, starts the service by hand, and waits for the native check on its
 * worker thread before checking that the job finished. The second checks how schedule and
 * checkSoon treat jobs already pending.
 */
package com.renralia.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;
import android.os.PersistableBundle;

import com.renralia.host.NativeHalf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/** The background mail check. */
@RunWith(RobolectricTestRunner.class)
public class MailChecksTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final JobScheduler scheduler = context.getSystemService(JobScheduler.class);

    @Before
    public void clear() {
        NativeHalf.clear();
    }

    /**
     * Only the job id matters to these tests, so every other argument is null, empty, zero or
     * false.
     */
    static JobParameters parameters(int id) {
        return new JobParameters(null, null, id, new PersistableBundle(), new Bundle(), null, 0,
                false, false, false, null, null, null);
    }

    @Test
    public void scheduledCheckRunsInNativeCodeOnAWorker() throws Exception {
        MailChecks.schedule(context, true);
        final JobInfo periodic = scheduler.getPendingJob(MailChecks.PERIODIC);
        assertEquals(MailCheckJob.class.getName(), periodic.getService().getClassName());
        // Fifteen minutes, the shortest period JobScheduler allows for a periodic job.
        assertEquals(15 * 60 * 1000L, periodic.getIntervalMillis());
        assertTrue(periodic.isPersisted());
        assertEquals(JobInfo.NETWORK_TYPE_ANY, periodic.getNetworkType());

        final MailCheckJob job = Robolectric.setupService(MailCheckJob.class);
        // True means the job is still running after onStartJob returns, because the check goes on
        // on a worker thread.
        assertTrue(job.onStartJob(parameters(MailChecks.PERIODIC)));
        // await is needed because the call comes from the worker thread "renralia-mail-check", not
        // the test thread.
        final NativeHalf.Call check = NativeHalf.await("nativeCheck");
        assertEquals(Arrays.asList(context, MailChecks.PERIODIC), check.arguments);
        assertEquals("renralia-mail-check", check.thread);
        // Polls for up to five seconds (500 × 10 ms) for the worker to report the job finished.
        for (int i = 0; i < 500 && !shadowOf(job).getIsJobFinished(); i++) Thread.sleep(10);
        assertTrue(shadowOf(job).getIsJobFinished());
        assertFalse(shadowOf(job).getIsRescheduleNeeded());

        // The job ran as PERIODIC but is stopped with SOON's parameters, so this checks that the
        // id reaches nativeStop as given.
        assertTrue(job.onStopJob(parameters(MailChecks.SOON)));
        assertEquals(Arrays.<Object>asList(MailChecks.SOON), NativeHalf.await("nativeStop").arguments);
    }

    @Test
    public void armingKeepsAPendingJobAndDisarmingLeavesTheQuickCheck() {
        // A periodic job is already pending with an hourly interval. schedule(true) keeps it
        // rather than replacing it with the 15-minute one.
        scheduler.schedule(new JobInfo.Builder(MailChecks.PERIODIC,
                new ComponentName(context, MailCheckJob.class)).setPeriodic(60 * 60 * 1000L).build());
        MailChecks.schedule(context, true);
        assertEquals(60 * 60 * 1000L, scheduler.getPendingJob(MailChecks.PERIODIC).getIntervalMillis());

        MailChecks.checkSoon(context);
        final JobInfo soon = scheduler.getPendingJob(MailChecks.SOON);
        // The quick check is a one-off expedited job.
        assertTrue(soon.isExpedited());
        assertFalse(soon.isPeriodic());

        // Disarming cancels only the periodic job; the pending quick check survives.
        MailChecks.schedule(context, false);
        assertNull(scheduler.getPendingJob(MailChecks.PERIODIC));
        assertNotNull(scheduler.getPendingJob(MailChecks.SOON));
    }
}
