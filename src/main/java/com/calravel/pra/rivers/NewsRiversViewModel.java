/*
 * Holds the news river screen's state as LiveData. loadScreen cancels any pending load, marks the
 * segments as running, then reads the station's live layouts on an io thread and loads the
 * segments of its first news river layout. The other layouts are posted to the main thread as soon
 * as they are known, before the segments arrive, and only while that station is still the current
 * one. The segments then land as a success or as a failure with a generic message. After a success
 * the scroll position goes back to 0, and pending loads are disposed when the view model is
 * cleared.
 */
package com.calravel.pra.rivers;

import android.util.Pair;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.calravel.App;
import com.calravel.R;
import com.calravel.commons.android.app.Res;
import com.calravel.commons.func.Computation;
import com.calravel.model.Model;
import com.calravel.rbm.data.Segment;
import com.calravel.rbm.data.Station;
import com.calravel.rbm.data.StationLayout;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

/**
 * State of the news river screen: the station's news river segments, and its other layouts shown
 * above the list. Each request loads the station again (the page asks on each bind: station
 * switch, pull-to-refresh, station update).
 */
public class NewsRiversViewModel extends ViewModel {

    /**
     * Running, then success or failure of the latest loadScreen call; a failure carries a
     * user-facing message rather than the exception.
     */
    private final MutableLiveData<Computation<Segments, String>> segments = new MutableLiveData<>();
    private final MutableLiveData<Integer> scrollPos = new MutableLiveData<>();
    private final MutableLiveData<Pair<Station, List<StationLayout>>> layouts = new MutableLiveData<>();
    private final CompositeDisposable requests = new CompositeDisposable();
    /**
     * Station of the latest loadScreen call, written and read on the main thread; it lets a load
     * that finished late skip publishing layouts of a station that is no longer shown.
     */
    private Station current;

    public LiveData<Computation<Segments, String>> getSegments() {
        return segments;
    }

    /**
     * The list position to show; a freshly loaded river starts at the top.
     */
    public LiveData<Integer> getScrollPos() {
        return scrollPos;
    }

    public LiveData<Pair<Station, List<StationLayout>>> getLayouts() {
        return layouts;
    }

    public void loadScreen(Station station) {
        // Disposes the previous load's subscription so its result can't overwrite this one; a
        // callable already running on the io thread still runs to its end.
        requests.clear();
        current = station;
        segments.setValue(Computation.running());
        requests.add(Single.fromCallable(() -> load(station))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(loaded -> {
                    segments.setValue(Computation.success(loaded));
                    // The reset happens only after a successful load, so a failure keeps the old
                    // position.
                    new PostValueConsumer(scrollPos).accept(0);
                }, e -> segments.setValue(Computation.failure(Res.str(R.string.unknown_error)))));
    }

    /**
     * The first news river layout gives the segments; the station's other layouts go above them.
     */
    private Segments load(Station station) {
        final Model model = App.ctx().model();
        final List<StationLayout> others = new ArrayList<>();
        StationLayout river = null;
        for (StationLayout layout : model.getLiveStationLayouts(station)) {
            // Only the first news river layout is taken; a later one stays among the others, e.g.
            // layouts [header, riverA, riverB] give river riverA and others [header, riverB].
            if (river == null && layout.isNewsRivers()) {
                river = layout;
            } else {
                others.add(layout);
            }
        }
        if (river == null) {
            // Thrown on the io thread, it reaches the subscriber's error handler and becomes the
            // generic failure.
            throw new IllegalStateException("Station " + station.getId() + " has no news river");
        }
        // scheduleDirect is not tied to requests, so disposing does not cancel it; the identity
        // check on current drops layouts of a station replaced meanwhile, and the layouts still
        // show even if loadSegments then fails.
        AndroidSchedulers.mainThread().scheduleDirect(() -> {
            if (current == station) {
                layouts.setValue(Pair.create(station, others));
            }
        });
        return new Segments(river, model.loadSegments(station, river));
    }

    @Override
    protected void onCleared() {
        // Stops delivery of pending loads once the screen is gone.
        requests.dispose();
    }

    public static class Segments {
        private final StationLayout stationLayout;
        private final List<Segment.ShortInfo> shortInfos;

        Segments(StationLayout stationLayout, List<Segment.ShortInfo> shortInfos) {
            this.stationLayout = stationLayout;
            this.shortInfos = shortInfos;
        }

        public StationLayout getStationLayout() {
            return stationLayout;
        }

        public List<Segment.ShortInfo> getShortInfos() {
            return shortInfos;
        }
    }
}
