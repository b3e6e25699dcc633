/*
 * Refreshes the station list from the remote API and reconciles it with the stored favorite
 * (group) and all-station id lists, plus labels for bookmarks. updateStations fetches the group
 * and sorts it by group order. It records which stored ids are missing from the group and at which
 * positions. Authenticated live stations are swapped for their authenticated info in memory
 * storage, and info for the missing ids is fetched. The method then rewrites both id lists in
 * settings and rebuilds the shared live station list from the cache. The static flag
 * isStreamsChanged is raised when the favorites differ from what was stored.
 */
package com.calravel.model;

import android.content.Context;

import com.calravel.App;
import com.calravel.R;
import com.calravel.commons.lang.LangUtils;
import com.calravel.configuration.SettingsProvider;
import com.calravel.dao.AndroidPullStationsDAO;
import com.calravel.rbm.RbmApi;
import com.calravel.rbm.data.Bookmark;
import com.calravel.rbm.data.Station;
import com.calravel.rbm.impl.TimeUtils;
import com.calravel.refactoring.persistence.mem.MemoryStorage;
import com.calravel.service.StationsCacheService;
import com.calravel.utils.SavedValues;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;

public final class StationUtils {

    private static final String TAG = StationUtils.class.getSimpleName();

    /**
     * Set to true by updateStations when the group's members or order changed. Nothing here resets
     * it.
     */
    @Deprecated
    public static boolean isStreamsChanged = false;

    /**
     * A present segment gives its title. Otherwise, with an expected time, 1 hour gives the "in an
     * hour" text, more hours give the formatted count, and 0 or less gives the "soon" text. With
     * neither, the result is the not-available text.
     */
    public static String getSegmentName(Bookmark bookmark, Context context) {
        if(bookmark.getSegment() != null) {
            return bookmark.getSegment().getTitle();
        } else if(bookmark.getSegmentExpectedAt() != null) {
            final int hoursTo = TimeUtils.getRangeInHours(Calendar.getInstance().getTime(), bookmark.getSegmentExpectedAt());
            if (hoursTo == 1) {
                return context.getString(R.string.title_available_in_hour);
            }
            if (hoursTo > 0) {
                return String.format(context.getString(R.string.title_available), String.valueOf(hoursTo));
            }
            return context.getString(R.string.title_available_soon);
        }
        return context.getString(R.string.title_not_available);
    }

    /**
     * The program title is preferred, then the segment title, then an empty string.
     */
    public static String getProgramName(Bookmark bookmark) {
        if(bookmark.getProgram() != null) {
            return bookmark.getProgram().getTitle();
        } else if(bookmark.getSegment() != null) {
            return bookmark.getSegment().getTitle();
        } else {
            return "";
        }
    }

    public static int getBrandStation(Context applicationContext) {
        return applicationContext.getResources().getInteger(R.integer.stationId);
    }

    public static List<Station> updateStations() {
        SettingsProvider settingsProvider = SettingsProvider.getInstance();
        final int rbmId = settingsProvider.getStationId();
        List<Integer> favIds = settingsProvider.getGroupStationIds();
        List<Integer> allIds = settingsProvider.getAllStationIds();
        StationsCacheService stationsCache = App.ctx().stationService();
        AndroidPullStationsDAO rdao = stationsCache.getRemoteStationsDAO();
        // The group is copied into an ArrayList so it can be sorted and its elements replaced
        // through the list iterator.
        List<Station> resultStations = new ArrayList<>(App.ctx().model().getRbmApi().getStationGroup(rbmId, getSupportedMediaTypes()));

        // An empty group throws before any settings or live list are touched.
        if(resultStations.isEmpty()) {
            throw LangUtils.error("Error requesting of station group. ");
        }

        sortStationByGroupOrder(resultStations);

        // remember the ids missing from the group together with their positions
        List<Integer> newStationIds = new ArrayList<>();
        List<Integer> newStationIndexes = new ArrayList<>();
        int index = 0;
        // Ids in allIds that are absent from the group are kept with their positions. For allIds
        // [5,7,9] and a group of 5 and 9, the result is id 7 at index 1.
        for(Integer id : allIds) {
            boolean found = false;
            for(Station station : resultStations) {
                if(station.getId() == id) {
                    found = true;
                    break;
                }
            }
            if(!found) {
                newStationIds.add(id);
                newStationIndexes.add(index);
            }
            index++;
        }

        boolean isUserAuthorized = App.ctx().model().isUserAuthorized();
        ListIterator<Station> iterator = resultStations.listIterator();

        while(iterator.hasNext()) {
            Station current = iterator.next();

            // Only for authorized users is the list element replaced in place. The memory storage
            // entry with the same id is deleted and then recreated with the authenticated data.
            if(current.isAuthenticatedLiveContent() && isUserAuthorized) {
                Station station;
                station = rdao.getAuthenticatedStationInfo(current.getId());

                iterator.set(station);
                final int id = station.getId();
                MemoryStorage.Daos.stations.delete(s -> s.getId() == id);
                MemoryStorage.Daos.stations.create(station);
            }
        }
        List<Station> newStations = getStationsInfo(rdao, newStationIds);

        SavedValues.setStationInfoUpdateTime(System.currentTimeMillis());

        // This is checked before the id lists are rewritten, so it compares against the previously
        // stored favorites.
        if(isFavoriteStationsChanged(resultStations)) {
            isStreamsChanged = true;
        }

        // The ids are compared position by position, and only when the sizes are equal. On any
        // mismatch both lists are rebuilt in group order. Each fetched new station is then
        // reinserted into allIds at its remembered index, so [5,9] with 7 at index 1 becomes
        // [5,7,9].
        int size = resultStations.size();
        if(resultStations.size() == favIds.size()) {
            boolean isDifferent = false;
            for(int i = 0; i < size && !isDifferent; i++) {
                int sId = resultStations.get(i).getId();

                isDifferent = sId != favIds.get(i);
            }
            if(isDifferent) {
                isStreamsChanged = true;

                // replace favorite and all stations order
                // and find new station
                allIds.clear(); favIds.clear();

                for(Station station : resultStations) {
                    Integer id = station.getId();
                    allIds.add(id);
                    favIds.add(id);
                }

                for(Station station : newStations) {
                    Integer id = station.getId();
                    allIds.add(LangUtils.intValue(newStationIndexes.get(newStationIds.indexOf(id))), id);
                }
            }
        }
        // add received stations that are not yet among the favorites
        for(Station s : resultStations) {
            if(!favIds.contains(s.getId())) {
                favIds.add(s.getId());
                if(!allIds.contains(s.getId())) {
                    allIds.add(s.getId());
                }
            }
        }

        // A copy is edited because removing from favIds while iterating it would throw
        // ConcurrentModificationException. remove(Integer) removes by value, not by index.
        List<Integer> updatedFavIds = new ArrayList<>();
        updatedFavIds.addAll(favIds);
        // remove local favorite station, that already deleted
        for(Integer favId : favIds) {
            boolean found = false;

            for(Station station : resultStations) {
                if(favId == station.getId()) {
                    found = true;
                }
            }
            if(!found) {
                allIds.remove(favId);
                updatedFavIds.remove(favId);
                removeFromLive(favId);
            }

        }

        settingsProvider.setAllStationIds(allIds);
        settingsProvider.setGroupStationIds(updatedFavIds);

        // The live list is rebuilt in allIds order. Ids unknown to the cache are skipped, and
        // duplicates by equals are skipped too.
        List<Station> liveStations = App.ctx().model().getLiveStations();
        liveStations.clear();

        for(Integer id : allIds) {
            Station stationInfo = stationsCache.getStationInfo(id);

            if(stationInfo != null && !liveStations.contains(stationInfo)) {
                liveStations.add(stationInfo);
            }
        }
        if (LangUtils.isEmpty(resultStations)) {
            throw LangUtils.error("No station availabale");
        }
        return resultStations;
    }

    /**
     * Null ids are skipped. A RuntimeException from the lookup is treated like a missing station,
     * so one failing id does not stop the others.
     */
    private static List<Station> getStationsInfo(AndroidPullStationsDAO rdao, List<Integer> newStationIds) {
        List<Station> stations = new ArrayList<>(newStationIds.size());
        for(Integer id : newStationIds) {
            if(id != null) {
                Station station;
                try {
                    station = rdao.getStationInfo(id);
                } catch(RuntimeException e) {
                    station = null;
                }
                if(station != null) {
                    stations.add(station);
                }
            }
        }
        return stations;
    }

    /**
     * An empty stored list gives false. A different size gives true, as does any received station
     * missing from the stored ids. The same members in another order give false.
     */
    private static boolean isFavoriteStationsChanged(List<Station> resultStations) {
        List<Integer> stationIds = App.getSettings().getGroupStationIds();

        if(stationIds.isEmpty()) {
            return false;
        }
        if(stationIds.size() != resultStations.size()) {
            return true;
        }
        for(Station station : resultStations) {
            boolean isFavoriteStation = false;
            for(Integer id : stationIds) {
                if(id == station.getId()) {
                    isFavoriteStation = true;
                }
            }
            // deleted station
            if(!isFavoriteStation) {
                return true;
            }
        }
        // TODO check for order changes

        return false;
    }

    /**
     * Only the first station with a matching id is removed.
     */
    private static void removeFromLive(int favId) {
        ListIterator<Station> itemListIterator = App.ctx().model().getLiveStations().listIterator();

        while(itemListIterator.hasNext()) {
            if(itemListIterator.next().getId() == favId) {
                itemListIterator.remove();
                return;
            }
        }
    }

    /**
     * Stations are sorted ascending by group order, and stations with no order go last.
     * Collections.sort is stable, so equal or missing orders keep their received order, and orders
     * 3, null, 1 become 1, 3, null.
     */
    private static void sortStationByGroupOrder(List<Station> resultStations) {
        Collections.sort(resultStations, (station1, station2) -> {
            if(station1.getStationGroupOrder() != null && station2.getStationGroupOrder() != null) {
                int order1 = station1.getStationGroupOrder();
                int order2 = station2.getStationGroupOrder();
                return order1 - order2;

            } else if(station1.getStationGroupOrder() == null && station2.getStationGroupOrder() == null) {
                return 0;
            } else if(station1.getStationGroupOrder() == null) {
                return 1;
            } else {
                return -1;
            }
        });

    }

    /**
     * Returns the shared RbmApi.SUPPORTED_MEDIA array itself.
     */
    public static RbmApi.MediaType[] getSupportedMediaTypes() {
        return RbmApi.SUPPORTED_MEDIA;
    }
}
