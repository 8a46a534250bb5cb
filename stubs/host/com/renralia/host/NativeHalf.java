/*
 * Stand-in for the native half of the app (library renralia_mail_android), which is not part of
 * this source: Robolectric shadows that take each native method of com.renralia.mail and record the
 * call with its arguments and thread, in order, for the start and the tests to read. They do
 * nothing else.
 */
package com.renralia.host;

import android.app.Activity;
import android.content.Context;

import com.renralia.mail.MailCheckJob;
import com.renralia.mail.NotificationActionReceiver;
import com.renralia.mail.RenraliaActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBroadcastReceiver;
import org.robolectric.shadows.ShadowJobService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class NativeHalf {

    /** One native call: the method, its arguments and the thread it came on. */
    public static final class Call {
        public final String method;
        public final List<Object> arguments;
        public final String thread;

        Call(String method, Object[] arguments) {
            this.method = method;
            this.arguments = Arrays.asList(arguments);
            this.thread = Thread.currentThread().getName();
        }

        @Override
        public String toString() {
            return method + arguments + " on " + thread;
        }
    }

    private static final List<Call> CALLS = new ArrayList<>();

    private NativeHalf() {}

    static synchronized void record(String method, Object... arguments) {
        CALLS.add(new Call(method, arguments));
        NativeHalf.class.notifyAll();
    }

    public static synchronized List<Call> calls() {
        return new ArrayList<>(CALLS);
    }

    public static synchronized void clear() {
        CALLS.clear();
    }

    /** Waits up to five seconds for the first call of `method`, which may come on another thread. */
    public static synchronized Call await(String method) throws InterruptedException {
        final long until = System.currentTimeMillis() + 5000;
        for (long left = 5000; left > 0; left = until - System.currentTimeMillis()) {
            for (Call call : CALLS) if (call.method.equals(method)) return call;
            NativeHalf.class.wait(left);
        }
        throw new AssertionError("the native half got no " + method + ": " + CALLS);
    }

    @Implements(RenraliaActivity.class)
    public static class Screens extends ShadowActivity {
        @Implementation
        protected static void nativeShow(Activity activity, String screen) {
            record("nativeShow", activity, screen);
        }
    }

    @Implements(MailCheckJob.class)
    public static class Checks extends ShadowJobService {
        @Implementation
        protected static boolean nativeCheck(Context context, int jobId) {
            record("nativeCheck", context, jobId);
            return true;
        }

        @Implementation
        protected static void nativeStop(int jobId) {
            record("nativeStop", jobId);
        }
    }

    @Implements(NotificationActionReceiver.class)
    public static class Actions extends ShadowBroadcastReceiver {
        @Implementation
        protected static void nativeRespond(Context context, String command) {
            record("nativeRespond", context, command);
        }
    }

    @Implements(className = "com.renralia.mail.GoogleAuthorization")
    public static class Authorization {
        @Implementation
        protected static void nativeResult(long answer, String token, long expiresInSecs,
                String error) {
            record("GoogleAuthorization.nativeResult", answer, token, expiresInSecs, error);
        }
    }

    @Implements(className = "com.renralia.mail.QrScanner")
    public static class Scanner {
        @Implementation
        protected static void nativeResult(String text, String error) {
            record("QrScanner.nativeResult", text, error);
        }
    }
}
