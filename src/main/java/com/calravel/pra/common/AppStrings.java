package com.calravel.pra.common;

import com.calravel.R;
import com.calravel.commons.android.app.Res;

/**
 * Station-specific string replacement: the station placeholder is replaced with the app name.
 */
public class AppStrings {
    private static final String STATION_PATTERN = "%%Station";

    public static CharSequence format(String pattern) {
        // Every occurrence of the placeholder is replaced, and a pattern without it comes back
        // unchanged.
        return pattern.replace(STATION_PATTERN, Res.str(R.string.app_name));
    }
}
