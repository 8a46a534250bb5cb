/*
 * Switches the launcher icon by enabling one activity-alias and disabling the rest through
 * PackageManager. exists checks a name against NAMES, alias maps a name to its component, and
 * enabled reads the current state, counting an untouched component as on only for the first name.
 * choose uses these to work out the smallest set of changes and applies them with DONT_KILL_APP,
 * so the running process is not killed.
 */
package com.renralia.mail;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The launcher icons the app offers. Each is an activity-alias component of
 * which only the chosen one is kept enabled. */
final class LauncherIcons {

    /** First entry is the default shown while no choice has been made. */
    static final String[] NAMES = {
            "orange", "graphite", "light", "blue", "green", "purple"
    };

    private LauncherIcons() {}

    static boolean exists(String name) {
        return Arrays.asList(NAMES).contains(name);
    }

    static ComponentName alias(Context context, String name) {
        // The class name is built by upper-casing the first letter, so "graphite" becomes
        // com.renralia.mail.IconGraphite; an empty name would throw from charAt.
        return new ComponentName(context, "com.renralia.mail.Icon"
                + Character.toUpperCase(name.charAt(0)) + name.substring(1));
    }

    static boolean enabled(Context context, String name) {
        final PackageManager pm = context.getPackageManager();
        final int state = pm.getComponentEnabledSetting(alias(context, name));
        if (state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) return true;
        // Untouched components count as enabled only for the default icon.
        return state == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT && name.equals(NAMES[0]);
    }

    static void choose(Context context, String name) {
        if (!exists(name)) return;

        List<String> toChange = new ArrayList<>();
        // Only components whose state must change are collected: the chosen one if it is not yet
        // enabled, plus every other one that is enabled. Choosing the current icon therefore
        // changes nothing.
        if (!enabled(context, name)) toChange.add(name);
        for (String other : NAMES) {
            if (!other.equals(name) && enabled(context, other)) toChange.add(other);
        }

        PackageManager pm = context.getPackageManager();
        // From API 33 all changes are applied in a single setComponentEnabledSettings call; older
        // versions change the components one at a time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            final List<PackageManager.ComponentEnabledSetting> settings = new ArrayList<>();
            for (String icon : toChange) {
                settings.add(new PackageManager.ComponentEnabledSetting(
                        alias(context, icon),
                        icon.equals(name)
                                ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                                : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                        PackageManager.DONT_KILL_APP));
            }
            // An empty list is skipped, not passed to the platform.
            if (!settings.isEmpty()) pm.setComponentEnabledSettings(settings);
        } else {
            for (String icon : toChange) {
                pm.setComponentEnabledSetting(
                        alias(context, icon),
                        icon.equals(name)
                                ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                                : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                        PackageManager.DONT_KILL_APP);
            }
        }
    }
}
