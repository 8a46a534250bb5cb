/*
 * Robolectric tests of Notifications, covering: posting mail on one of two channels with its
 * texts, public version, tap intent and quick actions; withdrawing by tag; the availability and
 * background-check codes it returns; and the settings screens it opens. Quick actions are followed
 * from the posted PendingIntent through NotificationActionReceiver to a recorded nativeRespond on
 * a worker thread. The icon choice is reset before each test because the settings test expects
 * opening system screens to leave a pending choice untouched.
 */
package com.renralia.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;

import com.renralia.host.NativeHalf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Arrays;

/** Mail notifications, their quick actions, and notification and background status. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager notifications =
            shadowOf(context.getSystemService(NotificationManager.class));

    @Before
    public void clear() {
        NativeHalf.clear();
        LauncherIconChoice.inFront();
        LauncherIconChoice.takeOnStop(true);
    }

    /**
     * Posts mail from Ann with a count of 3 and the request "message-" plus the tag. It adds two
     * actions whose commands also carry the tag, so each assertion can tell notifications apart.
     * It returns whether anything was posted.
     */
    private boolean show(String tag, boolean urgent, String lines, String subText) {
        return Notifications.show(context, tag, urgent, "Ann", "Lunch?", lines, subText, 1000, 3,
                "message-" + tag, new String[]{"Archive", "Mark read"},
                new String[]{"archive-" + tag, "read-" + tag}, "1 new message");
    }

    @Test
    public void mailIsPostedOnItsChannelWithItsTextsAndActions() {
        // The ids new-mail and quiet-mail are fixed; only their visible names come from the
        // caller.
        Notifications.nameChannels(context, "New mail", "Other mail");
        assertEquals("New mail", context.getSystemService(NotificationManager.class).getNotificationChannel("new-mail").getName());
        assertEquals("Other mail", context.getSystemService(NotificationManager.class)
                .getNotificationChannel("quiet-mail").getName());

        assertTrue(show("a", true, "Ann: Lunch?\nBob: Rent", "work"));
        final Notification urgent = notifications.getNotification("a", 0);
        // Urgent mail goes on the new-mail channel.
        assertEquals("new-mail", urgent.getChannelId());
        assertEquals("Ann", urgent.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Lunch?", urgent.extras.getString(Notification.EXTRA_TEXT));
        // The extra lines become the expanded big text.
        assertEquals("Ann: Lunch?\nBob: Rent",
                urgent.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals("work", urgent.extras.getString(Notification.EXTRA_SUB_TEXT));
        assertEquals(3, urgent.number);
        // The last argument is the title of the public version, the copy shown where private
        // content is hidden.
        assertEquals("1 new message",
                urgent.publicVersion.extras.getString(Notification.EXTRA_TITLE));
        // Tapping opens RenraliaActivity, and Notifications.request reads the request string back
        // out of the intent.
        final Intent opens = shadowOf(urgent.contentIntent).getSavedIntent();
        assertEquals(RenraliaActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals("message-a", Notifications.request(opens));
        assertEquals("Mark read", urgent.actions[1].title);
        // Actions keep their order, so the second title "Mark read" pairs with the second command
        // "read-a". Its intent targets the receiver, not the activity.
        final Intent acts = shadowOf(urgent.actions[1].actionIntent).getSavedIntent();
        assertEquals(NotificationActionReceiver.class.getName(), acts.getComponent().getClassName());
        assertEquals("read-a", Notifications.request(acts));

        // A quiet notification goes on quiet-mail.
        assertTrue(show("b", false, "", ""));
        final Notification quiet = notifications.getNotification("b", 0);
        assertEquals("quiet-mail", quiet.getChannelId());
        // Empty lines and subtext are left out entirely rather than set as empty strings.
        assertFalse(quiet.extras.containsKey(Notification.EXTRA_BIG_TEXT));
        assertNull(quiet.extras.getString(Notification.EXTRA_SUB_TEXT));

        // Only the listed tags are cancelled. The unknown tag "none" is passed over without error.
        Notifications.withdraw(context, new String[]{"a", "none"});
        assertNull(notifications.getNotification("a", 0));
        assertNotNull(notifications.getNotification("b", 0));

        // With notifications turned off, show returns false and posts nothing.
        notifications.setNotificationsEnabled(false);
        assertFalse(show("c", true, "", ""));
        assertNull(notifications.getNotification("c", 0));
    }

    @Test
    public void quickActionRunsInNativeCodeThenChecksSoon() throws Exception {
        show("a", true, "", "");
        // Sending the action's PendingIntent and idling the main looper delivers the broadcast.
        // The receiver then removes the notification before the native call.
        notifications.getNotification("a", 0).actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(notifications.getNotification("a", 0));
        // The command reaches native code on the worker thread "renralia-mail-action".
        final NativeHalf.Call respond = NativeHalf.await("nativeRespond");
        assertEquals(Arrays.asList(context, "archive-a"), respond.arguments);
        assertEquals("renralia-mail-action", respond.thread);
        final JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        // After the native call a quick check is scheduled; this polls up to five seconds for it.
        for (int i = 0; i < 500 && scheduler.getPendingJob(MailChecks.SOON) == null; i++) {
            Thread.sleep(10);
        }
        assertNotNull(scheduler.getPendingJob(MailChecks.SOON));

        NativeHalf.clear();
        final String[] archive = {"archive"};
        // Both c and d carry the same command "archive". Acting on c removes only c, so removal
        // goes by the notification's tag, not its command.
        for (String tag : new String[]{"c", "d"}) {
            Notifications.show(context, tag, true, "Ann", "Lunch?", "", "", 1000, 1, "inbox",
                    new String[]{"Archive"}, archive, "1 new message");
        }
        notifications.getNotification("c", 0).actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(notifications.getNotification("c", 0));
        assertNotNull(notifications.getNotification("d", 0));
        NativeHalf.await("nativeRespond");

        // A web URL with b's tag is not the form a posted action builds. It is ignored: b stays,
        // and after 50 ms the only recorded call is still c's.
        show("b", true, "", "");
        new NotificationActionReceiver().onReceive(context,
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/archive"))
                        .putExtra(Notifications.EXTRA_TAG, "b"));
        assertNotNull(notifications.getNotification("b", 0));
        Thread.sleep(50);
        assertEquals(1, NativeHalf.calls().size());
    }

    @Test
    public void availabilityTellsWhatCanStillEnableNotifications() {
        // Traced codes: 0 while notifications are enabled. 1 when they are off and the permission
        // is neither granted nor asked for. 2 when they are off and the permission is granted, or
        // has been denied after markAsked. 0 again once they are re-enabled.
        assertEquals(0, Notifications.availability(context));
        notifications.setNotificationsEnabled(false);
        assertEquals(1, Notifications.availability(context));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.POST_NOTIFICATIONS);
        assertEquals(2, Notifications.availability(context));
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(
                Manifest.permission.POST_NOTIFICATIONS);
        Notifications.markAsked(context);
        assertEquals(2, Notifications.availability(context));
        notifications.setNotificationsEnabled(true);
        assertEquals(0, Notifications.availability(context));
    }

    @Test
    public void settingsScreensOpenForThisAppAndKeepTheIconChoice() {
        // A pending icon choice is not applied by the stop that opening a settings screen causes.
        // Both openSettings and openAppSettings leave takeOnStop returning null.
        LauncherIconChoice.choose("green");
        Notifications.openSettings(context);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, started.getAction());
        assertEquals(context.getPackageName(), started.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        assertNull(LauncherIconChoice.takeOnStop(true));

        Notifications.openAppSettings(context);
        started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
        assertEquals(Uri.parse("package:" + context.getPackageName()), started.getData());
        assertNull(LauncherIconChoice.takeOnStop(true));
        // Back in front, the choice is still pending, and a finishing stop hands it out.
        LauncherIconChoice.inFront();
        assertEquals("green", LauncherIconChoice.takeOnStop(true));
    }

    @Test
    public void backgroundChecksReportRestrictionBeforeBatterySaver() {
        // 0 means no limit. 2 means battery saver. Background restriction gives 1 even with
        // battery saver still on, so it is reported first.
        assertEquals(0, Notifications.backgroundChecks(context));
        shadowOf(context.getSystemService(PowerManager.class)).setIsPowerSaveMode(true);
        assertEquals(2, Notifications.backgroundChecks(context));
        shadowOf(context.getSystemService(ActivityManager.class)).setBackgroundRestricted(true);
        assertEquals(1, Notifications.backgroundChecks(context));
    }
}
