/*
 * Handles a tapped notification action. It turns the intent's URI into a command, cancels the
 * notification the tap came from, runs the command in native code on a worker thread, and then
 * queues a quick mail check.
 */
package com.renralia.mail;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Runs the quick actions from a notification button, in the background and
 * without opening the app. The command it forwards is only what
 * Notifications.request lets through. */
public final class NotificationActionReceiver extends BroadcastReceiver {
    static {
        System.loadLibrary("renralia_mail_android");
    }

    private static native void nativeRespond(Context context, String command);

    @Override
    public void onReceive(Context context, Intent intent) {
        final String command = Notifications.request(intent);
        if (command == null) return;

        // Pull the notification down right away.
        final String tag = intent.getStringExtra(Notifications.EXTRA_TAG);
        if (tag != null) {
            // Id 0 matches the id that Notifications.show posts under.
            context.getSystemService(NotificationManager.class).cancel(tag, 0);
        }

        // Do the command off the main thread and keep the broadcast alive
        // until it is done.
        final Context application = context.getApplicationContext();
        // goAsync keeps the broadcast pending after onReceive returns. finish must be called
        // exactly once, which is why it sits in the finally block.
        final PendingResult pending = goAsync();
        new Thread(() -> {
            try {
                // The finally block runs even when nativeRespond throws, so a failed command is
                // still followed by a check.
                nativeRespond(application, command);
            } finally {
                // Follow up with a check soon.
                MailChecks.checkSoon(application);
                pending.finish();
            }
        }, "renralia-mail-action").start();
    }
}
