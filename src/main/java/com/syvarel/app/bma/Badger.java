package com.syvarel.app.bma;

import android.content.ComponentName;
import android.content.Context;

import java.util.List;

import me.leolin.shortcutbadger.ShortcutBadgeException;

/**
 * One implementation per launcher family. getSupportLaunchers lists the launcher identities its
 * executeBadge can handle.
 */
public interface Badger {

    /**
     * execute shortcut badge
     *
     * @param context       application context
     * @param componentName app's launcher component name
     * @param badgeCount    badge count to update
     * @throws ShortcutBadgeException when it has unsolvable problem to work
     */
    void executeBadge(Context context, ComponentName componentName, int badgeCount) throws ShortcutBadgeException;

    /**
     * badge supporting launchers
     *
     * @return launcher identities
     */
    List<String> getSupportLaunchers();
}
