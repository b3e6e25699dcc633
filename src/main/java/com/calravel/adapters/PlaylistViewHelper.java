/*
 * Binds song metadata to the views of a playlist row, mainly the centered live-playlist item. A
 * caller inflates the row with createCenteredView, looks up its children once with createHolder,
 * then calls updateHolder for each SongInfo. updateHolder fills up to four text lines, loads the
 * cover through the shared ImageLoader, shows or hides the store buttons and sets the extra text.
 * The steps are public, so other screens can call updateTrackInfo, updateCover or updateStoreLinks
 * on their own views. Texts and store buttons whose source string is empty are hidden rather than
 * left blank.
 */
package com.calravel.adapters;

import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.calravel.R;
import com.calravel.commons.android.util.Ui;
import com.calravel.commons.lang.LangUtils;
import com.calravel.pra.nowplaying.service.SongInfo;

public class PlaylistViewHelper {
    /**
     * Built by the first getDisplayOptions call and then reused for every cover load.
     */
    private static DisplayImageOptions sDisplayOptions;

    /**
     * The default album art appears both when the song has no thumbnail URL and when loading
     * fails. Resetting the view before loading keeps a recycled row from showing the previous
     * song's cover while the new one arrives.
     */
    public static DisplayImageOptions getDisplayOptions() {
        if (sDisplayOptions == null) {
            sDisplayOptions = new DisplayImageOptions.Builder()
                    .showImageForEmptyUri(R.drawable.default_album_art)
                    .showImageOnFail(R.drawable.default_album_art)
                    .resetViewBeforeLoading(true)
                    .cacheOnDisk(true)
                    .cacheInMemory(true)
                    .build();
        }
        return sDisplayOptions;
    }

    /**
     * The row is inflated without being attached and is given the parent's current height, so one
     * item fills the visible list. The height is read at call time, so it only has a meaningful
     * value once the parent has been laid out.
     */
    public static View createCenteredView(ViewGroup parentView) {
        LayoutInflater inflater = LayoutInflater.from(parentView.getContext());
        View itemView = inflater.inflate(R.layout.item_live_centered_playlist, parentView, false);
        ViewGroup.LayoutParams params = itemView.getLayoutParams();
        if (params != null) {
            params.height = parentView.getHeight();
        }
        else if (parentView instanceof AbsListView) {
            itemView.setLayoutParams(new AbsListView.LayoutParams(-1, parentView.getHeight()));
        }
        else if (parentView instanceof RecyclerView) {
            itemView.setLayoutParams(new RecyclerView.LayoutParams(-1, parentView.getHeight()));
        }
        return itemView;
    }

    /**
     * Looks up each child once, so rebinding does not search the view tree again. Marking the four
     * lines selected is what lets marquee-ellipsized TextViews scroll.
     */
    public static Holder createHolder(View itemView) {
        Holder holder = new Holder();
        holder.text1 = (TextView) Ui.findView(itemView, R.id.text1);
        holder.text2 = (TextView) Ui.findView(itemView, R.id.text2);
        holder.text3 = (TextView) Ui.findView(itemView, R.id.text3);
        holder.text4 = (TextView) Ui.findView(itemView, R.id.text4);

        holder.text1.setSelected(true);
        holder.text2.setSelected(true);
        holder.text3.setSelected(true);
        holder.text4.setSelected(true);


        holder.iconImageView = (ImageView) Ui.findView(itemView, R.id.iconImageView);

        holder.itunesTextView = (TextView) Ui.findView(itemView, R.id.itunesTextView);
        holder.amazonTextView = (TextView) Ui.findView(itemView, R.id.amazonTextView);
        holder.arkivTextView = (TextView) Ui.findView(itemView, R.id.arkivTextView);

        holder.additionalTextView = (TextView) Ui.findView(itemView, R.id.additional_text);

        return holder;
    }

    /**
     * Passes false, so parts on the same line are joined with a comma.
     */
    public static void updateHolder(Holder holder, SongInfo songInfo) {
        updateTrackInfo(
            holder.text1,
            holder.text2,
            holder.text3,
            holder.text4,
            songInfo,
            false
        );

        updateCover(holder.iconImageView, songInfo);

        updateStoreLinks(holder.itunesTextView, holder.amazonTextView, holder.arkivTextView, songInfo);

        updateAdditionalText(holder.additionalTextView);
    }

    /**
     * The text comes from a string resource rather than from the song, so it is the same for every
     * row, and an empty resource hides the view. LinkMovementMethod makes the links in the parsed
     * HTML clickable.
     */
    private static void updateAdditionalText(TextView additionalTextView) {
        String text = additionalTextView.getResources().getString(R.string.centeredPlaylist_additionalText);
        if (LangUtils.isNotEmpty(text)) {
            additionalTextView.setVisibility(View.VISIBLE);
            additionalTextView.setText(Html.fromHtml(text));
            additionalTextView.setMovementMethod(LinkMovementMethod.getInstance());

            additionalTextView.setOnClickListener(v -> {
                String url = (String) v.getTag();
                Uri uri = Uri.parse(url);
                v.getContext().startActivity(new Intent(Intent.ACTION_VIEW, uri));
            });
        }
        else {
            additionalTextView.setVisibility(View.GONE);
        }
    }

    /**
     * A missing thumbnail URL falls back to the default art configured in getDisplayOptions.
     */
    public static void updateCover(ImageView iconImageView, SongInfo songInfo) {
        ImageLoader.getInstance().displayImage(songInfo.thumbnailUrl, iconImageView, getDisplayOptions());
    }

    public static void updateTrackInfo(TextView text1, TextView text2, TextView text3, TextView text4, SongInfo songInfo, boolean isStaticPlaylist) {
        StringBuilder trackInfo1 = new StringBuilder(40);
        StringBuilder trackInfo2 = new StringBuilder(40);
        StringBuilder trackInfo3 = new StringBuilder(40);
        StringBuilder trackInfo4 = new StringBuilder(40);

        String splitter = isStaticPlaylist ? "\n" : ", ";
        if (LangUtils.isNotEmpty(songInfo.trackName)) {
            if (trackInfo1.length() > 0) {
                trackInfo1.append(splitter);
            }
            trackInfo1.append(songInfo.trackName);
        }
        if (LangUtils.isNotEmpty(songInfo.trackNumber)) {
            if (trackInfo1.length() > 0) {
                trackInfo1.append(splitter);
            }
            trackInfo1.append("Track no. ");
            trackInfo1.append(songInfo.trackNumber);
        }

        if (LangUtils.isNotEmpty(songInfo.artistName)) {
            trackInfo2.append(songInfo.artistName);
        }
        if (LangUtils.isNotEmpty(songInfo.ensembles)) {
            if (trackInfo2.length() > 0) {
                trackInfo2.append(splitter);
            }
            trackInfo2.append(songInfo.ensembles);
        }

        if (LangUtils.isNotEmpty(songInfo.composerName)) {
            trackInfo3.append(songInfo.composerName);
        }

        if (LangUtils.isNotEmpty(songInfo.conductor)) {
            trackInfo4.append(songInfo.conductor);
            trackInfo4.append(",");
            trackInfo4.append(isStaticPlaylist ? "\n " : " ");
            trackInfo4.append("conductor");
        }

        // Each line is parsed as HTML, so markup in song fields is rendered rather than shown
        // literally.
        setHtmlOrGone(text1, trackInfo1.toString());
        setHtmlOrGone(text2, trackInfo2.toString());
        setHtmlOrGone(text3, trackInfo3.toString());
        setHtmlOrGone(text4, trackInfo4.toString());
    }

    public static void updateStoreLinks(TextView itunesTextView, TextView amazonTextView, TextView arkivTextView, SongInfo songInfo) {
        setOnClickOrHide(itunesTextView, songInfo.itunesUrl);
        setOnClickOrHide(amazonTextView, songInfo.amazonUrl);
        setOnClickOrHide(arkivTextView, songInfo.arkivUrl);
    }

    /**
     * The lambda captures this url, so each rebind installs a listener for the current song in
     * place of the previous one.
     */
    private static void setOnClickOrHide(TextView amazonTextView, String url) {
        if (LangUtils.isNotEmpty(url)) {
            amazonTextView.setVisibility(View.VISIBLE);
            amazonTextView.setOnClickListener(v -> {
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                v.getContext().startActivity(intent);
            });
        }
        else {
            amazonTextView.setVisibility(View.GONE);
        }
    }

    /**
     * A null view is skipped, so a layout may omit any of the text views. Visibility is decided
     * from the parsed result rather than the raw string. The view is selected again so its marquee
     * keeps running after the text changes.
     */
    private static void setHtmlOrGone(TextView textView, String text) {
        if (textView == null) {
            return;
        }
        Spanned form = LangUtils.isNotEmpty(text) ? Html.fromHtml(text) : null;
        boolean display = LangUtils.isNotEmpty(form);
        Ui.setDisplaying(textView, display);
        if (display) {
            textView.setText(form);
            textView.setSelected(true);
        }
    }

    /**
     * Child views of one row, filled by createHolder and read by updateHolder; the fields are
     * package-private.
     */
    public static class Holder {
        TextView text1;
        TextView text2;
        TextView text3;
        TextView text4;
        ImageView iconImageView;

        TextView itunesTextView;
        TextView amazonTextView;
        TextView arkivTextView;
        TextView additionalTextView;
    }
}
