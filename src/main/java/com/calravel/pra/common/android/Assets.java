/*
 * Reads files bundled in the app's assets. read opens the named asset, decodes all of its bytes
 * and closes the stream even when reading fails. readQuietly turns an IOException into a logged
 * warning and a null result, and loadJsAsOneliner reads through the application context and
 * flattens the text onto one line.
 */
package com.calravel.pra.common.android;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.google.common.base.CharMatcher;
import com.google.common.io.ByteStreams;
import com.google.common.io.Closeables;
import com.calravel.App;

import java.io.IOException;
import java.io.InputStream;

import javax.annotation.Nullable;

public final class Assets {
    private static final String TAG = "Assets";

    /**
     * If the asset cannot be read, readQuietly returns null and this method returns null too.
     */
    @Nullable
    public static String loadJsAsOneliner(String s) {
        String sb = readQuietly(App.ctx(), s);
        if (sb == null) {
            return null;
        }
        // Trims CR, LF and spaces from both ends and collapses each inner run of them into one
        // space, so "a\r\n  b " becomes "a b".
        return CharMatcher.anyOf("\r\n ").trimAndCollapseFrom(sb, ' ');
    }

    @Nullable
    public static String readQuietly(Context context, String name) {
        try {
            return read(context, name);
        }
        catch (IOException ex) {
            Log.w(TAG, "Unable to read " + name, ex);
            return null;
        }
    }

    public static String read(Context context, String name) throws IOException {
        AssetManager am = context.getAssets();
        InputStream is = null;
        try {
            is = am.open(name);
            // No charset is given, so the bytes are decoded with the platform default charset.
            return new String(ByteStreams.toByteArray(is));
        }
        finally {
            // is is still null if open threw; Guava's closeQuietly accepts null.
            Closeables.closeQuietly(is);
        }
    }
}
