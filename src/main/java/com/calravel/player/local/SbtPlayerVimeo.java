package com.calravel.player.local;

import android.content.Intent;
import android.net.Uri;

import com.calravel.commons.android.app.BaseApp;
import com.calravel.commons.lang.LangUtils;
import com.calravel.player.SbtMediaInfo;
import com.calravel.player.SbtMediaSource;
import com.calravel.player.util.Vimeo;

/**
 * Plays Vimeo videos by first fetching the stream URL for the video id and
 * then playing it with the ExoPlayer based video player. If no stream URL is
 * found, the original URL is opened in an external activity.
 */
class SbtPlayerVimeo extends SbtPlayerExoVideo {

    /**
     * Once set, stays true for this instance, so later prepare calls skip the fetch and pass their
     * source straight through.
     */
    private boolean streamUrlFound;

    /**
     * Counts prepare calls, so a fetch result only applies if no later prepare call was made.
     */
    private int prepareGeneration;

    @Override
    public void prepare(SbtMediaSource source) {

        final int generation = ++prepareGeneration;

        if (streamUrlFound) {

            // If we already found the stream URL, we can just use the base class
            super.prepare(source);

        } else {

            // If we don't have the stream URL yet, we need to fetch it first.
            // If succeeded we reset the media source but this time with the
            // obtained url and use the base class to play it. Otherwise we
            // open the original url in an external activity.
            String originalUrl = source.getOriginalUri().toString();
            String videoId = Vimeo.parseVideoId(originalUrl);

            Vimeo.asyncFetchVideoUrl(
              videoId,
              streamUrl -> {

                  if (generation != prepareGeneration) {
                      return;
                  }

                  if (streamUrl != null) {

                      // Set before the recursive prepare so that call goes straight to the base
                      // class rather than fetching again.
                      streamUrlFound = true;

                      // The new source keeps the content type but gets empty media info.
                      SbtMediaSource updatedMediaSource = new SbtMediaSource(Uri.parse(streamUrl), source.getContentType(), new SbtMediaInfo());
                      prepare(updatedMediaSource);
                  } else {
                      startVimeoVideoInWebPlayer(originalUrl);

                  }
              }
            );

        }
    }

    /**
     * A fetch still pending when this player is stopped (or switched away from) no longer applies.
     */
    @Override
    public void stop() {
        prepareGeneration++;
        super.stop();
    }

    private void startVimeoVideoInWebPlayer(String url) {
        // No activity is started for an empty URL.
        if (LangUtils.isEmpty(url)) {
            return;
        }

        Uri webpage = Uri.parse(url);
        // The application context is not an activity, so a new task is needed to start one from
        // it.
        Intent intent = new Intent(Intent.ACTION_VIEW, webpage).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        BaseApp.getInstance().startActivity(intent);
    }
}
