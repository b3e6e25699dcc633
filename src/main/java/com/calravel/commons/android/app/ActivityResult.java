/*
 * Pairs an activity's result code with its data intent in two final public fields, where the
 * intent may be null; toString prints both, showing null when there is no data.
 */
package com.calravel.commons.android.app;

import android.content.Intent;

import androidx.annotation.Nullable;

/**
 * Result code and data of a finished activity.
 */
public class ActivityResult {
    public final int resultCode;
    @Nullable
    public final Intent data;

    public ActivityResult(int resultCode, @Nullable Intent data) {
        this.resultCode = resultCode;
        this.data = data;
    }

    @Override
    public String toString() {
        return "ActivityResult{resultCode=" + resultCode + ", data=" + data + "}";
    }
}
