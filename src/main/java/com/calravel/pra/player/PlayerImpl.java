/*
 * Coordinates live radio and on-demand playback across a local player and an optional remote
 * player, routing transport calls to the remote one while it is connected. Selecting a station
 * with setLiveData and then calling playLive builds a live source with lower-bitrate backup URLs.
 * playOnDemand either seeks inside a playlist built by setSegments or prepares a single source.
 * The shared fields mOnDemandMode, mStation, mSegment and mMediaUri decide which path play() takes
 * and whether a repeated request is ignored. Composite listeners fan out player events, ICY
 * metadata and mode switches, while phone-call, Bluetooth and app-close broadcasts pause, refresh
 * or stop playback.
 */
package com.calravel.pra.player;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.ViewGroup;

import com.annimon.stream.IntPair;
import com.annimon.stream.Optional;
import com.annimon.stream.OptionalInt;
import com.flurry.android.FlurryAgent;
import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.calravel.App;
import com.calravel.R;
import com.calravel.commons.android.app.Ctx;
import com.calravel.commons.android.app.Res;
import com.calravel.commons.func.Function;
import com.calravel.commons.lang.LangUtils;
import com.calravel.component.OnSegmentChangedListener;
import com.calravel.component.PlayerControl;
import com.calravel.component.UnderwritingManager;
import com.calravel.fragments.MenuFragment;
import com.calravel.messaging.GoogleServices;
import com.calravel.player.PlayerState;
import com.calravel.player.SbtMediaInfo;
import com.calravel.player.SbtMediaSource;
import com.calravel.player.SbtMediaSourceList;
import com.calravel.player.SbtPlayer;
import com.calravel.player.SbtPlayers;
import com.calravel.player.local.SbtPlayerLocal;
import com.calravel.player.remote.SbtPlayerRemote;
import com.calravel.player.stream.icy.IcyReader;
import com.calravel.pma.ForegroundService;
import com.calravel.pma.triton.Triton;
import com.calravel.pma.triton.app.TritonHelper;
import com.calravel.pra.nowplaying.service.SongInfo;
import com.calravel.pra.player.preroll.PrerollHandler;
import com.calravel.rbm.data.Codec;
import com.calravel.rbm.data.Segment;
import com.calravel.rbm.data.Station;
import com.calravel.rbm.data.Stream;
import com.calravel.rbm.data.Underwriting;
import com.calravel.utils.LogUtils;
import com.calravel.utils.PlaylistDatasource;
import com.calravel.utils.TimeUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Acts as its own Player.Callback, so the local player's events reach onStateUpdated and
 * onCompletion through mCallbacks. It also receives AdWizz markers found in ICY metadata.
 */
class PlayerImpl implements Player, Player.Callback, IcyAdWizzListener.OnAdWizzFoundListener {

    private static final String TAG = "PlayerImpl";

    /**
     * True while a segment is played on demand and false for live; isLiveMode returns its negation
     * and play() branches on it.
     */
    private boolean mOnDemandMode;

    /**
     * The selected station, which setLiveData may change without touching playback when the
     * station cannot be shown.
     */
    private Station mStation;
    /**
     * Station whose audio stream is currently loaded and playing (if any).
     * Do not confuse with {@link #mStation}, the current "selected" station
     */
    private Station mCurrentlyPlayingStation;
    /**
     * URL last handed to a player; playLive compares it with the stream URL to decide whether it
     * can just resume instead of re-preparing.
     */
    private String mMediaUri;
    /**
     * Artwork fallback stored by setSegments, reused when the playlist advances or a remote
     * completion moves to the next segment.
     */
    private String parentCollectionArt;
    /**
     * Kept in the same order as onDemandPlaylist, which createPlaylist builds one source per
     * segment, so an index found in the playlist can be used to read this list.
     */
    private final List<Segment> mSegments = new ArrayList<>();
    private Segment mSegment;
    private final SbtPlayerLocal playerLocal = SbtPlayers.create();
    private final SbtPlayerRemote playerRemote = SbtPlayers.castOrEmpty();
    private final TimelineScanner mTimelineScanner = new TimelineScanner();
    /**
     * Holds this object and any added callbacks; it is attached to the local player at
     * construction and to the remote player only while connected.
     */
    private final Player.Callback.Composite mCallbacks = new Player.Callback.Composite();
    private final BroadcastReceiver mCloseApplicationReceiver = new CloseApplicationReceiver();
    private final BroadcastReceiver mBluetoothConnReceiver = new BluetoothConnReceiver();
    private final PhoneStateListener mCallStateListener = new CallStateListener();
    private final PrerollHandler mPreroll = new PrerollHandler();
    private final IcyReader.OnMetadataListener.Composite icyMetadataListeners = new IcyReader.OnMetadataListener.Composite();
    /**
     * Station ids flagged by setStationAudioStarted; an id never flagged reads as false.
     */
    private final SparseBooleanArray alreadyStartedStations = new SparseBooleanArray();
    private OnSegmentChangedListener mOnSegmentChangedListener;
    private Stream mStream;
    /**
     * Starts empty, so playlist position lookups find nothing until setSegments replaces it.
     */
    private SbtMediaSourceList onDemandPlaylist = SbtMediaSourceList.empty();
    /**
     * Chosen once in the constructor: Triton's live URL rewriting when Triton is available,
     * identity otherwise.
     */
    private final Function<Uri, Uri> additionalUrlPreparator;

    class CloseApplicationReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Stops playback and drops any remote session when the local close-application
            // broadcast arrives; a ClassCastException is logged so closing still completes.
            try {
                PlayerImpl.this.stop();
                PlayerImpl.this.disconnectRemote();
            } catch (ClassCastException e) {
                Log.w(TAG, "Ignored exception during app close", e);
            }
        }
    }

    class BluetoothConnReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Refreshes the notification on a Bluetooth ACL connection, but only while audio is
            // playing.
            if (isPlaying()) {
                App.ctx().notification().update(null, null, null, null);
            }
        }
    }

    class CallStateListener extends PhoneStateListener {

        /**
         * Remembers that this listener paused playback, so going idle undoes only a pause caused
         * by a call and leaves a user's own pause in place.
         */
        private boolean mCallPause;

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            switch (state) {
                case TelephonyManager.CALL_STATE_RINGING:
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    // Ringing and off-hook both pause. On-demand goes through pause(), which also
                    // records metrics, while live only clears play-when-ready on the local player.
                    if (isPlaying()) {
                        if (isOnDemandMode()) {
                            pause();
                        } else {
                            playerLocal.setPlayWhenReady(false);
                        }
                        mCallPause = true;
                    }
                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                    // Idle without an earlier call pause returns early, so nothing resumes. The
                    // flag is cleared before resuming so a second idle event does nothing.
                    if (mCallPause) {
                        mCallPause = false;
                    } else {
                        return;
                    }
                    if (isOnDemandMode()) {
                        resume();
                    } else {
                        playerLocal.setPlayWhenReady(true);
                    }
                    break;
                default:
                    Log.i(TAG, "Unexpected call state:" + state);
                    break;
            }
        }
    }

    PlayerImpl(Application application) {
        // This object is added first, so its own onStateUpdated runs for every local player event
        // before callbacks added later.
        mCallbacks.add(this);
        playerLocal.addPlayerListener(mCallbacks);
        playerLocal.setIcyMetaDataListener(icyMetadataListeners);

        TelephonyManager telephonyManager = (TelephonyManager) application.getSystemService(Context.TELEPHONY_SERVICE);
        telephonyManager.listen(mCallStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        // Close events arrive through the app's local broadcast channel, while Bluetooth
        // connections use a system-wide receiver on the application.
        App.ctx().registerLocalReceiver(mCloseApplicationReceiver, new IntentFilter("close-application-event"));
        application.registerReceiver(mBluetoothConnReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED));

        App.ctx().nowPlaying().onAudioServiceCreated(this);

        // AdWizz detection in stream metadata is enabled only by a boolean resource.
        if (Res.bool(R.bool.streamMetadataAdWizz)) {
            icyMetadataListeners.add(new IcyAdWizzListener(this));
        }

        playerRemote.setOnConnected(this::onRemoteConnected);
        playerRemote.setOnDisconnected(this::onRemoteDisconnected);

        // When Triton has a session manager, its session listener shows a preroll only when a
        // station is selected, an underwriting can be built and the app is in the foreground. A
        // callback also starts the session on START_PLAYING and stops it on STOPPED.
        final Optional<Triton> triton = App.ctx().model().getTriton();
        triton.flatMap(Triton::sessionManager)
                .ifPresent(sessionManager -> {
            // set session listener
            sessionManager.setSessionListener((metadata, sessionId) -> {
                if (mStation == null) {
                    return;
                }

                final Optional<Underwriting> optionalUnderwriting = TritonHelper.createUnderwriting(
                        metadata, sessionId, mStation);
                if (optionalUnderwriting.isPresent() && App.ctx().isForeground()) {
                    mPreroll.showPreroll(mStation, optionalUnderwriting.get());
                    PrerollHandler.sendImpressionEvent(optionalUnderwriting.get(), mStation);
                }
            });

            // finally: add player listener to start / stop session on start / stop playing
            mCallbacks.add(new Callback() {
                @Override
                public void onStateUpdated(PlayerState state) {
                    if (state == PlayerState.START_PLAYING) {
                        sessionManager.startSession();
                    } else if (state == PlayerState.STOPPED) {
                        sessionManager.stopSession();
                    }
                }
            });
        });
        additionalUrlPreparator = triton.<Function<Uri, Uri>>map(t -> t::prepareLiveStreamUrl).orElse(Function.identity());
    }

    @Override
    public void setLiveData(final Station station, final boolean keepContext) {
        // A station that cannot be shown, picked while something is started and without
        // keepContext, only becomes the selection; stream, mode and playback stay as they were.
        if (station != null && !PlayerControl.isStationCanBeShown(station)) {
            if (isStarted() && !keepContext) {
                mStation = station;
                return;
            }
        }
        // Compared before mStation is overwritten, so it reflects whether the same station was
        // picked again.
        final boolean isStationTheSame = mStation != null && Objects.equal(mStation, station);
        mStation = station;

        mStream = mStation == null ? null : mStation.getDefaultStream();
        final boolean previous = mOnDemandMode;
        // keepContext forces live mode; otherwise the current mode is kept.
        mOnDemandMode = !keepContext && mOnDemandMode;

        // on demand -> live scenario or forced live
        final boolean needToSwitchToLive = previous ? keepContext : !isStationTheSame;
        if (needToSwitchToLive) {
            mCallbacks.onSwitchToLive(station);
            // we selected another station, so stop what we heard before
            if (isPlaying()) {
                if (mStream == null) {
                    stop();
                } else {
                    play();
                }
            } else {
                // While not playing, the player is stopped only if its loaded URL differs from the
                // new stream's, so a paused copy of the same stream stays prepared.
                final String url = mStream != null ? mStream.getUrl() : null;
                if (!Objects.equal(mMediaUri, url)) {
                    stop();
                }
            }
        }

    }

    @Override
    public void playVideo(final SbtMediaSource mediaSource) {
        // Wraps the media source in a segment carrying only a video URL, so getOnDemandMediaUrl
        // and isVideo treat it as video.
        final Segment segment = new Segment();
        segment.setVideoUrl(mediaSource.getOriginalUri().toString());
        final SbtMediaInfo info = mediaSource.getSbtMediaInfo();
        //noinspection ConstantConditions
        segment.setOriginalLength((int) (LangUtils.longValue(info.duration()) / 1000));
        segment.setTitle(Strings.nullToEmpty(info.title()));
        final Uri imageUri = info.imageUri();
        segment.setImageUrl(imageUri == null ? "" : imageUri.toString());
        segment.addAuthor(Strings.nullToEmpty(info.subtitle()));
        playOnDemand(segment, null);
    }

    @Override
    public synchronized void playOnDemand(final Segment segment,
                                          final String parentCollectionArtworkUrl,
                                          final boolean startAutomatically) {
        Log.d(TAG, "playOnDemand() called");

        // A null segment means replaying the current mSegment, which is how play() resumes
        // on-demand. Only a new, unequal segment sets differentNonNullSegment.
        final Segment prevSegment;
        boolean differentNonNullSegment = false;
        if (segment != null) {
            prevSegment = mSegment;
            differentNonNullSegment = !Objects.equal(prevSegment, segment);
            mSegment = segment;
        }

        if (mSegment == null) {
            Log.i(TAG,"Nothing to play");
            return;
        }
        final String url = getOnDemandMediaUrl(mSegment);
        if (LangUtils.isEmpty(url)) {
            Log.i(TAG, "Nothing to play");
            return;
        }
        // Re-requesting the segment already started on demand is ignored rather than restarting
        // it.
        if (mOnDemandMode && isStarted() && !differentNonNullSegment) {
            Log.i(TAG, "Seems like we already started onDemand media");
            return;
        }

        // The playlist path is used only without a remote session and only when the segment's URL
        // is one of the onDemandPlaylist items.
        final OptionalInt positionWithinPlaylist = getPositionWithinPlaylist(mSegment);
        final boolean needToPrepare = !isRemoteSessionEnabled()
                && positionWithinPlaylist.isPresent();

        if (needToPrepare) {
            final int startIndex = positionWithinPlaylist.getAsInt();

            // The whole playlist is prepared again only when the player is idle, in live mode, or
            // holds a different list object. setSegments always builds a new list, so new segments
            // force a fresh prepare.
            if (!isStarted() || !mOnDemandMode || (playerLocal.getMediaSourceList() != onDemandPlaylist)) {
                stop();
                mPreroll.release();
                mCallbacks.onSwitchToOnDemand(mSegment);
                mOnDemandMode = true;
                ensureServiceIsRunningForeground();

                // onPlaylistSwitched is handed to the player here and maps each source it switches
                // to back to a segment.
                playerLocal.prepare(onDemandPlaylist, startIndex, this::onPlaylistSwitched);
            }

            // Runs even when the playlist was already prepared, so picking another item of the
            // same list only jumps to that index.
            playerLocal.seekToDefaultPosition(startIndex);
            playerLocal.setPlayWhenReady(startAutomatically);

            onStartPlayingSegment(mSegment, parentCollectionArtworkUrl);
        } else {
            // Single-source path: stop, drop any preroll, and notify listeners only when entering
            // on-demand or changing segment.
            stop();
            mPreroll.release();
            if (!mOnDemandMode || differentNonNullSegment) {
                mCallbacks.onSwitchToOnDemand(mSegment);
            }
            mOnDemandMode = true;
            mMediaUri = url;

            final SbtMediaSource source = createOnDemandMediaSource(mSegment, parentCollectionArtworkUrl);
            ensureServiceIsRunningForeground();

            playLocalOrRemote(source, startAutomatically);

            onStartPlayingSegment(mSegment, parentCollectionArtworkUrl);
        }
    }

    /**
     * Maps the new source's URI to its playlist index, which is also its index in mSegments. An
     * unknown URI changes nothing. Otherwise mSegment and mMediaUri are updated and the segment
     * listener and callbacks are notified.
     */
    private void onPlaylistSwitched(SbtMediaSource source) {
        getPositionWithinPlaylist(source.getOriginalUri())
                .mapToObj(mSegments::get)
                .executeIfPresent(segment -> {
                    mSegment = segment;
                    mMediaUri = getOnDemandMediaUrl(mSegment);

                    if (mOnSegmentChangedListener != null) {
                        mOnSegmentChangedListener.onSegmentChanged(mSegment);
                    }

                    mCallbacks.onSwitchToOnDemand(mSegment);

                    onStartPlayingSegment(mSegment, parentCollectionArt);
                });
    }

    private OptionalInt getPositionWithinPlaylist(Segment segment) {
        return getPositionWithinPlaylist(Uri.parse(getOnDemandMediaUrl(segment)));
    }

    /**
     * Returns the index of the first item whose original URI equals uri, so duplicates resolve to
     * the first; e.g. items [a, b, a] and uri a give 0.
     */
    private OptionalInt getPositionWithinPlaylist(Uri uri) {
        return com.annimon.stream.Stream.of(onDemandPlaylist.getItems())
                .findIndexed((index, source) -> source.getOriginalUri().equals(uri))
                .mapToInt(IntPair::getFirst);
    }

    private void onStartPlayingSegment(Segment segment, String parentCollectionArtworkUrl) {
        // The segment's own image wins over the collection artwork.
        final String imageUrl = getImageUrl(segment, parentCollectionArtworkUrl);
        App.ctx().notification().update(segment.getTitle(), segment.formatAuthors(), imageUrl, true);

        // Video sessions get a position supplier for metrics, audio segments an on-demand session,
        // and a segment with neither URL records nothing.
        final boolean video = isVideo(segment);
        if (video) {
            App.ctx().metrics().sessions().playVideo(PlayerImpl.this, segment.getTitle(), this::getPosition);
        } else if (isAudio(segment)) {
            App.ctx().metrics().sessions().playOnDemand(PlayerImpl.this, segment);
        }
    }

    @Override
    public void playLive() {
        Log.d(TAG, "playLive() called.");
        // Live needs both a selected station and its default stream.
        if (mStation == null || mStream == null) {
            Log.i(TAG, "Nothing to play");
            return;
        }
        // A preroll that needs the audio output stops the stream and returns before anything is
        // prepared. mMediaUri is cleared so a later playLive cannot take the shortcut for an
        // already loaded stream.
        final boolean needToUseAudioForPreroll = ensureAdvertisementUseAudio();
        if (needToUseAudioForPreroll) {
            stop();
            mMediaUri = null;
            mCallbacks.onPrerollStarted();
            return;
        } else {
            mPreroll.release();
        }

        if (mOnDemandMode) {
            mCallbacks.onSwitchToLive(mStation);
        }

        mOnDemandMode = false;

        // we already starded this section: a paused stream plays on
        if ((isPlaying() || isStarted()) && Objects.equal(mMediaUri, mStream.getUrl())) {
            App.ctx().metrics().sessions().stop(this);
            App.ctx().metrics().sessions().playLive(this, mStream.getId());
            getPlayerLocalOrRemote().setPlayWhenReady(true);
            return;
        }

        stop();
        mMediaUri = mStream.getUrl();

        // Backups are the other streams with a lower bitrate, highest first. Example: current 128
        // with others 192, 64 and 32 gives the URLs of 64 then 32, and 192 is left out.
        final List<String> backupUrls = com.annimon.stream.Stream.of(mStation.getStreams())
                .filter(st -> LangUtils.intValue(st.getBitrate()) < LangUtils.intValue(mStream.getBitrate()))
                .filterNot(st -> st == mStream)
                .sortBy(st -> -LangUtils.intValue(st.getBitrate()))
                .map(Stream::getUrl)
                .toList();

        // Title, program subtitle and cast logo travel with the source, and the Triton preparator
        // may rewrite the URL.
        final SbtMediaSource source = new SbtMediaSource(
                Uri.parse(mMediaUri),
                SbtMediaSource.ContentType.LIVE,
                new SbtMediaInfo()
                        .title(mStation.getName())
                        .subtitle(App.ctx().nowPlaying().programName.getValue())
                        .imageUrl(logoForChromecast()),
                tritonUrlPreparator());
        source.setBackupUrls(backupUrls);
        playLocalOrRemote(source, true);
        // Set only after preparing, because the stop() above cleared it.
        mCurrentlyPlayingStation = mStation;

        ensureServiceIsRunningForeground();

        App.ctx().metrics().sessions().playLive(this, mStream.getId());
        String name;
        String programName;
        String artUrl;
        // Stations with playlist data show the current song in the notification, with empty
        // strings when no song is known. Others show the station name and program.
        if(LangUtils.isNotEmpty(PlaylistDatasource.getPlaylist(mStation.getId()))) {
            Optional<SongInfo> song = App.ctx().nowPlaying().getPlayingSong();
            name = song.isPresent() ? song.get().trackName : "";
            programName = song.isPresent() ? song.get().conductor : "";
            artUrl = song.isPresent() ? song.get().thumbnailUrl : "";
        } else {
            name = mStation.getName();
            programName = LangUtils.check(App.ctx().nowPlaying().programName.getValue(), "");
            artUrl = "";
        }
        App.ctx().notification().update(name, programName, artUrl, true);
    }

    private Function<Uri, Uri> tritonUrlPreparator() {
        return additionalUrlPreparator;
    }

    @Override
    public void play() {
        if (mOnDemandMode) {
            playOnDemand(null, null);
        } else {
            playLive();
        }
    }

    @Override
    public void pause() {
        Log.d(TAG, "pause() called");
        getPlayerLocalOrRemote().setPlayWhenReady(false);
        App.ctx().metrics().sessions().pause(this);
    }

    @Override
    public void resume() {
        Log.d(TAG, "resume() called");
        getPlayerLocalOrRemote().setPlayWhenReady(true);
        App.ctx().metrics().sessions().resume(this);
    }

    @Override
    public synchronized void stop() {
        Log.v(TAG, "stop() called");

        // Computed before mCurrentlyPlayingStation is cleared: in live mode, if the selected
        // station differs from the one whose audio was loaded, listeners are told to switch to the
        // selection.
        final boolean switchToLive = isLiveMode() && mCurrentlyPlayingStation != mStation;

        mCurrentlyPlayingStation = null;
        getPlayerLocalOrRemote().stop();
        // The local player is emptied even when the remote one is active, so it keeps no stale
        // source.
        playerLocal.prepare(SbtMediaSource.EMPTY);

        if (switchToLive) {
            mCallbacks.onSwitchToLive(mStation);
        }

        //TODO: rid of data in activity
        MenuFragment.updateNowPlayingNone();
        App.ctx().metrics().sessions().stop(this);
    }

    @Override
    public synchronized void seekTo(long position) {
        getPlayerLocalOrRemote().seekTo(position);

        // Seeking in live mode is logged to Flurry as a stream rewind.
        if (isLiveMode()) {
            FlurryAgent.logEvent("StreamRewind");
        }

    }

    @Override
    public synchronized void seekRelative(long relativeMs) {
        // The target is not clamped; e.g. position 5000 with -10000 asks for -5000.
        final long newPos = getPosition() + relativeMs;
        seekTo(newPos);
    }

    @Override
    public boolean isStarted() {
        // An audio preroll counts as started and playing even when the stream player is idle.
        return isStarted(getPlayerLocalOrRemote()) || mPreroll.isAudioPlaying();
    }

    @Override
    public boolean isPlaying() {
        return isPlaying(getPlayerLocalOrRemote()) || mPreroll.isAudioPlaying();
    }

    @Override
    public boolean isPaused() {
        return isPaused(getPlayerLocalOrRemote());
    }

    @Override
    public SbtPlayer.PlaybackState getPlaybackState() {
        return isRemoteSessionEnabled() ? playerRemote.getPlaybackState() : playerLocal.getPlaybackState();
    }

    @Override
    public boolean isPlayWhenReady() {
        return isRemoteSessionEnabled() ? playerRemote.isPlayWhenReady() : playerLocal.isPlayWhenReady();
    }

    @Override
    public long getPosition() {
        return getPlayerLocalOrRemote().getPosition();
    }

    @Override
    public long getDuration() {
        return getPlayerLocalOrRemote().getDuration();
    }

    @Override
    public long getTimeToLive() {
        // On-demand content has no live edge, so calling this in that mode throws. Negative values
        // from the player are clamped to 0.
        if (isOnDemandMode()) {
            throw new IllegalStateException("On Demand doesn't have live edge");
        }
        return Math.max(0L, getPlayerLocalOrRemote().getTimeToLive());
    }

    @Override
    public void setOnSegmentChangeListener(OnSegmentChangedListener listener) {
        mOnSegmentChangedListener = listener;
    }

    @Override
    public void setSegments(Collection<Segment> segments, String parentCollectionArtworkUrl) {
        // Null becomes an empty list, and the playlist is rebuilt from the copied segments with
        // the given artwork.
        mSegments.clear();
        if (segments != null) {
            mSegments.addAll(segments);
        }
        this.parentCollectionArt = parentCollectionArtworkUrl;

        this.onDemandPlaylist = createPlaylist(mSegments, parentCollectionArtworkUrl);
    }

    @Override
    public boolean isLiveMode() {
        return !mOnDemandMode;
    }

    public int getBufferDuration() {
        return (int) getPlayerLocalOrRemote().getBufferDuration();
    }

    @Override
    public void registerOnTimelineChangeListener(OnTimelineChangeListener listener) {
        final Collection<OnTimelineChangeListener> listeners = mTimelineScanner.listeners;
        // A listener is added at most once, and the scanner starts or stops depending on whether
        // any listener remains.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
        mTimelineScanner.ensureWorkingState();
    }

    @Override
    public void unregisterOnTimelineChangeListener(OnTimelineChangeListener listener) {
        mTimelineScanner.listeners.remove(listener);
        mTimelineScanner.ensureWorkingState();
    }

    @Override
    public void addCallback(Callback callback) {
        mCallbacks.add(callback);
    }

    @Override
    public void removeCallback(Callback callback) {
        mCallbacks.remove(callback);
    }

    @Override
    public Station getStation() {
        return mStation;
    }

    @Override
    public Station getCurrentlyPlayingStation() {
        return mCurrentlyPlayingStation;
    }

    @Override
    public boolean isRemoteSessionEnabled() {
        return playerRemote.isConnected();
    }

    @Override
    public void disconnectRemote() {
        playerRemote.disconnect();
    }

    @Override
    public void setVisualOutContainer(ViewGroup viewGroup) {
        playerLocal.setVisualOutContainer(viewGroup);
    }

    @Override
    public int getBufferedPercentage() {
        return getPlayerLocalOrRemote().getLoadingPercentage();
    }

    @Override
    public SbtPlayer getUnderlyingLocalPlayer() {
        return playerLocal;
    }

    @Override
    public Stream getStream() {
        return mStream;
    }

    @Override
    public Segment getSegment() {
        return mSegment;
    }

    @Override
    public boolean wasStationAudioStarted(int id) {
        return alreadyStartedStations.get(id);
    }

    @Override
    public void setStationAudioStarted(int id) {
        alreadyStartedStations.put(id, true);
    }

    @Override
    public void onStateUpdated(PlayerState state) {
        // local player resumed, switch to remote if exists
        if (state == PlayerState.RESUMED && isRemoteSessionEnabled()) {
            playerLocal.setPlayWhenReady(false);
            playerRemote.prepare(playerLocal.getMediaSource());
            playerRemote.setPlayWhenReady(true);
        }
    }

    @Override
    public void onCompletion() {
        // Only remote sessions advance here. Example: three segments with the current one at index
        // 1 plays index 2. At index 2, when not found, or with one segment, playback stops.
        if (!isRemoteSessionEnabled()) {
            return;
        }
        // remote player reached end of playlist
        // go to next or stop if end
        int position = mSegments.indexOf(mSegment);
        boolean hasNext = mSegments.size() > 1;
        boolean hasNextForReal = hasNext && position >= 0 && position < mSegments.size() - 1;
        if (!hasNextForReal) {
            stop();
        } else {
            Segment nextSegment = mSegments.get(position + 1);
            if (mOnSegmentChangedListener != null) {
                mOnSegmentChangedListener.onSegmentChanged(nextSegment);
            }
            playOnDemand(nextSegment, parentCollectionArt);
        }
    }

    @Override
    public void onError(Object o) {

    }

    @Override
    public void onAdWizzFound(int durationSeconds, String adswizzContext) {
        // The underwriting is built for the selected station and stored there, and shown as a
        // preroll only when the station needs it replayed.
        if (mStation == null) {
            Log.w(TAG, "AdWizz for null station received");
            return;
        }

        final Underwriting underwriting =
                UnderwritingManager.createAdWizzUnderwriting(durationSeconds, adswizzContext, mStation, Ctx.res());
        App.ctx().getUnderwritingManager().setAdwizzUnderwriting(mStation, underwriting);

        if (UnderwritingManager.isNeedToReplayUnderwriting(mStation)) {
            mPreroll.showPreroll(mStation, underwriting);
        }
    }

    @Override
    public void onLoadingChanged(boolean loading) {

    }

    private void playLocalOrRemote(SbtMediaSource source, boolean startAutomatically) {
        // Prepares before setting play-when-ready on whichever player is active.
        final SbtPlayer player = getPlayerLocalOrRemote();
        player.prepare(source);
        player.setPlayWhenReady(startAutomatically);
    }

    private SbtPlayer getPlayerLocalOrRemote() {
        return playerRemote.isConnected() ? playerRemote : playerLocal;
    }

    // TODO: this logic should not be in the player
    private boolean ensureAdvertisementUseAudio() {
        // Prerolls are skipped in the background. Returns true only for audio or video prerolls,
        // which take over the sound. A full visual ad alone is shown but returns false, so the
        // stream still starts.
        LangUtils.assertion(mStation != null, "Station can't be null at this moment");
        if (App.ctx().isBackground()) {
            Log.i(TAG, "skip preroll due to background");
            return false;
        }

        final Underwriting prerollUnderwriting = UnderwritingManager.getNextPrerollUnderwriting(mStation);
        if ((prerollUnderwriting != null) && UnderwritingManager.isNeedToReplayUnderwriting(mStation)) {
            final boolean hasStaticAudioPreroll = prerollUnderwriting.hasAudioPreroll();
            final boolean hasVideoPreroll = prerollUnderwriting.hasVideoPreroll();
            final boolean hasFullVisualAd = prerollUnderwriting.hasFullVisualAd();
            final boolean isAdUseAudioDataForPreroll = hasStaticAudioPreroll || hasFullVisualAd || hasVideoPreroll;

            if (isAdUseAudioDataForPreroll) {
                mPreroll.showPreroll(mStation, prerollUnderwriting);
            }

            return hasStaticAudioPreroll || hasVideoPreroll;
        } else {
            return false;
        }
    }

    class LiveSpeedListener implements SbtPlayer.OnLowPlayingSpeedListener {

        @Override
        public void onLowPlayingSpeed() {
            LogUtils.i(TAG, "onLowPlayingSpeed");
            final int currentBitrate = getStream().getBitrate();
            final List<Stream> streams = getStation().getStreams();
            Stream nextBest = null;

            for (Stream next : streams) {
                if (next.getBitrate() < currentBitrate && Codec.MP3 == next.getCodec()) {
                    if (nextBest == null || nextBest.getBitrate() < next.getBitrate()) {
                        nextBest = next;
                    }
                }
            }

        }

    }

    /**
     * The callback will be called at most once per second with current metrics of the player
     */
    class TimelineScanner implements Runnable {

        /**
         * Public so PlayerImpl edits it directly and then calls ensureWorkingState.
         */
        public final Collection<OnTimelineChangeListener> listeners = new ArrayList<>();
        private final Handler mUi = new Handler(Looper.getMainLooper());
        private final long mRefreshInterval = TimeUtils.seconds(1);
        private boolean mStarted = false;
        /**
         * Start at -1 so the first run reports position and duration as changed.
         */
        private long mPosition = -1;
        private long mDuration = -1;
        private long mAvailablePos = 1;

        @Override
        public void run() {
            // Polls the player on the main looper and notifies only when a value changed; each
            // flag tells listeners which one. It always schedules itself again.
            final long position = getPosition();
            final long duration = getDuration();
            final long bufferedPosition = getBufferDuration();
            final boolean posChanged = position != mPosition;
            final boolean durationChanged = duration != mDuration;
            final boolean availablePosChanged = bufferedPosition != mAvailablePos;

            if (posChanged) {
                mPosition = position;
            }
            if (durationChanged) {
                mDuration = duration;
            }
            if (availablePosChanged) {
                mAvailablePos = bufferedPosition;
            }
            if (posChanged || durationChanged || availablePosChanged) {
                for (OnTimelineChangeListener listener : listeners) {
                    listener.onTimelineChange(position, posChanged, duration, durationChanged, bufferedPosition, availablePosChanged);
                }
            }

            scheduleNextRun();
        }

        public void stop() {
            // mStarted makes start and stop idempotent, so repeated calls never queue a second
            // run; stop removes the pending post.
            if (!mStarted) {
                return;
            }
            mStarted = false;
            mUi.removeCallbacks(this);
        }

        public void start() {
            if (mStarted) {
                return;
            }
            mStarted = true;
            // The first report comes one refresh interval after starting, not immediately.
            scheduleNextRun();
        }

        private void scheduleNextRun() {
            mUi.postDelayed(this, mRefreshInterval);
        }

        public void ensureWorkingState() {
            if (listeners.isEmpty()) {
                stop();
            } else {
                start();
            }
        }
    }

    private static String getLogoForChromeCast(Station station) {
        // Picks the first non-empty value among the station's cast logo, the primary station's
        // cast logo and its large logo, otherwise an empty string.
        return com.annimon.stream.Stream.of(
                station.getLogoChromecastUrl(),
                App.ctx().model().getPrimaryStation().getLogoChromecastUrl(),
                App.ctx().model().getPrimaryStation().getFullLargeLogoUrl()
        )
                .filter(LangUtils::isNotEmpty)
                .findFirst()
                .orElse("");
    }

    private String logoForChromecast() {
        return getLogoForChromeCast(mStation);
    }

    @Override
    public void addIcyMetadataListener(IcyReader.OnMetadataListener listener) {
        icyMetadataListeners.add(listener);
    }

    @Override
    public void removeIcyMetadataListener(IcyReader.OnMetadataListener listener) {
        icyMetadataListeners.remove(listener);
    }

    private void onRemoteConnected() {
        // Remote events reach the same callbacks only while connected. With an idle local player
        // nothing is handed over. Otherwise the remote player takes the local source and its
        // play-when-ready, and the local player is only paused.
        playerRemote.addPlayerListener(mCallbacks);

        if (playerLocal.getPlaybackState() == SbtPlayer.PlaybackState.STATE_IDLE) {
            return;
        }

        // hand the local playback over to the remote player
        playerRemote.prepare(playerLocal.getMediaSource());
        playerRemote.setPlayWhenReady(playerLocal.isPlayWhenReady());
        playerLocal.setPlayWhenReady(false);
    }

    private void onRemoteDisconnected(int reason) {
        // Removes the notification and remote listeners. If the remote player was playing, its
        // source resumes locally, and listeners are told the current mode again.
        App.ctx().notification().cancel();
        playerRemote.removePlayerListener(mCallbacks);

        if (playerRemote.isPlayWhenReady()) {
            playerLocal.prepare(playerRemote.getMediaSource());
            playerLocal.setPlayWhenReady(true);
        }

        if (mOnDemandMode) {
            mCallbacks.onSwitchToOnDemand(mSegment);
        } else {
            mCallbacks.onSwitchToLive(mStation);
        }
    }

    private void ensureServiceIsRunningForeground() {
        try {
            // A failure to start the foreground service is reported and swallowed, so playback
            // setup continues.
            ForegroundService.startForeground(App.ctx());
        } catch (Exception e) {
            GoogleServices.reportCrash(e);
        }
    }

    public static boolean isStarted(SbtPlayer player) {
        // Any state other than STATE_IDLE counts as started, even while not playing.
        return player.getPlaybackState() != SbtPlayer.PlaybackState.STATE_IDLE;
    }

    public static boolean isPaused(SbtPlayer player) {
        // Paused means ready but not set to play when ready; playing means ready and set to play.
        return player.getPlaybackState() == SbtPlayer.PlaybackState.STATE_READY && !player.isPlayWhenReady();
    }

    public static boolean isPlaying(SbtPlayer player) {
        return player.getPlaybackState() == SbtPlayer.PlaybackState.STATE_READY && player.isPlayWhenReady();
    }

    // todo: move to converter
    private static SbtMediaSourceList createPlaylist(List<Segment> segments, String parentCollectionArtworkUrl) {
        // One source per segment, in the same order, which keeps playlist indexes aligned with
        // mSegments.
        return SbtMediaSourceList.of(
                com.annimon.stream.Stream.of(segments)
                .map(s -> createOnDemandMediaSource(s, parentCollectionArtworkUrl))
                .toList()
        );
    }

    // todo: move to converter
    private static String getImageUrl(Segment segment, String parentCollectionArtworkUrl) {
        return LangUtils.isNotEmpty(segment.getImageUrl()) ? segment.getImageUrl() : parentCollectionArtworkUrl;
    }

    private static String getOnDemandMediaUrl(Segment segment) {
        // Video wins when a segment has both URLs, and the result is null when it has neither.
        return isVideo(segment)
                ? segment.getVideoUrl()
                : isAudio(segment) ? segment.getAudioUrl() : null;
    }

    private static boolean isAudio(Segment segment) {
        return LangUtils.isNotEmpty(segment.getAudioUrl());
    }

    private static boolean isVideo(Segment segment) {
        return LangUtils.isNotEmpty(segment.getVideoUrl());
    }

    /**
     * Unlike live sources, on-demand sources get no URL preparator, and their type follows
     * isVideo.
     */
    private static SbtMediaSource createOnDemandMediaSource(final Segment segment, final String parentCollectionArtworkUrl) {
        final Uri uri = Uri.parse(getOnDemandMediaUrl(segment));
        final SbtMediaSource.ContentType type = isVideo(segment)
                ? SbtMediaSource.ContentType.VIDEO : SbtMediaSource.ContentType.ON_DEMAND;
        final SbtMediaInfo info = new SbtMediaInfo()
                .title(segment.getTitle())
                .subtitle(segment.formatAuthors())
                .imageUrl(getImageUrl(segment, parentCollectionArtworkUrl));

        return new SbtMediaSource(uri, type, info);
    }

}
