/*
 * A bottom player bar built on FrameLayout: a collapsed strip lives inside this view, and a
 * separately inflated expanded panel is added to this view's parent on first attach and slid in
 * and out by translate animations. User input from buttons, a long press and the seek bar goes to
 * a Player.Presenter or straight to App's audio service. The presenter drives the view back
 * through the Player.View callbacks (goStart, goPlay, goPause, goStop, goLive, goOnDemand, seek
 * and time setters). Presenter start and stop follow window visibility. Times arrive in
 * milliseconds, are truncated to whole seconds for the seek bar and are rendered by
 * ChainFormatter.
 */
package com.calravel.component;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.IntDef;
import androidx.annotation.Nullable;
import androidx.mediarouter.app.MediaRouteButton;

import com.google.android.gms.cast.framework.CastButtonFactory;
import com.calravel.App;
import com.calravel.R;
import com.calravel.commons.android.util.Ui;
import com.calravel.pra.player.Player;
import com.calravel.pra.player.PlayerControlPresenter;
import com.calravel.pra.player.cast.CastHelper;
import com.calravel.rbm.data.Segment;
import com.calravel.rbm.data.Station;
import com.calravel.rbm.data.Stations;

import java.lang.annotation.Retention;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static com.calravel.commons.android.app.Res.bool;
import static com.calravel.commons.android.util.Ui.find;
import static com.calravel.commons.android.util.Ui.getMutableDrawable;
import static com.calravel.commons.android.util.Ui.isVisible;
import static com.calravel.commons.android.util.Ui.setDisplaying;
import static com.calravel.commons.android.util.Ui.setTint;
import static com.calravel.commons.lang.MathUtils.signum;
import static java.lang.annotation.RetentionPolicy.SOURCE;

public class PlayerControl extends FrameLayout implements Player.View, View.OnClickListener, View.OnLongClickListener, GestureDetector.OnGestureListener, Animation.AnimationListener {

    private static final String TAG = PlayerControl.class.getSimpleName();

    /**
     * When true, updatePanelVisibility keeps the bar shown regardless of station or player state;
     * set through forceOnDemandVisibility and cleared by the cancel button.
     */
    private boolean mForceOnDemandVisibility;

    /**
     * Source-only int enum for setSeekProgressEnable; the three values differ in whether the bar
     * is enabled and whether it accepts drags.
     */
    @Retention(SOURCE)
    @IntDef({SEEK_BAR_STATE_DISABLED, SEEK_BAR_STATE_PAUSED, SEEK_BAR_STATE_ENABLED})
    private @interface SeekBarState {
    }

    private final static int SEEK_BAR_STATE_DISABLED = 0;
    private final static int SEEK_BAR_STATE_PAUSED = 1;
    private final static int SEEK_BAR_STATE_ENABLED = 2;
    /**
     * Each of these is non-null only while its animation is running; onAnimationEnd matches by
     * identity and clears it, and collapse uses mCollapse to refuse a second start.
     */
    private Animation mExpand;
    private Animation mCollapse;

    /**
     * mExpandableView is not a child of this view; it becomes a sibling under the same parent in
     * onAttachedToWindow.
     */
    private final View mExpandableView, mPlayerSeekBarPanel, mPlayerControlsPanel, mOnDemandExtraPanelView,
            mPlayPauseMainBtnContainer, mSwitchToLiveCompressedButton;

    private final ImageButton mSwitchToLiveStreamButton, mExpandButton, mPlayButton, mStopButton, mPrevButton, mNextButton,
            mPlayPauseMainButton;
    private final TextView mProgressRightTextView, mProgressLeftTextView;
    private final SeekBar mProgressSeekBar;
    final HoloCircularProgressBar mBufferProgress;
    final HoloCircularProgressBar mBufferProgressMain;
    final Player.Presenter mPresenter;

    public PlayerControl(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The collapsed layout is inflated directly into this FrameLayout, so the Ui.find(this,
        // ...) lookups below resolve against it.
        inflate(context, R.layout.player__panel_collapsed, this);

        // Inflated with no root, so it stays detached until onAttachedToWindow places it; every
        // expanded-panel lookup must search mExpandableView, not this.
        mExpandableView = inflate(context, R.layout.player__panel_expanded, null);
        find(mExpandableView, R.id.expanded_panel_header).setOnClickListener(this);

        //top part - switcher and progress bar
        mSwitchToLiveStreamButton = find(mExpandableView, R.id.switchToLive);
        mSwitchToLiveStreamButton.setOnClickListener(this);
        setTint(mSwitchToLiveStreamButton, R.color.return_to_live_text_color);

        mPlayerSeekBarPanel = find(mExpandableView, R.id.progress_control);
        // The seek-bar panel is shown only if the displayProgressBar resource flag allows it;
        // displaySeekBarPanel re-applies the same flag later.
        setDisplaying(mPlayerSeekBarPanel, bool(R.bool.displayProgressBar));

        mProgressLeftTextView = find(mExpandableView, R.id.progress_text_left);
        mProgressRightTextView = find(mExpandableView, R.id.progress_text_right);

        //progress bar
        mProgressSeekBar = find(mExpandableView, R.id.progress);
        mProgressSeekBar.setOnSeekBarChangeListener(onProgressSeekBarChanged);

        mPlayerControlsPanel = find(mExpandableView, R.id.bottomPlayerView);

        mBufferProgress = find(mExpandableView, R.id.bufferProgress);

        //controls media buttons
        mPlayButton = find(mExpandableView, R.id.play_pause);
        mStopButton = find(mExpandableView, R.id.stop);
        mNextButton = find(mExpandableView, R.id.next);
        mPrevButton = find(mExpandableView, R.id.prev);

        mPlayButton.setOnClickListener(this);
        mStopButton.setOnClickListener(this);
        mNextButton.setOnClickListener(this);
        mPrevButton.setOnClickListener(this);

        setPlayerControlsTints();

        // All four transport buttons start enabled with their normal tint; goStop later disables
        // stop, previous and next.
        setPlayerButtonEnabled(mPlayButton, true);
        setPlayerButtonEnabled(mNextButton, true);
        setPlayerButtonEnabled(mPrevButton, true);
        setPlayerButtonEnabled(mStopButton, true);

        //compressed part
        mPlayPauseMainBtnContainer = Ui.find(this, R.id.playMainButtonView);

        //compressed state - pause /play media buttons
        mPlayPauseMainButton = Ui.find(this, R.id.play_pause_main);
        mPlayPauseMainButton.setOnClickListener(this);
        mPlayPauseMainButton.setOnLongClickListener(this);

        mBufferProgressMain = Ui.find(this, R.id.bufferProgressMain);
        mExpandButton = Ui.find(this, R.id.expandButton);
        mExpandButton.setOnClickListener(this);
        mSwitchToLiveCompressedButton = findViewById(R.id.switchToLiveCompressed);
        mSwitchToLiveCompressedButton.setOnClickListener(this);

        //on demand play panel
        mOnDemandExtraPanelView = findViewById(R.id.onDemandExtraPanel);
        final TextView onDemandSegmentName = find(mOnDemandExtraPanelView, R.id.ondemand_info_title);
        // The on-demand title is hidden if its layout text is empty; this is checked once here,
        // not when the text changes.
        setDisplaying(onDemandSegmentName, !onDemandSegmentName.getText().toString().isEmpty());

        final ImageButton onDemandPlay = find(this, R.id.play_on_demand);
        onDemandPlay.setOnClickListener(this);
        setTint(onDemandPlay, R.color.compressed_play_pause_button_color);

        final View onDemandCancel = findViewById(R.id.cancelButton);
        onDemandCancel.setOnClickListener(this);

        //cast button visibility
        boolean castButtonEnabled = CastHelper.isEnabled();
        View mediaRouteButton = find(mExpandableView, R.id.media_route_button);
        // The cast route button is hidden unless casting is enabled; it is wired to the cast
        // framework later, in onWindowVisibilityChanged.
        setDisplaying(mediaRouteButton, castButtonEnabled);

        // The presenter is created last, after every view field has been assigned.
        mPresenter = new PlayerControlPresenter(this);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A null parent means this is the first attach; re-adding a view that already has a parent
        // would fail in addView. The parent is cast to ViewGroup, so this view must sit inside
        // one.
        if (mExpandableView.getParent() == null) {
            ViewGroup parentView = (ViewGroup) getParent();
            parentView.addView(mExpandableView, createLayoutParams(parentView));
        }
    }

    /**
     * Slides the panel up from a distance equal to its own height to its resting place over 600
     * ms; if the panel has not been laid out yet its height is 0 and nothing visibly moves.
     * fillAfter keeps the end position applied.
     */
    public void expand() {
        mExpandableView.setVisibility(View.VISIBLE);

        mExpand = new TranslateAnimation(0, 0, mExpandableView.getHeight(), 0);
        mExpand.setDuration(600);
        mExpand.setFillAfter(true);
        mExpand.setAnimationListener(this);
        mExpandableView.startAnimation(mExpand);
    }

    /**
     * Animated collapse slides the panel down by its height and hides it in onAnimationEnd. It is
     * ignored if the panel is already hidden or a collapse is in progress. The non-animated path
     * cancels any running collapse and hides the panel at once.
     */
    public void collapse(boolean animated) {
        if (animated) {
            if (!isVisible(mExpandableView) || mCollapse != null) {
                return;
            }
            mCollapse = new TranslateAnimation(0, 0, 0, mExpandableView.getHeight());
            mCollapse.setDuration(600);
            mCollapse.setAnimationListener(this);
            mExpandableView.startAnimation(mCollapse);
        } else {
            if (mCollapse != null) {
                mCollapse.cancel();
            }
            mExpandableView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);

        // GONE stops the presenter and VISIBLE starts it, so presenter work is tied to the window
        // being on screen; INVISIBLE changes nothing.
        switch (visibility) {
            case View.GONE:
                mPresenter.onViewLifecycleStop();
                break;
            case View.INVISIBLE:
                break;
            case View.VISIBLE:
                mPresenter.onViewLifecycleStart();
                // The route button is set up again on every return to VISIBLE, using the
                // application context so it does not hold the window's context.
                if (CastHelper.isEnabled()) {
                    MediaRouteButton mediaRouteButton = find(mExpandableView, R.id.media_route_button);
                    CastButtonFactory.setUpMediaRouteButton(getContext().getApplicationContext(), mediaRouteButton);
                }
                break;
            default:
                Log.wtf(TAG, "unknown visibility flag");
                break;
        }
    }

    /**
     * Shows the bar if the audio service is started or the station passes isStationCanBeShown; the
     * playback controls inside are shown only when the station has a stream. A forced on-demand
     * state skips all of these checks.
     */
    public void updatePanelVisibility(final Station station) {
        if (mForceOnDemandVisibility) {
            setDisplaying(this, true);
            return;
        }

        final boolean canBeShown = isPlayerCanBeShown(station);
        setDisplaying(this, canBeShown);
        if (canBeShown) {
            displayPlayerControls(Stations.hasStream(station));
        }
    }

    /**
     * Turning the force off leaves the bar's current visibility as it is; the cancel handler
     * follows it with a presenter refresh to recompute it.
     */
    public void forceOnDemandVisibility(boolean enforce) {
        mForceOnDemandVisibility = enforce;
        if (enforce) {
            setDisplaying(this, true);
        }
    }

    /**
     * While starting, the pause icon is shown but disabled, and the indeterminate spinner replaces
     * buffer progress until goPlay hides it.
     */
    @Override
    public void goStart() {
        setPlayPauseButtonPlaying(true);
        setPlayPauseButtonEnabled(false);
        showIndeterminateLoading(true);
    }

    @Override
    public void goPlay() {
        setStopButtonEnabled(true);
        setPlayPauseButtonPlaying(true);
        setPlayPauseButtonEnabled(true);
        setSeekProgressEnable(SEEK_BAR_STATE_ENABLED);

        //live
        if (App.getAudioService().isLiveMode()) {
            setBufferProgress(true);
            mProgressRightTextView.setText(getContext().getString(R.string.player_control_live));
        } else {
            displayCollapsedSwitchToLive(false);
        }
        showIndeterminateLoading(false);
    }

    @Override
    public void goPause() {
        setStopButtonEnabled(true);
        setPlayPauseButtonPlaying(false);
        setPlayPauseButtonEnabled(true);
        // Paused keeps the seek bar enabled but blocks drags, via DummyOnTouch in
        // setSeekProgressEnable.
        setSeekProgressEnable(SEEK_BAR_STATE_PAUSED);
        if (App.getAudioService().isOnDemandMode()) {
            displayCollapsedSwitchToLive(true);
        }
    }

    @Override
    public void goResume() {
        //similar to "goPlay()" method
        goPlay();
    }

    @Override
    public void goStop() {
        // The decreasing buffer animation depends on a resource flag; it runs on a background
        // thread while the rest of this method resets the controls.
        if (bool(R.bool.showBufferProgressBarDecreasing)) {
            showBufferProgressAnimated(true);
        }
        setSeekFrwdButtonEnabled(false);
        setSeekBkwdButtonEnabled(false);
        setStopButtonEnabled(false);
        setPlayPauseButtonPlaying(false);
        setPlayPauseButtonEnabled(true);
        setSeekProgressEnable(SEEK_BAR_STATE_DISABLED);
        mProgressRightTextView.setText("");
        mProgressSeekBar.setProgress(0);
        setBufferProgress(false);

        // Live mode re-evaluates panel visibility against the current station and zeroes the seek
        // range. On-demand mode keeps the range but offers switch-to-live in the collapsed bar.
        if (App.getAudioService().isLiveMode()) {
            final Station station = App.getAudioService().getStation();
            if (station != null) {
                updatePanelVisibility(station);
            }
            mProgressSeekBar.setSecondaryProgress(0);
            mProgressSeekBar.setMax(0);
        } else {
            displayCollapsedSwitchToLive(true);
            mProgressLeftTextView.setText("");
        }
    }

    @Override
    public void goLive(Station station) {
        updatePanelVisibility(station);
        // The maximum is the service's duration truncated to whole seconds by ms2s.
        setProgressMax(App.getAudioService().getDuration());
        displayCollapsedSwitchToLive(false);
        setDisplaying(mSwitchToLiveStreamButton, false);
        // INVISIBLE rather than GONE keeps the left label's layout space, so the seek bar does not
        // shift when on-demand shows it again.
        mProgressLeftTextView.setVisibility(INVISIBLE);
    }

    @Override
    public void goOnDemand(Segment segment) {
        // On-demand playback always shows the bar and its controls, without the station checks in
        // updatePanelVisibility.
        setDisplaying(this, true);
        displayPlayerControls(true);
        setProgressMax(App.getAudioService().getDuration());
        displayCollapsedSwitchToLive(true);
        setDisplaying(mPlayPauseMainBtnContainer, true);
        setDisplaying(mSwitchToLiveStreamButton, true);
        mProgressLeftTextView.setVisibility(VISIBLE);

    }

    @Override
    public void setSeekCurrentPos(long currentPos) {
        mProgressSeekBar.setProgress(ms2s(currentPos));
    }

    @Override
    public void setSeekMaxPos(long maxPos) {
        // A maxPos of -1 leaves the previous maximum in place.
        if (maxPos != -1) {
            mProgressSeekBar.setMax(ms2s(maxPos));
        }
    }

    @Override
    public void setSeekAvailablePos(long availablePos) {
        // The secondary progress marks the furthest reachable point; onProgressChanged clamps the
        // thumb to it.
        mProgressSeekBar.setSecondaryProgress(ms2s(availablePos));
    }

    @Override
    public void setSeekBkwdButtonEnabled(boolean isEnabled) {
        setPlayerButtonEnabled(mPrevButton, isEnabled);
    }

    @Override
    public void setSeekFrwdButtonEnabled(boolean isEnabled) {
        setPlayerButtonEnabled(mNextButton, isEnabled);
    }

    /**
     * While showing, the progress is re-checked every 100 ms through mHandler as long as the
     * service is started but neither playing nor paused; once that condition fails, the next pass
     * hides both rings. For example, 45 percent maps to 0.45. At 100 percent or more both rings
     * fill to 1 and hide after 400 ms.
     */
    @Override
    public void setBufferProgress(boolean show) {
        if (show) {
            final float bufferedPercentage = App.getAudioService().getBufferedPercentage() / 100f;
            if (bufferedPercentage >= 1) {
                mBufferProgressMain.setProgress(1);
                mBufferProgress.setProgress(1);

                // The main ring becomes GONE but the expanded ring only INVISIBLE, so the expanded
                // layout keeps its space.
                mHandler.postDelayed(() -> {
                    mBufferProgressMain.setVisibility(View.GONE);
                    mBufferProgress.setVisibility(View.INVISIBLE);
                }, 400);
            } else {
                mBufferProgressMain.setVisibility(View.VISIBLE);
                mBufferProgress.setVisibility(View.VISIBLE);

                mBufferProgressMain.setProgress(bufferedPercentage);
                mBufferProgress.setProgress(bufferedPercentage);
                mHandler.postDelayed(() -> {
                    final com.calravel.pra.player.Player audioService = App.getAudioService();
                    setBufferProgress(audioService.isStarted() && !audioService.isPlaying() && !audioService.isPaused());
                }, 100);
            }
        } else {
            mBufferProgressMain.setProgress(0);
            mBufferProgress.setProgress(0);
            mBufferProgressMain.setVisibility(View.INVISIBLE);
            mBufferProgress.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void showRemainingTime(long leftTimeInMs) {
        // In live mode a gap of at most 5 s on either side of the live edge still reads as live.
        // For example, -12000 ms becomes -12 s, which formats as "-00:12".
        if (App.getAudioService().isLiveMode()) {
            final long absLeftTimeInMs = Math.abs(leftTimeInMs);
            if (absLeftTimeInMs <= 5000) {
                mProgressRightTextView.setText(getContext().getString(R.string.player_control_live));
            } else {
                mProgressRightTextView.setText(ChainFormatter.format(ms2s(leftTimeInMs)));
            }
        } else {
            mProgressRightTextView.setText(ChainFormatter.format(ms2s(leftTimeInMs)));
        }
    }

    @Override
    public void showPassedTime(long opassedTimeInMs) {
        mProgressLeftTextView.setText(ChainFormatter.format(ms2s(opassedTimeInMs)));
    }

    @Override
    public void showDisabledPause() {
        setPlayPauseButtonPlaying(true);
        setPlayPauseButtonEnabled(false);
    }

    /**
     * Clicks from both the collapsed strip and the expanded panel arrive here and are told apart
     * by view id. Playback actions go through the presenter, except on-demand play, which calls
     * the audio service directly.
     */
    @Override
    public void onClick(final View v) {
        final int id = v.getId();
        switch (id) {
            case R.id.expandButton:
                expand();
                break;
            case R.id.expanded_panel_header:
                collapse(true);
                break;
            case R.id.switchToLive:
                mPresenter.doSwitchToLive();
                break;
            case R.id.play_pause:
                mPresenter.doTogglePlayPause();
                break;
            case R.id.play_pause_main:
                mPresenter.doTogglePlayPause();
                break;
            case R.id.switchToLiveCompressed:
                mPresenter.doSwitchToLive();
                break;
            case R.id.next:
                mPresenter.doForward();
                break;
            case R.id.prev:
                mPresenter.doBackward();
                break;
            case R.id.stop:
                mPresenter.doStop();
                break;
            case R.id.play_on_demand:
                // Plays the segment and art stored by setTempAudioSegment, so that method must
                // have run first.
                App.getAudioService().playOnDemand(mTempAudioSegment, tempSegmentParentArt);
                mOnDemandExtraPanelView.setVisibility(GONE);
                break;
            case R.id.cancelButton:
                mOnDemandExtraPanelView.setVisibility(GONE);
                // Cancelling drops the forced visibility, then asks the presenter to redraw the
                // view for the real player state.
                forceOnDemandVisibility(false);
                ((PlayerControlPresenter) mPresenter).refreshViewState();
                break;
            default:
                Log.w(TAG, "onClick is undefined for id=" + id);
                break;
        }
    }

    /**
     * Returning true for a handled long press stops the normal click being delivered after it.
     */
    @Override
    public boolean onLongClick(final View v) {
        final int id = v.getId();
        switch (id) {
            // Long-pressing the collapsed play/pause button stops playback.
            case R.id.play_pause_main:
                mPresenter.doStop();
                return true;
            default:
                Log.w(TAG, "onLongClick is undefined for id=" + id);
                break;
        }
        return false;
    }

    /**
     * Bound to the progress seek bar in the constructor; progress is in whole seconds.
     */
    SeekBar.OnSeekBarChangeListener onProgressSeekBarChanged = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // The thumb can never pass the available position. For example, with secondary 120, a
            // drag to 150 snaps back to 120.
            if (seekBar.getProgress() > seekBar.getSecondaryProgress()) {
                seekBar.setProgress(seekBar.getSecondaryProgress());
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            //pause listening to timeline change - manual seek in progress
            mPresenter.listenToTimelineChange(false);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Seconds are converted back to milliseconds for the service, and timeline updates
            // resume after the seek is issued.
            App.getAudioService().seekTo(seekBar.getProgress() * 1000L);
            mPresenter.listenToTimelineChange(true);
        }
    };
    /**
     * The collapsed strip shows exactly one of switch-to-live or expand.
     */
    private void displayCollapsedSwitchToLive(boolean show) {
        // show switch to live for compressed player instead of the expand button
        Ui.setVisibility(mSwitchToLiveCompressedButton, show);
        Ui.setVisibility(mExpandButton, !show);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    /**
     * More than 10 units of positive vertical scroll distance collapses the panel with animation;
     * false is returned, so the touch is not consumed.
     */
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (distanceY > 10) {
            collapse(true);
        }
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Any positive vertical fling velocity collapses the panel with animation.
        if (velocityY > 0) {
            collapse(true);
        }
        return false;
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // The listener is detached so a finished animation object no longer calls back into this
        // view.
        animation.setAnimationListener(null);

        // Only the collapse hides the panel, and only after the slide finishes; clearing mCollapse
        // lets the next collapse start.
        if (animation == mCollapse) {
            mCollapse = null;
            mExpandableView.setVisibility(View.GONE);
        } else if (animation == mExpand) {
            mExpand = null;
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    /**
     * Toggles the collapsed play button, the expanded controls row and the seek panel together.
     */
    private void displayPlayerControls(final boolean display) {
        setDisplaying(mPlayPauseMainBtnContainer, display);
        setDisplaying(mPlayerControlsPanel, display);
        displaySeekBarPanel(display);
    }

    private void displaySeekBarPanel(boolean display) {
        final boolean dispSeekBarPanel = bool(R.bool.displayProgressBar);
        setDisplaying(mPlayerSeekBarPanel, dispSeekBarPanel && display);
    }

    private void setProgressMax(long durationMs) {
        mProgressSeekBar.setMax(ms2s(durationMs));
    }

    /**
     * DISABLED turns the bar off and swallows touches. PAUSED keeps it enabled but DummyOnTouch
     * swallows drags. ENABLED removes the touch listener so drags reach the SeekBar.
     */
    public void setSeekProgressEnable(@SeekBarState int state) {
        mProgressSeekBar.setEnabled(state != SEEK_BAR_STATE_DISABLED);
        mProgressSeekBar.setOnTouchListener(state == SEEK_BAR_STATE_ENABLED ? null : new DummyOnTouch());
    }

    /**
     * Integer division truncates toward zero, e.g. 1999 ms gives 1 and -1500 ms gives -1; the
     * result is narrowed to int.
     */
    private static int ms2s(long v) {
        return (int) (v / 1000);
    }

    public void setPlayPauseButtonEnabled(boolean isEnabled) {
        mPlayButton.setEnabled(isEnabled);
        mPlayPauseMainButton.setEnabled(isEnabled);
    }

    public void setStopButtonEnabled(boolean isEnabled) {
        setPlayerButtonEnabled(mStopButton, isEnabled);
    }

    /**
     * play=true shows the pause icon, i.e. the action the button will take. The drawable is
     * fetched twice, one per button, since the two buttons get different tints.
     */
    public void setPlayPauseButtonPlaying(boolean play) {
        int playPauseIconId = play ? R.drawable.ic_action_pause : R.drawable.ic_action_play;
        Drawable drawable = getMutableDrawable(getResources(), playPauseIconId);
        Drawable playPauseMainDrawable = getMutableDrawable(getResources(), playPauseIconId);

        mPlayButton.setImageDrawable(drawable);
        mPlayPauseMainButton.setImageDrawable(playPauseMainDrawable);

        setTint(mPlayButton, R.color.player_control_normal);
        setTint(mPlayPauseMainButton, R.color.compressed_play_pause_button_color);

        // The content description follows the icon, so accessibility reads out the action the
        // button will perform.
        String playBtnContentDescription = getContext().getString(
                play ? R.string.player_control_pause : R.string.player_control_play);
        mPlayButton.setContentDescription(playBtnContentDescription);
        mPlayPauseMainButton.setContentDescription(playBtnContentDescription);
    }

    /**
     * Stores what the on-demand play button will start and reveals the on-demand panel.
     */
    public void setTempAudioSegment(Segment segment, String segmentParentArt) {
        mTempAudioSegment = segment;
        tempSegmentParentArt = segmentParentArt;
        mOnDemandExtraPanelView.setVisibility(View.VISIBLE);
    }

    /**
     * Created on the thread that builds the view, so the buffer-polling runnables run on that
     * thread's looper.
     */
    private final Handler mHandler = new Handler();

    private Segment mTempAudioSegment;
    String tempSegmentParentArt;

    private void showIndeterminateLoading(boolean show) {
        View indeterminateLoadingPlayPause = findViewById(R.id.bufferProgressMainREPLACEMENT);
        Ui.setVisibility(indeterminateLoadingPlayPause, show);
    }

    /**
     * Steps both rings through 31 values, 35 ms apart, which takes about 1.1 s. Decreasing runs
     * 30/30 down to 0/30, i.e. 1.0 to 0.0; otherwise it runs 0.0 to 1.0. UI changes happen in the
     * AsyncTask callbacks on the main thread, and the rings are hidden at the end.
     */
    private void showBufferProgressAnimated(final boolean decreasing) {
        Log.d(TAG, "showBufferProgressAnimated() called with: reverse = [" + decreasing + "]");
        final AsyncTask<Void, Float, Void> asyncTask = new AsyncTask<Void, Float, Void>() {
            @Override
            protected void onPreExecute() {
                mBufferProgressMain.setVisibility(View.VISIBLE);
                mBufferProgress.setVisibility(View.VISIBLE);
            }

            @Override
            protected Void doInBackground(Void... params) {
                int i = decreasing ? 30 : 0;
                final int loopStep = decreasing ? -1 : 1;
                for (int l = 0; l <= 30; l++) {
                    try {
                        Thread.sleep(35);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    final float progress = i / 30f;
                    publishProgress(progress);
                    i += loopStep;
                }
                return null;
            }

            @Override
            protected void onProgressUpdate(Float... progress) {
                final float bufferProgress = progress[0];
                mBufferProgressMain.setProgress(bufferProgress);
                mBufferProgress.setProgress(bufferProgress);
            }

            @Override
            protected void onPostExecute(Void b) {
                mBufferProgressMain.setVisibility(View.GONE);
                mBufferProgress.setVisibility(View.INVISIBLE);
            }
        };

        // A fresh single-thread executor runs this task only; shutdown lets the queued task finish
        // and then releases the thread.
        ExecutorService exec = Executors.newSingleThreadExecutor();
        asyncTask.executeOnExecutor(exec);
        exec.shutdown();
    }

    /**
     * Switches the expanded transport buttons to the pressed tint on touch-down and back to normal
     * on touch-up. Returning false lets the button still handle the click.
     */
    private void setPlayerControlsTints() {
        View.OnTouchListener onTouchListener = (View v, MotionEvent e) -> {
            final ImageView view = (ImageView) v;
            switch (e.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    setTint(view, R.color.player_control_pressed);
                    break;
                case MotionEvent.ACTION_UP:
                    setTint(view, R.color.player_control_normal);
                    break;
            }
            return false;
        };

        mPlayButton.setOnTouchListener(onTouchListener);
        mStopButton.setOnTouchListener(onTouchListener);
        mNextButton.setOnTouchListener(onTouchListener);
        mPrevButton.setOnTouchListener(onTouchListener);
    }

    /**
     * A running player always keeps the bar visible; otherwise the station alone decides.
     */
    private static boolean isPlayerCanBeShown(final Station station) {
        return App.getAudioService().isStarted() || isStationCanBeShown(station);
    }

    /**
     * A null station is never shown. Authenticated live content requires a signed-in user, and the
     * station must have at least one stream or a schedule. For example, a signed-out user with an
     * authenticated station gets false even if it has streams.
     */
    public static boolean isStationCanBeShown(@Nullable Station station) {
        if (station == null) {
            return false;
        }
        boolean isAuthorized = App.ctx().model().isUserAuthorized();
        boolean isMyStream = station.isAuthenticatedLiveContent();
        boolean hasSchedule = Stations.hasSchedule(station);
        boolean hasStreams = !station.getStreams().isEmpty();
        return (isAuthorized || !isMyStream) && (hasStreams || hasSchedule);
    }

    /**
     * Full width and wrap-content height, anchored to the bottom for RelativeLayout and
     * FrameLayout parents; any other ViewGroup gets plain params without bottom placement.
     */
    private static ViewGroup.LayoutParams createLayoutParams(final ViewGroup parentView) {
        ViewGroup.LayoutParams lp;
        if (parentView instanceof RelativeLayout) {
            lp = new RelativeLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            ((RelativeLayout.LayoutParams) lp).addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        } else if (parentView instanceof FrameLayout) {
            lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        } else {
            lp = new ViewGroup.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        }
        return lp;
    }

    /**
     * Ranks in ascending order SEC, MIN, HOUR, DAY; each size is how many units roll over into the
     * next rank, and each separator follows that rank's digits.
     */
    public enum ChainFormatter {
        SEC(60, "%02d", ""),
        MIN(60, "%02d", ":"),
        HOUR(24, "%02d", ":"),
        DAY(1, "%dd", "\n");

        private final int mSize;
        private final String mFormat;
        private final String mSep;

        ChainFormatter(int i, String format, String sep) {
            mSize = i;
            mFormat = format;
            mSep = sep;
        }

        /**
         * Formats seconds with at least minutes and seconds, adds hours when non-zero, and puts
         * days on their own line. For example, 59 gives "00:59", 3725 gives "01:02:05" and 90000
         * gives "1d\n01:00:00".
         */
        public static String format(int durationInSeconds) {
            return DAY.chainFormat(durationInSeconds, MIN);
        }

        /**
         * Peels off one rank per loop, prepending value mod size, up to but not including this
         * rank. Ranks up to baseRank are always printed, even when zero. Whatever is left above
         * the last rank is printed in this rank's format, and the sign is re-applied at the front.
         */
        public String chainFormat(int value, ChainFormatter baseRank) {
            StringBuilder b = new StringBuilder("");
            int sign = signum(value);
            int maxRank = ordinal();
            int minRank = baseRank.ordinal();
            value = Math.abs(value);
            int rank = 0;
            // Stops when the value is used up and baseRank is reached, or at this rank, whichever
            // comes first; the remainder carries into the check below.
            while (value > 0 || rank <= minRank) {
                if (rank >= maxRank) {
                    break;
                }
                final ChainFormatter limit = ChainFormatter.values()[rank];
                int n = limit.mSize > 1 ? value % limit.mSize : value;

                b.insert(0, String.format(limit.mFormat + limit.mSep, n));
                value /= limit.mSize;
                rank += 1;
            }
            if (value > 0) {
                // The separator is skipped when nothing lower was printed, so a lone top rank has
                // no trailing separator.
                final String sep = (b.length() == 0) ? "" : mSep;
                b.insert(0, String.format(mFormat + sep, value));
            } else if (minRank >= maxRank) {
                b.insert(0, String.format(mFormat + mSep, value));
            }
            // The sign was taken before the absolute value, so negative input gets one leading
            // minus, e.g. -65 gives "-01:05".
            if (sign < 0) {
                b.insert(0, "-");
            }
            return b.toString();
        }
    }

    /**
     * Consumes every touch, so the view it is attached to never gets to handle it.
     */
    static class DummyOnTouch implements OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return true;
        }
    }

    /**
     * Keeps the enabled state and the tint in step, so disabled buttons look greyed out.
     */
    private static void setPlayerButtonEnabled(ImageView playerButton, boolean enabled) {
        playerButton.setEnabled(enabled);
        setTint(playerButton, enabled ? R.color.player_control_normal : R.color.player_control_disabled);
    }
}
