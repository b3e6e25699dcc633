package com.calravel.component;

import android.content.res.Resources;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.calravel.R;
import com.calravel.rbm.data.Station;
import com.calravel.rbm.data.Underwriting;
import com.calravel.rbm.data.VisualAd;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.concurrent.TimeUnit;

/**
 * Picks a station's sponsor messages (underwritings):
 * <ul>
 * <li>banners for the live screen's leaderboard and the underwriting rows, taking the station's
 * active underwritings with a visual ad in turn;</li>
 * <li>prerolls (audio, video or full-screen visual) played before the live stream, in turn, at
 * most once per PREROLL_REPLAY_INTERVAL per station;</li>
 * <li>the AdsWizz companion banner announced in the live stream's metadata, which replaces the
 * station's banner on the live screen while it is set; observers of getUpdates() are told when
 * it changes.</li>
 * </ul>
 */
public class UnderwritingManager {
    static final long PREROLL_REPLAY_INTERVAL = TimeUnit.MINUTES.toMillis(30);
    private static final String ADSWIZZ_CAMPAIGN = "AdsWizz";
    private static final int ADSWIZZ_BANNER_WIDTH = 320;
    private static final int ADSWIZZ_BANNER_HEIGHT = 50;

    private static final Map<Integer, Integer> sNextBanner = new HashMap<>();
    private static final Map<Integer, Integer> sNextPreroll = new HashMap<>();
    private static final Map<Integer, Long> sLastPreroll = new HashMap<>();

    private final Updates mUpdates = new Updates();
    private final Map<Integer, Underwriting> mAdwizzUnderwritings = new HashMap<>();
    private Underwriting mLiveBanner;

    public Observable getUpdates() {
        return mUpdates;
    }

    public Underwriting getLiveBannerUnderwriting() {
        return mLiveBanner;
    }

    /**
     * Takes the next banner of the station shown on the live screen (its AdsWizz banner while one
     * is set). Observers are not told: they are the live screen, which calls this itself.
     */
    public synchronized void refreshLiveUnderwriting(Station station) {
        if (station == null) {
            mLiveBanner = null;
            return;
        }
        final Underwriting adwizz = mAdwizzUnderwritings.get(station.getId());
        mLiveBanner = adwizz != null ? adwizz : getNextBannerUnderwriting(station);
    }

    public void setAdwizzUnderwriting(Station station, Underwriting underwriting) {
        synchronized (this) {
            if (underwriting == null) {
                mAdwizzUnderwritings.remove(station.getId());
            } else {
                mAdwizzUnderwritings.put(station.getId(), underwriting);
            }
        }
        mUpdates.changed(underwriting);
    }

    public static Underwriting getNextBannerUnderwriting(Station station) {
        final List<Underwriting> banners = new ArrayList<>();
        for (Underwriting u : underwritings(station)) {
            if (u.isActive() && hasBanner(u)) banners.add(u);
        }
        return next(sNextBanner, station, banners);
    }

    public static Underwriting getActiveUnderwritingById(Station station, int id) {
        final Underwriting underwriting = station.findUnderwritingById(id);
        return underwriting != null && underwriting.isActive() ? underwriting : null;
    }

    public static Underwriting getNextPrerollUnderwriting(Station station) {
        final List<Underwriting> prerolls = new ArrayList<>();
        for (Underwriting u : underwritings(station)) {
            if (u.isActive() && (u.hasAudioPreroll() || u.hasVideoPreroll() || u.hasFullVisualAd())) prerolls.add(u);
        }
        return next(sNextPreroll, station, prerolls);
    }

    /**
     * True when the station has had no preroll for PREROLL_REPLAY_INTERVAL; the time is then taken
     * as the moment of the next one.
     */
    public static boolean isNeedToReplayUnderwriting(Station station) {
        synchronized (sLastPreroll) {
            final long now = System.currentTimeMillis();
            final Long last = sLastPreroll.get(station.getId());
            if (last != null && now - last < PREROLL_REPLAY_INTERVAL) return false;
            sLastPreroll.put(station.getId(), now);
            return true;
        }
    }

    /**
     * The companion banner of an AdsWizz break: the AdsWizz context from the stream metadata is
     * put into the companion banner address (string resource adswizz_companion_banner_url), shown
     * as a banner for the duration of the break.
     */
    public static Underwriting createAdWizzUnderwriting(int durationSeconds, String adswizzContext, Station station, Resources resources) {
        final String bannerUrl = resources.getString(R.string.adswizz_companion_banner_url, Uri.encode(adswizzContext));

        final VisualAd banner = new VisualAd();
        banner.setRawHtml("<html><body style=\"margin:0;padding:0\"><img src=\"" + TextUtils.htmlEncode(bannerUrl)
                + "\" style=\"width:100%;height:100%\"/></body></html>");
        banner.setStyle("BannerMedium");
        banner.setWidth(ADSWIZZ_BANNER_WIDTH);
        banner.setHeight(ADSWIZZ_BANNER_HEIGHT);

        final List<VisualAd> visualAds = new ArrayList<>();
        visualAds.add(banner);

        final Underwriting underwriting = new Underwriting();
        underwriting.setVisualAds(visualAds);
        underwriting.setDisplayDuration(durationSeconds);
        underwriting.setCampaignName(ADSWIZZ_CAMPAIGN);
        underwriting.extras().fill(station);
        return underwriting;
    }

    private static boolean hasBanner(Underwriting underwriting) {
        if (!underwriting.hasAnyVisualAd()) return false;
        for (VisualAd ad : underwriting.getVisualAds()) {
            if (!ad.isFull()) return true;
        }
        return false;
    }

    private static List<Underwriting> underwritings(Station station) {
        final List<Underwriting> list = station == null ? null : station.getUnderwritings();
        return list == null ? Collections.<Underwriting>emptyList() : list;
    }

    private static Underwriting next(Map<Integer, Integer> turns, Station station, List<Underwriting> candidates) {
        if (candidates.isEmpty()) return null;
        synchronized (turns) {
            final Integer turn = turns.get(station.getId());
            final int index = (turn == null ? 0 : turn) % candidates.size();
            turns.put(station.getId(), index + 1);
            return candidates.get(index);
        }
    }

    private static class Updates extends Observable {
        private final Handler mMainHandler = new Handler(Looper.getMainLooper());

        /**
         * Observers update views, so they are told on the main thread (the AdsWizz banner comes
         * from the stream reader's thread).
         */
        void changed(Object arg) {
            mMainHandler.post(() -> {
                setChanged();
                notifyObservers(arg);
            });
        }
    }
}
