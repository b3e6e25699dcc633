/*
 * Acts as a player view that mirrors playback onto the home-screen widget and the media session.
 * Play, pause and resume funnel into update, which merges non-null title, text and playing flag
 * into stored fields and manages cached artwork. It then pushes title and art to
 * MediaSessionHelper and rebuilds the widget. Stop replaces the widget with its placeholder. Image
 * loads finish asynchronously and write back into the same fields, so a callback can refresh the
 * session and widget after update has returned.
 */
package com.calravel.pra.player;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.google.common.base.Strings;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.calravel.App;
import com.calravel.R;
import com.calravel.activity.InitialActivity;
import com.calravel.commons.android.app.Ctx;
import com.calravel.commons.lang.LangUtils;
import com.calravel.component.PlayerWidgetProvider;
import com.calravel.pra.player.service.MediaSessionHelper;
import com.calravel.rbm.data.Program;
import com.calravel.rbm.data.Segment;
import com.calravel.rbm.data.Station;
import com.calravel.utils.Resizer;

public class NotificationHelper implements Player.View {
    private static final String TAG = NotificationHelper.class.getSimpleName();

    public static final String CHANNEL_ID_MEDIA = "media_service";

    private static final int NOTIFICATION_ID = 1;

    private final Context mContext;
    private final Player.Presenter mPresenter;

    /**
     * Last title, text, playing flag and image url. These are shared by update, updateWidget and
     * the image-load callbacks; they start empty and not playing.
     */
    String mTitle = "";
    String mText = "";
    Boolean mIsPlaying = false;
    String mImageUrl = "";

    private final com.calravel.utils.BroadcastCommunicator mCommunicator;
    /**
     * Last loaded artwork. When null, the session gets the default art and the widget keeps its
     * current image.
     */
    Bitmap mCachedImageBitmap;
    /**
     * App icon decoded once and shared by all instances for the life of the process.
     */
    private static Bitmap defaultArtImage;

    public NotificationHelper(Context context) {
        this.mContext = context;
        this.mPresenter = new PlayerControlPresenter(this);
        // The communicator wraps this view's own presenter and is registered at once; it supplies
        // the play/pause and stop PendingIntents that the widget buttons use.
        mCommunicator = new com.calravel.utils.BroadcastCommunicator(context, mPresenter);
        mCommunicator.register();
    }


    @Override
    public void goPlay() {
        // In live mode only the playing flag changes, because nulls keep the stored texts and art.
        // On demand, the title is "News" or "On Demand" and the text and art come from the
        // segment. A segment with no image maps to "", which clears the cached art.
        if (App.getAudioService().isLiveMode()) {
            update(null, null, null, true);
        } else {
            final Segment segment = App.getAudioService().getSegment();

            String title = segment.isNewsFeed() ? "News" : "On Demand";
            String text = Strings.nullToEmpty(segment.getTitle());
            String icon = Strings.nullToEmpty(segment.getImageUrl());

            update(title, text, icon, true);
        }
    }

    @Override
    public void showPassedTime(long passedTime) {

    }

    @Override
    public void showRemainingTime(long remainingTime) {

    }

    @Override
    public void goPause() {
        // Pause keeps the title, text and art and only turns the flag off, e.g. update(null, null,
        // null, false).
        update(null, null, null, false);
    }

    @Override
    public void goStop() {
        // Stop only resets the widget; the media session is not touched here.
        cancel();
    }

    @Override
    public void showDisabledPause() {

    }

    @Override
    public void goResume() {
        update(null, null, null, true);
    }

    @Override
    public void goLive(Station station) {

    }

    @Override
    public void goOnDemand(Segment segment) {

    }

    @Override
    public void setSeekAvailablePos(long value) {

    }

    @Override
    public void setSeekCurrentPos(long value) {

    }

    @Override
    public void setSeekMaxPos(long value) {

    }

    @Override
    public void setSeekFrwdButtonEnabled(boolean value) {

    }

    @Override
    public void setSeekBkwdButtonEnabled(boolean value) {

    }

    @Override
    public void setBufferProgress(boolean isBufferProgress) {

    }

    public Player.Presenter getPresenter() {
        return mPresenter;
    }

    /**
     * Null arguments keep the stored values; an empty image url clears the art. Session and widget
     * are pushed on every call, using whatever bitmap is cached at that moment.
     */
    public void update(String title, String text, final String imageUrl, Boolean isPlaying) {
        if (title != null) {
            mTitle = title;
        }
        if (text != null) {
            mText = text;
        }
        if (isPlaying != null) {
            mIsPlaying = isPlaying;
        }

        Log.d(TAG, "imageUrl = " + imageUrl);
        // An empty url clears the cached art; a new url starts an async load that updates the
        // media session and the widget again when done; the same url keeps the current bitmap.
        if (imageUrl != null) {
            if (imageUrl.isEmpty()) {
                mCachedImageBitmap = null;
            } else if (!LangUtils.equals(imageUrl, mImageUrl)) {
                String resizedImageUrl = resize(imageUrl);
                ImageLoader.getInstance().loadImage(resizedImageUrl, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        mCachedImageBitmap = loadedImage;
                        updateMediaSession(getMediaTitle(), mText, imageUrl, mCachedImageBitmap);
                        updateWidget(mTitle, mText, imageUrl, mIsPlaying);
                    }
                });
            }
            //else keep current image
            mImageUrl = imageUrl;
        }

        // On demand, the session shows the segment's program title instead of the stored title
        // when the program exists. getMediaTitle applies the same rule later inside the image
        // callback.
        String mediaTitle = mTitle;
        if (App.getAudioService().isOnDemandMode()) {
            Segment segment = App.getAudioService().getSegment();
            Program program = segment.getProgram();
            if (program != null){
                mediaTitle = program.getTitle();
            }
        }
        // The session gets the url argument, which may be null, together with the currently cached
        // bitmap.
        updateMediaSession(mediaTitle, mText, imageUrl, mCachedImageBitmap);

        // The widget gets the stored url. Since it was just set, updateWidget's url check matches
        // and the cached bitmap is used; a load started above refreshes it when done.
        updateWidget(mTitle, mText, mImageUrl, mIsPlaying);
    }

    /**
     * Read at callback time, so the title follows the mode when the image arrives, not when it was
     * requested.
     */
    private String getMediaTitle() {
        if (App.getAudioService().isOnDemandMode()) {
            Program program = App.getAudioService().getSegment().getProgram();
            if (program != null) {
                return program.getTitle();
            }
        }
        return mTitle;
    }

    /**
     * Live mode reports a duration of -1, while on demand uses the player's duration. A null
     * bitmap is replaced by the app icon so the session always gets artwork.
     */
    static void updateMediaSession(CharSequence title, CharSequence subtitle, String imageUrl, Bitmap bitmap) {

        // -1 marks an unknown duration (live stream)
        long duration = -1L;
        final Player player = App.getAudioService();

        if (!player.isLiveMode()){
            duration = player.getDuration();
        }

        if (bitmap == null)
            bitmap = getDefaultArtImage();

        MediaSessionHelper.updateMediaSessionIfNeeded(title, subtitle,duration, imageUrl, bitmap);
    }

    public void cancel() {
        clearWidgets();
    }

    /**
     * Launcher intent for InitialActivity in a new task, with request code 0, updated in place and
     * immutable.
     */
    private PendingIntent createAppOpenIntent() {
        Intent intent = new Intent(mContext, InitialActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return PendingIntent.getActivity(mContext, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * The icon is decoded only on the first call; later calls return the cached bitmap.
     */
    private static Bitmap getDefaultArtImage() {
        final int iconId = getAppIconId();
        if (defaultArtImage == null) {
            defaultArtImage = BitmapFactory.decodeResource(Ctx.res(), iconId);
        }
        return defaultArtImage;
    }

    /**
     * Rebuilds the whole widget and pushes it. If the url matches the stored one (ignoring case),
     * the cached bitmap is used. Otherwise the views are pushed without the new art, and a load
     * then stores the url and bitmap and pushes the same views again with the image.
     */
    private void updateWidget(String title, String text, final String imageUrl, final boolean isPlaying) {
        final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(mContext);

        final RemoteViews views = new RemoteViews(mContext.getPackageName(), R.layout.app_widget_layout);

        final ComponentName thisWidget = new ComponentName(mContext, PlayerWidgetProvider.class);
        // add normal text
        views.setViewVisibility(R.id.infoView, View.VISIBLE);
        views.setViewVisibility(R.id.infoTextView, View.GONE);
        views.setTextViewText(R.id.title, Strings.nullToEmpty(title));
        views.setTextViewText(R.id.subtitleTextView, Strings.nullToEmpty(text));

        if (imageUrl != null) {
            String imageUrlResized = resize(imageUrl);
            if (mImageUrl != null && mImageUrl.equalsIgnoreCase(imageUrl)) {
                setBitmap(views, R.id.iconImageView, mCachedImageBitmap);
            } else {
                // The RemoteViews object is captured and pushed again on completion; a failed or
                // cancelled load leaves the widget without the new image.
                ImageLoader.getInstance().loadImage(imageUrlResized, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {

                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        mImageUrl = imageUrl;
                        mCachedImageBitmap = loadedImage;

                        setBitmap(views, R.id.iconImageView, mCachedImageBitmap);
                        appWidgetManager.updateAppWidget(thisWidget, views);
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {

                    }
                });
            }
        } else {
            // With no url at all, the launcher icon is shown.
            views.setImageViewResource(R.id.iconImageView, R.mipmap.ic_launcher);
        }
        // create intents for buttons
        views.setImageViewResource(R.id.stopImageView, R.drawable.ic_action_pause);

        // The flag is inverted because the icon names the action: a playing stream shows pause and
        // a stopped one shows play.
        views.setImageViewResource(R.id.playPause, getPlayPauseSmallIcon(!isPlaying));
        views.setOnClickPendingIntent(R.id.playPause, mCommunicator.createPlayPauseIntent());
        views.setOnClickPendingIntent(R.id.stopImageView, mCommunicator.createStopIntent());
        // attach an on-click listener to the icon
        Intent intent = new Intent(mContext, InitialActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // Request code 0, immutable; clearWidgets builds the same intent, so both get the same
        // PendingIntent.
        PendingIntent pi = PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.infoView, pi);
        views.setOnClickPendingIntent(R.id.iconImageView, pi);
        // done
        appWidgetManager.updateAppWidget(thisWidget, views);
    }

    /**
     * Hides the info view and shows the placeholder text with the album icon; only the placeholder
     * is clickable, and it opens the app through the same launcher PendingIntent as the widget.
     */
    private void clearWidgets() {
        final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(mContext);

        final RemoteViews views = new RemoteViews(mContext.getPackageName(), R.layout.app_widget_layout);

        final ComponentName thisWidget = new ComponentName(mContext, PlayerWidgetProvider.class);
        // hide the info view and show the placeholder text
        views.setViewVisibility(R.id.infoView, View.GONE);
        views.setViewVisibility(R.id.infoTextView, View.VISIBLE);

        views.setImageViewResource(R.id.iconImageView, R.drawable.album_icon);

        // attach an on-click listener to the placeholder text
        Intent intent = new Intent(mContext, InitialActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        PendingIntent pi = PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.infoTextView, pi);
        // done
        appWidgetManager.updateAppWidget(thisWidget, views);
    }

    /**
     * Every artwork url, for both session and widget loads, goes through the resizer at 250 by 250
     * with no justification.
     */
    private static String resize(String imageUrl) {
        return Resizer.getResizedImageUrl(250, 250, 100, Resizer.ImageJustify.NONE, imageUrl);
    }

    /**
     * A null bitmap leaves the view's current image as it is and only logs a warning.
     */
    static void setBitmap(RemoteViews views, int viewId, Bitmap bitmap) {
        if (bitmap != null) {
            views.setImageViewBitmap(viewId, bitmap);
        } else {
            Log.w(TAG, "attempting to set null to widget images");
        }
    }

    public static int getAppIconId() {
        return R.mipmap.ic_launcher;
    }

    /**
     * true gives the grey pause icon, false the grey play icon.
     */
    private static int getPlayPauseBigIcon(boolean isPlaying) {
        return isPlaying ? R.drawable.ic_action_pause_grey : R.drawable.ic_action_play_grey;
    }

    /**
     * true gives the play icon, false the pause icon; callers pass the negated playing flag.
     */
    private static int getPlayPauseSmallIcon(boolean isPlaying) {
        return isPlaying ? R.drawable.ic_action_play : R.drawable.ic_action_pause;
    }
}
