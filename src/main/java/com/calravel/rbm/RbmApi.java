package com.calravel.rbm;

import com.annimon.stream.function.IntSupplier;
import com.calravel.commons.func.Consumer;
import com.calravel.rbm.data.Schedule;
import com.calravel.rbm.data.Segment;
import com.calravel.rbm.data.Station;
import com.calravel.rbm.data.User;
import com.calravel.rbm.data.metrics.Data;

import java.io.IOException;
import java.util.Date;
import java.util.List;

public interface RbmApi {
    /**
     * Shared mutable settings read by every implementation; fill them in before the first API is
     * built, since the web client builder reads the base URL at build time.
     */
    Config config = new Config();

    public static enum MediaType {
        MP3,
        AAC,
        WMA,
        REAL,
        VIDEO;
    }

    /**
     * Fields are public and unsynchronized, so they are meant to be set once during startup.
     */
    static class Config {
        /**
         * Base URL of the web API
         */
        public String baseUrl;
        /**
         * Supplies the id of the main brand station.
         */
        public IntSupplier brandStationIdSupplier;
        /**
         * Receives exceptions that should be reported
         */
        public Consumer<Throwable> crashReporter;
    }

    public static interface Factory {
        RbmApi create();
    }

    /**
     * Only MP3 and AAC are requested by default; the other media types exist for parsing values
     * the server may still return.
     */
    MediaType[] SUPPORTED_MEDIA = {MediaType.MP3, MediaType.AAC};

    User getUser() throws AuthenticationException, RbmRequestErrorException, IOException;

    Credentials createUser(User user) throws AuthenticationException, IOException, RbmRequestErrorException;

    /**
     * Media types are passed as a varargs array, so calling with none sends an empty type list.
     */
    List<Station> getStationGroup(int stationId, MediaType... mediaTypes);

    /**
     * Loads the schedules of a station for one day.
     *
     * @param stationId id of the station whose schedules are loaded
     * @param day       the day to load
     * @return List of schedules
     */
    List<Schedule> getSchedules(int stationId, Date day);

    /**
     * Searches segments.
     *
     * @param query   text to search for
     * @param offset  index of the first result
     * @param limit   number of results at most
     * @param source  search source filter, left out when empty
     * @param groupId station group filter, left out when null
     * @return List of segments
     */
    List<Segment> searchSegments(String query, int offset, int limit, String source, Integer groupId);

    /**
     * Used to post metrics data to the server
     *
     * @param data Data list
     */
    void postMetrics(Data data) throws IOException, AuthenticationException;

    /**
     * Saves user data.
     */
    void updateUser(User user) throws IOException, RbmRequestErrorException, AuthenticationException;

    /**
     * Sets credentials.
     *
     * @param credentials Credentials
     */
    public void setCredentials(Credentials credentials);
}
