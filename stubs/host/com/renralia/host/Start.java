/*
 * The start: runs the app under Robolectric as a device's launcher does. It resolves MAIN/LAUNCHER
 * through the package manager to the enabled icon alias, starts the activity through it, then
 * delivers a tapped notification's intent (renralia-mail://notification/<screen>, screen from the
 * system property "screen", default "inbox") as a new intent, and prints what the native half got.
 * Run with: mvn -q test -Dtest=Start [-Dscreen=...]
 */
package com.renralia.host;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class Start {

    /** Launches the app as the launcher does, and returns it running. */
    public static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
        final Context context = RuntimeEnvironment.getApplication();
        final Intent launcher = new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        final ActivityInfo icon = context.getPackageManager()
                .queryIntentActivities(launcher, 0).get(0).activityInfo;
        System.out.println("launcher icon: " + icon.name);
        final Class<? extends Activity> activity = Class.forName(
                icon.targetActivity != null ? icon.targetActivity : icon.name)
                .asSubclass(Activity.class);
        return Robolectric.buildActivity(activity, new Intent(launcher)
                .setClassName(context, icon.name)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)).setup();
    }

    @Test
    public void start() throws Exception {
        NativeHalf.clear();
        final ActivityController<? extends Activity> app = launch();
        app.newIntent(new Intent(Intent.ACTION_VIEW,
                Uri.parse("renralia-mail://notification/" + System.getProperty("screen", "inbox"))));
        for (NativeHalf.Call call : NativeHalf.calls()) System.out.println("native half: " + call);
        app.pause().stop().destroy();
    }
}
