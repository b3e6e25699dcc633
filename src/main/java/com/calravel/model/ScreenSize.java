package com.calravel.model;

import com.calravel.commons.android.app.Ctx;

/**
 * The device's screen size class by the names station layouts and ads use: "Small", "Medium",
 * "Large" or "XLarge".
 */
public final class ScreenSize {

    private ScreenSize() {
    }

    public static String getAsString() {
        switch (Ctx.screenSize()) {
            case 1:
                return "Small";
            case 3:
                return "Large";
            case 4:
                return "XLarge";
            default:
                return "Medium";
        }
    }
}
