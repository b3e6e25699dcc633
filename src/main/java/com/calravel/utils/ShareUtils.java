/*
 * Builds a share menu and sends a radio segment or live stream out by email, SMS, Twitter,
 * Facebook or as a bookmark. An instance keeps two parallel lists, share types and their labels,
 * which updateShareItems fills from resources; showShareDialog and the getters only read what the
 * last such call stored, so it must run first. The static senders format a message from a resource
 * template, shorten any link through UrlUtils.shorten and, only inside that callback, start the
 * target activity, so the short link is known when the intent is built. Bookmarks are created on
 * an AsyncTask through StationsCacheService, and the outcome is carried back to the UI thread in a
 * Result.
 */
package com.calravel.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.common.base.Strings;
import com.calravel.R;
import com.calravel.activity.InitialActivity;
import com.calravel.activity.share.TwitterActivity;
import com.calravel.commons.android.app.Ctx;
import com.calravel.commons.lang.LangUtils;
import com.calravel.exception.ExceptionHandler;
import com.calravel.model.StationUtils;
import com.calravel.pra.nowplaying.service.SongInfo;
import com.calravel.rbm.BookmarkDAOException;
import com.calravel.rbm.data.Bookmark;
import com.calravel.rbm.data.Program;
import com.calravel.rbm.data.Segment;
import com.calravel.rbm.data.Station;
import com.calravel.service.StationsCacheService;

import java.util.ArrayList;
import java.util.Calendar;

public class ShareUtils {
	public static final String TAG = "ShareUtils";

	public static final String BOOKMARK_TYPE = "bookmark_type";
	public static final String EMAIL_TYPE = "email_type";
	public static final String SMS_TYPE = "sms_type";
	public static final String TWITTER_TYPE = "twitter_type";
	public static final String FACEBOOK_TYPE = "facebook_type";
	
	public static final String CACHE_NAME_FORMAT = "TokenCache";
	private static final String CACHE_USER_ID_KEY = "SwitchUserSampleUserId";
	private static final String CACHE_USER_NAME_KEY = "SwitchUserSampleUserName";
	private static String userId;
	private static String userName;
	private Segment mSegment;
	private Station mStation;
	private ArrayList<CharSequence> mShareItems;
	private ArrayList<String> mShareTypes;
	private Context mContext;

	/**
	 * Refills both lists from the share resource, where each entry is a string array holding a
	 * type at index 0 and a label at index 1. The lists stay index-aligned: position n in the
	 * dialog maps to getShareTypes().get(n). The bookmark entry is dropped only when a segment is
	 * given and it is a news feed; with a null segment it is kept.
	 */
	public void updateShareItems(Context ctx, Station station, Segment segment) {
		mStation = station;
		mSegment = segment;
		mContext = ctx;
		
		mShareItems = new ArrayList<CharSequence>();
		String[][] shareString = getShareArray();
		mShareTypes = new ArrayList<String>();
		
		for (String[] strings : shareString) {
			if (strings[0].equalsIgnoreCase(BOOKMARK_TYPE) && mSegment != null) {
				if (!mSegment.isNewsFeed()) {
					mShareTypes.add(strings[0]);
					mShareItems.add(strings[1]);
				}
			} else {
				mShareTypes.add(strings[0]);
				mShareItems.add(strings[1]);
			}
		}
	}

	/**
	 * Reads a top-level typed array whose items are references to string arrays and loads each of
	 * them; a slot whose resource id reads as 0 stays null. The TypedArray is recycled once all
	 * ids are read, as the platform requires.
	 */
	private String[][] getShareArray() {
		TypedArray id = mContext.getResources()
				.obtainTypedArray(R.array.shareArray);
		int len = id.length();
		final String[][] ret = new String[len][];
		for (int i = 0; i < len; i++) {
			final int _id = id.getResourceId(i, 0);
			if (_id > 0) {
				ret[i] = mContext.getResources().getStringArray(_id);
			}
		}

		id.recycle();
		return ret;
	}

	/**
	 * Shows the labels from the last updateShareItems call; the listener receives the clicked
	 * position, which indexes the list from getShareTypes.
	 */
	public void showShareDialog(Context context, Station station,
			DialogInterface.OnClickListener listener, Segment segment) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.popup_share_title);
		builder.setIcon(android.R.drawable.ic_menu_share);

		ShareAdapter adapter = new ShareAdapter(context, getShareItems());

		builder.setAdapter(adapter, listener);

		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	public ArrayList<String> getShareTypes() {
		return mShareTypes;
	}

	public ArrayList<CharSequence> getShareItems() {
		return mShareItems;
	}

	/**
	 * List adapter that shows each share label in an item_share row; positions, not ids, identify
	 * rows.
	 */
	public class ShareAdapter extends BaseAdapter {
		private final LayoutInflater mLInflater;
		private final ArrayList<CharSequence> mItems;

		public ShareAdapter(Context context, ArrayList<CharSequence> items) {
			mItems = items;
			mLInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		}

		public int getCount() {
			return mItems.size();
		}

		public CharSequence getItem(int pos) {
			return mItems.get(pos);
		}

		public long getItemId(int pos) {
			return 0;
		}

		public View getView(int pos, View view, ViewGroup parent) {
			// A recycled view is bound again, so it shows this position's title.
			if (view == null) {
				view = mLInflater.inflate(R.layout.item_share, parent, false);
			}
			TextView text = (TextView) view.findViewById(R.id.title);
			text.setText(getItem(pos));
			return view;
		}
	}

	private static void addToFacebookBundleIfNotNull(Bundle params,
			String key, String value) {
		if (value != null && value.length() > 0) {
			params.putString(key, value);
		}
	}

	/**
	 * The link is shortened first, and the intent is built inside the callback. The message/rfc822
	 * type limits the chooser to mail apps. With a program title the body becomes
	 * "\nProgram\nSegment\nshortUrl\n\nfooter", otherwise the program line is left out;
	 * Html.fromHtml strips markup from the segment title.
	 */
	public static void shareThroughEmail(final Context context, final Segment segment) {
		Log.d(TAG, "Sharing through email...");

		final String url = segment.getUrl();
		UrlUtils.shorten(Ctx.activity(context), url, shortUrl -> {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("message/rfc822");
            intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.share_default_subject));

            String shareMessageFooter = context.getString(R.string.share_message_footer);

            if (segment.getProgram() != null && segment.getProgram().getTitle() != null) {
                intent.putExtra(Intent.EXTRA_TEXT, String.format("\n%s\n%s\n%s\n\n%s",
                        segment.getProgram().getTitle(), Html.fromHtml(segment.getTitle()).toString(),
                        shortUrl, shareMessageFooter));
            } else {
                intent.putExtra(Intent.EXTRA_TEXT, String.format("\n%s\n%s\n\n%s",
                        Html.fromHtml(segment.getTitle()).toString(),
                        shortUrl, shareMessageFooter));
            }

            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Log.w(TAG, "No activity found to send emails", e);
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
                dialogBuilder.setMessage(context.getString(R.string.no_email_clients));
                AlertDialog alertDialog = dialogBuilder.create();
                alertDialog.show();
            }
        });
	}

    /**
     * A segment without a program can be bookmarked only if it has a non-empty guid; one with a
     * program needs both the segment id and the program id to be 0 or more. For example, segment
     * id 0 with program id 5 passes, while segment id -1 fails and leads to the alert. The
     * progress dialog opens in onPreExecute on the UI thread, the DAO call runs in the background,
     * and the dialog is closed in onPostExecute before the result is shown.
     */
    public static void shareThroughBookmark(final Context context, final int stationId,
                                            final Segment segment,
                                            final StationsCacheService stationService) {
        if (segment == null) {
            return;
        }
        boolean isBookmarkable = (segment.getProgram() == null ?
                (segment.getGuid() != null && segment.getGuid().length() > 0) :
                (segment.getId() >= 0 && segment.getProgram().getId() >= 0));
        if (isBookmarkable) {
            new AsyncTask<Void, Void, Result>() {
                private ProgressDialog progressDialog;

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    progressDialog = DialogUtils.showProgressDialog(context);
                }

                @Override
                protected Result doInBackground(Void... params) {
                    Bookmark bookmark;
                    try {
                        // Program-based segments are bookmarked by program and segment id; feed
                        // items, which have no program, by station id and guid.
                        if (segment.getProgram() != null) {
                            bookmark = stationService.
                                    createBookmarkByProgramAndSegment(0,
                                            segment.getProgram().getId(),
                                            segment.getId());
                        } else {
                            bookmark = stationService.
                                    createBookmarkByStationIdAndGuid(stationId, segment.getGuid());
                        }

                        return new Result(bookmark, null);
                    } catch (BookmarkDAOException e) {
                        Log.e(TAG, "Failed to create bookmark", e);
                        return new Result(null, e);
                    }
                }

                @Override
                protected void onPostExecute(Result result) {
                    if (progressDialog != null) {
                        try {
                            // A failing dismiss is printed and ignored so that the result dialog
                            // is still shown.
                            progressDialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (result.getBookmark() != null) {
                        // The bookmark's own program title wins. Otherwise the name from
                        // StationUtils is kept unless it is empty or the segment has no program,
                        // in which case the plain segment title is used.
                        String programName = StationUtils.getProgramName(result.getBookmark());
                        if (result.getBookmark().getProgram() != null) {
                            programName = result.getBookmark().getProgram().getTitle();
                        } else if (programName == null || programName.length() == 0
                                || segment.getProgram() == null) {
                            programName = Html.fromHtml(segment.getTitle()).toString();
                        }

                        String message;
                        // A bookmark that already holds its segment is reported as created; one
                        // with only an expected time reports how many hours remain until then; one
                        // with neither is reported as not available.
                        if (result.getBookmark().getSegment() != null) {
                            message = context.getString(R.string.bookmark_created, programName);
                        } else if (result.getBookmark().getSegmentExpectedAt() != null) {
                            message = context.getString(R.string.bookmark_available,
                                    programName,
                                    com.calravel.rbm.impl.TimeUtils.
                                            getRangeInHours(Calendar.getInstance().getTime(),
                                                    result.getBookmark().getSegmentExpectedAt()));
                        } else {
                            message = context.getString(R.string.bookmark_not_available, programName);
                        }
                        DialogUtils.showInfoDialog(context, message);
                    } else {
                        // On failure the Result carries the exception instead of a bookmark.
                        ExceptionHandler.handle(context, result.getException());
                    }
                }
            }.execute();
        } else {
            String message = String.format(context.
                    getString(R.string.bookmark_cannot_be_bookmarked),
                            Html.fromHtml(segment.getTitle()).toString());
            DialogUtils.showAlertDialog(context, message);
        }
    }


	/**
	 * Bookmarks whatever played timeShift seconds ago: with a shift of 90, the time passed on is
	 * now minus 90 seconds. Unlike the segment overload, the progress dialog is opened on the
	 * calling thread before the task starts and is closed only after the result dialog has been
	 * shown.
	 */
	public static void shareThroughBookmark(final Context context, final int stationId,
			final int timeShift,
			final StationsCacheService stationService) {
		final ProgressDialog progressDialog = DialogUtils.showProgressDialog(context);
		new AsyncTask<Void, Void, Result>() {
			@Override
			protected Result doInBackground(Void... params) {
				Bookmark bookmark;
				try {
					LogUtils.d(TAG, "Bookmark shift: " + timeShift);
					Calendar calendar = Calendar.getInstance();
					calendar.add(Calendar.SECOND, -timeShift);
					LogUtils.d(TAG, "Create bookmark: " + calendar);
					bookmark = stationService.createBookmarkByTime(0, stationId, calendar.getTime());
					return new Result(bookmark, null);
				} catch (BookmarkDAOException e) {
					// The exception is handed to the UI thread inside the Result, not logged here.
					return new Result(null, e);
				}
			}

			@Override
			protected void onPostExecute(Result result) {
				if (result.getBookmark() != null) {
					String message;
					if (result.getBookmark().getSegmentExpectedAt() != null) {
						int time = com.calravel.rbm.impl.TimeUtils.
								getRangeInHours(Calendar.getInstance().getTime(),
										result.getBookmark().getSegmentExpectedAt());
						// The wording depends on the hours left: 0 reads as available soon, 1 as
						// in an hour, and any other count, such as 3, is put into the general
						// available message.
						if (time == 0) {
							message = context.getString(R.string.bookmark_available_soon,
									StationUtils.getProgramName(result.getBookmark()));
						} else if (time == 1){
							message = context.getString(R.string.bookmark_available_in_hour,
									StationUtils.getProgramName(result.getBookmark()));
						} else {
							message = context.getString(R.string.bookmark_available,
									StationUtils.getProgramName(result.getBookmark()),
									time);
						}
					} else {
						message = context.getString(R.string.bookmark_created, StationUtils.getProgramName(result.getBookmark()));
					}
					if (context != null) {
						DialogUtils.showInfoDialog(context, message);
					}
				} else {
					ExceptionHandler.handle(context, result.getException());
				}
				if (progressDialog != null) {
					try {
						progressDialog.dismiss();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}.execute();
	}

	/**
	 * Carries a background result across to onPostExecute; callers test getBookmark() for null
	 * first and only then read the exception.
	 */
	private static class Result {
		/**
		 * Either the created bookmark or the exception that prevented it.
		 */
		private final Bookmark bookmark;
		private final Exception exception;

		private Result(Bookmark bookmark, Exception exception) {
			this.bookmark = bookmark;
			this.exception = exception;
		}

		public Bookmark getBookmark() {
			return bookmark;
		}

		public Exception getException() {
			return exception;
		}
	}

	/**
	 * The plain caption template is used when no song is known, and the song template when one is
	 * playing; both fill in station name, program and the station's Facebook account.
	 */
	public static void shareWithFacebookLive(final Context context, final Station station, SongInfo mSong, String currProgram,
			String liveStreamUrl) {
		String fbAccount = station.getFacebookAccount();
		String stationName = station.getName();
		if (mSong == null) {
			shareWithFacebook(
					context,
					fmtLiveShareMsgTpl(
							context.getString(R.string.facebookShareCaption),
							stationName,
							currProgram,
							fbAccount
							),
					liveStreamUrl,
					null,
					station.getFullLargeLogoUrl());
		} else {
			shareWithFacebook(
					context,
					fmtLiveSongShareMsgTpl(
							context.getString(R.string.facebookLiveShareCaption),
							stationName,
							currProgram,
							mSong,
							fbAccount
							),
					liveStreamUrl,
					null,
					station.getFullLargeLogoUrl());
		}
	}
	
	/** Shares an on-demand segment through Facebook.
	 */
	public static void shareWithFacebookOnDemand(final Context context, Station station, final Segment mSegment) {
		// With no station given, the favourite station supplies the logo and the Facebook account.
		if (station == null) {
			station = InitialActivity.getFavoriteStationInfo();
		}
		String logoUrl = null;
		// A news feed segment with its own image uses that image; every other case falls back to
		// the station's large logo.
		if (mSegment.isNewsFeed() && LangUtils.isNotEmpty(mSegment.getImageUrl())) {
			logoUrl = mSegment.getImageUrl();
		} else {
			logoUrl = station.getFullLargeLogoUrl();
		}
		String programTitle = null;
		if (mSegment.getProgram() != null) {
			programTitle = mSegment.getProgram().getTitle();
		}
		// A missing program title becomes empty text, so the template never shows "null".
		if (programTitle == null) {
			programTitle = "";
		}
		String segTitle = Html.fromHtml(mSegment.getTitle()).toString();
		String fbAccount = station.getFacebookAccount();
		String message = fmtSegmentShareMsgTpl(context.getString(R.string.facebookOnDemandShareCaption), programTitle, segTitle, fbAccount);
		shareWithFacebook(context, message, mSegment.getUrl(), programTitle, logoUrl);
	}
	
	/** Opens the Facebook share dialog with the given quote and link.
	 */
	public static void shareWithFacebook(final Context context, String quote, String contentUrl, String title, String imageUrl) {
		// Only the quote and the link reach the dialog, and an empty link leaves the content
		// without a URL. The context must be an Activity, because of the cast.
		ShareLinkContent content = new ShareLinkContent.Builder().
					setQuote(quote).
					setContentUrl(LangUtils.isNotEmpty(contentUrl) ? Uri.parse(contentUrl) : null).
					build();
		ShareDialog.show((Activity)context, content);
	}
	
	public static void shareWithTwitterOnDemand(Context ctx, Station selectedStation, final Segment mSegment) {
		String stationName = null;
		if (selectedStation == null) {
			selectedStation = InitialActivity.getFavoriteStationInfo();
		}
		// The station's Twitter account, not its name, fills the account placeholder of the
		// template.
		stationName = selectedStation.getTwitterAccount();

		String tweet = buildOnDemandMsg(
				ctx.getString(R.string.twitterOnDemandShareCaption),
				mSegment,
				stationName
				);
		shareWithTwitter(ctx, tweet, mSegment.getUrl());
	}
	
	public static void shareWithTwitterLive(final Context context, final Station station, SongInfo mSong,
			String currProgram, String liveStreamUrl) {
		String stationName = station.getName();
		String stationTwitter = station.getTwitterAccount();

		final String tweet = buildLiveMessage(context.getString(R.string.twitterShareCaption),
				context.getString(R.string.twitterLiveShareCaption), 
				mSong, 
				stationName, 
				currProgram, 
				stationTwitter
				);
		shareWithTwitter(context, tweet, liveStreamUrl);
	}

	/**
	 * Budget for the whole tweet, counting both message and short link.
	 */
	private static final int MAX_TWITTER_LENGTH = 140;	
	
	/**
	 * With a link, the tweet is shortened to fit alongside the short URL, and both go to
	 * TwitterActivity as separate extras. Without a link, the caption is passed as is and no
	 * length check is made.
	 */
	private static void shareWithTwitter(final Context context, final String tweet, String liveStreamUrl) {
		final Intent intent = new Intent(context, TwitterActivity.class);
		if (LangUtils.isNotEmpty(liveStreamUrl)) {
			Log.v("Twitter url", liveStreamUrl);
			String url = liveStreamUrl;
			UrlUtils.shorten(Ctx.activity(context), url, shortUrl -> {
				String message = tweet;
				message = truncateTwitterMsgIfNeeded(message, shortUrl);
				intent.putExtra("twitterCaption", message);
				intent.putExtra("twitterUrl", shortUrl);
				context.startActivity(intent);
			});
		}
		else {
			intent.putExtra("twitterCaption", tweet);
			context.startActivity(intent);
		}
	}

	/**
	 * Leaves the tweet unchanged when it fits and cuts it down otherwise.
	 */
	static String truncateTwitterMsgIfNeeded(String tweet, String shortUrl) {
		if (!isTwitterMessageNotLong(tweet, shortUrl)) {
			tweet = truncateTwitterMessage(tweet, shortUrl);
		}
		return tweet;
	}

	/**
	 * Keeps the first 140 − urlLength − 6 characters and appends one ellipsis character. With a
	 * 23-character link, 111 characters are kept, giving 112; adding a space and the link then
	 * gives 136, under the limit.
	 */
	private static String truncateTwitterMessage(String message, String shortUrl) {
		return message.substring(0, MAX_TWITTER_LENGTH - shortUrl.length() - 1 - 5) + (char)0x2026;   // U+2026 "..."
	}

	/**
	 * Strict less-than, so a total of exactly 140 counts as too long: a 117-character message with
	 * a 23-character link gets cut.
	 */
	private static boolean isTwitterMessageNotLong(String message, String shortUrl) {
		return message.length() + shortUrl.length() < MAX_TWITTER_LENGTH;
	}
	
	public static void shareWithSmsLive(Context ctx, Station station, SongInfo mSong, String currProgram,
			String liveStreamUrl) {
		String stationName = station.getName();
		// The Twitter account fills the SMS account placeholder; SMS has its own templates.
		String stationSms = station.getTwitterAccount();

		final String smsBody = buildLiveMessage(ctx.getString(R.string.shareSmsLiveTpl),
				ctx.getString(R.string.shareSmsSongTpl), mSong, stationName, currProgram,
				stationSms
				);

		shareWithSms(ctx, smsBody, liveStreamUrl);
	}
	
	public static void shareWithSmsOnDemand(Context ctx, Station selectedStation, final Segment mSegment) {
		String stationName = null;
		if (selectedStation == null) {
			selectedStation = InitialActivity.getFavoriteStationInfo();
		}
		stationName = selectedStation.getTwitterAccount();
		
		String smsBody = buildOnDemandMsg(
				ctx.getString(R.string.shareSmsOnDemandTpl),
				mSegment,
				stationName
				);
		shareWithSms(ctx, smsBody, mSegment.getUrl());
	}
	
	/**
	 * Uses the sms: scheme with ACTION_VIEW to open the messaging app, with the text in the
	 * sms_body extra. When there is a link, it is shortened and appended under the same
	 * 140-character budget as tweets.
	 */
	public static void shareWithSms(final Context ctx, String smsBody, String url) {

		// Create the Intent with appropriate ACTION
		Intent smsIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:"));

		if (LangUtils.isNotEmpty(url)) {
			UrlUtils.shorten(Ctx.activity(ctx), url, shortUrl -> {
                String message = appendUrl(smsBody, shortUrl);
                smsIntent.putExtra("sms_body", message);
                ctx.startActivity(smsIntent);
            });
		}
		else {
			smsIntent.putExtra("sms_body", smsBody);
			ctx.startActivity(smsIntent);
		}
	}

	/**
	 * Cuts the message to the tweet budget and then joins it to the link with a space. A
	 * 150-character message with a 20-character link keeps 114 characters plus an ellipsis, then
	 * adds " " and the link.
	 */
	static String appendUrl(String message, String url) {
		return truncateTwitterMsgIfNeeded(message, url) + " " + url;
	}


	/**
	 * Formats message template for live shares to show values
	 * @return : Formatted string
	 * @param streamName
	 * @param programName
	 * @param acct
	 */
	private static String fmtLiveShareMsgTpl(String msgTpl, String streamName, String programName, String acct) {
		// Each placeholder is replaced everywhere it occurs; a missing one is left as is, and a null
		// value counts as empty.
		if (msgTpl.contains("%%Program")) {
			msgTpl = msgTpl.replace("%%Program", Strings.nullToEmpty(programName));
		}
		if (msgTpl.contains("%%Stream")) {
			msgTpl = msgTpl.replace("%%Stream", Strings.nullToEmpty(streamName));
		}
		if (msgTpl.contains("%%Account")) {
			msgTpl = msgTpl.replace("%%Account", Strings.nullToEmpty(acct));
		}
		return msgTpl;
	}
	
	
	/**
	 * Replaces placeholders in a fixed order: song, artist, stream, program, account. A value that
	 * itself contains a later placeholder is replaced as well. For example, "%%Song by %%Artist on
	 * %%Stream" with Blue, Ann and KXYZ becomes "Blue by Ann on KXYZ".
	 */
	private static String fmtLiveSongShareMsgTpl(String msgTpl, String streamName, String programName, SongInfo song, String acct) {
		if (msgTpl.contains("%%Song")) {
			msgTpl = msgTpl.replace("%%Song", Strings.nullToEmpty(song.trackName));
		}
		if (msgTpl.contains("%%Artist")) {
			msgTpl = msgTpl.replace("%%Artist", Strings.nullToEmpty(song.artistName));
		}
		if (msgTpl.contains("%%Stream")) {
			msgTpl = msgTpl.replace("%%Stream", Strings.nullToEmpty(streamName));
		}
		if (msgTpl.contains("%%Program")) {
			msgTpl = msgTpl.replace("%%Program", Strings.nullToEmpty(programName));
		}
		if (msgTpl.contains("%%Account")) {
			msgTpl = msgTpl.replace("%%Account", Strings.nullToEmpty(acct));
		}
		return msgTpl;
	}
	
	
	/**
	 * Fills the program, segment and account placeholders, with null values treated as empty.
	 */
	private static String fmtSegmentShareMsgTpl(String msgTpl, String programTitle, String segTitle, String acct) {
		if (msgTpl.contains("%%Program")) {
			msgTpl = msgTpl.replace("%%Program", Strings.nullToEmpty(programTitle));
		}
		if (msgTpl.contains("%%Segment")) {
			msgTpl = msgTpl.replace("%%Segment", Strings.nullToEmpty(segTitle));
		}
		if (msgTpl.contains("%%Account")) {
			msgTpl = msgTpl.replace("%%Account", Strings.nullToEmpty(acct));
		}
		return msgTpl;
	}
	

	/**
	 * With no program, the template and the account are skipped and the bare segment title is
	 * returned.
	 */
	private static String buildOnDemandMsg(String tpl, Segment mSegment, String twitterAccount) {
		String segTitle = Html.fromHtml(mSegment.getTitle()).toString();
		Program p = mSegment.getProgram();
		if (p != null) {
			String programTitle = Strings.nullToEmpty(p.getTitle());
			return fmtSegmentShareMsgTpl(tpl, programTitle, segTitle, twitterAccount);
		}
		else {
			return segTitle;
		}
	}

	/**
	 * The first template is used when no song is known and the second when one is; the same rule
	 * serves Twitter and SMS.
	 */
	private static String buildLiveMessage(String twitterShareCaptionTpl, String twitterLiveShareCaptionTpl, SongInfo mSong, String stationName, String currProgram, String stationTwitterAcct) {
			if (mSong == null) {
				return fmtLiveShareMsgTpl(twitterShareCaptionTpl, stationName, currProgram, stationTwitterAcct);
			} else {
				return fmtLiveSongShareMsgTpl(twitterLiveShareCaptionTpl, stationName, currProgram, mSong, stationTwitterAcct);
			}
		}

	/**
	 * Builds a plain-text send intent whose body is the message, a newline, then the URL.
	 */
	public static Intent createShareIntent(String subject, String message, String url) {
		return new Intent()
			.setAction(Intent.ACTION_SEND)
			.putExtra(Intent.EXTRA_SUBJECT, subject)
			.putExtra(Intent.EXTRA_TEXT, message + "\n" + url)
			.setType("text/plain");
	}
}
