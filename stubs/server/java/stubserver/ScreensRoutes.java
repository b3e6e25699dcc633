/*
 * Stand-in for the services the app's screens read: the member card benefits service (XML POST)
 * with its info page, and the news feeds of the stations (RSS/Atom, YouTube Data API
 * playlistItems JSON, Facebook Graph feed JSON), served from stubs/data/screens.
 *
 *   POST /screens/membercard/benefits   body <benefits>: securecode, access_key, action
 *        (categories | nearby | search | featured), category, keyword, latitude, longitude,
 *        radius (miles), offset, maxrecords; reply <results><benefit>..</benefit>*</results>.
 *        No match gives one benefit with status "noItems"; wrong securecode/access_key gives one
 *        with status "failed".
 *   GET  /screens/membercard/info.html
 *   GET  /screens/news/<file>            feed files; "{{base}}" in them becomes the server's URL.
 *        A Graph feed (facebook-*.json) needs an access_token query parameter.
 *   GET  /screens/images/<file>
 *   GET  /graph/v3.0/oauth/access_token?grant_type=client_credentials&client_id=..&client_secret=..
 *        Graph app token: the id and secret must be those of stubs/data/screens/graph.properties;
 *        the token is "<id>." and the hex SHA-256 of "<id>|<secret>" (Graph's own "<id>|<secret>"
 *        form has a "|", which this server's request parsing refuses in a URL).
 *   GET  /graph/v3.0/<page>/feed?fields=..&access_token=<app token>   the page's feed,
 *        screens/news/facebook-<page>.json; another token gets Graph's OAuthException (400).
 *   GET  /graph/v<n.n>/me?fields=..&access_token=<user token>   the user of that token in
 *        screens/facebook-users.txt: {id, and each asked field it has}; another token gets the
 *        OAuthException.
 *   GET  /vimeo/api/v2/video/<id>.json   Vimeo's v2 metadata ([{id, title, thumbnail_large}]) and
 *   GET  /vimeo/video/<id>/config        the player config (request.files.progressive: height, url)
 *        of the video screens/vimeo/<id>.properties; an unknown id gets 404.
 */
package stubserver;

import static stubserver.Http.readAll;
import static stubserver.Http.send;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

/**
 * Registers the stub's HTTP contexts on the given server. Each reads its data from the screens
 * folder of the data directory on every request, so edits to the data take effect without a
 * restart. The benefits handler hands the POST body to memberCard, which checks the credentials in
 * access.properties. It then filters benefits.xml by category, featured flag, keyword and
 * distance, sorts by distance for nearby and by merchant name otherwise, and pages the result with
 * offset and maxrecords. The file routes go through sendFile, which answers only GET or HEAD and
 * replaces {{base}} in every non-image file. The /graph handler derives its app token anew from
 * graph.properties on each request.
 */
public final class ScreensRoutes {

    private ScreensRoutes() {
    }

    public static void register(HttpServer server, File dataDir) {
        final File root = new File(dataDir, "screens");
        final String base = "http://localhost:" + server.getAddress().getPort();

        server.createContext("/screens/membercard/benefits", exchange -> {
            try {
                if (!"POST".equals(exchange.getRequestMethod())) {
                    send(exchange, 405, "text/plain", "POST only".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                final String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
                final String reply = memberCard(new File(root, "membercard"), base, body);
                send(exchange, 200, "application/xml; charset=utf-8", reply.getBytes(StandardCharsets.UTF_8));
            } catch (IllegalArgumentException e) {
                send(exchange, 400, "text/plain", e.getMessage().getBytes(StandardCharsets.UTF_8));
            }
        });
        server.createContext("/screens/membercard/info.html", exchange ->
                sendFile(exchange, new File(root, "membercard/info.html"), base));
        server.createContext("/screens/news/", exchange -> {
            final String name = exchange.getRequestURI().getPath().substring("/screens/news/".length());
            final String query = exchange.getRequestURI().getRawQuery();
            // Any non-empty access_token value passes this check, unlike Graph, which rejects a
            // token it does not recognise. Only the /graph feed route compares the token itself.
            if (name.startsWith("facebook-") && (query == null || !query.matches("(.*&)?access_token=[^&]+.*"))) {
                send(exchange, 400, "application/json",
                        "{\"error\":{\"message\":\"An access token is required to request this resource.\",\"type\":\"OAuthException\",\"code\":104}}"
                                .getBytes(StandardCharsets.UTF_8));
                return;
            }
            sendFile(exchange, new File(root, "news/" + name), base);
        });
        server.createContext("/graph/", exchange -> {
            final Properties app = new Properties();
            try (InputStream in = new java.io.FileInputStream(new File(root, "graph.properties"))) {
                app.load(in);
            }
            final String token;
            try {
                token = app.getProperty("graph.id") + "." + String.format("%064x", new java.math.BigInteger(1, java.security.MessageDigest
                        .getInstance("SHA-256").digest((app.getProperty("graph.id") + "|" + app.getProperty("graph.secret")).getBytes(StandardCharsets.UTF_8))));
            } catch (java.security.NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
            final String path = exchange.getRequestURI().getPath();
            final String query = "&" + exchange.getRequestURI().getQuery() + "&";
            final String me = path.matches("/graph/v\\d+\\.\\d+/me") ? me(root, Http.query(exchange.getRequestURI().getRawQuery())) : null;
            if (path.equals("/graph/v3.0/oauth/access_token")) {
                if (query.contains("&grant_type=client_credentials&") && query.contains("&client_id=" + app.getProperty("graph.id") + "&")
                        && query.contains("&client_secret=" + app.getProperty("graph.secret") + "&")) {
                    send(exchange, 200, "application/json", ("{\"access_token\":\"" + token + "\",\"token_type\":\"bearer\"}")
                            .getBytes(StandardCharsets.UTF_8));
                } else {
                    send(exchange, 400, "application/json", "{\"error\":{\"message\":\"Error validating client secret.\",\"type\":\"OAuthException\",\"code\":1}}"
                            .getBytes(StandardCharsets.UTF_8));
                }
            } else if (path.matches("/graph/v3\\.0/[\\w.-]+/feed") && query.contains("&access_token=" + token + "&")) {
                sendFile(exchange, new File(root, "news/facebook-" + path.split("/")[3] + ".json"), base);
            } else if (me != null) {
                send(exchange, 200, "application/json", me.getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 400, "application/json", "{\"error\":{\"message\":\"Invalid OAuth access token.\",\"type\":\"OAuthException\",\"code\":190}}"
                        .getBytes(StandardCharsets.UTF_8));
            }
        });
        server.createContext("/vimeo/", exchange -> {
            final java.util.regex.Matcher m = java.util.regex.Pattern.compile("/vimeo/(?:api/v2/video/(\\d+)\\.json|video/(\\d+)/config)")
                    .matcher(exchange.getRequestURI().getPath());
            final File file = new File(root, "vimeo/" + (m.matches() ? (m.group(1) != null ? m.group(1) : m.group(2)) : "-") + ".properties");
            if (!file.isFile()) {
                send(exchange, 404, "application/json", "{\"message\":\"Video not found\"}".getBytes(StandardCharsets.UTF_8));
                return;
            }
            final Properties video = new Properties();
            try (InputStream in = new java.io.FileInputStream(file)) {
                video.load(in);
            }
            final String id = m.group(1) != null ? m.group(1) : m.group(2);
            final String title = "\"" + video.getProperty("title").replace("\"", "\\\"") + "\"";
            final String json;
            if (m.group(1) != null) {
                // Vimeo's v2 video JSON carries many more fields, such as description, url,
                // duration, the user and smaller thumbnails. This stub gives only these three.
                json = "[{\"id\":" + id + ",\"title\":" + title + ",\"thumbnail_large\":\"" + base + video.getProperty("thumbnail_large") + "\"}]";
            } else {
                final StringBuilder files = new StringBuilder();
                for (String key : new java.util.TreeSet<>(video.stringPropertyNames())) {
                    if (!key.startsWith("progressive.")) continue;
                    files.append(files.length() == 0 ? "" : ",").append("{\"height\":").append(key.substring("progressive.".length()))
                            .append(",\"url\":\"").append(base).append(video.getProperty(key)).append("\"}");
                }
                json = "{\"video\":{\"id\":" + id + ",\"title\":" + title + "},\"request\":{\"files\":{\"progressive\":[" + files + "]}}}";
            }
            send(exchange, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/screens/images/", exchange -> {
            final String name = exchange.getRequestURI().getPath().substring("/screens/images/".length());
            sendFile(exchange, new File(root, "images/" + name), base);
        });
    }

    // ---- member card service ----

    static String memberCard(File dir, String base, String requestBody) {
        final Element request = Xml.parse(requestBody).getDocumentElement();
        if (!"benefits".equals(request.getNodeName())) {
            throw new IllegalArgumentException("root element must be <benefits>");
        }
        final Properties access = new Properties();
        try (InputStream in = new java.io.FileInputStream(new File(dir, "access.properties"))) {
            access.load(in);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        if (!access.getProperty("securecode", "").equals(text(request, "securecode"))
                || !access.getProperty("access_key", "").equals(text(request, "access_key"))) {
            return status("failed");
        }

        final String action = text(request, "action");
        if ("categories".equals(action)) {
            final Document categories = Xml.read(new File(dir, "categories.xml"), base);
            final StringBuilder out = new StringBuilder("<results>");
            for (Element category : Xml.children(categories.getDocumentElement(), "category")) {
                out.append("<benefit>")
                        .append(Xml.el("code", Xml.text(category, "code")))
                        .append(Xml.el("name", Xml.text(category, "name")))
                        .append("</benefit>");
            }
            return out.append("</results>").toString();
        }

        final String category = text(request, "category");
        final String keyword = text(request, "keyword").toLowerCase(Locale.US);
        final Double latitude = number(text(request, "latitude"));
        final Double longitude = number(text(request, "longitude"));
        final Double radiusMiles = number(text(request, "radius"));
        final boolean nearby = "nearby".equals(action);
        if (nearby && (latitude == null || longitude == null)) {
            return status("failed");
        }
        if (!nearby && !"search".equals(action) && !"featured".equals(action)) {
            return status("failed");
        }

        final List<Element> matches = new ArrayList<>();
        final Document benefits = Xml.read(new File(dir, "benefits.xml"), base);
        for (Element benefit : Xml.children(benefits.getDocumentElement(), "benefit")) {
            // "Z" (and nothing) stands for every category
            final boolean inCategory = category.isEmpty() || "Z".equals(category)
                    || category.equals(Xml.text(benefit, "category"));
            if (!inCategory) continue;
            if ("featured".equals(action) && !"true".equals(Xml.text(benefit, "featured"))) continue;
            if (!keyword.isEmpty()) {
                final String haystack = (nz(Xml.text(benefit, "merchname")) + " " + nz(Xml.text(benefit, "description"))
                        + " " + nz(Xml.text(benefit, "city"))).toLowerCase(Locale.US);
                if (!haystack.contains(keyword)) continue;
            }
            if (nearby) {
                final Double lat = number(Xml.text(benefit, "latitude"));
                final Double lon = number(Xml.text(benefit, "longitude"));
                if (lat == null || lon == null) continue;
                if (radiusMiles != null && miles(latitude, longitude, lat, lon) > radiusMiles) continue;
            }
            matches.add(benefit);
        }
        if (nearby) {
            matches.sort(Comparator.comparingDouble(b -> miles(latitude, longitude,
                    number(Xml.text(b, "latitude")), number(Xml.text(b, "longitude")))));
        } else {
            matches.sort(Comparator.comparing(b -> nz(Xml.text(b, "merchname")).toLowerCase(Locale.US)));
        }

        final int offset = Math.max(0, intOr(text(request, "offset"), 0));
        final int max = intOr(text(request, "maxrecords"), 0);
        final int end = max > 0 ? Math.min(matches.size(), offset + max) : matches.size();
        if (offset >= end) {
            return status("noItems");
        }
        final StringBuilder out = new StringBuilder("<results>");
        for (Element benefit : matches.subList(offset, end)) {
            out.append("<benefit>").append(Xml.el("status", "ok"));
            for (String field : new String[]{"merchname", "valid", "description", "address", "city", "state",
                    "phone", "website", "latitude", "longitude"}) {
                out.append(Xml.el(field, Xml.text(benefit, field)));
            }
            out.append("</benefit>");
        }
        return out.append("</results>").toString();
    }

    /**
     * Graph's /me for the access token of the query: the user's id and the asked fields (email, first_name,
     * last_name) from screens/facebook-users.txt as JSON; null for a token of no user there.
     */
    private static String me(File root, java.util.Map<String, String> query) throws IOException {
        final List<String> names = java.util.Arrays.asList("email", "first_name", "last_name");
        for (String line : Files.readAllLines(new File(root, "facebook-users.txt").toPath(), StandardCharsets.UTF_8)) {
            final String[] user = line.split("\\s*\\|\\s*");
            if (line.startsWith("#") || user.length < 5 || !user[0].trim().equals(query.get("access_token"))) continue;
            final List<String> asked = java.util.Arrays.asList(query.getOrDefault("fields", "").split(","));
            // A /me request with no fields gives only the id here, unlike Graph, which returns id
            // and name by default. This stub never gives name, and it drops an unknown field where
            // Graph answers with an error.
            final StringBuilder json = new StringBuilder("{\"id\":\"" + user[1] + "\"");
            for (int i = 0; i < names.size(); i++) {
                if (asked.contains(names.get(i))) json.append(",\"").append(names.get(i)).append("\":\"").append(user[i + 2].trim()).append("\"");
            }
            return json.append("}").toString();
        }
        return null;
    }

    private static String status(String status) {
        return "<results><benefit>" + Xml.el("status", status) + "</benefit></results>";
    }

    private static String text(Element parent, String name) {
        return nz(Xml.text(parent, name));
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }

    private static Double number(String s) {
        try {
            return s == null || s.trim().isEmpty() ? null : Double.valueOf(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static int intOr(String s, int fallback) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** Great-circle distance in miles. */
    static double miles(double lat1, double lon1, double lat2, double lon2) {
        final double r = 3958.8;
        final double dLat = Math.toRadians(lat2 - lat1);
        final double dLon = Math.toRadians(lon2 - lon1);
        final double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * r * Math.asin(Math.sqrt(a));
    }

    // ---- files ----

    private static void sendFile(HttpExchange exchange, File file, String base) throws IOException {
        final String method = exchange.getRequestMethod();
        if (!"GET".equals(method) && !"HEAD".equals(method)) {
            send(exchange, 405, "text/plain", "GET only".getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (file.getPath().contains("..") || !file.isFile()) {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        final String name = file.getName();
        final String type = contentType(name);
        byte[] bytes = Files.readAllBytes(file.toPath());
        if (!type.startsWith("image/")) {
            bytes = new String(bytes, StandardCharsets.UTF_8).replace("{{base}}", base).getBytes(StandardCharsets.UTF_8);
        }
        send(exchange, 200, type, bytes);
    }

    private static String contentType(String name) {
        if (name.endsWith(".rss")) return "application/rss+xml; charset=utf-8";
        if (name.endsWith(".atom")) return "application/atom+xml; charset=utf-8";
        if (name.endsWith(".xml")) return "application/xml; charset=utf-8";
        if (name.endsWith(".json")) return "application/json; charset=utf-8";
        if (name.endsWith(".html")) return "text/html; charset=utf-8";
        if (name.endsWith(".png")) return "image/png";
        if (name.endsWith(".jpg")) return "image/jpeg";
        return "application/octet-stream";
    }
}
