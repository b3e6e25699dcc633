/*
 * Shows a one-line summary of a station's latest song and, when one is known, the current program
 * name. Each update ignores the tag and fetches the station's most recent song. If that song is
 * valid to show, the program line becomes a prefix plus "artist - track". The title line then
 * shows the program name from the app's now-playing state, or is hidden when that name is empty.
 * An invalid song hides both lines.
 */
package com.calravel.adapters.stationlayout.holders;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calravel.App;
import com.calravel.R;
import com.calravel.adapters.stationlayout.HolderContext;
import com.calravel.adapters.stationlayout.ListItem;
import com.calravel.commons.android.util.Ui;
import com.calravel.commons.lang.LangUtils;
import com.calravel.pra.nowplaying.service.SongInfo;
import com.calravel.rbm.data.Station;
import com.calravel.rbm.data.StationLayout;
import com.calravel.utils.PlaylistDatasource;

/**
 * Shows program and playlist.
 */
public class PlaylistSmallHolder extends PlaylistHolder {
  private static final String TAG = PlaylistSmallHolder.class.getSimpleName();

  private final Context mContext;
  private final TextView mTitleTextView;
  private final TextView mProgramTextView;
  private final Station mStation;

  public PlaylistSmallHolder(final ViewGroup parent, HolderContext ctx) {
    super(R.layout.item_live_playlist, parent);
    // Keeps RecyclerView from reusing this holder for another position.
    setIsRecyclable(false);
    mContext = itemView.getContext();
    mTitleTextView = (TextView) Ui.findView(itemView, R.id.title);
    mProgramTextView = (TextView) Ui.findView(itemView, R.id.programTextView);

    mTitleTextView.setSelected(true);
    mTitleTextView.setVisibility(View.GONE);

    mProgramTextView.setSelected(true);
    mProgramTextView.setVisibility(View.GONE);

    // TODO: What about tablets?

    mStation = ctx.station;
  }

  @Override
  public void update(ListItem<StationLayout> item, int tag) {
    SongInfo current = PlaylistDatasource.getMostRecentSong(mStation.getId());
    if (PlaylistDatasource.isValidToShowInPlaylist(current)) {
      // For example, artist "A" and track "B" give the program prefix followed by "A - B".
      String songProgramText = mContext.getString(R.string.stationLayoutPlaylistProgramPrefix) + current.artistName + " - " + current.trackName;
      mProgramTextView.setText(songProgramText);
      mProgramTextView.setVisibility(View.VISIBLE);

      // Comes from the shared now-playing state, not from a lookup by this row's station id.
      String programTitle = App.ctx().nowPlaying().programName.getValue();
      if (LangUtils.isNotEmpty(programTitle)) {
        String title = mContext.getString(R.string.stationLayoutPlaylistTitlePrefix);
        mTitleTextView.setText(title + programTitle);
        mTitleTextView.setVisibility(View.VISIBLE);
      } else {
        mTitleTextView.setVisibility(View.GONE);
      }
    } else {
      mProgramTextView.setVisibility(View.GONE);
      mTitleTextView.setVisibility(View.GONE);
    }
  }
}
