/*
 * An immutable description of one navigation menu entry: its key, title and icon resource ids, an
 * optional URL with a flag for opening it in a browser, and an optional argument bundle.
 */
package com.calravel.pma.app.navigation;

import android.os.Bundle;

import com.annimon.stream.Optional;

public class MenuItem {
    public final String key;
    public final int titleResId;
    public final int iconResId;
    public final String url;
    public final boolean inBrowser;
    public final Bundle args;

    public MenuItem(String key, int titleResId, int iconResId, String url, boolean inBrowser, Bundle args) {
        this.key = key;
        // A non-zero "name" or "icon" int in args overrides the given id. Bundle.getInt returns 0
        // for a missing key, so args without "name" keep titleResId.
        this.titleResId = Optional.ofNullable(args)
            .mapToInt(a -> a.getInt("name"))
            .filter(v -> v != 0)
            .orElse(titleResId);
        this.iconResId = Optional.ofNullable(args)
            .mapToInt(a -> a.getInt("icon"))
            .filter(v -> v != 0)
            .orElse(iconResId);
        this.url = url;
        this.inBrowser = inBrowser;
        this.args = args;
    }

    public MenuItem(String key, int titleResId, int iconResId, String url, boolean inBrowser) {
        this(key, titleResId, iconResId, url, inBrowser, null);
    }

    public MenuItem(String key, int titleResId, int iconResId) {
        this(key, titleResId, iconResId, null, false, null);
    }

    public Bundle getArgs() {
        return args;
    }
}
