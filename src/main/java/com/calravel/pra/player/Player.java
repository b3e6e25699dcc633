/*
 * Declares the playback contract the app programs against: starting live or on-demand media,
 * transport controls, seeking, position queries, and listener registration for segment, timeline,
 * ICY metadata and playback callbacks. Nested interfaces split the UI side into view and presenter
 * roles, so a presenter can drive any view that combines the control, seek-bar and buffer
 * interfaces. Default methods build composite operations from the abstract ones, such as choosing
 * play, resume or pause from the current state, or handing a program's segments to setSegments
 * before on-demand playback starts. Instances come from the static create factory.
 */
package com.calravel.pra.player;

import android.app.Application;
import android.view.ViewGroup;

import com.calravel.commons.lang.ListContainter;
import com.calravel.component.OnSegmentChangedListener;
import com.calravel.player.PlayerState;
import com.calravel.player.SbtMediaSource;
import com.calravel.player.SbtPlayer;
import com.calravel.player.stream.icy.IcyReader;
import com.calravel.rbm.data.Program;
import com.calravel.rbm.data.Segment;
import com.calravel.rbm.data.Station;
import com.calravel.rbm.data.Stream;

import java.util.Collection;

public interface Player {

    void setOnSegmentChangeListener(OnSegmentChangedListener listener);

    void registerOnTimelineChangeListener(OnTimelineChangeListener listener);

    void unregisterOnTimelineChangeListener(OnTimelineChangeListener listener);

    void addIcyMetadataListener(IcyReader.OnMetadataListener icyListener);

    void removeIcyMetadataListener(IcyReader.OnMetadataListener icyListener);

    void addCallback(Callback callback);

    void removeCallback(Callback callback);

    void playLive();

    void playVideo(SbtMediaSource mediaSource);

    boolean isPlaying();

    boolean isPaused();

    boolean isStarted();

    boolean isPlayWhenReady();

    void play();

    void resume();

    void pause();

    void stop();

    void seekRelative(long relativeMillis);

    void seekTo(long positionMillis);

    boolean isLiveMode();

    long getTimeToLive();

    Station getStation();

    int getBufferedPercentage();

    Segment getSegment();

    long getPosition();

    long getDuration();

    @Deprecated
    SbtPlayer getUnderlyingLocalPlayer();

    SbtPlayer.PlaybackState getPlaybackState();

    void setVisualOutContainer(ViewGroup visualOutContainer);

    /**
     * Every method added here has an empty default, so implementers override only the events they
     * care about on top of SbtPlayer.PlayerListener.
     */
    interface Callback extends SbtPlayer.PlayerListener {

        default void onStateUpdated(PlayerState state) {

        }

        default void onCompletion() {

        }

        default void onLoadingChanged(boolean isLoading) {

        }

        default void onError(Object error) {

        }

        default void onSwitchToLive(Station station) {

        }

        default void onSwitchToOnDemand(Segment segment) {

        }

        default void onPrerollStarted() {
        }

        /**
         * Fans each overridden event out to every callback in the inherited list, in list order,
         * so one Callback reference can stand for many listeners.
         */
        class Composite extends ListContainter<Callback> implements Callback {
            @Override
            public void onStart() {
                for (Callback s : list) {
                    s.onStart();
                }
            }

            @Override
            public void onLoadingChanged(boolean isLoading) {
                for (Callback s : list) {
                    s.onLoadingChanged(isLoading);
                }
            }

            @Override
            public void onStateUpdated(PlayerState state) {
                for (Callback s : list) {
                    s.onStateUpdated(state);
                }
            }

            @Override
            public void onError(Object error) {
                for (Callback s : list) {
                    s.onError(error);
                }
            }

            @Override
            public void onCompletion() {
                for (Callback s : list) {
                    s.onCompletion();
                }
            }

            @Override
            public void onSwitchToLive(Station station) {
                for (Callback s : list) {
                    s.onSwitchToLive(station);
                }
            }

            @Override
            public void onSwitchToOnDemand(Segment segment) {
                for (Callback s : list) {
                    s.onSwitchToOnDemand(segment);
                }
            }

            @Override
            public void onPrerollStarted() {
                for (Callback s : list) {
                    s.onPrerollStarted();
                }
            }
        }
    }

    /**
     * Each position is paired with a flag telling whether that value changed, so receivers can
     * update only the parts that moved.
     */
    interface OnTimelineChangeListener {
        void onTimelineChange(long currentPosition, boolean currentChanged, long maxPosition, boolean maxChanged, long availablePosition, boolean availableChanged);
    }

    interface PlayerBufferView {

        void setBufferProgress(boolean showBufferView);

    }

    interface View extends FullControlView, SeekBarControlView, PlayerBufferView {

        void goLive(Station station);

        void goOnDemand(Segment segment);

    }

    interface FullControlView extends SimpleControlView {

        void setSeekBkwdButtonEnabled(boolean enabled);

        void setSeekFrwdButtonEnabled(boolean enabled);

    }

    interface SeekBarControlView {

        void setSeekMaxPos(long totalDurationInMillis);

        void setSeekCurrentPos(long currentPositionInMillis);

        void showRemainingTime(long remainingTimeInMillis);

        void showPassedTime(long passedTimeInMillis);

        void setSeekAvailablePos(long bufferedPositionInMillis);

    }

    interface SimpleControlView {

        void goStop();

        void goPlay();

        void goPause();

        void goResume();

        void showDisabledPause();

        /**
         * Empty default, so views with nothing to do on start need not override it.
         */
        default void goStart() {
        }

    }

    interface Presenter {

        void doTogglePlayPause();

        void doStop();

        void doSwitchToLive();

        void doForward();

        void doBackward();

        void onViewLifecycleStart();

        void onViewLifecycleStop();

        void listenToTimelineChange(boolean listens);

    }

    void setLiveData(Station station, boolean keepContext);

    /**
     * The station goes to setLiveData first, so playLive(), which takes no station, is called only
     * after the new live data is in place.
     */
    default void playLive(Station station, boolean keepContext) {
        setLiveData(station, keepContext);
        playLive();
    }

    void playOnDemand(Segment segment, String parentCollectionArtworkUrl, boolean autoPlay);

    @Deprecated
    void setSegments(Collection<Segment> segments, String parentCollectionArtworkUrl);

    void setStationAudioStarted(int id);

    boolean wasStationAudioStarted(int id);

    boolean isRemoteSessionEnabled();

    void disconnectRemote();

    /**
     * Shorthand that always auto-plays by passing autoPlay as true.
     */
    default void playOnDemand(Segment segment, String parentCollectionArtworkUrl) {
        playOnDemand(segment, parentCollectionArtworkUrl, true);
    }

    /**
     * Segments are set before playback: the program is passed with no custom list, so an
     * auto-segue program contributes its own getSegments() and any other program sets the segments
     * to null.
     */
    default void playOnDemandProgram(Program program, Segment segment, String parentCollectionArtworkUrl, boolean autoPlay) {
        setOnDemandProgram(program, null, parentCollectionArtworkUrl);
        playOnDemand(segment, parentCollectionArtworkUrl, autoPlay);
    }

    default void playOnDemandProgram(Program program, Segment segment, String parentCollectionArtworkUrl) {
        playOnDemandProgram(program, segment, parentCollectionArtworkUrl, true);
    }

    /**
     * Segments are used only when the program is non-null and auto-segue; then a non-null custom
     * collection wins over the program's own. Example: auto-segue program with null custom list
     * gives program.getSegments(); a non-auto-segue program with a custom list gives null and the
     * custom list is ignored.
     */
    default void setOnDemandProgram(Program onDemandProgram, Collection<Segment> customOnDemandSegments, String parentCollectionArtworkUrl) {
        final Collection<Segment> segments = onDemandProgram != null &&
                onDemandProgram.isAutoSegue() ?
                (customOnDemandSegments != null) ? customOnDemandSegments : onDemandProgram.getSegments() :
                null;
        setSegments(segments, parentCollectionArtworkUrl);
    }

    /**
     * Defined as the negation of isLiveMode, so every state counts as exactly one of live or
     * on-demand.
     */
    default boolean isOnDemandMode() {
        return !isLiveMode();
    }

    Stream getStream();

    Station getCurrentlyPlayingStation();

    /**
     * Example: a stopped player is neither playing nor paused, so this falls through playOrResume
     * to play(); a paused one gets resume().
     */
    default void togglePlayPause() {
        if (isPlaying()) {
            pause();
        } else {
            playOrResume();
        }
    }

    /**
     * isPaused is checked first so a paused player continues through resume() rather than through
     * play().
     */
    default void playOrResume() {
        if (isPaused()) {
            resume();
        } else {
            play();
        }
    }

    /**
     * Static factory; each call builds a new PlayerImpl on the given Application.
     */
    static Player create(Application application) {
        return new PlayerImpl(application);
    }

}
