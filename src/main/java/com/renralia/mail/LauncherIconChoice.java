/*
 * Defers a launcher-icon switch. choose records a name that LauncherIcons accepts,
 * openingOwnScreen marks that the coming stop is caused by one of the app's own intents, inFront
 * clears that mark, and takeOnStop returns the recorded name once and then clears it.
 */
package com.renralia.mail;

/** Holds a pending launcher-icon choice until the app actually leaves the
 * screen, so the switch happens while the app is already in background. */
final class LauncherIconChoice {

    private static volatile String pending;
    private static volatile boolean openingOwnScreen;

    private LauncherIconChoice() {}

    static void choose(String name) {
        if (LauncherIcons.exists(name)) pending = name;
    }

    /** The next stop is ours (system settings, user dictionary): keep the
     * pending choice for when the user really goes away. */
    static void openingOwnScreen() {
        openingOwnScreen = true;
    }

    static void inFront() {
        openingOwnScreen = false;
    }

    /** Returns the pending icon to apply now, or null when the stop was caused
     * by one of our own screens or `finishing` is false. */
    static String takeOnStop(boolean finishing) {
        // A stop that does not qualify leaves the name pending, so a later finishing stop still
        // returns it, provided inFront has cleared the mark in between.
        if (openingOwnScreen || !finishing) return null;
        final String name = pending;
        pending = null;
        return name;
    }
}
