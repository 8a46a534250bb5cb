/*
 * Stand-in for the device's spell checker service, which Robolectric lacks: shadows of
 * TextServicesManager and SpellCheckerSession with the members that Spelling calls. The checker is
 * enabled and current. A session answers getSentenceSuggestions on the main thread: each word of
 * a text gets a SuggestionsInfo with the TextInfo's cookie and sequence and its place in the
 * sentence. A word in Debian's word list (/usr/share/dict/words) is in the dictionary; any other
 * looks like a typo and is offered the list's words one edit away, up to the limit asked for.
 */
package com.renralia.host;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.textservice.SentenceSuggestionsInfo;
import android.view.textservice.SpellCheckerInfo;
import android.view.textservice.SpellCheckerSession;
import android.view.textservice.SuggestionsInfo;
import android.view.textservice.TextInfo;
import android.view.textservice.TextServicesManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SpellChecker {

    private static final Pattern WORD = Pattern.compile("\\p{L}+(?:'\\p{L}+)*");
    private static Set<String> words;

    private SpellChecker() {}

    private static synchronized Set<String> words() {
        if (words == null) {
            try {
                words = new HashSet<>(Files.readAllLines(Paths.get("/usr/share/dict/words")));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return words;
    }

    private static boolean known(String word) {
        final Set<String> dictionary = words();
        return dictionary.contains(word) || dictionary.contains(word.toLowerCase(Locale.ROOT));
    }

    /** The list's words one deletion, swap, change or insertion away from `word`, at most `limit`. */
    private static String[] nearby(String word, int limit) {
        final String lower = word.toLowerCase(Locale.ROOT);
        final Set<String> edits = new LinkedHashSet<>();
        for (int i = 0; i <= lower.length(); i++) {
            final String head = lower.substring(0, i);
            if (i < lower.length()) {
                edits.add(head + lower.substring(i + 1));
                if (i + 1 < lower.length()) {
                    edits.add(head + lower.charAt(i + 1) + lower.charAt(i) + lower.substring(i + 2));
                }
            }
            for (char c = 'a'; c <= 'z'; c++) {
                if (i < lower.length()) edits.add(head + c + lower.substring(i + 1));
                edits.add(head + c + lower.substring(i));
            }
        }
        final Set<String> dictionary = words();
        final List<String> found = new ArrayList<>();
        for (String edit : edits) {
            if (found.size() == limit) break;
            if (!edit.equals(lower) && dictionary.contains(edit)) found.add(edit);
        }
        return found.toArray(new String[0]);
    }

    static SentenceSuggestionsInfo sentence(TextInfo text, int limit) {
        final List<SuggestionsInfo> infos = new ArrayList<>();
        final List<Integer> offsets = new ArrayList<>();
        final List<Integer> lengths = new ArrayList<>();
        final Matcher word = WORD.matcher(text.getText());
        while (word.find()) {
            final SuggestionsInfo info = known(word.group())
                    ? new SuggestionsInfo(SuggestionsInfo.RESULT_ATTR_IN_THE_DICTIONARY, new String[0],
                            text.getCookie(), text.getSequence())
                    : new SuggestionsInfo(SuggestionsInfo.RESULT_ATTR_LOOKS_LIKE_TYPO,
                            nearby(word.group(), limit), text.getCookie(), text.getSequence());
            infos.add(info);
            offsets.add(word.start());
            lengths.add(word.end() - word.start());
        }
        return new SentenceSuggestionsInfo(infos.toArray(new SuggestionsInfo[0]),
                offsets.stream().mapToInt(Integer::intValue).toArray(),
                lengths.stream().mapToInt(Integer::intValue).toArray());
    }

    @Implements(TextServicesManager.class)
    public static class Manager {
        @Implementation
        protected boolean isSpellCheckerEnabled() {
            // Always true in this stub; the real manager reports whether spell checking is
            // switched on in the device settings.
            return true;
        }

        @Implementation
        protected SpellCheckerInfo getCurrentSpellCheckerInfo() {
            // A bare instance with no service details, unlike the real info describing the
            // installed checker.
            return Shadow.newInstanceOf(SpellCheckerInfo.class);
        }

        @Implementation
        protected SpellCheckerSession newSpellCheckerSession(Bundle bundle, Locale locale,
                SpellCheckerSession.SpellCheckerSessionListener listener,
                boolean referToSpellCheckerLanguageSettings) {
            // The bundle, locale and language-settings flag are ignored and a session is always
            // returned. The real manager picks a checker for the locale and can return null when
            // none is available.
            final SpellCheckerSession session = Shadow.newInstanceOf(SpellCheckerSession.class);
            ((Session) Shadow.extract(session)).listener = listener;
            return session;
        }
    }

    @Implements(SpellCheckerSession.class)
    public static class Session {
        private final Handler main = new Handler(Looper.getMainLooper());
        SpellCheckerSession.SpellCheckerSessionListener listener;
        /** Questions asked before this count was last raised are dropped unanswered. */
        private int cancels;
        private boolean closed;

        @Implementation
        protected void getSentenceSuggestions(TextInfo[] textInfos, int suggestionsLimit) {
            if (closed) return;
            final SentenceSuggestionsInfo[] answer = new SentenceSuggestionsInfo[textInfos.length];
            for (int i = 0; i < textInfos.length; i++) answer[i] = sentence(textInfos[i], suggestionsLimit);
            final int asked = cancels;
            main.post(() -> {
                if (asked == cancels && !closed) listener.onGetSentenceSuggestions(answer);
            });
        }

        @Implementation
        protected void cancel() {
            cancels++;
        }

        @Implementation
        protected void close() {
            closed = true;
        }

        @Implementation
        protected boolean isSessionDisconnected() {
            return closed;
        }
    }
}
