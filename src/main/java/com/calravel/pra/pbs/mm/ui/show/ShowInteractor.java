/*
 * Loads what a show screen displays from the media service and passes it to the Callbacks as
 * ViewInfo lists: show details, the season list, the episode, extras and specials galleries,
 * follow-up pages and one playable video. Each load builds Rx Singles on the media manager and
 * maps the raw JSON through transformEpisodes or transformAssets into a PartialResponse, which
 * holds the visible items and the next-page URL. Results are delivered on the main thread.
 * Season-dependent galleries are kept in mSeasonRequests, which loadRecent and loadSeason clear
 * before starting over; every other request piles up in mRequests. A HeaderImageResolver waits for
 * two results from loadShow before it emits a header ViewInfo. Assets are filtered by availability
 * windows checked against the current time and by whether passport content is enabled.
 */
package com.calravel.pra.pbs.mm.ui.show;

import android.util.Log;

import com.annimon.stream.Optional;
import com.annimon.stream.Stream;
import com.annimon.stream.function.Function;
import com.google.common.base.Joiner;
import com.calravel.App;
import com.calravel.R;
import com.calravel.commons.android.app.Ctx;
import com.calravel.commons.android.app.RequestException;
import com.calravel.commons.android.app.RequestListener;
import com.calravel.commons.android.app.RequestTask;
import com.calravel.commons.collect.CollectionUtils;
import com.calravel.commons.lang.LangUtils;
import com.calravel.messaging.GoogleServices;
import com.calravel.pra.common.retrofit.ParamSet;
import com.calravel.pra.pbs.mm.domain.service.Api;
import com.calravel.pra.pbs.mm.domain.service.Api.AssetSort;
import com.calravel.pra.pbs.mm.domain.service.Api.AssetType;
import com.calravel.pra.pbs.mm.domain.service.PbsMediaManager;
import com.calravel.pra.pbs.mm.domain.service.data.Availability;
import com.calravel.pra.pbs.mm.domain.service.data.Image;
import com.calravel.pra.pbs.mm.domain.service.data.Json;
import com.calravel.pra.pbs.mm.domain.service.data.Json.Asset;
import com.calravel.pra.pbs.mm.domain.service.data.Json.Assets;
import com.calravel.pra.pbs.mm.domain.service.data.Json.Attrs;
import com.calravel.pra.pbs.mm.domain.service.data.Json.Episodes;
import com.calravel.pra.pbs.mm.domain.service.data.Json.Seasons;
import com.calravel.pra.pbs.mm.domain.service.data.Json.Show;
import com.calravel.pra.pbs.mm.domain.service.data.Json.Value;
import com.calravel.pra.pbs.mm.domain.service.data.Link;
import com.calravel.pra.pbs.mm.domain.service.data.Scope;
import com.calravel.pra.pbs.mm.domain.service.data.Video;
import com.calravel.pra.pbs.mm.ui.show.ShowScreen.Gallery;
import com.calravel.pra.pbs.mm.ui.show.data.ViewInfo;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.BiConsumer;
import io.reactivex.functions.Consumer;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.threeten.bp.ZonedDateTime;

public class ShowInteractor implements ShowScreen.Interactor {

    /**
     * Page size sent with both "recent" queries, which are sorted by encored_on in descending
     * order.
     */
    public static final int PAGE_SIZE = 25;
    private static final String TAG = "ShowInteractor";
    /**
     * Synthetic season entry with the title "Recent". onSeasonsLoaded puts it at the head of a
     * non-empty season list.
     */
    private static final Value<Attrs.Season> RECENT_SEASON = createRecentSeason();

    private final PbsMediaManager mPbsMm;
    private final HeaderImageResolver mHeaderImageResolver;
    private final Callbacks mCallbacks;
    /**
     * Holds show-level subscriptions. It is never cleared in this class, so these requests keep
     * running when the season selection changes.
     */
    private final CompositeDisposable mRequests;
    /**
     * Holds the episode and extras subscriptions for the current season selection. It is cleared
     * whenever another season or "Recent" is chosen, so stale pages cannot reach the galleries.
     */
    private final CompositeDisposable mSeasonRequests;

    ShowInteractor(Callbacks callbacks) {
        mCallbacks = callbacks;
        mPbsMm = new PbsMediaManager();
        mHeaderImageResolver = new HeaderImageResolver();
        mRequests = new CompositeDisposable();
        mSeasonRequests = new CompositeDisposable();
    }

    @Override
    public void loadShow(String showId) {
        // cache() is needed because this Single and fullLengthsRequest are each subscribed twice
        // below, once for the UI and once for the header resolver. Without it each subscription
        // would send its own network request.
        final Single<Show> showRequest = mPbsMm.api()
            .getShow(showId)
            .observeOn(AndroidSchedulers.mainThread())
            .cache();
        final Single<PartialResponse> fullLengthsRequest = requestRecentFullLengths(showId)
            .observeOn(AndroidSchedulers.mainThread())
            .cache();
        // The extras and specials requests are each held back by a fixed delay, so they start
        // after the full-length request.
        final Single<PartialResponse> extraRequest = requestRecentExtra(showId)
            .delay(200, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .cache();
        final Single<Seasons> seasonsRequest = mPbsMm.aux()
            .getAllSeasons(showId)
            .observeOn(AndroidSchedulers.mainThread())
            .cache();
        final Single<PartialResponse> specialRequest = mPbsMm.api()
            .getSpecials(showId)
            .map(ShowInteractor::transformEpisodes)
            .delay(100, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread());

        // The recent episodes and extras go into the season-scoped set, so a later loadSeason or
        // loadRecent cancels them.
        mSeasonRequests.addAll(
            fullLengthsRequest.subscribe(callback(Gallery.EPISODES)),
            extraRequest.subscribe(callback(Gallery.EXTRAS)));

        mRequests.addAll(
            specialRequest.subscribe(callback(Gallery.SPECIALS)),
            showRequest.subscribe(this::onShowRequestResult, mCallbacks::onShowError),
            seasonsRequest.subscribe(data -> onSeasonsLoaded(data, showId), mCallbacks::onSeasonsError));

        // These two subscriptions each count the resolver's latch down exactly once, on success or
        // on error. The latch starts at 2, so the header can only be emitted after both the show
        // and the full-length results have arrived.
        mRequests.addAll(
            fullLengthsRequest.subscribe(
                response -> mHeaderImageResolver.trackEpisodesResponse(response.data),
                e -> mHeaderImageResolver.skipOne()),
            showRequest.subscribe(data -> mHeaderImageResolver.trackShowResponse(
                searchImage(data.data.attributes.images, "show-mezzanine16x9")),
                e -> mHeaderImageResolver.skipOne()));

        // Runs after all subscriptions are in place. The resolver's loadDataFromNetwork blocks on
        // the latch until both tracking callbacks above have fired.
        mHeaderImageResolver.execute(new OnHeaderImageListener());
    }

    @Override
    public void loadRecent(String showId) {
        // Drops any pending season or recent requests before the replacement pair is started.
        mSeasonRequests.clear();
        mSeasonRequests.addAll(
            requestRecentFullLengths(showId)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(callback(Gallery.EPISODES)),
            requestRecentExtra(showId)
                .delay(300, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(callback(Gallery.EXTRAS)));
    }

    @Override
    public void loadSeason(String seasonId) {
        // Cancels the previous selection's requests first, so a slow response for an older season
        // cannot overwrite this season's galleries.
        mSeasonRequests.clear();
        mSeasonRequests.addAll(
            mPbsMm.api()
                .getEpisodes(seasonId)
                .map(ShowInteractor::transformEpisodes)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(callback(Gallery.EPISODES)),

            mPbsMm.api().getSeasonAssets(seasonId, AssetType.clip, AssetType.preview)
                .map(ShowInteractor::transformAssets)
                .delay(200, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(callback(Gallery.EXTRAS)));
    }

    @Override
    public void loadMore(Next next) {
        // Other Next implementations are ignored. The handles this class gives out are created
        // only by NextImpl.from.
        if (next instanceof NextImpl) {
            final NextImpl impl = (NextImpl) next;
            // Episode and extras pages belong to the current season selection.
            final boolean seasonScoped = impl.client == Gallery.EPISODES || impl.client == Gallery.EXTRAS;
            loadGenericData(buildCommand(impl), seasonScoped ? mSeasonRequests : mRequests);
        }
    }

    @Override
    public void getVideo(String videoId) {
        mRequests.add(mPbsMm.api().getAsset(videoId)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(this::onSingleAssetRequestResult, mCallbacks::onGetVideoError));
    }

    private <R, T> void loadGenericData(ApiCommand<R, T> command) {
        loadGenericData(command, mRequests);
    }

    /**
     * The raw request is decoded into command.type, which is then cast to a Class. It is always
     * Assets.class or Episodes.class, because only transformAssets and transformEpisodes create a
     * PartialResponse.
     */
    private <R, T> void loadGenericData(ApiCommand<R, T> command, CompositeDisposable requests) {
        requests.add(mPbsMm.aux()
            .doRawRequest(command.url, (Class<R>) command.type)
            .map(command::transformer)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(command.onCallback));
    }

    /**
     * Used only when the show has no seasons. The show-wide clips and previews then fill the
     * separate show-extras gallery.
     */
    private void loadShowExtra(String showId) {
        mRequests.add(mPbsMm.api().getShowAssets(showId, AssetType.clip, AssetType.preview)
            .map(ShowInteractor::transformAssets)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(callback(Gallery.SHOW_EXTRAS)));
    }

    private Single<PartialResponse> requestRecentFullLengths(String showId) {
        // Fetches the newest full-length assets of the show with the availability filter applied.
        // Items still go through transformAssets, which drops any that are unavailable now or are
        // passport items when passport is not enabled.
        return mPbsMm.api().getAssets(showId, ParamSet.empty(), PbsMediaManager.availabilityFilter(), AssetSort.encored_on.desc(),
            PAGE_SIZE, AssetType.full_length)
            .map(ShowInteractor::transformAssets);
    }

    private Single<PartialResponse> requestRecentExtra(String showId) {
        return mPbsMm.api().getAssets(showId, ParamSet.empty(), PbsMediaManager.availabilityFilter(), AssetSort.encored_on.desc(),
            PAGE_SIZE, AssetType.clip, AssetType.preview)
            .map(ShowInteractor::transformAssets);
    }

    /**
     * Header image uses the "show-mezzanine16x9" profile, or null if the show has no image with
     * that profile. Links of unknown profile are dropped before they are passed on.
     */
    private void onShowRequestResult(Show showResponse) {
        final ViewInfo info = new ViewInfo();
        info.title = showResponse.data.attributes.title;
        info.description = showResponse.data.attributes.description_long;
        info.image = searchImage(showResponse.data.attributes.images, "show-mezzanine16x9");
        final List<Link> links = processLinks(showResponse);
        final boolean isKids = containsKidsScope(showResponse.data.attributes.audience);
        mCallbacks.onShowResult(info, links, isKids);
    }

    /**
     * Mutates the response. With at least one season, RECENT_SEASON is inserted at index 0, so two
     * real seasons produce three entries with "Recent" first.
     */
    private void onSeasonsLoaded(Seasons response, String showId) {
        if (response.data.isEmpty()) {
            loadShowExtra(showId);
        } else {
            response.data.add(0, RECENT_SEASON);
        }
        mCallbacks.onSeasonsResult(transformSeasons(response), 0);
    }

    /**
     * createVideoViewInfo returns null when the asset has no video list for the chosen
     * availability. The user then gets a toast and no callback is made.
     */
    void onSingleAssetRequestResult(Asset response) {
        final ViewInfo info = createVideoViewInfo(response);
        if (info == null) {
            App.toast("No proper video was found");
        }
        if (info == null) {
            return;
        }
        mCallbacks.onGetVideoResult(info);
    }

    /**
     * Picks the availability bucket whose video list is used. A public asset viewed by a user who
     * is not authorized uses PUBLIC. A passport asset, or any asset viewed by an authorized user,
     * uses STATION_MEMBERS, which selectVideos falls back from to ALL_MEMBERS.
     */
    public static ViewInfo createVideoViewInfo(Asset videoAsset) {
        final Attrs.Asset rawAttrs = videoAsset.data.attributes;
        final Availability availability = !isPassport(videoAsset.data.attributes) && !isUserAuthorized()
            ? Availability.PUBLIC : Availability.STATION_MEMBERS;
        final List<Video> videos = selectVideos(videoAsset.data, availability);
        if (LangUtils.isEmpty(videos)) {
            GoogleServices.reportCrash(new IllegalStateException(
                String.format("No videos available for asset id=\"%s\" and availability=\"%s\"", videoAsset.data.id, availability)));
            return null;
        }

        // Matches the videos against the profile list for the device type by comparing each
        // video's profile with each profile name. If nothing matches, the first video is used.
        final Video video = CollectionUtils.firstMatchOpt(videos, Arrays.asList(getVideoProfiles()),
            (v, p) -> p.equals(v.profile)).or(() -> {
            Log.i(TAG, "Can't find matching video, used first available");
            return videos.get(0);
        });
        final ViewInfo info = new ViewInfo();
        setupChapters(info, rawAttrs);
        setupInfo(info, videoAsset.data);
        info.video = video.url;
        return info;
    }

    private static boolean isUserAuthorized() {
        return App.ctx().pbsCove().isUserAuthorized();
    }

    /**
     * @param videoAsset asset object. If availability is {@link Availability#STATION_MEMBERS} and asset
     *                   doesn't have videos list then return videos with {@link Availability#ALL_MEMBERS}
     * @return list of videos, or null if there are none
     */
    private static List<Video> selectVideos(Value<Attrs.Asset> videoAsset, Availability availability) {
        // Returns the list for the requested bucket as is. Only STATION_MEMBERS has a fallback, so
        // an empty but non-null station list is returned without trying ALL_MEMBERS.
        List<Video> videos = videoAsset.attributes.videos.get(availability);
        if (availability == Availability.STATION_MEMBERS && videos == null) {
            videos = videoAsset.attributes.videos.get(Availability.ALL_MEMBERS);
        }

        return videos;
    }

    /**
     * Episodes that processEnclosingAssets rejects are skipped, so the output can be shorter than
     * the page. The next URL is kept either way, so paging continues.
     */
    private static PartialResponse transformEpisodes(Episodes episodes) {
        final List<ViewInfo> infos = new ArrayList<>(episodes.data.size());
        for (Value<Attrs.Episode> episode : episodes.data) {
            if (!processEnclosingAssets(episode)) {
                continue; // no assets to display, so don't show episode
            }
            final ViewInfo info = new ViewInfo();
            info.parentId = episode.id;
            info.title = episode.attributes.title;
            // Example: a regular episode with ordinal 4 and a duration of 3725 gets the subtitle
            // "Ep4 | 1h 02m 05s". A special with a duration of 0 gets just "Special".
            final String subtype = Api.DataType.special == episode.type ? "Special" : "Ep" + episode.attributes.ordinal;
            // Safe to read index 0 because processEnclosingAssets has just reduced the list to one
            // valid full-length asset.
            final Value<Attrs.Asset> asset = episode.attributes.assets.get(0);
            final int duration = asset.attributes.duration;
            info.subtitle = subtype + (duration > 0 ? " | " + formatDuration(duration) : "");
            // The subtitle is already set, so setupInfo does not compute an asset subtitle here.
            // It does replace id and title with the asset's values, while parentId keeps the
            // episode id.
            setupInfo(info, asset);
            infos.add(info);
        }
        return new PartialResponse(Episodes.class, infos, episodes.next());
    }

    /**
     * Replaces the episode's asset list with a one-element list that holds the first asset that is
     * both full-length and valid to show. The episode is left unchanged when it returns false.
     */
    private static boolean processEnclosingAssets(Value<Attrs.Episode> episode) {
        if (LangUtils.isEmpty(episode.attributes.assets)) {
            return false;
        }

        for (Value<Attrs.Asset> asset : episode.attributes.assets) {
            if (asset.attributes.object_type != AssetType.full_length)
                continue;

            if (!isValidToShow(asset.attributes))
                continue;

            episode.attributes.assets = new Json.Array<>();
            episode.attributes.assets.add(asset);
            return true;
        }

        return false;
    }

    /**
     * Keeps only assets that isValidToShow accepts, in server order, along with the server's
     * next-page URL.
     */
    private static PartialResponse transformAssets(Assets assetsQuery) {
        final List<ViewInfo> infos = new ArrayList<>(assetsQuery.data.size());
        for (Value<Attrs.Asset> asset : assetsQuery.data) {
            if (!isValidToShow(asset.attributes)) {
                continue;
            }
            final ViewInfo info = new ViewInfo();
            setupInfo(info, asset);
            infos.add(info);
        }
        return new PartialResponse(Assets.class, infos, assetsQuery.next());
    }

    private static boolean isValidToShow(Attrs.Asset attrs) {
        return isAvailable(attrs) && isPassportOk(attrs);
    }

    private static boolean isAvailable(Attrs.Asset attrs) {
        return Availability.UNAVAILABLE != getAvailability(attrs);
    }

    /**
     * Anything other than PUBLIC counts as passport, including UNAVAILABLE. Callers that filter
     * first with isAvailable never see that case.
     */
    private static boolean isPassport(Attrs.Asset attrs) {
        return Availability.PUBLIC != getAvailability(attrs);
    }

    /**
     * Passport items are shown only when the station has passport enabled. Public items are shown
     * in every case.
     */
    private static boolean isPassportOk(Attrs.Asset attrs) {
        final boolean stationSupport = PbsMediaManager.isPassportEnabled();
        final boolean isPassport = isPassport(attrs);
        return stationSupport || !isPassport;
    }

    private static Availability getAvailability(Attrs.Asset attrs) {
        final Availability result;
        // An explicit window is trusted unless it is UNAVAILABLE. In that case, or when none is
        // given, the window is worked out from the dated availabilities at the current time.
        if (attrs.availability_window != null && attrs.availability_window != Availability.UNAVAILABLE) {
            result = attrs.availability_window;
        } else {
            result = calcWindowFromAvailabilities(ZonedDateTime.now(), attrs.availabilities);
        }
        return result;
    }

    static private Availability calcWindowFromAvailabilities(final ZonedDateTime now, EnumMap<Availability, Availability.Window> availabilities) {
        if (availabilities == null) {
            return Availability.UNAVAILABLE;
        }
        // Checks buckets in a fixed order and returns the first one open now. Example: if the
        // public window has ended and the all-members window is open, the result is ALL_MEMBERS
        // even when station members is open too.
        return Stream.of(Availability.PUBLIC, Availability.ALL_MEMBERS, Availability.STATION_MEMBERS)
            .filter(a -> isDateInWindow(now, availabilities.get(a)))
            .findFirst()
            .orElse(Availability.UNAVAILABLE);
    }

    static private boolean isDateInWindow(ZonedDateTime now, Availability.Window window) {
        return window != null && isDateInInterval(now, window.start, window.end);
    }

    static private boolean isDateInInterval(ZonedDateTime now, ZonedDateTime start, ZonedDateTime end) {
        // The start is exclusive and required, so a window with no start never matches. A missing
        // end means the window stays open with no end.
        return start != null && now.isAfter(start) && (end == null || now.isBefore(end));
    }

    /**
     * Removes links of unknown profile from the response's own list and returns that same list.
     */
    private static List<Link> processLinks(Show showResponse) {
        final List<Link> links = showResponse.data.attributes.links;
        Iterator<Link> i = links.iterator();
        while (i.hasNext()) {
            if (i.next().profile() == Link.Profile.unknown) {
                i.remove();
            }
        }
        return links;
    }

    private static String[] getVideoProfiles() {
        // The isTablet boolean resource decides which of the two ordered profile lists is used.
        return Ctx.res().getBoolean(R.bool.isTablet) ? getTabletVideoProfiles() : getPhoneVideoProfiles();
    }

    static List<ViewInfo> transformSeasons(Seasons response) {
        final List<ViewInfo> list = new ArrayList<>(response.data.size());
        for (Value<Attrs.Season> season : response.data) {
            final ViewInfo info = new ViewInfo();
            info.id = season.id;
            // Falls back to "Season " plus the ordinal when the title is empty. RECENT_SEASON has
            // a title, so it shows as "Recent".
            info.title = LangUtils.isNotEmpty(season.attributes.title) ? season.attributes.title : "Season " + season.attributes.ordinal;
            list.add(info);
        }
        return list;
    }

    private static void setupInfo(ViewInfo info, Value<Attrs.Asset> asset) {
        info.id = asset.id;
        setupInfoFromAttrs(info, asset.attributes);
    }

    private static void setupInfoFromAttrs(ViewInfo info, Attrs.Asset attrs) {
        info.passport = isPassport(attrs);
        info.title = attrs.title;
        info.description = attrs.description_long;

        // The web page is the backend base URL plus "/video/" plus the slug. Example: slug "abc"
        // gives BACKEND_URL + "/video/abc". It stays null when the asset has no slug.
        info.webPage = Optional.ofNullable(attrs.slug)
            .map(slug -> com.calravel.BuildConfig.BACKEND_URL + "/video/" + slug)
            .orElse(null);
        // Keeps a subtitle a caller has already set, such as the episode subtitle built in
        // transformEpisodes.
        if (info.subtitle == null) {
            setupAssetSubtitle(info, attrs);
        }
        setupImage(info, attrs);
    }

    /**
     * Chapter starts arrive in seconds as doubles and are stored as whole milliseconds. Example:
     * 12.5 becomes 12500. Null or empty chapters leave info.chapters untouched.
     */
    private static void setupChapters(ViewInfo info, Attrs.Asset attrs) {
        if (!LangUtils.isNotEmpty(attrs.chapters)) return;
        info.chapters = new long[attrs.chapters.size()];
        for (int i = 0; i < attrs.chapters.size(); i++)
            info.chapters[i] = (long) (1000D*attrs.chapters.get(i).start);
    }

    private static void setupAssetSubtitle(ViewInfo info, Attrs.Asset attrs) {
        String subtitle = attrs.parent_tree.type == Api.DataType.special
            ? "Special" : "";

        // Parent attributes come as untyped maps whose numbers are read as Double, hence the
        // casts. For a full-length asset in episode 5 of season 2 this gives "S2 Ep5", or "Ep5"
        // without season data.
        if (Api.DataType.special != attrs.parent_tree.type && attrs.object_type != null) {
            switch (attrs.object_type) {
                case full_length:
                    final Map<String, Object> parentAttrs = attrs.parent_tree.attributes;
                    final Double epOrdinal = (Double)parentAttrs.get("ordinal");
                    final String epPart = epOrdinal != null ? "Ep" + epOrdinal.intValue() : "Ep";
                    final Map<String, Object> season = (Map<String, Object>) parentAttrs.get("season");
                    final String seasonPart;
                    if (season != null)
                        seasonPart = "S"+((Double)((Map<String, Object>) season.get("attributes")).get("ordinal")).intValue();
                    else
                        seasonPart = null;
                    subtitle = Joiner.on(' ').skipNulls().join(seasonPart, epPart);
                    break;
                case clip:
                    subtitle = "Clip";
                    break;
                case preview:
                    subtitle = "Preview";
                    break;
            }
        }
        // Assets whose parent is a season get the season number appended. Example: a clip in
        // season 3 becomes "Clip: S3". Object types other than these three leave the base empty,
        // giving ": S3".
        if (Api.DataType.season == attrs.parent_tree.type) {
            final Object season = attrs.parent_tree.attributes.get("ordinal");
            if (season instanceof Double)
                subtitle += ": S" + ((Double)season).intValue();
        }

        // Example: "Preview" with a duration of 95 becomes "Preview | 01m 35s". A duration of zero
        // or less adds nothing.
        info.subtitle = subtitle + (attrs.duration > 0 ? " | " + formatDuration(attrs.duration) : "");
    }

    /**
     * Splits seconds into hours, minutes and seconds. Hours are left out when zero; minutes and
     * seconds are always two digits. Example: 3725 gives "1h 02m 05s" and 65 gives "01m 05s".
     */
    private static String formatDuration(int duration) {
        final int hours = duration / 3600;
        String result = hours > 0 ? hours + "h " : "";
        duration -= (hours * 3600);
        final int minutes = duration / 60;
        result += String.format("%02dm ", minutes);
        duration -= (minutes * 60);
        result += String.format("%02ds", duration);
        return result;
    }

    /**
     * Takes the first image whatever its profile. With no images, info.image keeps its previous
     * value.
     */
    private static void setupImage(ViewInfo info, Attrs.Asset attrs) {
        if (LangUtils.isNotEmpty(attrs.images)) {
            info.image = attrs.images.get(0).image;
        }
    }

    /**
     * Returns the URL of the first image whose profile equals the requested one, or null when none
     * matches.
     */
    public static String searchImage(Iterable<Image> images, String profile) {
        for (Image image : images) {
            if (LangUtils.equals(profile, image.profile)) {
                return image.image;
            }
        }
        return null;
    }

    public static boolean containsKidsScope(List<Scope> scopes) {
        for (Scope scope : scopes) {
            if ("kids".equals(scope.scope)) return true;
        }
        return false;
    }

    private static Value<Attrs.Season> createRecentSeason() {
        final Value<Attrs.Season> season = new Value<>();
        season.id = new String("recent");
        season.type = Api.DataType.season;
        season.attributes = new Attrs.Season();
        season.attributes.title = "Recent";
        return season;
    }

    /**
     * Adapts a PartialResponse Single to the Callbacks for one gallery. The next handle is null
     * when the server gave no next URL. A call with neither a result nor an error is treated as
     * impossible.
     */
    private BiConsumer<PartialResponse, Throwable> callback(final Object client) {
        return (response, e) -> {
            if (response != null) {
                mCallbacks.onGenericResult(client, response.data, NextImpl.from(client, response));
            } else if (e != null) {
                mCallbacks.onGenericError(client, e);
            } else {
                throw LangUtils.wtf();
            }
        };
    }

    /**
     * Builds a follow-up page request for the same gallery. next.from chains the next page to the
     * same client, so paging continues until the server stops sending a URL.
     */
    private ApiCommand<?, PartialResponse> buildCommand(NextImpl next) {
        return new ApiCommand<>(next.url, next.type, getTransformerByType(next.type),
            response -> mCallbacks.onGenericResult(next.client, response.data, next.from(response)),
            (Throwable error) -> {
                mCallbacks.onGenericError(next.client, error);
            });
    }

    /**
     * Types are compared by identity with the two classes that PartialResponse is created with, so
     * each page is parsed the same way as the page before it.
     */
    private static Function<Object, PartialResponse> getTransformerByType(Type type) {
        if (type == Assets.class) {
            return o -> transformAssets((Assets) o);
        } else if (type == Episodes.class) {
            return o -> transformEpisodes((Episodes) o);
        } else {
            throw new IllegalArgumentException("Only assets and episodes accepted, but '" + type + "' found");
        }
    }

    private static String[] getPhoneVideoProfiles() {
        return new String[] {
            "hls-720p-16x9",
            "hls-16x9-720p",
            "hls-1080p-16x9",
            "hls-16x9-1080p",
            "mp4-720p-16x9",
            "mp4-16x9-720p",
            "mp4-baseline-16x9",
            "mp4-16x9-baseline",
            "iphone-16x9",
            "ipad-16x9",
            "iphone-4x3",
            "hls-4x3-720p",
            "ipad-4x3",
            "mirror-mpeg-4-500kbps"
        };
    }

    private static String[] getTabletVideoProfiles() {
        return new String[] {
            "hls-1080p-16x9",
            "hls-16x9-1080p",
            "hls-720p-16x9",
            "hls-16x9-720p",
            "mp4-baseline-16x9",
            "mp4-16x9-baseline",
            "mp4-720p-16x9",
            "mp4-16x9-720p",
            "ipad-16x9",
            "iphone-16x9",
            "ipad-4x3",
            "hls-4x3-720p",
            "iphone-4x3",
            "mirror-mpeg-4-500kbps"
        };
    }

    /**
     * Opaque paging handle given to the UI. It records the gallery it feeds, the response class to
     * decode and the URL of the next page.
     */
    private static class NextImpl implements Next {
        final Object client;
        final String url;
        final Type type;

        NextImpl(Object client, Type type, String url) {
            this.client = client;
            this.url = url;
            this.type = type;
        }

        /**
         * Used for the first page, where the gallery comes from the caller. It returns null when
         * there is no further page.
         */
        static NextImpl from(Object client, PartialResponse response) {
            if (response.next == null) {
                return null;
            }
            return new NextImpl(client, response.type, response.next);
        }

        /**
         * Used for later pages and keeps this handle's gallery. Like the static form, it returns
         * null when the page was the last.
         */
        NextImpl from(PartialResponse response) {
            if (response.next == null) {
                return null;
            }
            return new NextImpl(client, response.type, response.next);
        }
    }

    /**
     * Bundles a raw request, its decoding type, the transformer and the success and error
     * handlers. onCallback joins the two handlers so the command can be passed straight to
     * subscribe.
     */
    private static class ApiCommand<R, T> {
        final String url;
        final Type type;
        final Function<R, T> transformer;
        final Consumer<T> onSuccess;
        final Consumer<Throwable> onError;
        final BiConsumer<T, Throwable> onCallback;

        ApiCommand(String url, Type type, Function<R, T> transformer, Consumer<T> onSuccess, Consumer<Throwable> onError) {
            this.url = url;
            this.type = type;
            this.transformer = transformer;
            this.onSuccess = onSuccess;
            this.onError = onError;
            this.onCallback = (T result, Throwable error) -> {
                if (result != null) {
                    onSuccess.accept(result);
                } else if (error != null) {
                    onError.accept(error);
                } else {
                    throw new IllegalStateException("result and error are both null");
                }
            };
        }

        public T transformer(R data) {
            return transformer.apply(data);
        }
    }

    /**
     * Solely for result list and next query url
     */
    private static class PartialResponse {
        /**
         * Response class that produced this page. It is carried into NextImpl so the next page is
         * decoded and transformed the same way.
         */
        final Type type;
        final List<ViewInfo> data;
        final String next;

        PartialResponse(Type type, List<ViewInfo> data, String next) {
            this.type = type;
            this.data = data;
            this.next = next;
        }
    }

    /**
     * Non-static so it can reach mCallbacks. A failure is only logged, so the screen gets no
     * header update in that case.
     */
    private class OnHeaderImageListener implements RequestListener<ViewInfo> {

        @Override
        public void onRequestFailure(RequestException e) {
            Log.w(TAG, "Image loading error", e);
        }

        @Override
        public void onRequestSuccess(ViewInfo info) {
            mCallbacks.onHeaderInfo(info);
        }
    }

    /**
     * Collects the two header inputs from loadShow and emits one ViewInfo once both have reported.
     */
    private static class HeaderImageResolver extends RequestTask<ViewInfo> {

        CountDownLatch mLatch;
        private String mShowImage;
        private ViewInfo mInfo;

        public HeaderImageResolver() {
            // 2 async requests
            mLatch = new CountDownLatch(2);
        }

        @Override
        protected ViewInfo loadDataFromNetwork() throws Exception {
            // Blocks until both countdowns have happened. CountDownLatch ensures that writes made
            // before countDown are visible after await returns, so the two fields can be read
            // safely.
            mLatch.await();
            // Prefers the newest full-length item, taking its image and other fields. If the
            // episode list was empty or failed, it falls back to a ViewInfo holding only the show
            // image, which may be null.
            if (mInfo != null) {
                return mInfo;
            }
            final ViewInfo info = new ViewInfo();
            info.image = mShowImage;
            return info;
        }

        void trackShowResponse(String imageUrl) {
            mShowImage = imageUrl;
            mLatch.countDown();
        }

        /**
         * Only the first item is kept. An empty or null list counts down without setting mInfo,
         * which leads to the show-image fallback.
         */
        void trackEpisodesResponse(List<ViewInfo> data) {
            if (LangUtils.isNotEmpty(data)) {
                mInfo = data.get(0);
            }
            mLatch.countDown();
        }

        /**
         * Error path for either request. It counts down so loadDataFromNetwork does not wait
         * forever.
         */
        void skipOne() {
            mLatch.countDown();
        }
    }
}
