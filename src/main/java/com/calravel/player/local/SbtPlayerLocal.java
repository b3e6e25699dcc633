/*
 * Plays a single source or a playlist by switching to a new concrete player for each source,
 * chosen by content type: live and on-demand audio players, EMPTY for the empty source, and for
 * video a player picked by URL through TypeOfPlayer. The playlist prepare stores the list and
 * start index and wraps the registered listeners in one PlaylistPlaybackListener. On completion
 * that wrapper advances to the next item or stops the list. A later single-source prepare unwraps
 * the listeners again. currentIndex is shared by seekToDefaultPosition and the completion handler.
 */
package com.calravel.player.local;

import com.annimon.stream.function.Predicate;
import com.annimon.stream.function.Supplier;
import com.calravel.commons.android.app.BaseApp;
import com.calravel.commons.func.Consumer;
import com.calravel.commons.lang.LangUtils;
import com.calravel.player.PlayerState;
import com.calravel.player.SbtMediaSource;
import com.calravel.player.SbtMediaSourceList;
import com.calravel.player.SbtPlayer;
import com.calravel.player.base.CompositePlayerListener;
import com.calravel.player.base.SbtPlayerSwitcher;
import com.calravel.player.util.Vimeo;
import com.calravel.player.util.Youtube;

import java.util.List;

public class SbtPlayerLocal extends SbtPlayerSwitcher {
    private static final String TAG = "SbtPlayerLocal";

    /**
     * Set only by the playlist prepare; while it is null seekToDefaultPosition does nothing.
     */
    private SbtMediaSourceList sourceList;
    /**
     * Non-null only while a playlist is active; it holds the listeners that were registered before
     * the playlist prepare.
     */
    private CompositePlayerListener playlistListener;
    /**
     * Index of the playing item in sourceList, updated by seeking and by advancing on completion.
     */
    private int currentIndex;

    /********************************************************************************************/
    /* GETTER																					*/
    /********************************************************************************************/

    public SbtMediaSourceList getMediaSourceList() {return sourceList;}

    public void prepare(
      SbtMediaSourceList sourceList,
      int startIndex,
      Consumer<SbtMediaSource> onItemChange
    ) {

        this.sourceList = sourceList;
        this.currentIndex = startIndex;

        // The current listeners are handed to the wrapper before the registered listeners are
        // cleared, so they get events only through it, without the STOPPED of each finished item.
        List<SbtPlayer.PlayerListener> listeners = getListeners();
        playlistListener = new PlaylistPlaybackListener(sourceList, onItemChange, listeners);
        clearPlayerListeners();
        addPlayerListener(playlistListener);

        // startIndex is passed straight to sourceList.get without a range check.
        SbtMediaSource source = sourceList.get(startIndex);
        prepareImpl(source);

    }

    @Override public void prepare(SbtMediaSource source) {
        // Leaving playlist mode re-registers the wrapped listeners directly and drops the wrapper,
        // so completion no longer advances; sourceList and currentIndex keep their values.
        if (playlistListener != null) {
            removePlayerListener(playlistListener);
            addPlayerListeners(playlistListener.getList());
            playlistListener = null;
        }
        prepareImpl(source);
    }

    private void prepareImpl(SbtMediaSource source) {
        // EMPTY is compared by identity, and for it the base prepare is skipped; an equal but
        // different object goes through the content-type switch.
        if (source == SbtMediaSource.EMPTY) {
            switchPlayer(EMPTY);
        } else {
            switch (source.getContentType()) {

                case LIVE: {
                    switchPlayer(new SbtPlayerExoAudioLive());
                    break;
                }
                case ON_DEMAND: {
                    switchPlayer(new SbtPlayerExoAudioOnDemand(BaseApp.getInstance()));
                    break;
                }
                case VIDEO: {
                    // Video players are chosen by testing the original URI against TypeOfPlayer in
                    // declaration order.
                    SbtPlayer exo = TypeOfPlayer.resolve(source.getOriginalUri().toString());
                    switchPlayer(exo);
                    break;
                }
                default: {
                    switchPlayer(LangUtils.error());
                }
            }
            // The new player is switched in before the base prepare runs with the source.
            super.prepare(source);
        }
    }

    public void seekToDefaultPosition(int index) {
        // Example: with currentIndex 2, seekToDefaultPosition(2) returns at once, while
        // seekToDefaultPosition(3) sets the index and prepares item 3 with a newly switched
        // player.
        if (currentIndex == index) {
            return;
        }
        if (sourceList == null) {
            return;
        }

        currentIndex = index;
        SbtMediaSource source = sourceList.get(index);
        prepareImpl(source);
    }


    /**
     * Passes events to the listeners it wraps, holds back STOPPED from the underlying player, and
     * moves through the list on completion.
     */
    private class PlaylistPlaybackListener extends CompositePlayerListener {

        private final SbtMediaSourceList sourceList;
        private final Consumer<SbtMediaSource> onItemChange;

        public PlaylistPlaybackListener(
            SbtMediaSourceList sourceList,
            Consumer<SbtMediaSource> onItemChange,
            List<SbtPlayer.PlayerListener> list
        ) {

            this.sourceList = sourceList;
            this.onItemChange = onItemChange;
            addAll(list);
        }

        @Override public void onStateUpdated(PlayerState state) {
            if (state == PlayerState.STOPPED) {
                return;
            }
            super.onStateUpdated(state);
        }

        @Override public void onCompletion() {
            List<SbtMediaSource> items = sourceList.getItems();
            // The current position is used when it still holds the playing source; otherwise the
            // lookup uses equals, and when nothing matches (-1) the list stops.
            SbtMediaSource current = SbtPlayerLocal.this.getMediaSource();
            // Example: with items [a, b, c], currentIndex 1 and b playing, index is 1; if b has
            // since moved to position 2, indexOf finds 2.
            int index = (currentIndex >= 0 && currentIndex < items.size()
              && items.get(currentIndex).equals(current))
              ? currentIndex
              : items.indexOf(current);
            int count = sourceList.size();
            // Advancing needs a next item: with count 3, index 0 or 1 moves on, index 2 stops, and
            // a one-item list always stops.
            if (count > 1  &&
              index >= 0 &&
              index < (count - 1)
            ) {
                SbtMediaSource source = sourceList.get(index + 1);
                // onItemChange hears about the new item before it is prepared.
                if (onItemChange != null) {
                    onItemChange.accept(source);
                }
                currentIndex = index + 1;
                prepareImpl(source);
                // Playback of the next item is requested whatever the earlier play-when-ready
                // setting was.
                SbtPlayerLocal.this.setPlayWhenReady(true);
            } else {
                // End of list: the player is stopped and STOPPED is passed on through super, so
                // this wrapper's own filter does not drop it.
                SbtPlayerLocal.this.stop();
                super.onStateUpdated(PlayerState.STOPPED);
            }
        }
    }


    /**
     * resolve walks values() in declaration order and the first matching validator wins, so
     * YouTube is tested before Vimeo and DEFAULT accepts any URL.
     */
    public enum TypeOfPlayer {
        YOUTUBE(Youtube::isYoutubeUrl, SbtPlayerYoutube::new),
        VIMEO(Vimeo::isVimeoPlayerUrl, SbtPlayerVimeo::new),
        DEFAULT(s -> true, SbtPlayerExoVideo::new);

        private final Predicate<String> validator;
        private final Supplier<SbtPlayer> provider;

        TypeOfPlayer(Predicate<String> validator, Supplier<SbtPlayer> provider) {
            this.validator = validator;
            this.provider = provider;
        }

        public boolean canPlay(String url) {
            return validator.test(url);
        }

        public static SbtPlayer resolve(String url) {
            for (TypeOfPlayer type : values()) {
                if (type.canPlay(url)) {
                    return type.provider.get();
                }
            }
            return DEFAULT.provider.get();
        }
    }
}
