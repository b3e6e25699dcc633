/*
 * Shows the latest song of the station taken from the HolderContext in a large layout, or
 * collapses the playlist area when no song is fit to show. Only the SONG tag does anything:
 * updateLargePlaylist looks up the song, sets the container's visibility and height, and hands the
 * song to PlaylistViewHelper, which fills the track text, cover image and store links.
 */
package com.calravel.adapters.stationlayout.holders;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calravel.R;
import com.calravel.adapters.PlaylistViewHelper;
import com.calravel.adapters.stationlayout.HolderContext;
import com.calravel.adapters.stationlayout.ListItem;
import com.calravel.commons.android.util.Ui;
import com.calravel.pra.nowplaying.service.SongInfo;
import com.calravel.rbm.data.Station;
import com.calravel.rbm.data.StationLayout;
import com.calravel.utils.PlaylistDatasource;

/**
 * Displays a large playlist.
 */
public class PlaylistLargeHolder extends PlaylistHolder {
  private static final String TAG = PlaylistLargeHolder.class.getSimpleName();

  private final View mPlaylistView;
  private final Station mStation;

  public PlaylistLargeHolder(ViewGroup parent, HolderContext ctx) {
    super(R.layout.item_live_large_playlist, parent);
    // Keeps RecyclerView from reusing this holder for another position.
    setIsRecyclable(false);
    mPlaylistView = Ui.findView(itemView, R.id.playlistView);
    // Captured once; every later song lookup uses this station's id.
    mStation = ctx.station;
  }

  @Override
  public void update(ListItem<StationLayout> item, int tag) {
    // Only the SONG tag refreshes the playlist; NOT_SONG leaves the views as they are.
    switch (tag) {
      case PlaylistDatasource.SONG:
        updateLargePlaylist();
        break;
    }
  }

  private void updateLargePlaylist() {
    View v = itemView;
    SongInfo song = PlaylistDatasource.getMostRecentSong(mStation.getId());
    if (PlaylistDatasource.isValidToShowInPlaylist(song)) {
      mPlaylistView.setVisibility(View.VISIBLE);
      // The height has to be set back to WRAP_CONTENT because the hidden branch forces it to 0,
      // and a row hidden once would otherwise stay collapsed.
      mPlaylistView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
      updateLargePlaylistView(v, song);
    } else {
      mPlaylistView.setVisibility(View.GONE);
      // A height of 0 together with GONE makes sure the area takes no space in the row.
      mPlaylistView.getLayoutParams().height = 0;
    }
  }

  private void updateLargePlaylistView(View v, @javax.annotation.Nullable SongInfo current) {
    // Read from a boolean resource and passed on to updateTrackInfo.
    boolean isTablet = v.getResources().getBoolean(R.bool.isTablet);
    PlaylistViewHelper.updateTrackInfo((TextView) v.findViewById(R.id.text1),
        (TextView) v.findViewById(R.id.text2),
        (TextView) v.findViewById(R.id.text3),
        (TextView) v.findViewById(R.id.text4),
        current,
        isTablet);
    PlaylistViewHelper.updateCover((ImageView) v.findViewById(R.id.iconImageView), current);
    PlaylistViewHelper.updateStoreLinks((TextView) v.findViewById(R.id.itunesTextView),
        (TextView) v.findViewById(R.id.amazonTextView),
        (TextView) v.findViewById(R.id.arkivTextView),
        current);
  }
}
