package com.renralia.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.renralia.host.NativeHalf;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The Google access token and the QR code scan, through the Play services stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class PlayServicesTest {
    private static final String[] PROPERTIES = {"gms.authorization.token",
            "gms.authorization.failure", "gms.codescanner.code", "gms.codescanner.failure"};
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    @After
    public void clear() {
        // Clearing the recorded calls first means results only ever sees this test's calls.
        NativeHalf.clear();
        for (String property : PROPERTIES) System.clearProperty(property);
    }

    /** What the native half got from `method`, one list of arguments per call. */
    private static List<List<Object>> results(String method) {
        // Results are delivered through the main looper, so it is idled before the recorded calls
        // are read.
        shadowOf(Looper.getMainLooper()).idle();
        final List<List<Object>> results = new ArrayList<>();
        for (NativeHalf.Call call : NativeHalf.calls()) {
            if (call.method.equals(method)) results.add(call.arguments);
        }
        return results;
    }

    /**
     * The answer handle comes back as the first result argument, which lets each call be matched
     * to its result.
     */
    private void authorize(long answer) {
        GoogleAuthorization.authorize(context,
                new String[]{"https://mail.google.com/", "email"}, answer);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void authorizationAnswersTheCallersHandle() {
        // Traced outcomes: a token gives it with 3600 seconds and an empty error. An empty token
        // gives "no access token returned". No token gives a needs_reauth error. A failure with an
        // empty message reports IllegalStateException. Any other failure reports its message.
        System.setProperty("gms.authorization.token", "ya29.token");
        authorize(7);
        System.setProperty("gms.authorization.token", "");
        authorize(8);
        System.clearProperty("gms.authorization.token");
        authorize(9);
        System.setProperty("gms.authorization.failure", "");
        authorize(10);
        System.setProperty("gms.authorization.failure", "network down");
        authorize(11);
        assertEquals(Arrays.asList(
                Arrays.asList(7L, "ya29.token", 3600L, ""),
                Arrays.asList(8L, "", 0L, "no access token returned"),
                Arrays.asList(9L, "", 0L, "needs_reauth:consent or account selection is required"),
                Arrays.asList(10L, "", 0L, "IllegalStateException"),
                Arrays.asList(11L, "", 0L, "network down")),
                results("GoogleAuthorization.nativeResult"));
    }

    @Test
    public void scanGivesTheCodeACancelOrTheError() {
        // Scanning takes a real activity. Its own nativeShow call is recorded too, but results
        // filters it out by method.
        final Activity activity = Robolectric.buildActivity(RenraliaActivity.class).setup().get();
        assertTrue(QrScanner.available(activity));
        // A scanned code gives (text, null). No code gives (null, null), a cancel. A failure gives
        // (null, message).
        System.setProperty("gms.codescanner.code", "renralia://account?host=mail.example.com");
        QrScanner.scan(activity);
        System.clearProperty("gms.codescanner.code");
        QrScanner.scan(activity);
        System.setProperty("gms.codescanner.failure", "camera unavailable");
        QrScanner.scan(activity);
        assertEquals(Arrays.asList(
                Arrays.asList("renralia://account?host=mail.example.com", null),
                Arrays.asList(null, null),
                Arrays.asList(null, "camera unavailable")),
                results("QrScanner.nativeResult"));
    }
}
