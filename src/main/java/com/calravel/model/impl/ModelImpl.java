/*
 * Central application model that owns the API clients, registration, child security, a segment
 * cache and a synchronized station list filled lazily from the station cache service. Layouts for
 * a station pass through a pipeline: they are filtered by authentication and type, selected for
 * the device configuration, stripped of inactive underwriting layouts, sorted, and given a
 * favorites placeholder. Loading segments fetches a feed, caches each segment, converts it to
 * short info, moves selected entries first and mixes in shuffled ads. A Triton instance exists
 * only when its resource flag enables it.
 */
package com.calravel.model.impl;

import android.app.Application;
import android.content.res.Resources;

import com.annimon.stream.Optional;
import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.google.common.collect.Ordering;
import com.calravel.App;
import com.calravel.R;
import com.calravel.commons.android.app.Ctx;
import com.calravel.commons.collect.CollectionUtils;
import com.calravel.commons.func.Function2;
import com.calravel.commons.lang.LangUtils;
import com.calravel.commons.lang.MathUtils;
import com.calravel.component.UnderwritingManager;
import com.calravel.configuration.SettingsProvider;
import com.calravel.model.ChildSecurity;
import com.calravel.model.FavoriteManger;
import com.calravel.model.LiveFeeds;
import com.calravel.model.Model;
import com.calravel.model.StationLayouts;
import com.calravel.model.entity.StationGroup;
import com.calravel.pma.StationService;
import com.calravel.pma.triton.Triton;
import com.calravel.pma.triton.app.TritonImpl;
import com.calravel.pra.allegsw.membership.AllegswLoginIntegration;
import com.calravel.pra.common.android.Assets;
import com.calravel.pra.migration.Migration;
import com.calravel.pra.migration.app.MigrationModel;
import com.calravel.pra.registration.Registration;
import com.calravel.pra.registration.app.RegistrationModelImpl;
import com.calravel.rbm.RbmApi;
import com.calravel.rbm.api.RbmWebApi;
import com.calravel.rbm.data.Segment;
import com.calravel.rbm.data.SlDisplayStyle;
import com.calravel.rbm.data.Station;
import com.calravel.rbm.data.StationLayout;
import com.calravel.rbm.data.Underwriting;
import com.calravel.rbm.data.VisualAd;
import com.calravel.rbm.data.extra.ExtrasService;
import com.calravel.rbm.impl.RbmApiFactory;
import com.calravel.service.StationsCacheService;
import com.calravel.utils.LogUtils;
import com.calravel.utils.SavedValues;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

class ModelImpl implements Model {
    private static final String TAG = "AppModelImpl";

    /** approximately Station count to calc initial capacity. */
    private static final int APPROX_STATION_NUMBER = 10;

    private final Application mApp;
    private final RbmWebApi rbmWebApi;
    private final List<Station> mStations;
    private final ChildSecurity mChildSecurity;
    private final SegmentManager mSegmentManager;
    private final RbmApi mRbmApi;
    private final Registration.Model mRegistration;
    private final Optional<Triton> triton;
    private Station mPrimaryStation;

    ModelImpl(Application app) {
        mApp = app;
        // The lambda reads registration only when it is invoked, which matters because
        // mRegistration is assigned further down this constructor.
        rbmWebApi = RbmWebApi.create(() -> registration().getCreds().orElse(null));
        // getStations returns this same list, so callers see the stations that getLiveStations
        // adds later.
        mStations = Collections.synchronizedList(new ArrayList<>(APPROX_STATION_NUMBER));
        mChildSecurity = new ChildSecurity();
        mSegmentManager = new SegmentManager();
        mRbmApi = new RbmApiFactory().create();
        mRegistration = new RegistrationModelImpl(mRbmApi);
        triton = resolveTritonConfiguration(app);
    }

    @Override
    public RbmApi getRbmApi() {
        return mRbmApi;
    }

    @Override
    public RbmWebApi rbmWebApi() {
        return rbmWebApi;
    }

    @Override
    public List<Station> getStations() {
        return mStations;
    }

    @Override
    public List<Station> getLiveStations() {
        // Fills the list only while it is empty. If either caught exception is thrown, nothing is
        // added and the next call tries again.
        if (mStations.isEmpty()) try {
            LogUtils.d(TAG, "Fetch Stations from cache");
            SettingsProvider settings = SettingsProvider.getInstance();
            mStations.addAll(getStationsInfo(settings.getAllStationIds()));
        } catch (NullPointerException | IllegalArgumentException npe) {
            npe.printStackTrace();
        }
        return mStations;
    }

    /**
     * Keeps the order of the given ids. Ids with no cached station info are skipped, so the result
     * may be shorter than the input.
     */
    public List<Station> getStationsInfo(List<Integer> stationsIds) {
        LangUtils.require(LangUtils.isNotEmpty(stationsIds), "stationIds is empty");

        int capacity = stationsIds.size() + 2;
        StationsCacheService stationsService = App.ctx().stationService();
        List<Station> stationsList = new ArrayList<>(capacity);
        for (int id : stationsIds) {
            Station station = stationsService.getStationInfo(id);

            if (station != null) stationsList.add(station);
        }
        return stationsList;
    }

    @Override
    public Station getLiveSelectedStation() {
        List<Station> stations = getLiveStations();
        int index = SettingsProvider.getInstance().getSelectedTabStationIndex();
        // A negative or out-of-range saved index yields null instead of throwing.
        return index >= 0 && index < stations.size() ? stations.get(index) : null;
    }

    @Override
    public Station getPrimaryStation() {
        // getStation searches only stations already loaded, not getLiveStations.
        if (mPrimaryStation != null) return mPrimaryStation;

        Station station = getStation(StationService.getStationGroupId().orElseThrow());

        // This is assigned before the null check, so a null result stays uncached and each later
        // call looks it up again and throws.
        mPrimaryStation = station;

        if (station == null) {
            throw LangUtils.error("Can't find primary station");
        }
        return station;
    }

    @Override
    public Station getStation(int id) {
        for (Station s : mStations) {
            if (s.getId() == id) {
                return s;
            }
        }
        return null;
    }

    @Override
    public StationGroup getStationGroup() {
        // Builds a new group on every call, so it reflects the current station list.
        return new StationGroup(getLiveStations());
    }

    @Override
    public List<StationLayout> getLiveStationLayouts(Station station) {
        App app = App.ctx();
        List<StationLayout> stationLayouts = station.getStationLayouts();
        List<StationLayout> availableStationLayouts = filterAuthorized(stationLayouts);
        List<StationLayout> sl = StationLayouts.selectForConfiguration(availableStationLayouts, app);
        sl = removeEmptyUnderwritings(station, sl);

        // Sorting uses the natural ordering of StationLayout. The favorites placeholder is
        // inserted afterwards, so its stored position is an index into the sorted list.
        Collections.sort(sl);
        return insertFavorites(station, sl);
    }

    @Override
    public boolean hasAuthenticatedContent() {
        for (Station s : getLiveStations()) {
            if (s.hasAuthenticatedLiveContent()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public List<Segment.ShortInfo> loadSegments(Station station, StationLayout sl) {
        return loadSegmentsImpl(station, sl.getFeedUrl(), sl, sl.isNewsRivers());
    }

    @Override
    public List<Segment.ShortInfo> loadSegments(String feedUrl) {
        return loadSegmentsImpl(null, feedUrl, null, true);
    }

    private List<Segment.ShortInfo> loadSegmentsImpl(Station station, String feedUrl,
                                                     StationLayout sl, boolean useShortDescription) {
        boolean dac = Ctx.resBool(R.bool.displayAuthenticatedContent);
        String userName = Ctx.str(R.string.displayAuthenticatedContentAccount);
        String userPass = Ctx.str(R.string.displayAuthenticatedContentPassword);
        // Basic credentials are sent only when all three hold: the layout is
        // display-authenticated, the user is not logged in, and the shared account feature is on
        // with both name and password non-empty. The feed-url overload passes no layout, so it
        // never sends them.
        boolean hasPwd = dac && LangUtils.isNotEmpty(userPass) && LangUtils.isNotEmpty(userName);
        boolean dacLayout = sl != null
                && sl.getAuthenticateMode() == StationLayout.AuthenticateMode.displayAuthenticated;
        String basicAuth = null;
        if (dacLayout && !isUserAuthorized() && hasPwd) {
            basicAuth = okhttp3.Credentials.basic(userName, userPass);
        }

        try {
            Segment2Info s2i = new Segment2Info(sl, useShortDescription);
            String selectionId = sl == null ? null : sl.getSelection();
            int selectionQuantity = sl == null ? 0 : sl.getSelectionQuantity();
            // The cache is cleared before each fetch and refilled segment by segment in the
            // callback, so getSegment resolves ids from the latest load.
            mSegmentManager.clearCache();
            List<Segment.ShortInfo> segments = new ArrayList<>(20);
            LiveFeeds.fetchNews(new URL(feedUrl), selectionId, selectionQuantity, null, basicAuth, seg -> {
                // Parent info is set before the segment is cached and converted, so both the
                // cached segment and its short info carry it.
                if (station != null) {
                    ExtrasService.setupParentInfo(station, seg);
                }
                mSegmentManager.addToCache(feedUrl, seg);
                segments.add(s2i.apply(seg));
            });

            if (LangUtils.isNotEmpty(selectionId)) {
                // selected segments go first
                Collections.sort(segments, (lhs, rhs) -> {
                    int result = 0;
                    if (rhs.selected) {
                        if (!lhs.selected) {
                            result = 1;
                        }
                    } else if (lhs.selected) {
                        result = -1;
                    }
                    return result;
                });
            }
            // Ads are mixed in only for layout-based loads, because the ad settings come from the
            // layout.
            if (sl != null) {
                handleAdsIntermixing(station, segments, sl);
            }
            return segments;
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        return Collections.emptyList();
    }

    @Override
    public Segment getSegment(Segment.ShortInfo segInfo) {
        // An internal id of 0 never consults the cache. Instead it builds a browser-link segment
        // whose URL is the short info's summary.
        if (segInfo.internalId == 0) {
            Segment segment = new Segment();
            segment.setImageUrl(segInfo.getImageUrl());
            segment.setTitle("");
            Segment.DisplayMethod imageDisplay = Segment.DisplayMethod.IN_BROWSER_LINK;
            segment.setDisplayMethod(imageDisplay);
            segment.setUrl(segInfo.getSummary());

            return segment;
        }

        return mSegmentManager.getSegmentByInternalId(segInfo.internalId);
    }

    @Override
    public ChildSecurity getChildSecurity() {
        return mChildSecurity;
    }

    @Override
    public FavoriteManger getFavoriteManger(Station station) {
        return new FavoriteManagerImpl(station);
    }

    @Override
    public Optional<Triton> getTriton() {
        return this.triton;
    }

    @Override
    public Underwriting getUnderwriting(Station station, StationLayout sl) {
        int id = LangUtils.intValue(sl.getUnderwritingId());

        // An underwriting id of 0 picks the next banner underwriting, and any other id picks the
        // active underwriting with that id.
        return id == 0 ?
                UnderwritingManager.getNextBannerUnderwriting(station)
                : UnderwritingManager.getActiveUnderwritingById(station, id);
    }

    @Override
    public Registration.Model registration() {
        return this.mRegistration;
    }

    @Override
    public Migration.Model migration() {
        return new MigrationModel();
    }

    @Override
    public boolean isRbmUserAuthorized() {
        return LangUtils.isNotEmpty(SavedValues.getUserLogin())
                && LangUtils.isNotEmpty(SavedValues.getUserPassword());
    }

    @Override
    public boolean isUserAuthorized() {
        return isRbmUserAuthorized()
                || AllegswLoginIntegration.isAuthorized()
                || App.ctx().pbsCove().isUserAuthorized();
    }

    private List<StationLayout> insertFavorites(Station station, List<StationLayout> layouts) {
        int layoutsCount = layouts.size();
        List<StationLayout> result = new ArrayList<>(layoutsCount + 1);
        result.addAll(layouts);

        FavoriteManger manger = getFavoriteManger(station);
        if (manger.isEnabled()) {
            // The bounds 0 and layoutsCount are the range List.add accepts. For example, with 5
            // layouts a position of 5 appends the placeholder.
            int pos = MathUtils.opt(manger.getLayoutPosition(), 0, layoutsCount);
            String title = mApp.getString(R.string.favorites_holder_title);
            result.add(pos, createStationLayoutFavorites(title));
        }
        return result;
    }

    private List<StationLayout> filterAuthorized(List<StationLayout> slist) {
        boolean auth = isUserAuthorized();
        boolean unAuth = !auth;
        boolean anotherFeature = Ctx.resBool(R.bool.displayAuthenticatedContent);

        List<StationLayout> res = new ArrayList<>(slist);
        ListIterator<StationLayout> it = res.listIterator();
        while (it.hasNext()) {
            StationLayout sl = it.next();
            StationLayout.AuthenticateMode mode = sl.getAuthenticateMode();
            boolean displayAuthenticated = mode == StationLayout.AuthenticateMode.displayAuthenticated;
            boolean displayUnAuth = mode == StationLayout.AuthenticateMode.displayUnAuthenticated;

            // Because && binds tighter than ||, a layout is removed in two cases. One is an
            // authenticated-only layout when the user is not logged in and the shared-account
            // feature is off; with the feature on, such layouts stay and are fetched with basic
            // credentials. The other is an unauthenticated-only layout when the user is logged in.
            if (displayAuthenticated && unAuth && !anotherFeature
                    || displayUnAuth && auth) {
                it.remove();
            }
            // A layout already removed above is not removed a second time.
            else if (!StationLayout.isValidLayoutType(sl.getLayoutType())) {
                it.remove();
            }
        }

        return res;
    }

    private List<StationLayout> removeEmptyUnderwritings(Station station,
            List<StationLayout> layouts
                                                        ) {
        // Works on a copy, so the caller's list is left unchanged.
        List<StationLayout> res = new ArrayList<>(layouts);
        Iterator<StationLayout> it = res.iterator();
        while (it.hasNext()) {
            StationLayout sl = it.next();

            // Only underwriting layouts are checked. One is dropped when its underwriting cannot
            // be found or is not active.
            if ("Underwriting".equals(sl.getLayoutType())) {
                Underwriting u = getUnderwriting(station, sl);
                if (u == null || !u.isActive()) {
                    it.remove();
                }
            }
        }
        return res;
    }

    /**
     * Placeholder layout for the favorites row; it has a type, display style and title, and no
     * feed.
     */
    private static StationLayout createStationLayoutFavorites(String title) {
        StationLayout layout = new StationLayout();
        layout.setLayoutType("Favorite");
        layout.setDisplayStyle(new SlDisplayStyle("med4x3"));
        layout.setHeaderTitle(title);
        return layout;
    }

    private static void handleAdsIntermixing(Station station, List<Segment.ShortInfo> segments,
                                             StationLayout sl) {
        int adFrequency = LangUtils.intValue(sl.getUnderwritingAdFrequency());
        int adInitial = LangUtils.intValue(sl.getUnderwritingAdInitial());
        // An initial ad offset of 0 turns ad mixing off for the layout.
        if (adInitial == 0) return;
        List<VisualAd> adsUnshuffled = getVisualAds(station, sl);
        LinkedList<Segment.ShortInfo> ads = transformToSegments(adsUnshuffled);
        // Shuffling makes the ad order vary between loads.
        Collections.shuffle(ads);
        CollectionUtils.mixToList(segments, ads, adInitial, adFrequency);
    }

    private Optional<Triton> resolveTritonConfiguration(Application app) {
        Resources res = app.getResources();

        Triton.Configuration configuration = new Triton.Configuration();

        configuration.addLiveStreamUniqueId =
                res.getBoolean(R.bool.triton_addLiveStreamUniqueId);
        configuration.displayFullScreenCompanion =
                res.getBoolean(R.bool.triton_displayFullScreenCompanion);
        configuration.bannerFormats =
                res.getString(R.string.triton_bannerFormats);
        // The template asset is read only when the supplier is called.
        configuration.adHtmlPage = () -> Assets.read(App.ctx(), "triton/adTemplate.html");

        // The other settings are read either way, but a Triton instance is created only when
        // addLiveStreamUniqueId is true.
        return configuration.addLiveStreamUniqueId
                ? Optional.of(new TritonImpl(app, configuration))
                : Optional.empty();
    }

    /** Converts collection of VisualAds to linked list of segments. */
    private static LinkedList<Segment.ShortInfo> transformToSegments(List<VisualAd> adsUnshuffled) {
        return new LinkedList<>(Collections2.transform(adsUnshuffled, VisualAd::toSegmentShortInfo));
    }

    /** Returns list of ads based on given StationLayout. */
    private static List<VisualAd> getVisualAds(Station station, StationLayout sl) {
        List<VisualAd> ads = new ArrayList<>();
        int underwritingId = LangUtils.intValue(sl.getUnderwritingId());
        // A positive id limits ads to that one underwriting, and yields none if the station lacks
        // it. Otherwise every underwriting of the station contributes.
        if (underwritingId > 0) {
            Underwriting u = station.findUnderwritingById(underwritingId);
            if (u != null) {
                ads.addAll(getVisualAds(sl, u));
            }
        } else {
            for (Underwriting u : station.getUnderwritings()) {
                ads.addAll(getVisualAds(sl, u));
            }
        }
        return ads;
    }

    /** Returns the underwriting's ads closest to the layout's aspect ratio and width. */
    private static Collection<VisualAd> getVisualAds(StationLayout sl, Underwriting u) {
        StationLayout.DisplayStyle.AspectRatio aRatio =
                StationLayout.DisplayStyle.parse(sl.getDisplayStyle().getValue()).aspectRatio;
        // Selection is done in two steps: first the RSSThumbnail ads nearest the layout's aspect
        // ratio, then among those the ones nearest a target width.
        Collection<VisualAd> closestRatioPossible = aRatio.closestTo(u.findVisualAdsByStyle(
                "RSSThumbnail"), new VisualAd2RatioFunction());

        // Each target width matches a height of 300 for its ratio: 400 by 300 is 4:3, 533 by 300
        // is about 16:9, and 300 is the width for any other ratio.
        int appWidth = 300;
        switch (aRatio) {
            case RATIO_4x3:
                appWidth = 400;
                break;
            case RATIO_16x9:
                appWidth = 533;
                break;
            case RECT:
                appWidth = 600;
                break;
        }

        return CollectionUtils.findClosest(appWidth, closestRatioPossible, new VisualAdWidthDiff(),
                Ordering.natural());
    }

    static class VisualAdWidthDiff implements Function2<Integer, VisualAd, Integer> {
        @Override
        public Integer apply(Integer appWidth, VisualAd vad) {
            // For example, a target of 400 and an ad width of 320 give a distance of 80.
            return Math.abs(appWidth - vad.getWidth());
        }
    }

    static class VisualAd2RatioFunction implements Function<VisualAd, Float> {
        @Override
        public Float apply(VisualAd vad) {
            // The width-to-height ratio used to rank ads against the layout's aspect ratio.
            return StationLayout.DisplayStyle.AspectRatio.ratio(vad.getWidth(), vad.getHeight());
        }
    }

    /**
     * Converts a feed segment into the short info shown in lists. The thumbnail URL is resolved
     * through the layout when there is one, and the short description is filled only when
     * requested, otherwise it is null.
     */
    private static class Segment2Info implements Function<Segment, Segment.ShortInfo> {
        private final StationLayout mStationLayout;
        private final boolean mUseShortDescription;

        Segment2Info(StationLayout sl, boolean useShortDescription) {
            mStationLayout = sl;
            mUseShortDescription = useShortDescription;
        }

        @Override
        public Segment.ShortInfo apply(Segment segment) {
            String imgUrl = segment.getImageUrl();
            if (mStationLayout != null) {
                imgUrl = StationLayouts.resolveThumbnailUrl(mStationLayout, imgUrl);
            }

            long internalId = segment.getInternalId();
            String title = segment.getTitle();
            boolean hasAudio = segment.hasAudio();
            boolean hasVideo = segment.hasVideo();
            String category = segment.getCategory();
            boolean selected = segment.isSelected();
            String description = mUseShortDescription ? segment.getShortDescription() : null;

            return new Segment.ShortInfo(internalId, title, imgUrl, hasAudio, hasVideo, category,
                    selected, description, segment.getStartDate(), segment.getEndDate());
        }
    }
}
