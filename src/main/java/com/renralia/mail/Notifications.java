package com.renralia.mail;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

/** Posts and withdraws the mail notifications. */
final class Notifications {

    /** Channel ids; their names are set via nameChannels. */
    static final String NEW_MAIL = "new-mail";
    /**
     * Non-urgent mail is posted to this low-importance channel.
     */
    static final String QUIET_MAIL = "quiet-mail";

    /** Intent data for "open the app on this screen". */
    static final String SCHEME = "renralia-mail";
    static final String HOST = "notification";
    /** Extra carrying the notification tag, so a quick action can withdraw the
     * exact notification it fired from. */
    static final String EXTRA_TAG = "tag";

    private Notifications() {}

    /** Reduces a notification intent to the command it asks for -- the last
     * path segment of a renralia-mail://notification URI -- or null for
     * anything else. */
    static String request(Intent intent) {
        final Uri data = intent == null ? null : intent.getData();
        if (data == null) return null;
        if (!SCHEME.equals(data.getScheme())) return null;
        if (!HOST.equals(data.getHost())) return null;
        return data.getLastPathSegment();
    }

    /** Builds the intent data for a screen or command; distinct data keeps the
     * PendingIntents apart. */
    private static Uri uri(String screen) {
        // appendPath encodes the screen as a single segment, so request gets back the whole screen
        // text decoded.
        return new Uri.Builder()
                .scheme(SCHEME)
                .authority(HOST)
                .appendPath(screen)
                .build();
    }

    /** Creates the two channels and localizes their names. The importance is
     * only the default; the user can change it afterwards. */
    static void nameChannels(Context context, String newMailName, String quietMailName) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // When these ids already exist, calling this again updates the names, but the user's own
        // importance setting stays in place.
        manager.createNotificationChannel(
                new NotificationChannel(NEW_MAIL, newMailName, NotificationManager.IMPORTANCE_DEFAULT));
        manager.createNotificationChannel(
                new NotificationChannel(QUIET_MAIL, quietMailName, NotificationManager.IMPORTANCE_LOW));
    }

    /** Posts a mail notification under `tag` (id 0). Returns false when it
     * could not be shown. */
    static boolean show(Context context, String tag, boolean urgent, String headline, String body,
                        String lines, String subText, long timestamp, int unread,
                        String screen, String[] labels, String[] actionScreens,
                        String lockScreen) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // With notifications turned off, nothing is built and false is returned, which is the same
        // result as a missing permission below.
        if (!manager.areNotificationsEnabled()) return false;

        // Urgent mail goes to the default-importance channel and everything else to the low one.
        final String channel = urgent ? NEW_MAIL : QUIET_MAIL;
        Notification.Builder builder = new Notification.Builder(context, channel)
                .setSmallIcon(R.drawable.ic_stat_mail)
                .setContentTitle(headline)
                .setContentText(body)
                .setWhen(timestamp)
                .setShowWhen(true)
                .setCategory(Notification.CATEGORY_EMAIL)
                .setNumber(unread)
                .setAutoCancel(true)
                .setContentIntent(opening(context, screen))
                // Restricted on the lock screen: the public stand-in carries
                // no mail content at all.
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .setPublicVersion(new Notification.Builder(context, channel)
                        .setSmallIcon(R.drawable.ic_stat_mail)
                        .setContentTitle(lockScreen)
                        .setWhen(timestamp)
                        .setShowWhen(true)
                        .setCategory(Notification.CATEGORY_EMAIL)
                        .build());
        // lines, subText, labels and actionScreens must be non-null. An empty string just leaves
        // out the expanded text or the subtext.
        if (!lines.isEmpty()) {
            builder.setStyle(new Notification.BigTextStyle().bigText(lines));
        }
        if (!subText.isEmpty()) builder.setSubText(subText);

        final Icon icon = Icon.createWithResource(context, R.drawable.ic_stat_mail);
        // labels and actionScreens are paired by index, so actionScreens must be at least as long
        // as labels or this throws.
        for (int i = 0; i < labels.length; i++) {
            builder.addAction(new Notification.Action.Builder(
                    icon, labels[i], acting(context, actionScreens[i], tag)).build());
        }

        try {
            // The tag together with id 0 identifies the notification, so a second show with the
            // same tag replaces the first one.
            manager.notify(tag, 0, builder.build());
            return true;
        } catch (SecurityException permissionNotGranted) {
            // Permission missing: report "not shown".
            return false;
        }
    }

    /** Opens the app on the tapped screen in its own task. */
    private static PendingIntent opening(Context context, String screen) {
        // FLAG_IMMUTABLE is required for PendingIntents from API 31. With request code 0, intents
        // are told apart by their data URI, and FLAG_UPDATE_CURRENT refreshes an existing one that
        // matches.
        return PendingIntent.getActivity(context, 0,
                new Intent(context, RenraliaActivity.class)
                        .setAction(Intent.ACTION_VIEW)
                        .setData(uri(screen))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /** A quick action, handled by our receiver without opening the app. */
    private static PendingIntent acting(Context context, String screen, String tag) {
        // The data URI carries the command that request extracts, and the tag extra names the
        // notification the receiver cancels. Extras don't tell PendingIntents apart, so the tag's
        // hash as request code keeps the same command on two notifications from sharing one tag.
        return PendingIntent.getBroadcast(context, tag.hashCode(),
                new Intent(context, NotificationActionReceiver.class)
                        .setData(uri(screen))
                        .putExtra(EXTRA_TAG, tag),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /** Withdraws the notifications posted under the given tags. */
    static void withdraw(Context context, String[] tags) {
        final NotificationManager manager = context.getSystemService(NotificationManager.class);
        // Cancelling a tag that has nothing posted under it does nothing.
        for (String tag : tags) manager.cancel(tag, 0);
    }

    /**
     * A private preferences file that remembers the permission prompt has been shown; markAsked
     * sets the flag and nothing here clears it.
     */
    private static final String PREFERENCES = "notifications";
    private static final String PERMISSION_ASKED = "permission-asked";

    /** What the permission row in Settings should say: 0 = notifications are
     * enabled, 1 = the permission can still be requested, 2 = only the system
     * settings can enable them. */
    static int availability(Context context) {
        final boolean allowed = context.getSystemService(NotificationManager.class)
                .areNotificationsEnabled();
        // Enabled notifications give 0 whatever the stored flag says.
        if (allowed) return 0;
        final boolean asked = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                .getBoolean(PERMISSION_ASKED, false);
        // 1 only on API 33 and later, where POST_NOTIFICATIONS is a runtime permission, and only
        // when it is neither granted nor asked yet. After the prompt has been used once, or on
        // older versions, a disabled app gets 2.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !asked
                && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) {
            return 1;
        }
        return 2;
    }

    static void markAsked(Context context) {
        // apply writes to disk in the background, but reads made right afterward already see true.
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                .edit().putBoolean(PERMISSION_ASKED, true).apply();
    }

    /** Flags both intents below as our own screen before they leave, so a
     * deferred icon switch is not applied on the resulting stop. */
    static void openSettings(Context context) {
        final Intent settings = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The mark is set before startActivity, so it is already in place when this activity
        // stops.
        LauncherIconChoice.openingOwnScreen();
        context.startActivity(settings);
    }

    /** The full per-app settings page. */
    static void openAppSettings(Context context) {
        final Intent page = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                .setData(Uri.fromParts("package", context.getPackageName(), null))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        LauncherIconChoice.openingOwnScreen();
        context.startActivity(page);
    }

    /** Why the background check may be dormant: 0 = fine, 1 = the app is
     * background restricted (API 28+), 2 = battery saver. */
    static int backgroundChecks(Context context) {
        // isBackgroundRestricted exists only from API 28; on older versions only battery saver is
        // checked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            final ActivityManager activities =
                    context.getSystemService(ActivityManager.class);
            if (activities.isBackgroundRestricted()) return 1;
        }
        final PowerManager power = context.getSystemService(PowerManager.class);
        // When both apply, background restriction is reported ahead of battery saver.
        if (power.isPowerSaveMode()) return 2;
        return 0;
    }
}
