/*
 * Shows a station's recent song history as a fixed-height nested list under a title built from the
 * station's current program. Every update rewrites the title. Only the SONG tag reloads the list,
 * and only while the most recent song is valid to show; otherwise the list and both text views are
 * hidden. PlaylistAdapter is created on the first load and refilled in place afterwards. Its
 * Holder draws each song as one comma-joined line with a thumbnail and store links, and a tap on a
 * link opens its URL with ACTION_VIEW.
 */
package com.calravel.adapters.stationlayout.holders;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.calravel.R;
import com.calravel.adapters.PlaylistViewHelper;
import com.calravel.adapters.stationlayout.HolderContext;
import com.calravel.adapters.stationlayout.ListItem;
import com.calravel.commons.android.util.Ui;
import com.calravel.commons.lang.LangUtils;
import com.calravel.pra.nowplaying.LoadSchedule;
import com.calravel.pra.nowplaying.model.NowPlayingService;
import com.calravel.pra.nowplaying.service.SongInfo;
import com.calravel.rbm.data.Station;
import com.calravel.rbm.data.StationLayout;
import com.calravel.utils.PlaylistDatasource;

import java.util.List;

import javax.annotation.Nullable;

/**
 * Displays a medium playlist.
 */
public class PlaylistMediumHolder extends PlaylistHolder {
  private static final String TAG = PlaylistMediumHolder.class.getSimpleName();

  private final Context mContext;
  private final TextView mTitleTextView;
  private final TextView mProgramTextView;
  private final RecyclerView mPlaylistView;
  private final Station mStation;

  public PlaylistMediumHolder(ViewGroup parent, HolderContext ctx) {
    super(R.layout.item_live_playlist, parent);
    setIsRecyclable(false);

    mContext = itemView.getContext();
    mTitleTextView = ViewCompat.requireViewById(itemView, R.id.title);
    mProgramTextView = ViewCompat.requireViewById(itemView, R.id.programTextView);
    mPlaylistView = ViewCompat.requireViewById(itemView, R.id.playlistListView);

    mTitleTextView.setSelected(true);
    mTitleTextView.setVisibility(View.GONE);

    mProgramTextView.setSelected(true);
    mProgramTextView.setVisibility(View.GONE);

    // TODO: What about tablets?
    int mediumPlaylistHeight = mContext.getResources().getDimensionPixelSize(R.dimen.medium_playlist_size);
    // The list gets a fixed pixel height from a dimension resource instead of wrapping its
    // content, so a long history scrolls inside that height.
    LinearLayout.LayoutParams mediumPlaylistLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mediumPlaylistHeight);

    Ui.setDisplaying(mPlaylistView, true);
    mPlaylistView.setLayoutParams(mediumPlaylistLp);
    mStation = ctx.station;

  }

  @Override
  public void update(ListItem<StationLayout> item, int tag) {
    // Runs for every tag, not just SONG.
    updateTitleView();
    switch (tag) {
      case PlaylistDatasource.SONG:
        updateMediumPlaylist();
        break;
    }
  }

  private void updateTitleView() {
    // The value can be null when no program is known for the station; then only the prefix is shown.
    String schedule = Strings.nullToEmpty(LoadSchedule.STATION_CURRENT_PROGRAM_MAP.get(mStation.getId()));
    String title = mContext.getString(R.string.stationLayoutPlaylistTitlePrefix) + schedule;
    mTitleTextView.setText(title);
  }

  private void updateMediumPlaylist() {
    // Validity is judged on the latest song from NowPlayingService, while the rows come from the
    // datasource's history for the station id.
    SongInfo current = NowPlayingService.getMostRecentSong(mStation).orElse(null);
    List<SongInfo> history = PlaylistDatasource.getPlaylistForPlaylist(mStation.getId());
    if (PlaylistDatasource.isValidToShowInPlaylist(current)) {
      mPlaylistView.setVisibility(View.VISIBLE);
      // The cast holds only while this holder is the sole code that sets an adapter on this view.
      PlaylistAdapter adapter = (PlaylistAdapter) mPlaylistView.getAdapter();
      if (adapter == null) {
        mPlaylistView.setAdapter(new PlaylistAdapter(mContext, history));
      } else {
        // The adapter keeps a reference to the list it was built with, so that same list object is
        // cleared and refilled here and must be mutable.
        adapter.getSongs().clear();
        adapter.getSongs().addAll(history);
        adapter.notifyDataSetChanged();
      }
    } else {
      mPlaylistView.setVisibility(View.GONE);
      mProgramTextView.setVisibility(View.GONE);
      mTitleTextView.setVisibility(View.GONE);
    }
  }

  /**
   * Holds the song list by reference and never copies it; callers change the list and then notify.
   */
  public static class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.Holder> {
    private final LayoutInflater inflater;
    private final List<SongInfo> mSongs;

    PlaylistAdapter(Context context, List<SongInfo> songs) {
      this.inflater = LayoutInflater.from(context);
      mSongs = songs;
    }


    @Override public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
      return new Holder(inflater.inflate(R.layout.item_playlist_med_view, parent, false));
    }

    @Override public void onBindViewHolder(Holder holder, int position) {
      holder.bind(mSongs.get(position));
    }

    @Override public int getItemCount() {
      return mSongs.size();
    }

    List<SongInfo> getSongs() {
      return mSongs;
    }

    public static class Holder extends RecyclerView.ViewHolder implements View.OnClickListener {
      /**
       * Skips null parts, so missing fields leave no empty ", , " slots.
       */
      static final Joiner commaJoiner = Joiner.on(", ").skipNulls();

      private final ImageView icon;
      private final TextView songTitle;
      private final TextView itunes;
      private final TextView amazon;
      private final TextView arkiv;

      Holder(View parent) {
        super(parent);
        icon = parent.findViewById(R.id.iconImageView);
        songTitle = parent.findViewById(R.id.songTitleTextView);

        itunes = parent.findViewById(R.id.itunesTextView);
        amazon = parent.findViewById(R.id.amazonTextView);
        arkiv = parent.findViewById(R.id.arkivTextView);
        // One listener serves all three links; the URL to open is carried in each view's tag.
        itunes.setOnClickListener(this);
        amazon.setOnClickListener(this);
        arkiv.setOnClickListener(this);
      }

      void bind(SongInfo song) {
        // Empty fields become null in join and are dropped. For example, track "Song", artist "X",
        // empty album and track number "3" give "Song, X, Track no. 3".
        String songInfo = join(
                song.trackName,
                song.artistName,
                song.collectionName,
                concatIfAllNotNull("Track no. ", song.trackNumber),
                song.composerName,
                song.conductor,
                song.ensembles
        );
        songTitle.setText(songInfo);
        ImageLoader.getInstance().displayImage(song.thumbnailUrl, icon, PlaylistViewHelper.getDisplayOptions());
        // A link is shown only when its URL is non-empty, and its tag is stored only in that case.
        updateTagOrHide(itunes, song.itunesUrl);
        updateTagOrHide(amazon, song.amazonUrl);
        updateTagOrHide(arkiv, song.arkivUrl);
      }

      @Override public void onClick(View v) {
        // Reads the tag set by updateTagOrHide; a GONE view gets no clicks, so this runs only for
        // links whose tag was stored.
        Uri uri = Uri.parse((String) v.getTag());
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        v.getContext().startActivity(intent);
      }

      /**
       * Changes the passed array in place, turning each empty string into null so the skip-nulls
       * joiner drops it. If every value is null or empty, the result is "".
       */
      private static String join(String... values) {
        for (int i = values.length - 1; i >= 0; --i) {
          values[i] = Strings.emptyToNull(values[i]);
        }
        return commaJoiner.join(values);
      }

      /**
       * Returns null when any part is null or empty, and the parts joined with no separator
       * otherwise. For example, ("Track no. ", "7") gives "Track no. 7", while ("Track no. ",
       * null) gives null, which join then drops.
       */
      static @Nullable String concatIfAllNotNull(String... values) {
        StringBuilder sb = new StringBuilder("");
        for (String value : values) {
          if (Strings.isNullOrEmpty(value)) {
            return null;
          } else {
            sb.append(value);
          }
        }
        return sb.toString();
      }

      /**
       * Hides the view when the tag is null or empty; otherwise stores the tag for onClick and
       * shows the view.
       */
      private static void updateTagOrHide(View view, CharSequence tag) {
        if (LangUtils.isNotEmpty(tag)) {
          view.setTag(tag);
          view.setVisibility(View.VISIBLE);
        } else {
          view.setVisibility(View.GONE);
        }
      }
    }
  }
}
