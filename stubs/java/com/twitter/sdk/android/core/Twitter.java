/*
 * Stand-in for Twitter Kit's com.twitter.sdk.android.core.Twitter, which no registry serves:
 * initialize keeps the configuration (the app composes tweets through Twitter's web intent, which
 * needs no SDK).
 */
package com.twitter.sdk.android.core;

import android.util.Log;

public class Twitter {
    private static volatile Twitter instance;

    private final TwitterConfig config;

    private Twitter(TwitterConfig config) {
        this.config = config;
    }

    public static void initialize(TwitterConfig config) {
        instance = new Twitter(config);
        if (config.logger != null) {
            config.logger.log(Log.DEBUG, "Twitter", "Initialized, debug=" + config.debug);
        }
    }

    public static Twitter getInstance() {
        if (instance == null) throw new IllegalStateException("Must initialize Twitter before using getInstance()");
        return instance;
    }

    public TwitterAuthConfig getTwitterAuthConfig() {
        return config.twitterAuthConfig;
    }
}
