package com.calravel.model;

import android.content.res.Configuration;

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
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                return "Small";
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                return "Large";
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                return "XLarge";
            default:
                return "Medium";
        }
    }
}
