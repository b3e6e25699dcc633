/*
 * Gson models of the service's JSON:API-style envelope. Response carries links, meta, the version
 * object and a data payload that is either one Value or an Array of Values, each with an id, a
 * DataType and typed attributes. Concrete subclasses such as Seasons fix the generic arguments, so
 * passing a plain class like Json.Seasons.class to Gson still yields fully typed attributes.
 */
package com.calravel.pra.pbs.mm.domain.service.data;

import com.google.common.base.Strings;
import com.calravel.pra.pbs.mm.domain.service.Api;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;

@SuppressWarnings("unused")
public class Json {
    public interface Data {
    }

    public static class Meta {
        public String type;
    }

    public static class JsonApi {
        public String version;
    }

    /**
     * Extending ArrayList lets Gson fill it from a JSON array while still satisfying Response's
     * Data bound. requestSeasons appends later pages to it.
     */
    public static class Array<A> extends ArrayList<Value<A>> implements Data {

    }

    public static class Response<D extends Data> {
        public HashMap<String, String> links;
        public Meta meta;
        public JsonApi jsonApi;
        public D data;

        /**
         * Returns null when the "next" link is absent or empty, which ends requestSeasons' loop; a
         * response without links throws NullPointerException here.
         */
        public String next() {
            return Strings.emptyToNull(links.get("next"));
        }
    }

    public static class Value<A> implements Data {
        public A attributes;
        public String id;
        /**
         * Gson turns a type string outside DataType's names into null.
         */
        public Api.DataType type;
    }

    public static class Show extends Response<Value<Attrs.Show>> {
    }

    public static class Seasons extends Response<Array<Attrs.Season>> {
    }

    public static class Episodes extends Response<Array<Attrs.Episode>> {
    }

    public static class Assets extends Response<Array<Attrs.Asset>> {
    }

    public static class Asset extends Response<Value<Attrs.Asset>> {
    }

    /**
     * Field names are the service's snake_case keys, since the shared Gson sets no naming policy.
     */
    public static class Attrs {
        public static class Show {
            public List<Scope> audience;
            public String description_long;
            public String title;
            public List<Image> images;
            public List<Link> links;
        }

        public static class Season {
            public String description_long;
            public int ordinal;
            public String title;
        }

        public static class Episode {
            public String description_long;
            public int ordinal;
            public String title;
            public Array<Attrs.Asset> assets;
        }

        public static class Asset {

            public String description_long;
            public String description_short;
            public String slug;
            public int duration;
            public String title;
            public List<Image> images;

            public List<Chapter> chapters;
            /**
             * Keyed by availability level, and built through the EnumMap creator registered in
             * PbsMediaManager.
             */
            public EnumMap<Availability, List<Video>> videos;
            public EnumMap<Availability, Availability.Window> availabilities;
            public ParentTree parent_tree;
            public Availability availability_window;
            public Api.AssetType object_type;

            public static class ParentTree {
                public HashMap<String, Object> attributes;
                public String id;
                public Api.DataType type;
            }

            public static class Chapter {
                public double start;
            }
        }
    }
}
