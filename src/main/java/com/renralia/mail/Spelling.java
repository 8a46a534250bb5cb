/*
 * Turns the callback-driven platform spell checker into blocking calls for a worker thread. check
 * and suggest are synchronized, so each object asks one question at a time. ask posts the work to
 * the main thread, where the session, the asked queue and the sequence counter are used, and then
 * waits on a CompletableFuture for up to 20 seconds. The session's listener completes the future
 * whose tag comes back. end fails every outstanding future, and a timeout ends the session, even
 * a disconnected one, so that the next question opens a new one.
 */
package com.renralia.mail;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.textservice.SentenceSuggestionsInfo;
import android.view.textservice.SpellCheckerSession;
import android.view.textservice.SuggestionsInfo;
import android.view.textservice.TextInfo;
import android.view.textservice.TextServicesManager;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/** Android's own spell checker, wrapped as blocking queries: each question is
 * posted to a SpellCheckerSession on the main thread and its caller waits for
 * the matching answer.
 *
 * A trailing U+200B on a suggestion is stripped before it is returned. */
final class Spelling {

    /**
     * The longest a caller blocks on one answer before getting a TimeoutException.
     */
    private static final long ANSWER_MS = 20_000;
    /**
     * The upper limit of suggestions requested per word.
     */
    private static final int SUGGESTIONS = 5;
    private static final String ADD_WORD =
            "com.android.settings.USER_DICTIONARY_INSERT";

    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Questions that have been sent but not yet answered, oldest first.
     */
    private final ArrayDeque<Request> asked = new ArrayDeque<>();

    /** Owned by the main thread. */
    private SpellCheckerSession session;
    /** Tags each question, so an answer is matched to the question it
     * belongs to. */
    private int sequence;

    Spelling(Context context) {
        this.context = context.getApplicationContext();
    }

    /** Whether a spell checker is enabled. Before Android 12 this is not
     * queried and assumed true. */
    static boolean available(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true;
        TextServicesManager manager =
                context.getSystemService(TextServicesManager.class);
        return manager != null && manager.isSpellCheckerEnabled()
                && manager.getCurrentSpellCheckerInfo() != null;
    }

    /**
     * Returns flat start/end pairs: typos at characters 4 to 8 and 12 to 15 give {4, 8, 12, 15}.
     * The result is null when no session could be opened and empty when nothing is flagged. Ranges
     * are checked against value's own length, so the trailing space that ask appends is never
     * counted.
     */
    synchronized int[] check(String value) throws Exception {
        SentenceSuggestionsInfo[] answer = ask(value);
        if (answer == null) return null;
        ArrayList<Integer> result = new ArrayList<>();
        for (SentenceSuggestionsInfo sentence : answer) {
            if (sentence == null) continue;
            for (int i = 0; i < sentence.getSuggestionsCount(); i++) {
                SuggestionsInfo word = sentence.getSuggestionsInfoAt(i);
                int offset = sentence.getOffsetAt(i);
                int end = offset + sentence.getLengthAt(i);
                // Only a genuine spelling result, only a non-empty range
                // inside the value.
                if (word != null && misspelled(word)
                        && offset >= 0 && offset < end
                        && end <= value.length()) {
                    result.add(offset);
                    result.add(end);
                }
            }
        }
        int[] ranges = new int[result.size()];
        for (int i = 0; i < ranges.length; i++) ranges[i] = result.get(i);
        return ranges;
    }

    /**
     * Collects the suggestions for every word, flagged or not, and drops nulls, empties and
     * duplicates while keeping first-seen order. Without a session the result is an empty array,
     * not null.
     */
    synchronized String[] suggest(String value) throws Exception {
        SentenceSuggestionsInfo[] answer = ask(value);
        ArrayList<String> result = new ArrayList<>();
        if (answer == null) return new String[0];
        for (SentenceSuggestionsInfo sentence : answer) {
            if (sentence == null) continue;
            for (int i = 0; i < sentence.getSuggestionsCount(); i++) {
                SuggestionsInfo word = sentence.getSuggestionsInfoAt(i);
                for (int j = 0; word != null && j < word.getSuggestionsCount(); j++) {
                    String suggestion = word.getSuggestionAt(j);
                    if (suggestion != null && suggestion.endsWith("\u200b")) {
                        suggestion = suggestion.substring(
                                0, suggestion.length() - 1);
                    }
                    if (suggestion != null && !suggestion.isEmpty()
                            && !result.contains(suggestion)) {
                        result.add(suggestion);
                    }
                }
            }
        }
        return result.toArray(new String[0]);
    }

    /** Hands the word to the system user dictionary, so every checker on the
     * device knows it. */
    boolean addWord(String word) {
        Intent add = new Intent(ADD_WORD)
                .putExtra("word", word)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            // The mark is set before startActivity so the stop that follows leaves a pending icon
            // choice alone.
            LauncherIconChoice.openingOwnScreen();
            context.startActivity(add);
            return true;
        } catch (ActivityNotFoundException noDictionary) {
            return false;
        }
    }

    /**
     * end is posted because the session is only used on the main thread; it also fails every
     * waiting caller there.
     */
    void close() {
        main.post(this::end);
    }

    /**
     * A word is flagged only when the checker calls it a likely typo and not a dictionary word; a
     * word that has both bits counts as correct.
     */
    private static boolean misspelled(SuggestionsInfo word) {
        int attributes = word.getSuggestionsAttributes();
        return (attributes & SuggestionsInfo.RESULT_ATTR_LOOKS_LIKE_TYPO) != 0
                && (attributes & SuggestionsInfo.RESULT_ATTR_IN_THE_DICTIONARY) == 0;
    }

    private SentenceSuggestionsInfo[] ask(String value) throws Exception {
        CompletableFuture<SentenceSuggestionsInfo[]> answer =
                new CompletableFuture<>();
        // The session is opened on first use or after end. If it still cannot be opened, the
        // caller gets null at once.
        main.post(() -> {
            if (session == null) start();
            if (session == null) {
                answer.complete(null);
                return;
            }
            // sequence is pre-incremented, so the first tag is 1. The TextInfo sent with it is
            // value plus one trailing space, which keeps offsets in the answer indexing value
            // itself.
            Request request = new Request(++sequence, answer);
            asked.add(request);
            // The request's sequence tags the answer.
            TextInfo chunk = new TextInfo(value + " ", 0, request.sequence);
            session.getSentenceSuggestions(new TextInfo[]{chunk}, SUGGESTIONS);
        });
        try {
            // A failure from end arrives here as an ExecutionException wrapping
            // IllegalStateException, and an interrupt is thrown as InterruptedException.
            return answer.get(ANSWER_MS, TimeUnit.MILLISECONDS);
        } catch (TimeoutException slow) {
            // A checker that stopped answering is dropped; the next question
            // starts a fresh session.
            main.post(() -> {
                if (session != null) {
                    end();
                }
            });
            throw slow;
        }
    }

    /** Main thread. Each session gets its own listener, which only passes on
     * answers from that session. */
    private void start() {
        // With a null locale and true as the last argument, the session follows the user's spell
        // checker language. newSpellCheckerSession can return null, which leaves session null so
        // that ask answers null.
        TextServicesManager manager =
                context.getSystemService(TextServicesManager.class);
        if (manager == null) return;
        Answers listener = new Answers();
        session = manager.newSpellCheckerSession(null, null, listener, true);
        listener.session = session;
    }

    private void end() {
        if (session != null) {
            // cancel drops the pending requests before close releases the session.
            session.cancel();
            session.close();
            session = null;
        }
        // No answer will ever come for the asked ones: fail them instead of
        // leaving their caller blocked until the timeout.
        IllegalStateException gone = new IllegalStateException(
                "the spell checker closed");
        // This also runs when there was no session, so a close always fails anyone still waiting.
        for (Request request : asked) request.answer.completeExceptionally(gone);
        asked.clear();
    }

    /** Main thread. Finds the question an answer belongs to by its sequence,
     * so an answer for a question nobody waits for any more is not handed to
     * the next one. */
    private Request answered(SentenceSuggestionsInfo[] result) {
        // The tag is read from the first word of each sentence, which carries the sequence set in
        // ask. If questions 3 and 4 are queued and the answer carries 4, question 3 stays queued.
        // When no tag matches, the oldest question is taken, or null when none is waiting.
        for (int i = 0; result != null && i < result.length; i++) {
            SuggestionsInfo first = null;
            if (result[i] != null && result[i].getSuggestionsCount() > 0) {
                first = result[i].getSuggestionsInfoAt(0);
            }
            if (first == null) continue;
            for (Iterator<Request> iterator = asked.iterator(); iterator.hasNext(); ) {
                Request request = iterator.next();
                if (request.sequence == first.getSequence()) {
                    iterator.remove();
                    return request;
                }
            }
        }
        // No matching tag: fall back to the oldest question.
        return asked.poll();
    }

    /**
     * Pairs a question's tag with the future its caller waits on.
     */
    private static final class Request {
        final int sequence;
        final CompletableFuture<SentenceSuggestionsInfo[]> answer;
        Request(int sequence, CompletableFuture<SentenceSuggestionsInfo[]> answer) {
            this.sequence = sequence;
            this.answer = answer;
        }
    }

    /**
     * Each listener is tied to one session, so answers from a replaced session are dropped instead
     * of completing a question that was sent to the new session.
     */
    private final class Answers implements SpellCheckerSession.SpellCheckerSessionListener {
        SpellCheckerSession session;

        @Override
        public void onGetSentenceSuggestions(SentenceSuggestionsInfo[] result) {
            if (session != Spelling.this.session) return;
            Request request = answered(result);
            if (request != null) request.answer.complete(result);
        }

        /**
         * Word-level callbacks are not used, because ask only calls getSentenceSuggestions.
         */
        @Override
        public void onGetSuggestions(SuggestionsInfo[] ignored) {
        }
    }
}
