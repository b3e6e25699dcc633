/*
 * Holds one playlist entry, with song and program fields that all default to empty strings and
 * carry @Mappable annotations. Equality and hashing use only the track, artist, program name and
 * program period, compared ignoring case. Two entries that differ only in play date or URLs
 * therefore count as the same.
 */
package com.calravel.pra.nowplaying.service;

import com.annimon.stream.Objects;
import com.google.common.base.MoreObjects;
import com.calravel.commons.lang.Strings;
import com.calravel.pra.nowplaying.service.producers.scheduler.parsers.mapper.Mappable;

public class SongInfo {


    /**
     * One shared mutable instance with every field empty, so any write to its fields is seen by
     * every holder of DUMMY.
     */
    public static SongInfo DUMMY = new SongInfo();

    /* Pojo properties */

    @Mappable
    public String playDate = "";
    @Mappable
    public String startTime = "";
    @Mappable
    public String endTime = "";
    @Mappable
    public String artistName = "";
    @Mappable
    public String trackName = "";
    @Mappable
    public String trackNumber = "";
    @Mappable
    public String composerName = "";
    @Mappable
    public String collectionName = "";
    @Mappable
    public String conductor = "";
    @Mappable
    public String ensembles = "";
    @Mappable(value = "itunesURL")
    public String itunesUrl = "";
    @Mappable(value = "amazonURL")
    public String amazonUrl = "";
    @Mappable(value = "arkivURL")
    public String arkivUrl = "";
    @Mappable
    public String copyright = "";
    @Mappable
    public String programName = "";
    @Mappable
    public String programPeriod = "";
    @Mappable(value = "thumbnailURL")
    public String thumbnailUrl = "";


    /* PojoMethods */

    @Override
    public boolean equals(Object obj) {
        return obj instanceof SongInfo && equalsSongPart((SongInfo) obj) && equalsProgramPart((SongInfo) obj);
    }

    /**
     * Kept separate so callers can compare just the song or just the program; equals requires both
     * to match.
     */
    public boolean equalsSongPart(SongInfo obj) {
        return Strings.equalsIgnoreCase(trackName, obj.trackName) && Strings.equalsIgnoreCase(artistName, obj.artistName);
    }

    public boolean equalsProgramPart(SongInfo obj) {
        return Strings.equalsIgnoreCase(programName, obj.programName) && Strings.equalsIgnoreCase(programPeriod, obj.programPeriod);
    }

    @Override
    public int hashCode() {
        // The hash ignores case like equals, so "Bach" and "BACH" compare equal and hash the same.
        return Objects.hash(foldCase(artistName), foldCase(trackName), foldCase(programName), foldCase(programPeriod));
    }

    /**
     * Each char is upper-cased and then lower-cased, so a character with several case forms maps
     * to one. Null stays null, which Objects.hash accepts.
     */
    private static String foldCase(String s) {
        if (s == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            sb.append(Character.toLowerCase(Character.toUpperCase(s.charAt(i))));
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        // omitNullValues drops only fields set to null; fields left at their empty default still
        // print.
        return MoreObjects.toStringHelper(this)
                .omitNullValues()
                .add("playDate", playDate)
                .add("startTime", startTime)
                .add("endTime", endTime)
                .add("artistName", artistName)
                .add("trackName", trackName)
                .add("trackNumber", trackNumber)
                .add("composerName", composerName)
                .add("collectionName", collectionName)
                .add("conductor", conductor)
                .add("ensembles", ensembles)
                .add("itunesUrl", itunesUrl)
                .add("amazonUrl", amazonUrl)
                .add("arkivUrl", arkivUrl)
                .add("copyright", copyright)
                .add("programName", programName)
                .add("programPeriod", programPeriod)
                .add("thumbnailUrl", thumbnailUrl)
                .toString();
    }

}
