/*
 * Opens one media manager asset by id from any Context. The asset is fetched through
 * PbsMediaManager and observed on the main thread. ShowInteractor.createVideoViewInfo picks the
 * playable video, and VideoPlayerActivity.Launcher starts it behind the passport check, tagged
 * with the caller's layout name and parent type. A failed fetch is logged and shown as a toast.
 */
package com.calravel.pra.pbs.mm.ui.asset;

import android.content.Context;
import android.util.Log;

import com.calravel.App;
import com.calravel.activity.VideoPlayerActivity;
import com.calravel.pra.pbs.mm.domain.service.PbsMediaManager;
import com.calravel.pra.pbs.mm.ui.show.ShowInteractor;
import com.calravel.pra.pbs.mm.ui.show.data.ViewInfo;

import io.reactivex.android.schedulers.AndroidSchedulers;

/**
 * Plays one media manager asset by its id: looks the asset up, picks its video as the show screen
 * does and starts the player after the passport check.
 */
public final class PbsMmAssetLaunchHelper {
    private static final String TAG = "PbsMmAssetLaunchHelper";

    private PbsMmAssetLaunchHelper() {
    }

    public static void open(Context context, String assetId, AnalyticData analyticData) {
        new PbsMediaManager().api()
                .getAsset(assetId)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(asset -> {
                    final ViewInfo vi = ShowInteractor.createVideoViewInfo(asset);
                    // Null means the asset has no video this flow can play; the user is told and
                    // nothing starts.
                    if (vi == null) {
                        App.toast("No proper video was found");
                        return;
                    }
                    new VideoPlayerActivity.Launcher()
                            .videoPath(vi.video)
                            .videoTitle(vi.title)
                            .videoSubtitle(vi.subtitle)
                            .description(vi.description)
                            .imageUrl(vi.image)
                            .chapters(vi.chapters)
                            .shareUrl(vi.webPage)
                            .parentName(analyticData.layoutName)
                            .parentType(analyticData.parentType)
                            .startWithPassportCheck(context, vi.passport);
                }, e -> {
                    Log.w(TAG, "Can't load asset " + assetId, e);
                    // The error's own message is shown when it has one, with a generic fallback
                    // for errors that have none.
                    App.toast(e.getMessage() != null ? e.getMessage() : "Can't load the video");
                });
    }

    /**
     * Where the asset was opened from, for the player's analytics.
     */
    public static class AnalyticData {
        /**
         * Read only by open(), which passes them to the player as parent name and parent type.
         */
        final String layoutName;
        final String parentType;

        public AnalyticData(String layoutName, String parentType) {
            this.layoutName = layoutName;
            this.parentType = parentType;
        }
    }
}
