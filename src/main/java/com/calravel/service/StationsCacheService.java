/*
 * Fronts remote station and bookmark calls for the app. Station lookups, live schedules and the
 * full on-demand program list are served from in-memory stores in Daos, and are filled from the
 * remote stations DAO only when the store lacks the data. Per-station program listings, program
 * segments and every bookmark operation go straight to the remote DAOs. Both remote DAOs are
 * created once per instance, the bookmarks one with the credentials provider given to the
 * constructor. The stores are reached through static members of Daos, so separate instances see
 * the same cached data.
 */
package com.calravel.service;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.annimon.stream.function.Function;
import com.annimon.stream.function.Predicate;
import com.calravel.dao.AndroidPullStationsDAO;
import com.calravel.model.StationUtils;
import com.calravel.rbm.BookmarkDAOException;
import com.calravel.rbm.BookmarksDAO;
import com.calravel.rbm.CredentialsProvider;
import com.calravel.rbm.data.Bookmark;
import com.calravel.rbm.data.Program;
import com.calravel.rbm.data.Schedule;
import com.calravel.rbm.data.Station;
import com.calravel.rbm.impl.AndroidPullBookmarksDAO;
import com.calravel.refactoring.persistence.mem.MemoryStorage;
import com.calravel.refactoring.persistence.mem.MemoryStorage.Daos;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public final class StationsCacheService {

    private static final String TAG = StationsCacheService.class.getSimpleName();

    /**
     * Look-back window in days for getIndividualOnDemandPrograms; the query covers 30 days before
     * now up to now.
     */
    private static final int LAST_PROGRAMS_INTERVAL = 30; //30 days;

    private final AndroidPullStationsDAO mRemoteStationsDAO;
    private final BookmarksDAO mRemoteBookmarksDAO;

    public StationsCacheService(CredentialsProvider credentialsProvider) {
        mRemoteStationsDAO = new AndroidPullStationsDAO();
        mRemoteBookmarksDAO = new AndroidPullBookmarksDAO(credentialsProvider);
    }

    /**
     * Returns the stored station with this id if the in-memory store has one; otherwise fetches it
     * remotely and stores it, so a later call for the same id is served from memory. A null remote
     * result is returned but not stored, so the next call asks the remote DAO again.
     */
    public Station getStationInfo(final int stationId) {
        return Daos.stations
                .stream()
                .filter((Predicate<Station>) station -> station.getId() == stationId)
                .findFirst()
                .orElseGet(() -> {
                    Station stationInfo = mRemoteStationsDAO.getStationInfo(stationId);
                    if (stationInfo != null) Daos.stations.create(stationInfo);
                    return stationInfo;
                });

    }

    public List<Schedule> getLiveSchedule(final int stationId, final Date startDate) {
        MemoryStorage<Schedule> liveSchedule = Daos.liveSchedule(stationId, startDate);
        // An empty list counts as not yet loaded, so a schedule that really is empty is fetched
        // again on every call.
        if (liveSchedule.list().isEmpty()) {
            // The lambda ignores the stream it is given and yields only the remote schedules.
            liveSchedule.update((Function<Stream<Schedule>, Stream<Schedule>>) schedules -> Stream.of(mRemoteStationsDAO.getLiveSchedule(stationId, startDate)));
        }
        return liveSchedule.list();
    }

    /**
     * Synchronized on this instance, so concurrent calls through one instance check and fill the
     * program store one at a time; an empty store triggers a fetch limited to the supported media
     * types.
     */
    public synchronized List<Program> getOnDemandPrograms() {
        MemoryStorage<Program> onDemandPrograms = Daos.programs;
        if (onDemandPrograms.list().isEmpty()) {
            onDemandPrograms.update((Function<Stream<Program>, Stream<Program>>) programs -> Stream.of(mRemoteStationsDAO.getOnDemandPrograms(StationUtils.getSupportedMediaTypes())));
        }
        return onDemandPrograms.list();
    }

    public synchronized List<Program> getIndividualOnDemandPrograms(final int stationId, final boolean shortSegments) {
        Calendar calendar = Calendar.getInstance();
        // Subtracting whole days keeps the time of day: called at noon on day 31, the range starts
        // at noon on day 1. The result is never cached and is copied into a new list.
        calendar.add(Calendar.DATE, -LAST_PROGRAMS_INTERVAL);
        return Stream.of(mRemoteStationsDAO.getIndividualOnDemandPrograms(stationId, calendar.getTime(), new Date(), StationUtils.getSupportedMediaTypes(), shortSegments)).collect(Collectors.toList());
    }

    public Program getOnDemandProgramSegments(final int programId, final Date startDate, final Date endDate) {
        return mRemoteStationsDAO.getOnDemandProgramSegments(programId, startDate, endDate);
    }

    /**
     * The bookmark methods below pass straight through to the remote bookmarks DAO, which holds
     * the credentials given at construction, and let its BookmarkDAOException propagate unchanged.
     */
    public Bookmark createBookmarkByTime(final int rating, final int stationId, final Date date) throws BookmarkDAOException {
        return mRemoteBookmarksDAO.createBookmarkByTime(rating, stationId, date);
    }

    public Bookmark createBookmarkByProgramAndSegment(final int rating, final int programId, final int segmentId) throws BookmarkDAOException{
        return mRemoteBookmarksDAO.createBookmarkByProgramAndSegment(rating, programId, segmentId);
    }

    public Bookmark createBookmarkByStationIdAndGuid(final int stationId, final String songId) throws BookmarkDAOException{
        return mRemoteBookmarksDAO.createBookmarkByStationIdAndGuid(stationId, songId);
    }

    public List<Bookmark> retrieveBookmarks(int limit, int offset) throws BookmarkDAOException{
        return mRemoteBookmarksDAO.retrieveBookmarks(limit, offset);
    }

    public void deleteBookmark(int id) throws BookmarkDAOException {
        mRemoteBookmarksDAO.deleteBookmark(id);
    }

    public void share(int id, List<String> recipients, String message, String sendFrom) throws BookmarkDAOException {
        mRemoteBookmarksDAO.share(id, recipients, message, sendFrom);
    }

    /**
     * Calls made through the returned DAO bypass the in-memory stores.
     */
    public AndroidPullStationsDAO getRemoteStationsDAO() {
        return mRemoteStationsDAO;
    }

}
