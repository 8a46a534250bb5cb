/*
 * The app's one activity, started through the enabled launcher alias or a tapped notification. The
 * screens are native: on create and on every new intent the activity hands itself and the screen
 * that the intent asks for (null from the launcher) to the native half. It also applies a deferred
 * launcher-icon switch once the app really leaves.
 */
package com.renralia.mail;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public final class RenraliaActivity extends Activity {
    static {
        System.loadLibrary("renralia_mail_android");
    }

    private static native void nativeShow(Activity activity, String screen);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        nativeShow(this, Notifications.request(getIntent()));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        nativeShow(this, Notifications.request(intent));
    }

    @Override
    protected void onResume() {
        super.onResume();
        LauncherIconChoice.inFront();
    }

    @Override
    protected void onStop() {
        super.onStop();
        final String icon = LauncherIconChoice.takeOnStop(isFinishing());
        if (icon != null) LauncherIcons.choose(this, icon);
    }
}
