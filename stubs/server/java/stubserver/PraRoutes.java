/*
 * Stand-in for the outside services of pra/ (video catalogue, TV listings, membership checks,
 * sign-in pages, link shortener), answered from the files in stubs/data/pra:
 *
 *   config.properties        the keys and secrets each service expects (the app's resources must
 *                            hold the same values)
 *   pbs/shows.json           the media-manager catalogue: shows, seasons, episodes, specials, assets
 *   pbs/tvss/<CALLSIGN>.json a day of TV listings per channel (the same line-up every day)
 *   pbs/passport-users.json  PBS accounts (e-mail, password) and their station memberships
 *   allegsw/members.json     station members (username, password, status)
 *
 *   GET  /pbs/mm/shows/{id}/                     show (by id or slug)            Basic auth, asked
 *   GET  /pbs/mm/shows/{id}/seasons/             seasons, sort=-ordinal, paged     for with a 401
 *   GET  /pbs/mm/shows/{id}/specials/            specials with their assets       challenge, like
 *   GET  /pbs/mm/shows/{id}/assets/?type=        show-level assets                the real one
 *   GET  /pbs/mm/seasons/{id}/episodes/          episodes with their assets
 *   GET  /pbs/mm/seasons/{id}/assets/?type=      the season's assets, newest first
 *   GET  /pbs/mm/assets/?show-id&episode-id&special-id&available&sort&page-size&type&page
 *   GET  /pbs/mm/assets/{id}/                    one asset (by id or slug)
 *        lists are paged (page-size, default 25; links.next is the next page's full URL);
 *        asset videos point at this server's audio files (/audio/<slug>.m3u8 and .mp3)
 *   GET  /video/{slug}                           the asset's web page
 *   GET  /tvss/{callSign}/day/{yyyyMMdd}/        TV listings; header X-PBSAUTH must be the key
 *   GET  /mvault/api/{station}/memberships/filter/active?email=   membership of an account
 *   GET|POST /oauth2/login/, GET /oauth2/profile/, GET /oauth2/logout/   PBS account web login:
 *        a right e-mail and password redirect to /oauth2/profile/
 *   GET  /pbs/passport/learn-more(.html)         what the video passport is
 *   GET|POST /allegsw/login(.html)               station member web login: on success the page
 *        holds <meta name="allegsw-account" content="{username}">
 *   GET  /allegsw/members/{username}             {"username","status"} or 404
 *   GET  /bitly/v4/groups, POST /bitly/v4/shorten   Bitly v4 with the bearer token; the short
 *   GET  /b/{code}                               link redirects (301) to the long URL
 *   GET|POST /user/reset_request                 password reset page
 *
 * Dates in the data are written {{days:N}} (now plus N days, ISO-8601 UTC); {{base}} is this
 * server's address. Short links live in memory while the server runs. JDK only; Java 8.
 */
package stubserver;

import static stubserver.Http.safeSend;
import static stubserver.Http.send;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PraRoutes {

    private static final int DEFAULT_PAGE_SIZE = 25;
    private static final Pattern DAYS = Pattern.compile("\\{\\{days:(-?\\d+)\\}\\}");
    private static final String[] AVAILABILITIES = {"public", "all_members", "station_members"};

    private final File dir;
    private final Properties config = new Properties();
    private final Map<String, String> shortLinks = new ConcurrentHashMap<>();
    private final Map<String, String> shortCodes = new ConcurrentHashMap<>();

    private PraRoutes(File dir) throws IOException {
        this.dir = dir;
        try (InputStream in = new FileInputStream(new File(dir, "config.properties"))) {
            config.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
    }

    public static void register(HttpServer server, File dataDir) {
        final PraRoutes routes;
        try {
            routes = new PraRoutes(new File(dataDir, "pra"));
        } catch (IOException e) {
            throw new IllegalStateException("stubs/data/pra unreadable", e);
        }
        context(server, "/pbs/mm/", routes::mediaManager);
        context(server, "/video/", routes::videoPage);
        context(server, "/tvss/", routes::tvss);
        context(server, "/mvault/", routes::mvault);
        context(server, "/oauth2/", routes::pbsAccount);
        context(server, "/pbs/passport/", routes::learnMore);
        context(server, "/allegsw/", routes::allegsw);
        context(server, "/bitly/", routes::bitly);
        context(server, "/b/", routes::shortLink);
        context(server, "/user/reset_request", routes::resetPassword);
    }

    private interface Route {
        void handle(HttpExchange ex, String base) throws IOException;
    }

    private static void context(HttpServer server, String path, Route route) {
        final HttpHandler handler = ex -> {
            try {
                route.handle(ex, base(ex));
            } catch (RuntimeException e) {
                safeSend(ex, 500, "text/plain", String.valueOf(e));
            } finally {
                ex.close();
            }
        };
        server.createContext(path, handler);
    }

    // ---------------------------------------------------------------------------- media manager

    private void mediaManager(HttpExchange ex, String base) throws IOException {
        if (!basicAuth(ex, config.getProperty("mm.key"), config.getProperty("mm.secret"), "PBS Media Manager")) {
            return;
        }
        final String[] p = path(ex, "/pbs/mm/");
        final Map<String, List<String>> q = query(ex.getRequestURI().getRawQuery());
        final Catalogue c = new Catalogue(readJson("pbs/shows.json"), base);
        if (p.length == 2 && p[0].equals("shows")) {
            final Map<String, Object> show = c.show(p[1]);
            if (show == null) { notFound(ex); return; }
            sendJson(ex, 200, response(value(str(show, "id"), "show", c.showAttributes(show)), null));
        } else if (p.length == 3 && p[0].equals("shows") && p[2].equals("seasons")) {
            final Map<String, Object> show = c.show(p[1]);
            if (show == null) { notFound(ex); return; }
            final List<Map<String, Object>> seasons = new ArrayList<>(list(show, "seasons"));
            final boolean ascending = !"-ordinal".equals(first(q, "sort"));
            seasons.sort(Comparator.comparingDouble(s -> (ascending ? 1 : -1) * num(s, "ordinal")));
            final List<Object> values = new ArrayList<>();
            for (Map<String, Object> season : seasons) {
                final Map<String, Object> attrs = new LinkedHashMap<>();
                attrs.put("title", season.get("title"));
                attrs.put("ordinal", season.get("ordinal"));
                attrs.put("description_long", season.get("description_long"));
                values.add(value(str(season, "id"), "season", attrs));
            }
            sendPage(ex, base, q, values);
        } else if (p.length == 3 && p[0].equals("shows") && p[2].equals("specials")) {
            final Map<String, Object> show = c.show(p[1]);
            if (show == null) { notFound(ex); return; }
            final List<Object> values = new ArrayList<>();
            for (Map<String, Object> special : list(show, "specials")) {
                values.add(c.episodeValue(special, "special", q.containsKey("fetch-related")));
            }
            sendPage(ex, base, q, values);
        } else if (p.length == 3 && p[0].equals("shows") && p[2].equals("assets")) {
            final Map<String, Object> show = c.show(p[1]);
            if (show == null) { notFound(ex); return; }
            sendPage(ex, base, q, c.assetValues(c.assets(a -> a.show == show && a.parentType.equals("show")), q));
        } else if (p.length == 3 && p[0].equals("seasons") && p[2].equals("episodes")) {
            final Map<String, Object> season = c.season(p[1]);
            if (season == null) { notFound(ex); return; }
            final List<Object> values = new ArrayList<>();
            for (Map<String, Object> episode : c.episodes(season)) {
                values.add(c.episodeValue(episode, "episode", q.containsKey("fetch-related")));
            }
            sendPage(ex, base, q, values);
        } else if (p.length == 3 && p[0].equals("seasons") && p[2].equals("assets")) {
            final Map<String, Object> season = c.season(p[1]);
            if (season == null) { notFound(ex); return; }
            sendPage(ex, base, q, c.assetValues(c.assets(a -> a.season == season), q));
        } else if (p.length == 1 && p[0].equals("assets")) {
            final String showId = first(q, "show-id");
            final List<String> episodeIds = q.get("episode-id");
            final List<String> specialIds = q.get("special-id");
            sendPage(ex, base, q, c.assetValues(c.assets(a ->
                    (showId == null || str(a.show, "id").equals(showId) || showId.equals(a.show.get("slug")))
                            && (episodeIds == null || a.parentType.equals("episode") && episodeIds.contains(str(a.parent, "id")))
                            && (specialIds == null || a.parentType.equals("special") && specialIds.contains(str(a.parent, "id")))), q));
        } else if (p.length == 2 && p[0].equals("assets")) {
            final Placed asset = c.asset(p[1]);
            if (asset == null) { notFound(ex); return; }
            sendJson(ex, 200, response(c.assetValue(asset), null));
        } else {
            notFound(ex);
        }
    }

    /**
     * One page of a list: page (from 1) and page-size (default 25); links.next is the full URL of
     * the next page, or absent on the last.
     */
    private static void sendPage(HttpExchange ex, String base, Map<String, List<String>> q, List<Object> values) throws IOException {
        final int size = Math.max(1, intParam(first(q, "page-size"), DEFAULT_PAGE_SIZE));
        final int page = Math.max(1, intParam(first(q, "page"), 1));
        final int from = Math.min(values.size(), (page - 1) * size);
        final int to = Math.min(values.size(), from + size);
        final Map<String, Object> links = new LinkedHashMap<>();
        if (to < values.size()) {
            final Map<String, List<String>> next = new LinkedHashMap<>(q);
            next.put("page", Collections.singletonList(String.valueOf(page + 1)));
            links.put("next", base + ex.getRequestURI().getRawPath() + "?" + queryString(next));
        }
        sendJson(ex, 200, response(new ArrayList<>(values.subList(from, to)), links));
    }

    private static Map<String, Object> response(Object data, Map<String, Object> links) {
        final Map<String, Object> r = new LinkedHashMap<>();
        r.put("links", links != null ? links : new LinkedHashMap<String, Object>());
        final Map<String, Object> meta = new LinkedHashMap<>();
        meta.put("type", data instanceof List ? "list" : "item");
        r.put("meta", meta);
        r.put("data", data);
        return r;
    }

    private static Map<String, Object> value(String id, String type, Map<String, Object> attributes) {
        final Map<String, Object> v = new LinkedHashMap<>();
        v.put("id", id);
        v.put("type", type);
        v.put("attributes", attributes);
        return v;
    }

    /**
     * An asset of the catalogue with where it sits: show, season (if any), parent and its kind.
     */
    private static final class Placed {
        Map<String, Object> asset;
        Map<String, Object> show;
        Map<String, Object> season;
        Map<String, Object> parent;
        String parentType;
    }

    private interface AssetFilter {
        boolean test(Placed a);
    }

    /**
     * The catalogue of shows.json with generated episodes filled in; all dates relative to now.
     */
    private static final class Catalogue {
        final List<Map<String, Object>> shows;
        final String base;
        final List<Placed> all = new ArrayList<>();

        @SuppressWarnings("unchecked")
        Catalogue(Object json, String base) {
            this.shows = list((Map<String, Object>) json, "shows");
            this.base = base;
            for (Map<String, Object> show : shows) {
                for (Map<String, Object> a : list(show, "assets")) add(a, show, null, show, "show");
                for (Map<String, Object> season : list(show, "seasons")) {
                    for (Map<String, Object> a : list(season, "assets")) add(a, show, season, season, "season");
                    for (Map<String, Object> episode : episodes(season)) {
                        for (Map<String, Object> a : list(episode, "assets")) add(a, show, season, episode, "episode");
                    }
                }
                for (Map<String, Object> special : list(show, "specials")) {
                    for (Map<String, Object> a : list(special, "assets")) add(a, show, null, special, "special");
                }
            }
        }

        private void add(Map<String, Object> asset, Map<String, Object> show, Map<String, Object> season,
                         Map<String, Object> parent, String parentType) {
            final Placed p = new Placed();
            p.asset = asset;
            p.show = show;
            p.season = season;
            p.parent = parent;
            p.parentType = parentType;
            all.add(p);
        }

        Map<String, Object> show(String idOrSlug) {
            for (Map<String, Object> show : shows) {
                if (idOrSlug.equals(show.get("id")) || idOrSlug.equals(show.get("slug"))) return show;
            }
            return null;
        }

        Map<String, Object> season(String id) {
            for (Map<String, Object> show : shows) {
                for (Map<String, Object> season : list(show, "seasons")) {
                    if (id.equals(season.get("id"))) return season;
                }
            }
            return null;
        }

        Placed asset(String idOrSlug) {
            for (Placed p : all) {
                if (idOrSlug.equals(p.asset.get("id")) || idOrSlug.equals(p.asset.get("slug"))) return p;
            }
            return null;
        }

        /**
         * Written episodes, then those of "generate": {"count", "title" with {n}, "duration",
         * "every_days"}: episode n (1..count) premiered (count-n)*every_days+1 days ago, public
         * from then on, with one full-length asset.
         */
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> episodes(Map<String, Object> season) {
            final List<Map<String, Object>> result = new ArrayList<>(list(season, "episodes"));
            final Map<String, Object> gen = (Map<String, Object>) season.get("generate");
            if (gen == null) return result;
            if (season.get("generated") != null) return (List<Map<String, Object>>) season.get("generated");
            final int count = (int) num(gen, "count");
            final int every = gen.get("every_days") != null ? (int) num(gen, "every_days") : 7;
            for (int n = 1; n <= count; n++) {
                final String id = str(season, "id") + "e" + n;
                final int daysAgo = (count - n) * every + 1;
                final Map<String, Object> episode = new LinkedHashMap<>();
                episode.put("id", id);
                episode.put("ordinal", (double) n);
                episode.put("title", str(gen, "title").replace("{n}", String.valueOf(n)));
                episode.put("description_long", str(gen, "description").replace("{n}", String.valueOf(n)));
                final Map<String, Object> asset = new LinkedHashMap<>();
                asset.put("id", "a-" + id);
                asset.put("slug", str(season, "id") + "-episode-" + n);
                asset.put("title", episode.get("title"));
                asset.put("description_long", episode.get("description_long"));
                asset.put("object_type", "full_length");
                asset.put("duration", gen.get("duration"));
                asset.put("premiered_on", "{{days:-" + daysAgo + "}}");
                final Map<String, Object> windows = new LinkedHashMap<>();
                windows.put("public", new ArrayList<Object>(java.util.Arrays.asList((double) -daysAgo, null)));
                asset.put("windows", windows);
                if (gen.get("images") != null) asset.put("images", gen.get("images"));
                episode.put("assets", new ArrayList<Object>(Collections.singletonList(asset)));
                result.add(episode);
            }
            season.put("generated", result);
            return result;
        }

        List<Placed> assets(AssetFilter filter) {
            final List<Placed> result = new ArrayList<>();
            for (Placed p : all) if (filter.test(p)) result.add(p);
            return result;
        }

        /**
         * Filtered by type and by availability (public: its public window is open now;
         * all_members / station_members: any window open to members is), then sorted.
         */
        List<Object> assetValues(List<Placed> placed, Map<String, List<String>> q) {
            final List<String> types = q.get("type");
            final String available = first(q, "available");
            final List<Placed> kept = new ArrayList<>();
            for (Placed p : placed) {
                if (types != null && !types.contains(str(p.asset, "object_type"))) continue;
                if (available != null && !availableTo(p.asset, available)) continue;
                kept.add(p);
            }
            final String sort = first(q, "sort");
            if (sort != null) {
                final String key = sort.startsWith("-") ? sort.substring(1) : sort;
                final Comparator<Placed> byDate = Comparator.comparing(p -> instant(dateOf(p.asset, key)));
                kept.sort(sort.startsWith("-") ? byDate.reversed() : byDate);
            }
            final List<Object> values = new ArrayList<>();
            for (Placed p : kept) values.add(assetValue(p));
            return values;
        }

        private static String dateOf(Map<String, Object> asset, String key) {
            final Object date = asset.get(key);
            if (date != null) return (String) date;
            // not re-aired: the premiere counts as its last airing
            return asset.get("premiered_on") != null ? (String) asset.get("premiered_on") : "{{days:-36500}}";
        }

        private boolean availableTo(Map<String, Object> asset, String level) {
            if (level.equals("public")) return open(asset, "public");
            for (String a : AVAILABILITIES) if (open(asset, a)) return true;
            return false;
        }

        @SuppressWarnings("unchecked")
        private static boolean open(Map<String, Object> asset, String availability) {
            final Map<String, Object> windows = (Map<String, Object>) asset.get("windows");
            final List<Object> w = windows == null ? null : (List<Object>) windows.get(availability);
            if (w == null) return false;
            final Instant now = Instant.now();
            return dayOffset(w.get(0)).isBefore(now) && (w.get(1) == null || dayOffset(w.get(1)).isAfter(now));
        }

        Map<String, Object> showAttributes(Map<String, Object> show) {
            final Map<String, Object> attrs = new LinkedHashMap<>();
            attrs.put("title", show.get("title"));
            attrs.put("slug", show.get("slug"));
            attrs.put("description_long", show.get("description_long"));
            final List<Object> audience = new ArrayList<>();
            for (Object scope : show.get("audience") != null ? (List<?>) show.get("audience") : Collections.emptyList()) {
                final Map<String, Object> s = new LinkedHashMap<>();
                s.put("scope", scope);
                audience.add(s);
            }
            attrs.put("audience", audience);
            attrs.put("images", images(show.get("images")));
            final List<Object> links = new ArrayList<>();
            for (Map<String, Object> link : list(show, "links")) {
                final Map<String, Object> l = new LinkedHashMap<>(link);
                l.put("value", expand(str(l, "value"), base));
                links.add(l);
            }
            attrs.put("links", links);
            return attrs;
        }

        Map<String, Object> episodeValue(Map<String, Object> episode, String type, boolean withAssets) {
            final Map<String, Object> attrs = new LinkedHashMap<>();
            attrs.put("title", episode.get("title"));
            attrs.put("ordinal", episode.get("ordinal") != null ? episode.get("ordinal") : 0d);
            attrs.put("description_long", episode.get("description_long"));
            if (withAssets) {
                final List<Object> assets = new ArrayList<>();
                for (Placed p : all) if (p.parent == episode) assets.add(assetValue(p));
                attrs.put("assets", assets);
            }
            return value(str(episode, "id"), type, attrs);
        }

        @SuppressWarnings("unchecked")
        Map<String, Object> assetValue(Placed p) {
            final Map<String, Object> a = p.asset;
            final Map<String, Object> attrs = new LinkedHashMap<>();
            attrs.put("title", a.get("title"));
            attrs.put("slug", a.get("slug"));
            attrs.put("description_long", a.get("description_long"));
            attrs.put("description_short", a.get("description_short") != null ? a.get("description_short") : a.get("title"));
            attrs.put("duration", a.get("duration") != null ? a.get("duration") : 0d);
            attrs.put("object_type", a.get("object_type"));
            attrs.put("premiered_on", expand(dateOf(a, "premiered_on"), base));
            attrs.put("encored_on", expand(dateOf(a, "encored_on"), base));
            attrs.put("images", images(a.get("images") != null ? a.get("images") : p.show.get("images")));
            final List<Object> chapters = new ArrayList<>();
            for (Object start : a.get("chapters") != null ? (List<Object>) a.get("chapters") : Collections.emptyList()) {
                final Map<String, Object> chapter = new LinkedHashMap<>();
                chapter.put("start", start);
                chapters.add(chapter);
            }
            attrs.put("chapters", chapters);
            final Map<String, Object> videos = new LinkedHashMap<>();
            final Map<String, Object> availabilities = new LinkedHashMap<>();
            final Map<String, Object> windows = (Map<String, Object>) a.get("windows");
            for (String availability : AVAILABILITIES) {
                final List<Object> w = windows == null ? null : (List<Object>) windows.get(availability);
                if (w == null) continue;
                final Map<String, Object> window = new LinkedHashMap<>();
                window.put("start", DateTimeFormatter.ISO_INSTANT.format(dayOffset(w.get(0))));
                if (w.get(1) != null) window.put("end", DateTimeFormatter.ISO_INSTANT.format(dayOffset(w.get(1))));
                availabilities.put(availability, window);
                videos.put(availability, videos(str(a, "slug")));
            }
            attrs.put("videos", videos);
            attrs.put("availabilities", availabilities);
            attrs.put("parent_tree", parentTree(p));
            return value(str(a, "id"), "asset", attrs);
        }

        private List<Object> videos(String slug) {
            final List<Object> list = new ArrayList<>();
            list.add(video("hls-720p-16x9", base + "/audio/" + slug + ".m3u8"));
            list.add(video("mp4-720p-16x9", base + "/audio/" + slug + ".mp3"));
            return list;
        }

        private static Map<String, Object> video(String profile, String url) {
            final Map<String, Object> v = new LinkedHashMap<>();
            v.put("profile", profile);
            v.put("url", url);
            return v;
        }

        private Map<String, Object> parentTree(Placed p) {
            final Map<String, Object> attrs = new LinkedHashMap<>();
            attrs.put("title", p.parent.get("title"));
            if (p.parent.get("ordinal") != null) attrs.put("ordinal", p.parent.get("ordinal"));
            if (p.parentType.equals("episode") && p.season != null) {
                final Map<String, Object> seasonAttrs = new LinkedHashMap<>();
                seasonAttrs.put("ordinal", p.season.get("ordinal"));
                attrs.put("season", value(str(p.season, "id"), "season", seasonAttrs));
            }
            final Map<String, Object> tree = new LinkedHashMap<>();
            tree.put("id", p.parent.get("id"));
            tree.put("type", p.parentType);
            tree.put("attributes", attrs);
            return tree;
        }

        @SuppressWarnings("unchecked")
        private List<Object> images(Object images) {
            final List<Object> result = new ArrayList<>();
            if (images == null) return result;
            for (Object image : (List<Object>) images) {
                final Map<String, Object> i = new LinkedHashMap<>((Map<String, Object>) image);
                i.put("image", expand(str(i, "image"), base));
                result.add(i);
            }
            return result;
        }
    }

    private void videoPage(HttpExchange ex, String base) throws IOException {
        final String[] p = path(ex, "/video/");
        final Placed asset = p.length == 1 ? new Catalogue(readJson("pbs/shows.json"), base).asset(p[0]) : null;
        if (asset == null) { notFound(ex); return; }
        send(ex, 200, "text/html; charset=utf-8", page(str(asset.asset, "title"),
                "<p>" + html(str(asset.show, "title")) + "</p><p>" + html(String.valueOf(asset.asset.get("description_long"))) + "</p>"));
    }

    // ------------------------------------------------------------------------------ TV listings

    @SuppressWarnings("unchecked")
    private void tvss(HttpExchange ex, String base) throws IOException {
        final String[] p = path(ex, "/tvss/");
        if (!config.getProperty("tvss.key").equals(ex.getRequestHeaders().getFirst("X-PBSAUTH"))) {
            sendJson(ex, 403, error("Invalid or missing X-PBSAUTH key"));
            return;
        }
        if (p.length != 3 || !p[1].equals("day")) { notFound(ex); return; }
        final LocalDate day;
        try {
            day = LocalDate.parse(p[2], DateTimeFormatter.BASIC_ISO_DATE);
        } catch (DateTimeParseException e) {
            sendJson(ex, 400, error("Bad date: " + p[2]));
            return;
        }
        final File file = new File(dir, "pbs/tvss/" + p[0].toUpperCase() + ".json");
        if (!p[0].matches("[A-Za-z0-9-]+") || !file.isFile()) { notFound(ex); return; }
        final Map<String, Object> lineup = (Map<String, Object>) readJson("pbs/tvss/" + p[0].toUpperCase() + ".json");
        final Map<String, Object> result = new LinkedHashMap<>();
        result.put("date", day.format(DateTimeFormatter.ISO_LOCAL_DATE));
        result.put("feeds", lineup.get("feeds"));
        sendJson(ex, 200, result);
    }

    // --------------------------------------------------------------------- PBS account, passport

    @SuppressWarnings("unchecked")
    private Map<String, Object> passportUser(String email) {
        for (Object user : (List<Object>) readJson("pbs/passport-users.json")) {
            final Map<String, Object> u = (Map<String, Object>) user;
            if (str(u, "email").equalsIgnoreCase(email)) return u;
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private void mvault(HttpExchange ex, String base) throws IOException {
        if (!basicAuth(ex, config.getProperty("mvault.key"), config.getProperty("mvault.secret"), "MVault")) {
            return;
        }
        final String[] p = path(ex, "/mvault/");
        if (p.length != 5 || !p[0].equals("api") || !p[2].equals("memberships") || !p[3].equals("filter")) { notFound(ex); return; }
        if (!p[1].equals(config.getProperty("mvault.station"))) {
            sendJson(ex, 404, error("Unknown station: " + p[1]));
            return;
        }
        final String email = first(query(ex.getRequestURI().getRawQuery()), "email");
        final List<Object> objects = new ArrayList<>();
        final Map<String, Object> user = email == null ? null : passportUser(email);
        final Map<String, Object> membership = user == null ? null : (Map<String, Object>) user.get("membership");
        if (membership != null && "active".equals(p[4])) {
            final Map<String, Object> m = new LinkedHashMap<>();
            m.put("email", user.get("email"));
            m.put("status", membership.get("status"));
            m.put("start_date", expand(str(membership, "start_date"), base));
            m.put("grace_period", expand(str(membership, "grace_period"), base));
            objects.add(m);
        }
        final Map<String, Object> result = new LinkedHashMap<>();
        result.put("objects", objects);
        sendJson(ex, 200, result);
    }

    private void pbsAccount(HttpExchange ex, String base) throws IOException {
        final String[] p = path(ex, "/oauth2/");
        final String page = p.length == 1 ? p[0] : "";
        if (page.equals("login")) {
            if ("POST".equals(ex.getRequestMethod())) {
                final Map<String, List<String>> form = query(body(ex));
                final String email = first(form, "email");
                final Map<String, Object> user = email == null ? null : passportUser(email);
                if (user != null && str(user, "password").equals(first(form, "password"))) {
                    ex.getResponseHeaders().add("Set-Cookie", "pbs_account=" + encode(str(user, "email")) + "; Path=/oauth2/");
                    redirect(ex, base + "/oauth2/profile/");
                    return;
                }
                send(ex, 200, "text/html; charset=utf-8", loginPage("PBS Account", "email", "E-mail",
                        "Wrong e-mail or password.", email));
            } else {
                send(ex, 200, "text/html; charset=utf-8", loginPage("PBS Account", "email", "E-mail", null, null));
            }
        } else if (page.equals("profile")) {
            final String email = cookie(ex, "pbs_account");
            if (email == null) {
                redirect(ex, base + "/oauth2/login/");
                return;
            }
            send(ex, 200, "text/html; charset=utf-8", page("PBS Account", "<p>Signed in as " + html(email) + "</p>"));
        } else if (page.equals("logout")) {
            ex.getResponseHeaders().add("Set-Cookie", "pbs_account=; Path=/oauth2/; Max-Age=0");
            send(ex, 200, "text/html; charset=utf-8", page("PBS Account", "<p>Signed out.</p>"));
        } else {
            notFound(ex);
        }
    }

    private void learnMore(HttpExchange ex, String base) throws IOException {
        send(ex, 200, "text/html; charset=utf-8", page("Video passport",
                "<p>Members of the station can watch more of its shows, before and after they air.</p>"
                        + "<p>Sign in with the e-mail of your PBS account to start watching.</p>"));
    }

    // ------------------------------------------------------------------------- station members

    @SuppressWarnings("unchecked")
    private Map<String, Object> member(String username) {
        for (Object member : (List<Object>) readJson("allegsw/members.json")) {
            final Map<String, Object> m = (Map<String, Object>) member;
            if (str(m, "username").equalsIgnoreCase(username)) return m;
        }
        return null;
    }

    private void allegsw(HttpExchange ex, String base) throws IOException {
        final String[] p = path(ex, "/allegsw/");
        if (p.length == 1 && (p[0].equals("login") || p[0].equals("login.html"))) {
            if ("POST".equals(ex.getRequestMethod())) {
                final Map<String, List<String>> form = query(body(ex));
                final String username = first(form, "username");
                final Map<String, Object> m = username == null ? null : member(username);
                if (m != null && str(m, "password").equals(first(form, "password"))) {
                    send(ex, 200, "text/html; charset=utf-8", page("Member login",
                            "<p>Welcome, " + html(str(m, "username")) + ".</p>",
                            "<meta name=\"allegsw-account\" content=\"" + html(str(m, "username")) + "\">"));
                    return;
                }
                send(ex, 200, "text/html; charset=utf-8", loginPage("Member login", "username", "Username",
                        "Wrong username or password.", username));
            } else {
                send(ex, 200, "text/html; charset=utf-8", loginPage("Member login", "username", "Username", null, null));
            }
        } else if (p.length == 2 && p[0].equals("members")) {
            final Map<String, Object> m = member(p[1]);
            if (m == null) { sendJson(ex, 404, error("No member " + p[1])); return; }
            final Map<String, Object> info = new LinkedHashMap<>();
            info.put("username", m.get("username"));
            info.put("status", m.get("status"));
            sendJson(ex, 200, info);
        } else {
            notFound(ex);
        }
    }

    // ---------------------------------------------------------------------------- short links

    @SuppressWarnings("unchecked")
    private void bitly(HttpExchange ex, String base) throws IOException {
        if (!("Bearer " + config.getProperty("bitly.token")).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
            sendJson(ex, 403, error("FORBIDDEN"));
            return;
        }
        final String[] p = path(ex, "/bitly/");
        final String group = config.getProperty("bitly.group");
        if (p.length == 2 && p[1].equals("groups")) {
            final Map<String, Object> g = new LinkedHashMap<>();
            g.put("guid", group);
            // Bitly lists a group with more fields than these, such as its organization and
            // whether it is active; this stub answers with one group whose name is fixed and which
            // has only a guid and a name.
            g.put("name", "stub");
            final Map<String, Object> result = new LinkedHashMap<>();
            result.put("groups", Collections.singletonList(g));
            sendJson(ex, 200, result);
        } else if (p.length == 2 && p[1].equals("shorten") && "POST".equals(ex.getRequestMethod())) {
            final Object parsed = new JsonReader(body(ex)).read();
            final Map<String, Object> request = parsed instanceof Map ? (Map<String, Object>) parsed : null;
            // Only long_url and group_guid are read from the request, so any domain asked for is
            // ignored; every short link is made on this server's own address under /b/.
            final String longUrl = request == null ? null : (String) request.get("long_url");
            if (longUrl == null || !longUrl.matches("(?i)https?://\\S+")) {
                // Bitly puts the error code in a "message" field, next to a description; this stub
                // puts the same code under "errors" and sends nothing else.
                sendJson(ex, 400, error("INVALID_ARG_LONG_URL"));
                return;
            }
            if (request.get("group_guid") != null && !group.equals(request.get("group_guid"))) {
                sendJson(ex, 403, error("FORBIDDEN"));
                return;
            }
            String code;
            synchronized (shortLinks) {
                code = shortCodes.get(longUrl);
                if (code == null) {
                    code = Long.toString(1000 + shortLinks.size(), 36);
                    shortLinks.put(code, longUrl);
                    shortCodes.put(longUrl, code);
                }
            }
            final Map<String, Object> result = new LinkedHashMap<>();
            result.put("link", base + "/b/" + code);
            result.put("id", ex.getRequestHeaders().getFirst("Host") + "/b/" + code);
            result.put("long_url", longUrl);
            // Bitly answers 201 when it makes a new link and 200 when the long URL was already
            // shortened; this stub sends 200 in both cases, and the body repeats the same code for
            // the same long URL.
            sendJson(ex, 200, result);
        } else {
            notFound(ex);
        }
    }

    private void shortLink(HttpExchange ex, String base) throws IOException {
        final String[] p = path(ex, "/b/");
        final String longUrl = p.length == 1 ? shortLinks.get(p[0]) : null;
        if (longUrl == null) { notFound(ex); return; }
        ex.getResponseHeaders().set("Location", longUrl);
        send(ex, 301, "text/html; charset=utf-8", "<a href=\"" + html(longUrl) + "\">moved here</a>");
    }

    private void resetPassword(HttpExchange ex, String base) throws IOException {
        if ("POST".equals(ex.getRequestMethod())) {
            final String email = first(query(body(ex)), "email");
            send(ex, 200, "text/html; charset=utf-8", page("Reset password",
                    "<p>If an account for " + html(String.valueOf(email)) + " exists, a link to set a new password has been sent to it.</p>"));
        } else {
            send(ex, 200, "text/html; charset=utf-8", page("Reset password",
                    "<form method=\"post\"><p><label>E-mail <input type=\"email\" name=\"email\"></label></p>"
                            + "<p><button type=\"submit\">Send reset link</button></p></form>"));
        }
    }

    // ---------------------------------------------------------------------------------- helpers

    private Object readJson(String name) {
        try {
            return new JsonReader(new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8)).read();
        } catch (IOException e) {
            throw new IllegalStateException("Can't read " + name, e);
        }
    }

    /**
     * Basic credentials must match; a request without them (or with wrong ones) gets the 401
     * challenge.
     */
    private static boolean basicAuth(HttpExchange ex, String user, String password, String realm) throws IOException {
        final String expected = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        if (expected.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
            return true;
        }
        ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"" + realm + "\"");
        sendJson(ex, 401, error("Authentication required"));
        return false;
    }

    private static String[] path(HttpExchange ex, String prefix) {
        final String rest = ex.getRequestURI().getPath().substring(prefix.length());
        final List<String> parts = new ArrayList<>();
        for (String part : rest.split("/")) if (!part.isEmpty()) parts.add(part);
        return parts.toArray(new String[0]);
    }

    private static Map<String, List<String>> query(String raw) {
        final Map<String, List<String>> result = new LinkedHashMap<>();
        if (raw == null) return result;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            final int eq = pair.indexOf('=');
            final String key = decode(eq < 0 ? pair : pair.substring(0, eq));
            final String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
            result.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
        }
        return result;
    }

    private static String queryString(Map<String, List<String>> q) {
        final StringBuilder out = new StringBuilder();
        for (Map.Entry<String, List<String>> e : q.entrySet()) {
            for (String v : e.getValue()) {
                if (out.length() > 0) out.append('&');
                out.append(encode(e.getKey()));
                if (!v.isEmpty()) out.append('=').append(encode(v));
            }
        }
        return out.toString();
    }

    private static String first(Map<String, List<String>> q, String key) {
        final List<String> values = q.get(key);
        return values == null || values.isEmpty() || values.get(0).isEmpty() ? null : values.get(0);
    }

    private static String cookie(HttpExchange ex, String name) {
        final List<String> headers = ex.getRequestHeaders().get("Cookie");
        if (headers == null) return null;
        for (String header : headers) {
            for (String c : header.split(";")) {
                final String[] kv = c.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals(name) && !kv[1].isEmpty()) return decode(kv[1]);
            }
        }
        return null;
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String encode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static int intParam(String text, int fallback) {
        try {
            return text == null ? fallback : Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static Instant dayOffset(Object days) {
        return Instant.now().truncatedTo(ChronoUnit.SECONDS).plus(Math.round(((Number) days).doubleValue() * 24 * 60), ChronoUnit.MINUTES);
    }

    private static Instant instant(String isoOrToken) {
        return Instant.parse(expand(isoOrToken, ""));
    }

    /**
     * {{days:N}} becomes now plus N days as ISO-8601 UTC; {{base}} this server's address.
     */
    private static String expand(String text, String base) {
        if (text == null) return null;
        final Matcher m = DAYS.matcher(text.replace("{{base}}", base));
        final StringBuffer out = new StringBuffer();
        while (m.find()) {
            m.appendReplacement(out, DateTimeFormatter.ISO_INSTANT.format(
                    Instant.now().truncatedTo(ChronoUnit.SECONDS).plus(Long.parseLong(m.group(1)), ChronoUnit.DAYS)));
        }
        m.appendTail(out);
        return out.toString();
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> list(Map<String, Object> o, String key) {
        final Object v = o.get(key);
        return v == null ? Collections.<Map<String, Object>>emptyList() : (List<Map<String, Object>>) v;
    }

    private static String str(Map<String, Object> o, String key) {
        final Object v = o.get(key);
        return v == null ? "" : String.valueOf(v);
    }

    private static double num(Map<String, Object> o, String key) {
        final Object v = o.get(key);
        return v == null ? 0 : ((Number) v).doubleValue();
    }

    private static Map<String, Object> error(String message) {
        final Map<String, Object> e = new LinkedHashMap<>();
        e.put("errors", message);
        return e;
    }

    private static String base(HttpExchange ex) {
        final String host = ex.getRequestHeaders().getFirst("Host");
        return "http://" + (host != null ? host : "localhost:" + ex.getLocalAddress().getPort());
    }

    private static String body(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    private static String html(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String page(String title, String body) {
        return page(title, body, "");
    }

    private static String page(String title, String body, String head) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">" + head
                + "<title>" + html(title) + "</title></head><body><h1>" + html(title) + "</h1>" + body + "</body></html>";
    }

    private static String loginPage(String title, String userField, String userLabel, String error, String user) {
        return page(title, (error != null ? "<p class=\"error\">" + html(error) + "</p>" : "")
                + "<form method=\"post\">"
                + "<p><label>" + userLabel + " <input name=\"" + userField + "\" value=\"" + html(user != null ? user : "") + "\"></label></p>"
                + "<p><label>Password <input type=\"password\" name=\"password\"></label></p>"
                + "<p><button type=\"submit\">Sign in</button></p></form>");
    }

    private static void redirect(HttpExchange ex, String location) throws IOException {
        ex.getResponseHeaders().set("Location", location);
        send(ex, 302, "text/html; charset=utf-8", "<a href=\"" + html(location) + "\">continue</a>");
    }

    private static void notFound(HttpExchange ex) throws IOException {
        sendJson(ex, 404, error("Not found: " + ex.getRequestURI()));
    }

    private static void sendJson(HttpExchange ex, int status, Object json) throws IOException {
        final StringBuilder out = new StringBuilder();
        JsonWriter.write(json, out);
        send(ex, status, "application/json; charset=utf-8", out.toString());
    }

    /**
     * JSON text to maps (in order), lists, strings, doubles, booleans and null.
     */
    static final class JsonReader {
        private final String s;
        private int i;

        JsonReader(String s) {
            this.s = s;
        }

        Object read() {
            final Object v = value();
            space();
            if (i != s.length()) throw fail("trailing text");
            return v;
        }

        private Object value() {
            space();
            if (i >= s.length()) throw fail("unexpected end");
            final char c = s.charAt(i);
            if (c == '{') {
                i++;
                final Map<String, Object> o = new LinkedHashMap<>();
                space();
                if (peek('}')) return o;
                do {
                    space();
                    final String key = string();
                    space();
                    expect(':');
                    o.put(key, value());
                    space();
                } while (take(','));
                expect('}');
                return o;
            }
            if (c == '[') {
                i++;
                final List<Object> a = new ArrayList<>();
                space();
                if (peek(']')) return a;
                do {
                    a.add(value());
                    space();
                } while (take(','));
                expect(']');
                return a;
            }
            if (c == '"') return string();
            if (s.startsWith("true", i)) { i += 4; return Boolean.TRUE; }
            if (s.startsWith("false", i)) { i += 5; return Boolean.FALSE; }
            if (s.startsWith("null", i)) { i += 4; return null; }
            final int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            if (start == i) throw fail("unexpected '" + c + "'");
            return Double.parseDouble(s.substring(start, i));
        }

        private String string() {
            expect('"');
            final StringBuilder out = new StringBuilder();
            while (true) {
                if (i >= s.length()) throw fail("unterminated string");
                final char c = s.charAt(i++);
                if (c == '"') return out.toString();
                if (c != '\\') { out.append(c); continue; }
                final char e = s.charAt(i++);
                switch (e) {
                    case 'n': out.append('\n'); break;
                    case 't': out.append('\t'); break;
                    case 'r': out.append('\r'); break;
                    case 'b': out.append('\b'); break;
                    case 'f': out.append('\f'); break;
                    case 'u': out.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                    default: out.append(e);
                }
            }
        }

        private void space() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }

        private boolean peek(char c) {
            if (i < s.length() && s.charAt(i) == c) { i++; return true; }
            return false;
        }

        private boolean take(char c) {
            return peek(c);
        }

        private void expect(char c) {
            if (i >= s.length() || s.charAt(i) != c) throw fail("expected '" + c + "'");
            i++;
        }

        private IllegalArgumentException fail(String what) {
            return new IllegalArgumentException("JSON: " + what + " at " + i);
        }
    }

    static final class JsonWriter {
        static void write(Object v, StringBuilder out) {
            if (v == null) {
                out.append("null");
            } else if (v instanceof String) {
                out.append('"');
                for (char c : ((String) v).toCharArray()) {
                    switch (c) {
                        case '"': out.append("\\\""); break;
                        case '\\': out.append("\\\\"); break;
                        case '\n': out.append("\\n"); break;
                        case '\r': out.append("\\r"); break;
                        case '\t': out.append("\\t"); break;
                        default:
                            if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
                            else out.append(c);
                    }
                }
                out.append('"');
            } else if (v instanceof Number) {
                final double d = ((Number) v).doubleValue();
                if (d == Math.rint(d) && Math.abs(d) < 1e15) out.append((long) d);
                else out.append(d);
            } else if (v instanceof Boolean) {
                out.append(v);
            } else if (v instanceof Map) {
                out.append('{');
                boolean first = true;
                for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                    if (!first) out.append(',');
                    first = false;
                    write(String.valueOf(e.getKey()), out);
                    out.append(':');
                    write(e.getValue(), out);
                }
                out.append('}');
            } else if (v instanceof List) {
                out.append('[');
                boolean first = true;
                for (Object item : (List<?>) v) {
                    if (!first) out.append(',');
                    first = false;
                    write(item, out);
                }
                out.append(']');
            } else {
                write(String.valueOf(v), out);
            }
        }
    }
}
