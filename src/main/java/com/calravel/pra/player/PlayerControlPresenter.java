/*
 * Mediates between the shared player returned by App.getAudioService() and a Player.View: user
 * actions become player calls, and player callbacks and timeline updates become view updates.
 * onViewLifecycleStart must run to attach the presenter as a callback, and onViewLifecycleStop
 * detaches it again. The mListenToTimelineChange flag is the shared state deciding whether
 * starting playback also registers the presenter for timeline changes, whether that start comes
 * from doTogglePlayPause, onViewLifecycleStart or the START_PLAYING state.
 */
package com.calravel.pra.player;

import com.calravel.App;
import com.calravel.player.PlayerState;
import com.calravel.pra.nowplaying.model.NowPlayingService;
import com.calravel.rbm.data.Segment;
import com.calravel.rbm.data.Station;

public class PlayerControlPresenter implements Player.Presenter, Player.OnTimelineChangeListener, Player.Callback {

    private static final String TAG = PlayerControlPresenter.class.getSimpleName();

    /**
     * Backward seek step of 10 000 ms; also the position the playhead must exceed for the backward
     * button to be enabled.
     */
    public static final long SKIP_BACKWARD_IN_MILLIS = 10 * 1000L;

    /**
     * Forward seek step of 30 000 ms; forward is enabled only when more than this lies between the
     * current and the available position.
     */
    public static final long SKIP_FORWARD_IN_MILLIS = 30 * 1000L;

    private final Player.View mView;
    /**
     * Set true on view start, false on view stop or through listenToTimelineChange; checked before
     * each timeline registration and before unregistering on STOPPED.
     */
    private boolean mListenToTimelineChange;

    public PlayerControlPresenter(Player.View view) {
        mView = view;
    }

    @Override
    public void doTogglePlayPause() {
        Player player = App.getAudioService();
        if (player.isPlaying()) {
            player.pause();
        } else if (player.isPaused()) {
            player.resume();
        } else {
            player.play();
            if(mListenToTimelineChange) {
                player.registerOnTimelineChangeListener(this);
            }
        }
    }

    @Override
    public void doStop() {
        App.getAudioService().stop();
    }

    @Override
    public void doSwitchToLive() {
        // The player's current station is passed back with keepContext true; no play call follows
        // here.
        Player player = App.getAudioService();
        Station currentStation = player.getStation();
        player.setLiveData(currentStation, true);
    }

    @Override
    public void doForward() {
        App.getAudioService().seekRelative(SKIP_FORWARD_IN_MILLIS);
    }

    @Override
    public void doBackward() {
        // Negated so seekRelative moves back by 10 000 ms.
        App.getAudioService().seekRelative(-SKIP_BACKWARD_IN_MILLIS);
    }

    @Override
    public void onViewLifecycleStart() {
        // The view is synced to the player's current mode and state before callbacks are attached.
        refreshViewState();
        App.getAudioService().addCallback(this);
        mListenToTimelineChange = true;
        // Registration is skipped when nothing has started; START_PLAYING or doTogglePlayPause
        // registers later.
        if(App.getAudioService().isStarted()) {
            App.getAudioService().registerOnTimelineChangeListener(this);
        }
    }

    @Override
    public void onViewLifecycleStop() {
        App.getAudioService().removeCallback(this);
        mListenToTimelineChange = false;
        // Unregisters regardless of the flag, which was just cleared.
        App.getAudioService().unregisterOnTimelineChangeListener(this);
    }

    @Override
    public void listenToTimelineChange(boolean listens) {
        mListenToTimelineChange = listens;
    }

    @Override
    public void onTimelineChange(long currentPosition, boolean currentChanged, long maxPosition, boolean maxChanged, long availablePosition, boolean availableChanged) {
        if (currentChanged) {
            mView.setSeekCurrentPos(currentPosition);
        }
        if (maxChanged) {
            mView.setSeekMaxPos(maxPosition);
        }
        if (availableChanged) {
            mView.setSeekAvailablePos(availablePosition);
        }

        // Example, on demand: current 50 000, max 120 000, available 70 000 gives remaining -70
        // 000 and passed 50 000; backward is enabled since 50 000 > 10 000, forward disabled since
        // 70 000 - 50 000 = 20 000 is not above 30 000.
        if (availableChanged || currentChanged) {

            if(App.getAudioService().isLiveMode()) {
                // live: time relative to the available position
                mView.showRemainingTime(currentPosition - availablePosition);
            } else {
                // on demand: time relative to the total duration
                mView.showRemainingTime(currentPosition - maxPosition);

                mView.showPassedTime(currentPosition);
            }

            mView.setSeekBkwdButtonEnabled(currentPosition > SKIP_BACKWARD_IN_MILLIS);
            mView.setSeekFrwdButtonEnabled((availablePosition - currentPosition) > SKIP_FORWARD_IN_MILLIS);
        }
    }

    @Override
    public void onSwitchToLive(Station station) {
        // The view gets the station from NowPlayingService.identifyLiveStation(), not from the
        // callback argument.
        mView.goLive(NowPlayingService.identifyLiveStation());
    }

    @Override
    public void onSwitchToOnDemand(Segment segment) {
        mView.goOnDemand(segment);
    }

    @Override
    public void onPrerollStarted() {
        mView.showDisabledPause();
    }

    @Override
    public void onCompletion() {
    }

    @Override
    public void onStart() {
        mView.goStart();
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
        mView.setBufferProgress(isLoading);
    }

    @Override
    public void onStateUpdated(PlayerState state) {
        switch (state) {
            case START_PLAYING:
                mView.goPlay();
                if(mListenToTimelineChange) {
                    App.getAudioService().registerOnTimelineChangeListener(this);
                }
                break;
            case RESUMED:
                mView.goResume();
                break;
            case PAUSED:
                mView.goPause();
                break;
            case STOPPED:
                if(mListenToTimelineChange) {
                    // Unregisters only while listening, mirroring the guarded registration on
                    // START_PLAYING.
                    App.getAudioService().unregisterOnTimelineChangeListener(this);
                }
                mView.goStop();
                break;
            default:
                break;
        }
    }

    @Override
    public void onError(Object error) {
        mView.goStop();
    }

    /**
     * Mode is applied before play state; a player started but not playing is shown as paused, one
     * not started as stopped.
     */
    public void refreshViewState() {
        Player player = App.getAudioService();
        if(player.isLiveMode()) {
            mView.goLive(NowPlayingService.identifyLiveStation());
        } else {
            mView.goOnDemand(player.getSegment());
        }

        boolean isPlaying = player.isPlaying();
        boolean isStarted = player.isStarted();
        if(isPlaying) {
            mView.goPlay();
        } else if(isStarted) {
            mView.goPause();
        } else {
            mView.goStop();
        }
    }

}
