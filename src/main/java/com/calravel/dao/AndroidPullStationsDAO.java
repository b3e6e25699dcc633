/*
 * Fetches stations, programs, segments and schedules from the backend configured in BuildConfig.
 * Most methods build a request URL from a format string, with media types joined by commas and
 * dates formatted by TimeUtils, then parse the XML reply with SimpleXmlHttpClient. Single-station
 * results get parent info from ExtrasService before they are returned. Schedules come from a
 * freshly created RbmApi instead. Only the per-station program query is cached, in a map owned by
 * each DAO instance; the static station-list methods keep no state.
 */
package com.calravel.dao;

import com.google.common.base.Joiner;
import com.calravel.BuildConfig;
import com.calravel.model.StationUtils;
import com.calravel.rbm.RbmApi;
import com.calravel.rbm.data.Program;
import com.calravel.rbm.data.Schedule;
import com.calravel.rbm.data.Station;
import com.calravel.rbm.data.extra.ExtrasService;
import com.calravel.rbm.impl.ProgramList;
import com.calravel.rbm.impl.RbmApiFactory;
import com.calravel.rbm.impl.SimpleXmlHttpClient;
import com.calravel.rbm.impl.StationList;
import com.calravel.rbm.impl.TimeUtils;
import com.calravel.utils.LogUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AndroidPullStationsDAO {
    
    private static final String TAG = "AndroidPullStationsDAO";

    private static final String STATIONS_SERVICE_URL =
                                        BuildConfig.BACKEND_URL + "/stations.xml";
    
    private static final String UPDATED_SINCE_PARAMETER = "?updated_since=";
    
    /**
     * Maps a request URL to its parsed reply for the lifetime of this DAO instance; entries are
     * never removed, and every access goes through mMemCacheLock.
     */
    private final Map<String, Object> mMemCache = new HashMap<String, Object>();
    
    private final Object mMemCacheLock = new Object();
    
    public Station getStationInfo(final int stationId) {
        final String urlFormat = BuildConfig.BACKEND_URL + "/v2/stations/%d.xml"
                                        + "?accepts_media_types=%s";
        
        // For stationId 42 this gives BACKEND_URL + "/v2/stations/42.xml?accepts_media_types="
        // followed by the comma-joined supported types.
        final String url = String.format(urlFormat,
                                         stationId,
                                         getTypes(StationUtils.getSupportedMediaTypes()));

        final Station station = SimpleXmlHttpClient.doRequest(Station.class, url);

        // Runs before returning so callers always receive a station whose parent info has been set
        // up.
        ExtrasService.setupParentInfo(station);

        return station;
    }


    public Station getAuthenticatedStationInfo(final int stationId) {
        final String urlFormat = BuildConfig.BACKEND_URL + "/v2/stations/%d.xml"
                + "?accepts_media_types=%s";

        final String url = String.format(urlFormat,
                                         stationId, "authenticated_mp3,authenticated_aac");

        LogUtils.d(TAG, "getAuthenticatedStationsInfo : " + url);

        final Station station = SimpleXmlHttpClient.doRequest(Station.class, url);

        ExtrasService.setupParentInfo(station);

        return station;
    }

    public List<Schedule> getLiveSchedule(final int stationID, final Date date) {
        // A new API object is created on every call; nothing is reused between schedule requests.
        final RbmApi api = new RbmApiFactory().create();
        return api.getSchedules(stationID, date);
    }

    public List<Program> getIndividualOnDemandPrograms(final int stationID,
                                                      final Date startDate,
                                                      final Date endDate,
                                                      final RbmApi.MediaType[] mediaTypes,
                                                      final boolean enableLogo) {
        
        final String urlFormat = BuildConfig.BACKEND_URL + "/v2/stations"
            + "/%d/programs.xml?start_date=%s&end_date=%s&accepts_media_types=%s"
            + "&enable_logo=%s";
        
        // Both dates pass through TimeUtils.getDateFormat, so only what that format keeps affects
        // the URL and therefore the cache key.
        final String url = String.format(urlFormat,
                                         stationID,
                                         TimeUtils.getDateFormat().format(startDate),
                                         TimeUtils.getDateFormat().format(endDate),
                                         getTypes(mediaTypes),
                                         Boolean.toString(enableLogo));
        
        // Responses are kept in memory, keyed by request url
        synchronized (mMemCacheLock) {
            // The lock is held during the network request, so concurrent callers wait; a second
            // call with the same arguments builds the same URL and gets the stored list. A null
            // reply is stored but still reads as a miss, so it is requested again.
            Object cached = mMemCache.get(url);
            if (cached != null) {
                return (List<Program>) cached;
            } else {
                List<Program> res = SimpleXmlHttpClient.doRequestForList(ProgramList.class, url);
                mMemCache.put(url, res);
                
                return res;
            }
        }
    }

    public List<Program> getOnDemandPrograms(final RbmApi.MediaType[] supportedMediaTypes) {
        final String urlFormat = BuildConfig.BACKEND_URL + "/programs.xml"
                                        + "?accepts_media_types=%s";
        final String url = String.format(urlFormat, getTypes(supportedMediaTypes));
        // Unlike the per-station query, this result is fetched on every call and never cached.
        return SimpleXmlHttpClient.doRequestForList(ProgramList.class, url);
    }

    public Program getOnDemandProgramSegments(final int programId,
                                              final Date startDate,
                                              final Date endDate) {
        final String urlFormat = BuildConfig.BACKEND_URL + "/v2/programs"
            + "/%d/segments.xml?start_date=%s&end_date=%s";
        
        final String url = String.format(urlFormat,
                                         programId,
                                         TimeUtils.getDateFormat().format(startDate),
                                         TimeUtils.getDateFormat().format(endDate));
        
        return SimpleXmlHttpClient.doRequest(Program.class, url);
    }

    public static List<Station> getAllStations() {
        // Passing null skips the updated_since filter and requests the full station list.
        return getAllStations(null);
    }

    public static List<Station> getAllStations(final Date updatedSinceDate) {
        StringBuilder url = new StringBuilder(STATIONS_SERVICE_URL);
        
        if (updatedSinceDate != null) {
            // For a non-null date the URL becomes STATIONS_SERVICE_URL + "?updated_since=" + the
            // formatted date, so only stations changed since then are returned.
            url.append(UPDATED_SINCE_PARAMETER);
            url.append(TimeUtils.getDateFormat().format(updatedSinceDate));
        }
        
        return SimpleXmlHttpClient.doRequestForList(StationList.class, url.toString());
    }
    
    private static String getTypes(final RbmApi.MediaType[] mediaTypes) {
        // Joins each media type's toString with commas and no spaces or escaping; a single type
        // yields just its own text.
        return Joiner.on(',').join(mediaTypes);
    }

}
