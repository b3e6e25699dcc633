/*
 * Shows a station's most recent song centered in the section, or the layout's background image
 * when there is no song worth showing. Only song updates are handled, and each one reads the song
 * from the now playing service rather than from data passed in. The background image is loaded
 * asynchronously and applied only if a showable song has still not appeared by the time it
 * arrives.
 */
package com.calravel.adapters.stationlayout.holders;

import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.calravel.R;
import com.calravel.adapters.PlaylistViewHelper;
import com.calravel.adapters.stationlayout.HolderContext;
import com.calravel.adapters.stationlayout.ListItem;
import com.calravel.commons.android.util.Ui;
import com.calravel.pra.nowplaying.model.NowPlayingService;
import com.calravel.pra.nowplaying.service.SongInfo;
import com.calravel.rbm.data.Station;
import com.calravel.rbm.data.StationLayout;
import com.calravel.utils.PlaylistDatasource;

public class PlaylistCenteredHolder extends PlaylistHolder {
    private static final String TAG = PlaylistCenteredHolder.class.getSimpleName();

    private final View mPlaylistView;
    private final ImageView mBackgroundImage;
    private final PlaylistViewHelper.Holder mHolder;
    private final Station mStation;
    private StationLayout mStationLayout;

    public PlaylistCenteredHolder(ViewGroup parent, HolderContext context) {
        super(PlaylistViewHelper.createCenteredView(parent));
        // Keeps RecyclerView from reusing this holder for another position.
        setIsRecyclable(false);
        mPlaylistView = Ui.findView(itemView, R.id.playlistView);

        mBackgroundImage = Ui.findView(itemView, R.id.background);
        mHolder = PlaylistViewHelper.createHolder(itemView);
        mStation = context.station;
    }

    @Override
    public void update(ListItem<StationLayout> li, int tag) {
        // Updates for any other playlist tag are ignored.
        if (tag != PlaylistDatasource.SONG) {
            return;
        }

        // A null item keeps the layout from the last bind, so song updates that come without an
        // item still find the feed URL.
        this.mStationLayout = li == null ? mStationLayout : li.value;

        if(mStationLayout == null) {
            Log.w(TAG, "Station Layout is NULL");
            return;
        }

        final SongInfo song = NowPlayingService.getMostRecentSong(mStation).orElse(null);
        // A song that passes the playlist check is shown in place of the background image.
        if (PlaylistDatasource.isValidToShowInPlaylist(song)) {
            mPlaylistView.setVisibility(View.VISIBLE);
            mBackgroundImage.setVisibility(View.GONE);
            PlaylistViewHelper.updateHolder(mHolder, song);
        } else {
            mPlaylistView.setVisibility(View.GONE);
            setupBackgroundImage(mStationLayout);
        }
    }

    private void setupBackgroundImage(StationLayout stationLayout) {
        // The layout's feed URL is loaded as the background image; start, failure and cancellation
        // are ignored, so a failed load leaves the image view as it was.
        ImageLoader.getInstance().loadImage(stationLayout.getFeedUrl(), new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {}

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {}

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                // The song is checked again on completion because one may have become showable
                // while the image loaded; no current song counts as not shown.
                Boolean isShownItem = NowPlayingService.getMostRecentSong(mStation)
                        .mapToBoolean(song -> PlaylistDatasource.isValidToShowInPlaylist(song))
                        .orElse(false);

                if (!isShownItem) {
                    mBackgroundImage.setVisibility(View.VISIBLE);
                    mBackgroundImage.setImageBitmap(loadedImage);
                }
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {}
        });
    }
}
