/*
 * Loads the stations of the configured station group, caching the list after the first success and
 * reconciling the saved favorite and full station id lists against it. getStations serves the
 * cached list when present and otherwise runs updateStations. updateStations blocks on web-API
 * calls, orders the result by group order and hierarchy, and swaps in authenticated details where
 * allowed. It then rewrites both saved id lists and the model's live stations, and the result is
 * copied into the model and the cache. The static helpers handle id lookup, playability checks,
 * sorting and change detection.
 */
package com.calravel.pma;

import android.util.Log;

import com.annimon.stream.OptionalInt;
import com.google.common.base.Joiner;
import com.calravel.App;
import com.calravel.R;
import com.calravel.commons.android.app.Res;
import com.calravel.commons.lang.LangUtils;
import com.calravel.configuration.SettingsProvider;
import com.calravel.dao.AndroidPullStationsDAO;
import com.calravel.model.StationUtils;
import com.calravel.model.entity.StationGroup;
import com.calravel.rbm.api.RbmWebApi;
import com.calravel.rbm.data.Station;
import com.calravel.refactoring.persistence.mem.MemoryStorage;
import com.calravel.utils.SavedValues;

import io.reactivex.Maybe;
import io.reactivex.Single;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;

/**
 * Service that loads the station list.
 */
public class StationService {
    /**
     * static fields
     */
    private static final String TAG = "StationService";

    /**
     * Set when the station list or its order has changed.
     */
    @Deprecated
    public static boolean isStreamsChanged;

    /**
     * Result of the last successful update; it is null until then, which makes the memory read
     * complete empty.
     */
    private List<Station> stations;

    public Single<List<Station>> getStations() {
        // Concatenates the cache read with a deferred update and keeps the first element, so the
        // update runs, on the subscribing thread, only when the cache is empty. Defer also turns
        // an exception thrown inside updateStations into an error of the Single.
        return Maybe.concat(
                readStationsFromMemory(),
                Single.defer(this::updateStations).doOnSuccess(this::writeStationsToMemory).toMaybe()
        ).doOnError(err -> {
            // On failure, the handler throws an error built from this message and the original
            // cause.
            throw LangUtils.error("Can't obtain stations", err);
        }).firstElement().toSingle();
    }

    /**
     * Takes the id from the integer resource, falls back to the saved setting when that is 0, and
     * yields empty when both are 0; for example, resource 0 and setting 42 give 42.
     */
    public static OptionalInt getStationGroupId() {
        return OptionalInt.of(Res.intg(R.integer.stationId)).filterNot(it -> it == 0)
                .or(() -> OptionalInt.of(SettingsProvider.getInstance().getStationId()))
                .filterNot(it -> it == 0);
    }

    private Maybe<List<Station>> readStationsFromMemory() {
        return Maybe.fromCallable(() -> stations);
    }

    /**
     * Refills the model's station list in place rather than replacing its reference, then sets the
     * cache.
     */
    private void writeStationsToMemory(final List<Station> stations) {
        List<Station> mStations = Pma.model().getStations();
        mStations.clear();
        mStations.addAll(stations);

        this.stations = stations;
    }

    private Single<List<Station>> updateStations() {
        OptionalInt stationId = getStationGroupId();

        // Returned as an error rather than thrown, so getStations reports it through the same path
        // as other failures.
        if (stationId.isEmpty()) {
            return Single.error(LangUtils.error("No station id"));
        }

        // Blocks until the group request returns, then copies the result into a mutable list for
        // reordering.
        ArrayList<Station> stationGroupsList = new ArrayList<>(
                Pma.model().rbmWebApi()
                        .getStationGroup(stationId.getAsInt(), StationUtils.getSupportedMediaTypes())
                        .blockingGet()
        );
        stationGroupsList = sortStationByHierarchy(stationGroupsList);
        SettingsProvider settingsProvider = SettingsProvider.getInstance();
        final List<Integer> favoriteStations = settingsProvider.getGroupStationIds();
        final List<Integer> allStations = settingsProvider.getAllStationIds();

        final List<Integer> idsToRequest = new ArrayList<>();
        final List<Integer> idsInputToRequest = new ArrayList<>();
        int idsIndex = 0;

        // Collects ids in the saved full list that the group did not return, with each one's index
        // in that list, so they can be fetched separately and later put back at their old
        // positions. For example, full list [5, 9, 7] with group [7, 5] gives ids [9] at indexes
        // [1].
        for (Integer id : allStations) {
            boolean found = false;
            for (Station station : stationGroupsList) {
                if (station.getId() == id) {
                    found = true;
                    break;
                }
            }

            if (!found) {
                idsToRequest.add(id);
                idsInputToRequest.add(idsIndex);
            }

            ++idsIndex;
        }

        final AndroidPullStationsDAO remoteStationsDAO = App.ctx().stationService().getRemoteStationsDAO();
        final boolean isUserAuthorized = App.ctx().model().isUserAuthorized();

        // For a signed-in user, each authenticated-live-content station is replaced in the list by
        // its record from the remote DAO, and the memory store's entry with that id is deleted and
        // recreated from it.
        ListIterator<Station> iter = stationGroupsList.listIterator();
        while (iter.hasNext()) {
            Station mStation = iter.next();
            if (mStation.isAuthenticatedLiveContent() && isUserAuthorized) {
                Station r = remoteStationsDAO.getAuthenticatedStationInfo(mStation.getId());
                iter.set(r);
                int id = r.getId();
                MemoryStorage.Daos.stations.delete(it -> it.getId() == id);
                MemoryStorage.Daos.stations.create(r);
            }
        }
        // Fetches the stations for the missing ids; ids whose lookup fails or returns null are
        // absent from the result.
        List<Station> requested = getStationsInfo(App.ctx().model().rbmWebApi(), idsToRequest);

        SavedValues.setStationInfoUpdateTime(System.currentTimeMillis());

        //update favorites
        if (isFavoriteStationsChanged(stationGroupsList)) {
            isStreamsChanged = true;
        }
        int favoritesCount = stationGroupsList.size();

        // The order check runs only when the sizes match, and it stops at the first position whose
        // id differs from the saved favorite.
        if (stationGroupsList.size() == favoriteStations.size()) {
            boolean isOrderChanged = false;
            for (int i = 0; i < favoritesCount && !isOrderChanged; i++) {
                if (stationGroupsList.get(i).getId() != favoriteStations.get(i)) {
                    isOrderChanged = true;
                    isStreamsChanged = true;
                }
            }
            // Rebuilds both lists in the group's order, then inserts each fetched extra station at
            // the index it held in the old full list, clamped to the current size. Continuing the
            // example, with favorites [5, 7] and group [7, 5] the lists become [7, 5], and 9 goes
            // in at min(1, 2) = 1, giving [7, 9, 5].
            if (isOrderChanged) {
                allStations.clear();
                favoriteStations.clear();
                for (Station station : stationGroupsList) {
                    int id = station.getId();
                    allStations.add(id);
                    favoriteStations.add(id);
                }
                for (Station station : requested) {
                    int id = station.getId();
                    allStations.add(Math.min(idsInputToRequest.get(idsToRequest.indexOf(id)).intValue(),
                            allStations.size()), id);
                }
            }
        }

        // Appends group stations missing from the saved favorites to the end of that list, and
        // also to the full list when they are missing there.
        for (Station station : stationGroupsList) {
            if (!favoriteStations.contains(station.getId())) {
                favoriteStations.add(station.getId());

                if (!allStations.contains(station.getId())) {
                    allStations.add(Integer.valueOf(station.getId()));
                }
            }
        }

        // Works on a copy because the loop below iterates favoriteStations, and removing from it
        // inside the for-each would throw ConcurrentModificationException.
        List<Integer> newFavoriteStationIdsFavoriteStations = new ArrayList<>();
        newFavoriteStationIdsFavoriteStations.addAll(favoriteStations);
        // Each favorite no longer in the group is dropped from the full list, from the new
        // favorites list and from the model's live stations. remove receives an Integer, so it
        // removes by value, not by index.
        for (Integer oldFavoriteStationId : favoriteStations) {
            boolean enabled = false;
            for (Station station : stationGroupsList) {
                if (oldFavoriteStationId == station.getId()) {
                    enabled = true;
                }
            }
            if (!enabled) {
                allStations.remove(oldFavoriteStationId);
                newFavoriteStationIdsFavoriteStations.remove(oldFavoriteStationId);
                removeFromLive(oldFavoriteStationId);
            }
        }

        // Persists both reconciled lists.
        settingsProvider.setAllStationIds(allStations);
        settingsProvider.setGroupStationIds(newFavoriteStationIdsFavoriteStations);

        final List<Station> allStationsList = new ArrayList<>();
        allStationsList.clear();

        // Looks up each id of the saved full list in turn, blocking on every call and skipping
        // null results and stations already collected.
        for (Integer allStationId : allStations) {
            Station station = Pma.model().rbmWebApi()
                    .getStation(allStationId, StationUtils.getSupportedMediaTypes()).blockingGet();
            if (station != null && !allStationsList.contains(station)) {
                allStationsList.add(station);
            }
        }

        // Thrown inside the deferred update, so it reaches subscribers as an error.
        if (LangUtils.isEmpty(stationGroupsList)) {
            throw LangUtils.error("No station availabale");
        }

        return Single.just(stationGroupsList);
    }

    /**
     * Null is never playable; authenticated live content also needs a signed-in user, and a
     * station with no streams fails either way.
     */
    public static boolean isStationPlayable(Station station) {
        if (station == null) return false;
        boolean isAllowedAuthContent = App.ctx().model().isUserAuthorized() || !station.isAuthenticatedLiveContent();
        boolean streamsAvailable = !station.getStreams().isEmpty();
        return isAllowedAuthContent && streamsAvailable;
    }

    /**
     * Keeps input order. Null ids are skipped, and a RuntimeException from a lookup leaves that
     * station out instead of failing the batch, so the result can be shorter than stationIds.
     */
    private static List<Station> getStationsInfo(RbmWebApi api, List<Integer> stationIds) {
        List<Station> stations = new ArrayList<>(stationIds.size());
        Log.d(TAG, "#getStationInfo:" + Joiner.on(',').join(stationIds));
        for (Integer stationId : stationIds) {
            if (stationId == null) {
                continue;
            }
            Station station = null;
            try {
                station = api.getStation(stationId, StationUtils.getSupportedMediaTypes()).blockingGet();
            } catch (RuntimeException ex) {
                //do nothing
            }
            //Filtered from list
            if (station != null) {
                stations.add(station);
            }

        }

        return stations;
    }

    private static void sortStationByGroupOrder(List<Station> stations) {
        // Sorts ascending by group order and places stations without one last. Two stations
        // without an order compare equal, and Collections.sort is stable, so they keep their
        // relative order.
        Collections.sort(stations, (station1, station2) -> {
            if (station1.getStationGroupOrder() != null && station2.getStationGroupOrder() != null) {
                return station1.getStationGroupOrder().intValue()
                        - station2.getStationGroupOrder().intValue();
            } else if (station1.getStationGroupOrder() == null
                    && station2.getStationGroupOrder() == null) {
                return 0;
            } else {
                return (station1.getStationGroupOrder() == null) ? 1 : -1;
            }
        });
    }

    /**
     * Sort station group list by hierarchy order: first level parents, childes
     * for them,
     */
    public static ArrayList<Station> sortStationByHierarchy(Collection<Station> stations) {
        // Sorts a copy, which leaves the caller's collection in its original order.
        ArrayList<Station> copy = new ArrayList<>(stations);

        // sort station group by group ordering
        sortStationByGroupOrder(copy);
        StationGroup stationGroup = new StationGroup(copy);
        // The LinkedHashSet keeps first-insertion order and drops a station added twice; only
        // first-level stations and their children reach the result.
        LinkedHashSet<Station> listWithHierarchy = new LinkedHashSet<>(stations.size());

        // fill list with ordered hierarchy structure
        for (Station firstLevelStation : stationGroup.getFirstLevelStations()) {
            listWithHierarchy.add(firstLevelStation);
            listWithHierarchy.addAll(stationGroup.getChildStationsFor(firstLevelStation));
        }

        return new ArrayList<>(listWithHierarchy);
    }

    /**
     * Removes only the first live station with this id.
     */
    private static void removeFromLive(final int oldFavoriteStationId) {
        ListIterator<Station> it = App.ctx().model().getLiveStations().listIterator();
        while (it.hasNext()) {
            if (it.next().getId() == oldFavoriteStationId) {
                it.remove();
                break;
            }
        }
    }

    /**
     * An empty saved list counts as unchanged. Otherwise, a size difference or any station whose
     * id is not among the saved ids counts as changed. For example, saved [5, 7] against stations
     * [7, 5] is unchanged, since order is not compared here.
     */
    private static boolean isFavoriteStationsChanged(List<Station> stations) {
        List<Integer> favoriteStationsOld = App.getSettings().getGroupStationIds();

        if (favoriteStationsOld.isEmpty()) {
            return false;
        }

        if (favoriteStationsOld.size() != stations.size()) {
            return true;
        }

        for (Station station : stations) {

            boolean isStationFound = false;

            for (Integer favoritesOldId : favoriteStationsOld) {
                if (favoritesOldId.intValue() == station.getId()) {
                    isStationFound = true;
                }
            }

            if (!isStationFound) {
                return true;
            }
        }

        return false;
    }
}
