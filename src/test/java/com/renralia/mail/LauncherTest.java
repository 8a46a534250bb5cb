/*
 * Robolectric tests of how the activity hands screens to the native half and when a chosen
 * launcher icon takes effect. The native calls land in NativeHalf's recording shadows, so the
 * tests read its call list by index to see which activity and screen each start passed. The icon
 * test runs LauncherIconChoice through resume, stop and finish in the order the activity sees
 * them. After each step it checks which launcher aliases are enabled.
 */
package com.renralia.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.renralia.host.NativeHalf;
import com.renralia.host.Start;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.List;

/** Starting the app and switching the launcher icon. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void forgetChoice() {
        // The recorded calls and the icon choice are static and outlive a test. Clearing the calls
        // and taking any pending choice keeps one test from leaking into the next.
        NativeHalf.clear();
        LauncherIconChoice.inFront();
        LauncherIconChoice.takeOnStop(true);
    }

    private static List<Object> shown(int index) {
        return NativeHalf.calls().get(index).arguments;
    }

    @Test
    public void launcherAndNotificationOpenTheirScreens() throws Exception {
        final Activity app = Start.launch().get();
        // A plain launch passes the activity with a null screen.
        assertEquals(Arrays.asList(app, null), shown(0));

        Notifications.show(context, "t", true, "Ann", "Hi", "", "", 0, 1, "message-7",
                new String[0], new String[0], "New mail");
        final Notification posted = shadowOf(context.getSystemService(NotificationManager.class))
                .getNotification("t", 0);
        // The posted notification's content intent, replayed as a fresh activity's start intent,
        // makes call 1 carry the request string given to show ("message-7").
        final Intent tapped = shadowOf(posted.contentIntent).getSavedIntent();
        final Activity opened = Robolectric.buildActivity(RenraliaActivity.class, tapped).setup().get();
        assertEquals(Arrays.asList(opened, "message-7"), shown(1));

        // setup records call 2 for this new activity. The view intent delivered by newIntent
        // records call 3, whose screen is expected to be "settings".
        Robolectric.buildActivity(RenraliaActivity.class).setup()
                .newIntent(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("renralia-mail://notification/settings")));
        assertEquals("settings", shown(3).get(1));
    }

    private static void leave(ActivityController<? extends Activity> app, boolean finishing) {
        // Finishing before pause and stop makes isFinishing() true inside onStop, which is the
        // flag takeOnStop gets.
        if (finishing) app.get().finish();
        app.pause().stop();
    }

    @Test
    public void chosenIconIsAppliedWhenTheAppReallyLeaves() throws Exception {
        LauncherIconChoice.choose("blue");
        LauncherIconChoice.choose("pink");
        ActivityController<? extends Activity> app = Start.launch();
        // Stopping without finishing does not apply the choice, so orange stays enabled.
        leave(app, false);
        assertTrue(LauncherIcons.enabled(context, "orange"));

        app.resume();
        // With openingOwnScreen called after resume, even a finishing stop leaves orange in place.
        LauncherIconChoice.openingOwnScreen();
        leave(app, true);
        assertTrue(LauncherIcons.enabled(context, "orange"));

        app = Start.launch();
        // A fresh launch that finishes applies the choice. Blue ends up as the only enabled alias,
        // even though pink was chosen after it.
        leave(app, true);
        for (String name : LauncherIcons.NAMES) {
            assertEquals(name, name.equals("blue"), LauncherIcons.enabled(context, name));
        }
        app = Start.launch();
        // The next launch comes in through the IconBlue alias component.
        assertEquals("com.renralia.mail.IconBlue",
                app.get().getIntent().getComponent().getClassName());

        // Choosing orange and finishing switches back, and disables blue again.
        LauncherIconChoice.choose("orange");
        leave(app, true);
        assertTrue(LauncherIcons.enabled(context, "orange"));
        assertEquals(false, LauncherIcons.enabled(context, "blue"));
    }
}
