/*
 * Robolectric tests of Spelling, whose check, suggest and addWord block their calling thread while
 * a spell-checker session answers on the main looper. Here the session is the SpellChecker shadow
 * backed by a word list. ask runs each call on a new thread, and answer idles the main looper
 * until that call is done; questions need exactly that split. Later tests close the checker while
 * a caller waits, and close the session underneath it, then expect the next question to work
 * again.
 */
package com.renralia.mail;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.textservice.SpellCheckerSession;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeoutException;

/** Spell checking: the caller blocks on a worker while the main thread runs the session. */
@RunWith(RobolectricTestRunner.class)
public class SpellingTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final Spelling spelling = new Spelling(context);

    @Before
    public void forgetChoice() {
        // addWord opens a system screen, and the test checks how that screen treats a pending icon
        // choice, so no choice may carry over.
        LauncherIconChoice.inFront();
        LauncherIconChoice.takeOnStop(true);
    }

    /**
     * The test thread runs the main looper. A blocking Spelling call made on it would wait for
     * answers that never get delivered.
     */
    private static <T> FutureTask<T> ask(Callable<T> question) {
        final FutureTask<T> answer = new FutureTask<>(question);
        new Thread(answer).start();
        return answer;
    }

    /**
     * Idles and sleeps 1 ms per round so answers posted by the session reach the blocked caller.
     * get rethrows a failure as ExecutionException.
     */
    private static <T> T answer(FutureTask<T> answer) throws Exception {
        while (!answer.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(1);
        }
        return answer.get();
    }

    @Test
    public void typosAreFlaggedAndCorrected() throws Exception {
        assertTrue(Spelling.available(context));
        // Offset and length pairs for each typo: "Helo" at 0 for 4, and "wrld" at 10 for 4.
        assertArrayEquals(new int[]{0, 4, 10, 14},
                answer(ask(() -> spelling.check("Helo dear wrld"))));
        assertArrayEquals(new int[0], answer(ask(() -> spelling.check("Hello dear world"))));
        assertArrayEquals(new int[0], answer(ask(() -> spelling.check(""))));
        // The typo is repeated, yet "hello" appears once, so suggestions for the same word are
        // merged.
        final String[] suggestions = answer(ask(() -> spelling.suggest("helo helo")));
        assertTrue(Arrays.asList(suggestions).contains("hello"));
        assertEquals(Arrays.asList(suggestions).indexOf("hello"),
                Arrays.asList(suggestions).lastIndexOf("hello"));

        // addWord starts the system user-dictionary insert screen. That stop does not apply the
        // pending icon choice.
        LauncherIconChoice.choose("purple");
        assertTrue(spelling.addWord("Renralia"));
        final Intent add = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.android.settings.USER_DICTIONARY_INSERT", add.getAction());
        assertEquals("Renralia", add.getStringExtra("word"));
        assertEquals(null, LauncherIconChoice.takeOnStop(true));
    }

    @Test
    public void closingFailsTheWaitingCallerAndTheNextQuestionReopens() throws Exception {
        final FutureTask<int[]> waiting = ask(() -> spelling.check("Helo"));
        while (shadowOf(Looper.getMainLooper()).isIdle()) Thread.sleep(1);
        spelling.close();
        try {
            answer(waiting);
            fail("a closed checker answered");
        } catch (ExecutionException closed) {
            // The message sits two causes deep: under the ExecutionException and under the
            // exception Spelling threw.
            assertEquals("the spell checker closed", closed.getCause().getCause().getMessage());
        }
        // After a close, the next question opens a fresh session and is answered.
        assertArrayEquals(new int[]{0, 4}, answer(ask(() -> spelling.check("Helo"))));
    }

    @Test
    public void aDisconnectedCheckerIsReplacedAfterATimeout() throws Exception {
        assertArrayEquals(new int[]{0, 4}, answer(ask(() -> spelling.check("Helo"))));
        // The stand-in's closed session stands for one whose service disconnected.
        ((SpellCheckerSession) ReflectionHelpers.getField(spelling, "session")).close();
        try {
            answer(ask(() -> spelling.check("Helo")));
            fail("a disconnected checker answered");
        } catch (ExecutionException slow) {
            // With the session silent, the caller gives up with a TimeoutException as the direct
            // cause.
            assertTrue(slow.getCause() instanceof TimeoutException);
        }
        // The timed-out session has been replaced, so this check is answered again.
        assertArrayEquals(new int[]{0, 4}, answer(ask(() -> spelling.check("Helo"))));
    }
}
