/*
 * Names the availability levels of an asset. @SerializedName lets Gson map each JSON string to its
 * constant, and toString returns the same string for Retrofit's "available" query parameter.
 * Window holds the start and end times of one level's availability period.
 */
package com.calravel.pra.pbs.mm.domain.service.data;

import com.google.gson.annotations.SerializedName;

import org.threeten.bp.ZonedDateTime;

public enum Availability {
    @SerializedName("unavailable") UNAVAILABLE("unavailable"),
    @SerializedName("public") PUBLIC("public"),
    @SerializedName("all_members") ALL_MEMBERS("all_members"),
    @SerializedName("station_members") STATION_MEMBERS("station_members");

    private final String serializationName;

    Availability(String serializationName) {
        this.serializationName = serializationName;
    }

    @Override
    public String toString() {
        return serializationName;
    }

    public static class Window {
        public ZonedDateTime end;
        public ZonedDateTime start;
    }
}
