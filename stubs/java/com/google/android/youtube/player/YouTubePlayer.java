// Stand-in for the YouTube Android Player API interface com.google.android.youtube.player.YouTubePlayer
// (only the members this project calls).
package com.google.android.youtube.player;

public interface YouTubePlayer {

    interface Provider {
        void initialize(String developerKey, OnInitializedListener listener);
    }

    interface OnInitializedListener {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(Provider provider, YouTubeInitializationResult error);
    }

    void loadVideo(String videoId);

    void cueVideo(String videoId);

    void play();

    void pause();

    void next();

    void previous();

    void seekToMillis(int milliseconds);

    int getCurrentTimeMillis();

    int getDurationMillis();
}
