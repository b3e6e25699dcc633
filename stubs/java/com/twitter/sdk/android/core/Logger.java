/*
 * Stand-in for Twitter Kit's com.twitter.sdk.android.core.Logger, which no registry serves.
 */
package com.twitter.sdk.android.core;

public interface Logger {
    boolean isLoggable(String tag, int level);

    void log(int priority, String tag, String msg);
}
