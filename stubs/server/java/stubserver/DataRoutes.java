/*
 * Serves an HTTP backend from XML files in the data dir. The constructor loads stations, groups,
 * programs, schedules, users and members once, and handle passes each request to route. route
 * matches the method and path against fixed patterns and falls back to files under static/. An
 * exception from a route becomes a 500 errors document, and the exchange is closed in a finally
 * block. Episodes are built anew on each request from a program's segment-template, counted back
 * from today's midnight. Users, bookmarks, bookmark ids, shares and metrics live only in instance
 * collections, which requests change inside synchronized(this) blocks.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The backend's data routes, answered from the files in the data dir:
 * <pre>
 * stations/{id}.xml          one &lt;station&gt; per file (streams, layouts, underwritings, feeds)
 * station-groups.xml         &lt;station-group&gt;: id and the member station ids, in order
 * programs.xml               &lt;program&gt;s with station-id and a segment-template (episodes per day)
 * schedules/{id}.xml         a station's daily live schedule
 * users.xml, members.xml     accounts, and station members allowed to authenticated content
 * static/                    files served as they are (text files get {{base}} and date tokens)
 * </pre>
 * Episodes are dated relative to today, so date-range queries always find data. Users,
 * bookmarks, shares and metrics posted while running are kept in memory.
 */
final class DataRoutes implements HttpHandler {

    private static final String XML_HEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";
    private static final Pattern TOKEN = Pattern.compile("\\{\\{(rfc822|iso|date):(-?\\d+)\\}\\}");

    private final File dataDir;
    private final String baseUrl;
    private final Map<Integer, Element> stations = new TreeMap<>();
    private final Map<Integer, List<Integer>> groups = new LinkedHashMap<>();
    private final List<Element> programs = new ArrayList<>();
    private final Map<Integer, Element> schedules = new HashMap<>();
    private final Map<String, Map<String, String>> users = new LinkedHashMap<>();
    private final List<Element> members = new ArrayList<>();
    private final Map<String, List<Map<String, String>>> bookmarks = new HashMap<>();
    private final List<String> shares = new ArrayList<>();
    private final List<String> metrics = new ArrayList<>();
    private int nextBookmarkId = 1;

    static void register(HttpServer server, File dataDir, String baseUrl) {
        server.createContext("/", new DataRoutes(dataDir, baseUrl));
    }

    private DataRoutes(File dataDir, String baseUrl) {
        this.dataDir = dataDir;
        this.baseUrl = baseUrl;
        File[] stationFiles = new File(dataDir, "stations").listFiles((dir, name) -> name.endsWith(".xml"));
        if (stationFiles != null) {
            for (File file : stationFiles) {
                Element station = Xml.read(file, baseUrl).getDocumentElement();
                stations.put(Xml.intText(station, "id", 0), station);
            }
        }
        for (Element group : Xml.children(root("station-groups.xml"), "station-group")) {
            List<Integer> ids = new ArrayList<>();
            for (Element id : Xml.children(group, "station-id")) {
                ids.add(Integer.parseInt(id.getTextContent().trim()));
            }
            groups.put(Xml.intText(group, "id", 0), ids);
        }
        programs.addAll(Xml.children(root("programs.xml"), "program"));
        File[] scheduleFiles = new File(dataDir, "schedules").listFiles((dir, name) -> name.endsWith(".xml"));
        if (scheduleFiles != null) {
            for (File file : scheduleFiles) {
                schedules.put(Integer.parseInt(file.getName().replace(".xml", "")), Xml.read(file, baseUrl).getDocumentElement());
            }
        }
        for (Element user : Xml.children(root("users.xml"), "user")) {
            Map<String, String> fields = fields(user);
            users.put(fields.get("login"), fields);
        }
        members.addAll(Xml.children(root("members.xml"), "member"));
    }

    private Element root(String name) {
        File file = new File(dataDir, name);
        return file.exists() ? Xml.read(file, baseUrl).getDocumentElement() : null;
    }

    // ---------------------------------------------------------------- dispatch

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            route(ex);
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, errors("Server error: " + e));
        } finally {
            ex.close();
        }
    }

    private void route(HttpExchange ex) throws IOException {
        final String method = ex.getRequestMethod();
        final String path = ex.getRequestURI().getPath();
        final Map<String, String> q = Http.query(ex.getRequestURI().getRawQuery());
        Matcher m;

        if (path.equals("/v2/station_group.xml") && isGet(method)) {
            stationGroup(ex, q);
        } else if ((m = match("/v2/stations/(\\d+)\\.xml", path)) != null && isGet(method)) {
            Element station = stations.get(Integer.parseInt(m.group(1)));
            if (station == null) notFound(ex);
            else send(ex, 200, XML_HEAD + stationXml(station, q.get("accepts_media_types")));
        } else if ((m = match("/v2/stations/(\\d+)/progseg\\.xml", path)) != null && isGet(method)) {
            onDemandOverview(ex, Integer.parseInt(m.group(1)));
        } else if ((m = match("/v2/stations/(\\d+)/programs\\.xml", path)) != null && isGet(method)) {
            stationPrograms(ex, Integer.parseInt(m.group(1)), q);
        } else if (path.equals("/programs.xml") && isGet(method)) {
            allPrograms(ex, q);
        } else if ((m = match("/v2/programs/(\\d+)/segments\\.xml", path)) != null && isGet(method)) {
            programSegments(ex, Integer.parseInt(m.group(1)), q);
        } else if (path.equals("/stations.xml") && isGet(method)) {
            stationDirectory(ex, q);
        } else if ((m = match("/stations/(\\d+)/schedules\\.xml", path)) != null && isGet(method)) {
            stationSchedules(ex, Integer.parseInt(m.group(1)), q);
        } else if (path.equals("/v2/segments/search.xml") && isGet(method)) {
            search(ex, q);
        } else if (path.equals("/user.xml")) {
            user(ex, method);
        } else if (path.equals("/user/metrics.xml")) {
            metrics(ex, method);
        } else if (path.equals("/bookmarks.xml")) {
            bookmarks(ex, method, q);
        } else if ((m = match("/bookmarks/(\\d+)/trash\\.xml", path)) != null) {
            trashBookmark(ex, Integer.parseInt(m.group(1)));
        } else if ((m = match("/bookmarks/(\\d+)/share\\.xml", path)) != null) {
            shareBookmark(ex, Integer.parseInt(m.group(1)));
        } else if ((m = match("/stations/(\\d+)/authenticated_content\\.xml", path)) != null && "POST".equals(method)) {
            memberLogin(ex, Integer.parseInt(m.group(1)));
        } else if (isGet(method) && staticFile(ex, path)) {
            // served from static/
        } else {
            notFound(ex);
        }
    }

    // ---------------------------------------------------------------- stations

    private void stationGroup(HttpExchange ex, Map<String, String> q) throws IOException {
        int stationId = parseInt(q.get("station_id"), 0);
        List<Integer> ids = groups.get(stationId);
        if (ids == null) {
            for (List<Integer> members : groups.values()) {
                if (members.contains(stationId)) ids = members;
            }
        }
        if (ids == null) ids = stations.containsKey(stationId) ? Collections.singletonList(stationId) : Collections.<Integer>emptyList();
        StringBuilder out = new StringBuilder(XML_HEAD).append("<stations>\n");
        for (int id : ids) {
            Element station = stations.get(id);
            if (station != null) out.append(stationXml(station, q.get("accepts_media_types"))).append('\n');
        }
        send(ex, 200, out.append("</stations>").toString());
    }

    private void stationDirectory(HttpExchange ex, Map<String, String> q) throws IOException {
        Date since = parseDay(q.get("updated_since"));
        StringBuilder out = new StringBuilder(XML_HEAD).append("<stations>\n");
        for (Element station : stations.values()) {
            Date updated = parseDay(Xml.text(station, "updated-on"));
            if (since == null || updated == null || !updated.before(since)) {
                out.append(stationXml(station, null)).append('\n');
            }
        }
        send(ex, 200, out.append("</stations>").toString());
    }

    /**
     * The station with only the streams whose codec is among the accepted media types (any case,
     * comma separated); all streams when none are given.
     */
    private static String stationXml(Element station, String acceptedTypes) {
        Document doc = Xml.parse("<x/>");
        Element copy = (Element) doc.importNode(station, true);
        if (acceptedTypes != null && !acceptedTypes.trim().isEmpty()) {
            List<String> accepted = new ArrayList<>();
            for (String type : acceptedTypes.split(",")) accepted.add(type.trim().toUpperCase(Locale.US));
            for (Element streams : Xml.children(copy, "streams")) {
                for (Element stream : Xml.children(streams, "stream")) {
                    String codec = Xml.text(stream, "codec");
                    if (codec == null || !accepted.contains(codec.toUpperCase(Locale.US))) {
                        streams.removeChild(stream);
                    }
                }
            }
        }
        return Xml.toString(copy);
    }

    // ---------------------------------------------------------------- programs and segments

    private void onDemandOverview(HttpExchange ex, int stationId) throws IOException {
        StringBuilder out = new StringBuilder(XML_HEAD).append("<programs>");
        for (Element program : programs) {
            if (Xml.intText(program, "station-id", 0) == stationId) {
                List<String> latest = segments(program, null, null);
                out.append(programXml(program, true, latest.subList(0, Math.min(3, latest.size()))));
            }
        }
        send(ex, 200, out.append("</programs>").toString());
    }

    private void stationPrograms(HttpExchange ex, int stationId, Map<String, String> q) throws IOException {
        Date from = parseDay(q.get("start_date"));
        Date to = parseDay(q.get("end_date"));
        boolean logo = !"false".equalsIgnoreCase(q.get("enable_logo"));
        StringBuilder out = new StringBuilder(XML_HEAD).append("<programs>\n");
        for (Element program : programs) {
            if (Xml.intText(program, "station-id", 0) == stationId && acceptsMedia(program, q)) {
                out.append(programXml(program, logo, segments(program, from, to))).append('\n');
            }
        }
        send(ex, 200, out.append("</programs>").toString());
    }

    private void allPrograms(HttpExchange ex, Map<String, String> q) throws IOException {
        StringBuilder out = new StringBuilder(XML_HEAD).append("<programs>\n");
        for (Element program : programs) {
            if (acceptsMedia(program, q)) {
                out.append(programXml(program, true, null)).append('\n');
            }
        }
        send(ex, 200, out.append("</programs>").toString());
    }

    private void programSegments(HttpExchange ex, int programId, Map<String, String> q) throws IOException {
        Element program = program(programId);
        if (program == null) {
            notFound(ex);
            return;
        }
        List<String> list = segments(program, parseDay(q.get("start_date")), parseDay(q.get("end_date")));
        send(ex, 200, XML_HEAD + programXml(program, true, list));
    }

    private void search(HttpExchange ex, Map<String, String> q) throws IOException {
        String term = q.get("search") == null ? "" : q.get("search").toLowerCase(Locale.US);
        int offset = parseInt(q.get("offset"), 0);
        int limit = parseInt(q.get("limit"), 25);
        List<Integer> stationIds = null;
        if (q.get("station_group_id") != null) {
            int group = parseInt(q.get("station_group_id"), 0);
            stationIds = groups.containsKey(group) ? groups.get(group) : Collections.singletonList(group);
        }
        List<String> found = new ArrayList<>();
        for (Element program : programs) {
            if (stationIds != null && !stationIds.contains(Xml.intText(program, "station-id", 0))) continue;
            String programTitle = Xml.text(program, "title");
            for (Element segment : segmentElements(program, null, null)) {
                String haystack = (Xml.text(segment, "title") + " " + Xml.text(segment, "description") + " " + programTitle)
                        .toLowerCase(Locale.US);
                if (term.isEmpty() || haystack.contains(term)) {
                    segment.appendChild(segment.getOwnerDocument().importNode(
                            Xml.parse(programXml(program, true, null)).getDocumentElement(), true));
                    found.add(Xml.toString(segment));
                }
            }
        }
        StringBuilder out = new StringBuilder(XML_HEAD).append("<segments>");
        for (int i = offset; i < found.size() && i < offset + limit; i++) {
            out.append(found.get(i));
        }
        send(ex, 200, out.append("</segments>").toString());
    }

    private boolean acceptsMedia(Element program, Map<String, String> q) {
        String types = q.get("accepts_media_types");
        String media = Xml.text(program, "media-type");
        if (types == null || media == null) return true;
        for (String type : types.split(",")) {
            if (type.trim().equalsIgnoreCase(media)) return true;
        }
        return false;
    }

    private Element program(int id) {
        for (Element program : programs) {
            if (Xml.intText(program, "id", -1) == id) return program;
        }
        return null;
    }

    /**
     * The program as served: its data without the station id and the episode template, the logo
     * only when asked for, and the given segments (none when null).
     */
    private static String programXml(Element program, boolean logo, List<String> segments) {
        StringBuilder out = new StringBuilder("<program>");
        for (Element child : Xml.children(program, null)) {
            String name = child.getNodeName();
            if (name.equals("segment-template") || name.equals("station-id")) continue;
            if (name.equals("program-logo-header") && !logo) continue;
            out.append(Xml.toString(child));
        }
        if (segments != null) {
            out.append("<segments>");
            for (String segment : segments) out.append(segment);
            out.append("</segments>");
        }
        return out.append("</program>").toString();
    }

    private List<String> segments(Element program, Date from, Date to) {
        List<String> result = new ArrayList<>();
        for (Element segment : segmentElements(program, from, to)) result.add(Xml.toString(segment));
        return result;
    }

    /**
     * The program's episodes, newest first: one every "every" days (default 1) for the last
     * "days" days, today included, limited to the inclusive day range when given. Episode k
     * (k days old) has id programId * 100 + k.
     */
    private List<Element> segmentElements(Element program, Date from, Date to) {
        List<Element> result = new ArrayList<>();
        Element template = Xml.child(program, "segment-template");
        if (template == null) return result;
        int programId = Xml.intText(program, "id", 0);
        int days = parseInt(template.getAttribute("days"), 7);
        int every = Math.max(1, parseInt(template.getAttribute("every"), 1));
        int length = parseInt(template.getAttribute("length"), 1800);
        SimpleDateFormat airFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        SimpleDateFormat titleFormat = new SimpleDateFormat("MMM d, yyyy", Locale.US);
        int position = 0;
        for (int k = 0; k < days; k += every) {
            Date day = today(-k);
            if (from != null && day.before(from)) continue;
            if (to != null && day.after(to)) continue;
            int id = programId * 100 + k;
            String title = template.getAttribute("title").replace("{date}", titleFormat.format(day));
            String xml = "<segment>"
                    + Xml.el("id", id)
                    + Xml.el("title", title)
                    + Xml.el("air-date", airFormat.format(day))
                    + Xml.el("url", baseUrl + "/static/html/segment.html?id=" + id)
                    + Xml.el("audio-url", emptyToNull(template.getAttribute("audio").replace("{id}", String.valueOf(id))))
                    + Xml.el("thumbnail-url", emptyToNull(template.getAttribute("thumbnail")))
                    + Xml.el("description", emptyToNull(template.getAttribute("description")))
                    + Xml.el("length", length)
                    + Xml.el("original-length", length)
                    + Xml.el("position", position++)
                    + Xml.el("expired", false)
                    + "</segment>";
            result.add(Xml.parse(xml).getDocumentElement());
        }
        return result;
    }

    // ---------------------------------------------------------------- schedules

    private void stationSchedules(HttpExchange ex, int stationId, Map<String, String> q) throws IOException {
        Element list = schedules.get(stationId);
        StringBuilder out = new StringBuilder(XML_HEAD).append("<schedules>\n");
        if (list != null && parseDay(q.get("date")) != null) {
            for (Element schedule : Xml.children(list, "schedule")) {
                out.append(Xml.toString(schedule)).append('\n');
            }
        }
        send(ex, 200, out.append("</schedules>").toString());
    }

    /**
     * The schedule entry of the station airing at the given time: {start, end, program id}.
     */
    private long[] scheduleAt(int stationId, Date time) {
        Element list = schedules.get(stationId);
        if (list == null) return null;
        Calendar day = Calendar.getInstance();
        day.setTime(time);
        String ymd = new SimpleDateFormat("yyyyMMdd", Locale.US).format(time);
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd hh:mm:ss a", Locale.US);
        for (Element schedule : Xml.children(list, "schedule")) {
            try {
                long start = format.parse(ymd + " " + Xml.text(schedule, "start-time")).getTime();
                long end = format.parse(ymd + " " + Xml.text(schedule, "end-time")).getTime();
                if (end <= start) end += 24L * 3600 * 1000;
                if (start <= time.getTime() && time.getTime() < end) {
                    return new long[]{start, end, Xml.intText(Xml.child(schedule, "program-schedule"), "id", 0)};
                }
            } catch (ParseException | NullPointerException e) {
                // skip a malformed entry
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- users

    private void user(HttpExchange ex, String method) throws IOException {
        if ("POST".equals(method)) {
            Map<String, String> fields = fields(Xml.parse(body(ex)).getDocumentElement());
            List<String> problems = validate(fields, null);
            if (!problems.isEmpty()) {
                send(ex, 400, errors(problems.toArray(new String[0])));
                return;
            }
            synchronized (this) {
                users.put(fields.get("login"), fields);
            }
            send(ex, 201, XML_HEAD + userXml(fields));
            return;
        }
        Map<String, String> user = authenticate(ex);
        if (user == null) return;
        if (isGet(method)) {
            send(ex, 200, XML_HEAD + userXml(user));
        } else if ("PUT".equals(method)) {
            Map<String, String> update = fields(Xml.parse(body(ex)).getDocumentElement());
            Map<String, String> merged = new LinkedHashMap<>(user);
            merged.putAll(update);
            if (!update.containsKey("password")) merged.remove("password-confirmation");
            List<String> problems = validate(merged, user.get("login"));
            if (!problems.isEmpty()) {
                send(ex, 400, errors(problems.toArray(new String[0])));
                return;
            }
            synchronized (this) {
                users.remove(user.get("login"));
                users.put(merged.get("login"), merged);
                List<Map<String, String>> own = bookmarks.remove(user.get("login"));
                if (own != null) bookmarks.put(merged.get("login"), own);
            }
            send(ex, 200, XML_HEAD + userXml(merged));
        } else {
            send(ex, 405, errors("Method not allowed"));
        }
    }

    private synchronized List<String> validate(Map<String, String> user, String currentLogin) {
        List<String> problems = new ArrayList<>();
        String login = user.get("login");
        if (login == null || login.isEmpty()) problems.add("Login can't be blank");
        else if (!login.equals(currentLogin) && users.containsKey(login)) problems.add("Login has already been taken");
        String password = user.get("password");
        if (password == null || password.isEmpty()) problems.add("Password can't be blank");
        String confirmation = user.get("password-confirmation");
        if (confirmation != null && !confirmation.equals(password)) problems.add("Password doesn't match confirmation");
        return problems;
    }

    private static String userXml(Map<String, String> user) {
        StringBuilder out = new StringBuilder("<user>");
        for (Map.Entry<String, String> field : user.entrySet()) {
            if (!field.getKey().startsWith("password")) out.append(Xml.el(field.getKey(), field.getValue()));
        }
        return out.append("</user>").toString();
    }

    /**
     * The user named by the request's Basic credentials; otherwise answers 401 and gives null.
     */
    private Map<String, String> authenticate(HttpExchange ex) throws IOException {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        if (header != null && header.startsWith("Basic ")) {
            String decoded = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
            int colon = decoded.indexOf(':');
            if (colon >= 0) {
                Map<String, String> user;
                synchronized (this) {
                    user = users.get(decoded.substring(0, colon));
                }
                if (user != null && decoded.substring(colon + 1).equals(user.get("password"))) {
                    return user;
                }
            }
        }
        ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"backend\"");
        send(ex, 401, errors("Invalid login or password"));
        return null;
    }

    // ---------------------------------------------------------------- metrics

    private void metrics(HttpExchange ex, String method) throws IOException {
        Map<String, String> user = authenticate(ex);
        if (user == null) return;
        if ("POST".equals(method)) {
            Element record = Xml.parse(body(ex)).getDocumentElement();
            synchronized (this) {
                metrics.add(Xml.toString(record));
            }
            send(ex, 201, XML_HEAD + "<metric-received/>");
        } else {
            StringBuilder out = new StringBuilder(XML_HEAD).append("<metrics>");
            synchronized (this) {
                for (String record : metrics) out.append(record);
            }
            send(ex, 200, out.append("</metrics>").toString());
        }
    }

    // ---------------------------------------------------------------- bookmarks

    private void bookmarks(HttpExchange ex, String method, Map<String, String> q) throws IOException {
        Map<String, String> user = authenticate(ex);
        if (user == null) return;
        if (isGet(method)) {
            int limit = parseInt(q.get("limit"), 25);
            int offset = parseInt(q.get("offset"), 0);
            StringBuilder out = new StringBuilder(XML_HEAD).append("<bookmarks>\n");
            synchronized (this) {
                List<Map<String, String>> own = ownBookmarks(user);
                for (int i = own.size() - 1 - offset, n = 0; i >= 0 && n < limit; i--, n++) {
                    out.append(bookmarkXml(own.get(i))).append('\n');
                }
            }
            send(ex, 200, out.append("</bookmarks>").toString());
        } else if ("POST".equals(method)) {
            Element request = Xml.parse(body(ex)).getDocumentElement();
            Map<String, String> bookmark = newBookmark(request);
            if (bookmark.containsKey("error")) {
                send(ex, 400, errors(bookmark.get("error")));
                return;
            }
            synchronized (this) {
                bookmark.put("id", String.valueOf(nextBookmarkId++));
                ownBookmarks(user).add(bookmark);
            }
            send(ex, 201, XML_HEAD + bookmarkXml(bookmark));
        } else {
            send(ex, 405, errors("Method not allowed"));
        }
    }

    /**
     * A bookmark from one of the three request bodies: program + segment, station + time (the
     * segment of the program airing then, or when it will be available) or station + news guid.
     */
    private Map<String, String> newBookmark(Element request) {
        Map<String, String> bookmark = new LinkedHashMap<>();
        bookmark.put("rating", String.valueOf(Xml.intText(request, "rating", 0)));
        bookmark.put("created-at", httpDate(new Date()));
        String programId = Xml.text(request, "program-id");
        String segmentId = Xml.text(request, "segment-id");
        String time = Xml.text(request, "time");
        String guid = Xml.text(request, "news-feed-guid");
        int stationId = Xml.intText(request, "station-id", 0);

        if (programId != null && segmentId != null) {
            Element program = program(parseInt(programId, -1));
            Element segment = program == null ? null : findSegment(program, parseInt(segmentId, -1));
            if (segment == null) {
                bookmark.put("error", "Segment not found");
            } else {
                bookmark.put("program", programXml(program, true, null));
                bookmark.put("segment", Xml.toString(segment));
            }
        } else if (time != null) {
            Date at;
            try {
                at = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).parse(time);
            } catch (ParseException e) {
                bookmark.put("error", "Time is invalid");
                return bookmark;
            }
            if (!stations.containsKey(stationId)) {
                bookmark.put("error", "Station not found");
                return bookmark;
            }
            long[] slot = scheduleAt(stationId, at);
            Element program = slot == null ? null : program((int) slot[2]);
            if (program != null) bookmark.put("program", programXml(program, true, null));
            long availableAt = slot == null ? at.getTime() + 3600 * 1000L : slot[1];
            Element segment = null;
            if (program != null && availableAt <= System.currentTimeMillis()) {
                int age = daysBetween(at, new Date());
                segment = findSegment(program, Xml.intText(program, "id", 0) * 100 + age);
            }
            if (segment != null) bookmark.put("segment", Xml.toString(segment));
            else bookmark.put("segment-expected-at", httpDate(new Date(availableAt)));
        } else if (guid != null) {
            String[] item = findNewsItem(stationId, guid);
            String title = item != null ? item[0] : guid;
            String link = item != null ? item[1] : (guid.startsWith("http") ? guid : null);
            bookmark.put("segment", "<segment>" + Xml.el("title", title) + Xml.el("url", link)
                    + Xml.el("air-date", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date())) + "</segment>");
        } else {
            bookmark.put("error", "Bookmark needs a program and segment, a station and time, or a station and news guid");
        }
        return bookmark;
    }

    private Element findSegment(Element program, int segmentId) {
        for (Element segment : segmentElements(program, null, null)) {
            if (Xml.intText(segment, "id", -1) == segmentId) return segment;
        }
        return null;
    }

    /**
     * {title, link} of the item with that guid in one of the station's RSS layouts served from
     * static/, or null.
     */
    private String[] findNewsItem(int stationId, String guid) {
        Element station = stations.get(stationId);
        if (station == null) return null;
        for (Element layouts : Xml.children(station, "station-layouts")) {
            for (Element layout : Xml.children(layouts, "station-layout")) {
                String feed = Xml.text(layout, "feed-url");
                if (feed == null || !feed.startsWith(baseUrl + "/")) continue;
                File file = staticTarget(feed.substring(baseUrl.length()).replaceAll("\\?.*", ""));
                if (file == null) continue;
                try {
                    Document doc = Xml.parse(tokens(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)));
                    org.w3c.dom.NodeList items = doc.getElementsByTagName("item");
                    for (int i = 0; i < items.getLength(); i++) {
                        Element item = (Element) items.item(i);
                        if (guid.equals(Xml.text(item, "guid"))) {
                            return new String[]{Xml.text(item, "title"), Xml.text(item, "link")};
                        }
                    }
                } catch (Exception e) {
                    // not an RSS file
                }
            }
        }
        return null;
    }

    private void trashBookmark(HttpExchange ex, int id) throws IOException {
        Map<String, String> user = authenticate(ex);
        if (user == null) return;
        boolean removed = false;
        synchronized (this) {
            List<Map<String, String>> own = ownBookmarks(user);
            for (int i = 0; i < own.size(); i++) {
                if (String.valueOf(id).equals(own.get(i).get("id"))) {
                    own.remove(i);
                    removed = true;
                    break;
                }
            }
        }
        if (removed) send(ex, 200, XML_HEAD + "<bookmark>" + Xml.el("id", id) + "<trashed>true</trashed></bookmark>");
        else send(ex, 404, errors("Bookmark not found"));
    }

    private void shareBookmark(HttpExchange ex, int id) throws IOException {
        Map<String, String> user = authenticate(ex);
        if (user == null) return;
        String request = body(ex);
        synchronized (this) {
            for (Map<String, String> bookmark : ownBookmarks(user)) {
                if (String.valueOf(id).equals(bookmark.get("id"))) {
                    List<Element> recipients = Xml.children(Xml.child(Xml.parse(request).getDocumentElement(), "recipients"), "recipient");
                    if (recipients.isEmpty()) break;
                    shares.add(user.get("login") + " -> " + id + ": " + request);
                    send(ex, 200, XML_HEAD + "<share>" + Xml.el("bookmark-id", id) + Xml.el("recipients", recipients.size()) + "</share>");
                    return;
                }
            }
        }
        send(ex, 400, errors("Bookmark not found or no recipients"));
    }

    private List<Map<String, String>> ownBookmarks(Map<String, String> user) {
        List<Map<String, String>> own = bookmarks.get(user.get("login"));
        if (own == null) {
            own = new ArrayList<>();
            bookmarks.put(user.get("login"), own);
        }
        return own;
    }

    private static String bookmarkXml(Map<String, String> bookmark) {
        return "<bookmark>" + Xml.el("id", bookmark.get("id")) + Xml.el("rating", bookmark.get("rating"))
                + Xml.el("created-at", bookmark.get("created-at"))
                + (bookmark.containsKey("segment") ? bookmark.get("segment") : "")
                + (bookmark.containsKey("program") ? bookmark.get("program") : "")
                + Xml.el("segment-expected-at", bookmark.get("segment-expected-at"))
                + "</bookmark>";
    }

    // ---------------------------------------------------------------- station member login

    private void memberLogin(HttpExchange ex, int stationId) throws IOException {
        if (authenticate(ex) == null) return;
        Element request = Xml.parse(body(ex)).getDocumentElement();
        String email = Xml.text(request, "authentication-email");
        String code = Xml.text(request, "authentication-code");
        boolean ok = false;
        for (Element member : members) {
            ok |= Xml.intText(member, "station-id", 0) == stationId
                    && email != null && email.equalsIgnoreCase(Xml.text(member, "email"))
                    && code != null && code.equals(Xml.text(member, "code"));
        }
        send(ex, 200, XML_HEAD + "<authenticated-content>" + Xml.el("station-id", stationId)
                + Xml.el("content-type", Xml.text(request, "content-type"))
                + Xml.el("authenticated", ok) + "</authenticated-content>");
    }

    // ---------------------------------------------------------------- static files

    private boolean staticFile(HttpExchange ex, String path) throws IOException {
        File file = staticTarget(path);
        if (file == null) return false;
        String name = file.getName().toLowerCase(Locale.US);
        String type = name.endsWith(".png") ? "image/png"
                : name.endsWith(".jpg") || name.endsWith(".jpeg") ? "image/jpeg"
                : name.endsWith(".mp3") ? "audio/mpeg"
                : name.endsWith(".json") ? "application/json; charset=utf-8"
                : name.endsWith(".html") ? "text/html; charset=utf-8"
                : name.endsWith(".rss") ? "application/rss+xml; charset=utf-8"
                : name.endsWith(".xml") ? "application/xml; charset=utf-8"
                : "application/octet-stream";
        byte[] bytes = Files.readAllBytes(file.toPath());
        if (type.contains("charset")) {
            bytes = tokens(new String(bytes, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
        }
        Http.send(ex, 200, type, bytes);
        return true;
    }

    /**
     * The file under static/ for a URL path ("/static/x" or "/x"), or null.
     */
    private File staticTarget(String path) {
        if (path.contains("..")) return null;
        File dir = new File(dataDir, "static");
        for (String relative : Arrays.asList(path.replaceFirst("^/static/", "/"), path)) {
            File file = new File(dir, relative);
            if (file.isFile()) return file;
        }
        return null;
    }

    /**
     * Puts the base URL and dates relative to today into a text: {{rfc822:-N}},
     * {{iso:-N}} and {{date:-N}} are N days before now.
     */
    private String tokens(String text) {
        text = text.replace("{{base}}", baseUrl);
        Matcher m = TOKEN.matcher(text);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            Calendar when = Calendar.getInstance();
            when.add(Calendar.DATE, Integer.parseInt(m.group(2)));
            String pattern = m.group(1).equals("rfc822") ? "EEE, dd MMM yyyy HH:mm:ss Z"
                    : m.group(1).equals("iso") ? "yyyy-MM-dd'T'HH:mm:ssXXX" : "yyyy-MM-dd";
            m.appendReplacement(out, Matcher.quoteReplacement(new SimpleDateFormat(pattern, Locale.US).format(when.getTime())));
        }
        m.appendTail(out);
        return out.toString();
    }

    // ---------------------------------------------------------------- helpers

    private static Matcher match(String regex, String path) {
        Matcher m = Pattern.compile(regex).matcher(path);
        return m.matches() ? m : null;
    }

    private static boolean isGet(String method) {
        return "GET".equals(method) || "HEAD".equals(method);
    }

    /**
     * The child elements of a request body as name/text pairs.
     */
    private static Map<String, String> fields(Element element) {
        Map<String, String> result = new LinkedHashMap<>();
        for (Element child : Xml.children(element, null)) {
            result.put(child.getNodeName(), child.getTextContent().trim());
        }
        return result;
    }

    private static String body(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            return new String(Http.readAll(in), StandardCharsets.UTF_8);
        }
    }

    private static String errors(String... messages) {
        StringBuilder out = new StringBuilder(XML_HEAD).append("<errors>");
        for (String message : messages) out.append(Xml.el("error", message));
        return out.append("</errors>").toString();
    }

    private static void notFound(HttpExchange ex) throws IOException {
        send(ex, 404, errors("Not found: " + ex.getRequestURI()));
    }

    private static void send(HttpExchange ex, int status, String xml) throws IOException {
        Http.send(ex, status, "application/xml; charset=utf-8", xml);
    }

    private static int parseInt(String text, int fallback) {
        try {
            return text == null || text.trim().isEmpty() ? fallback : Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static String emptyToNull(String text) {
        return text == null || text.isEmpty() ? null : text;
    }

    /**
     * Midnight, offsetDays from today.
     */
    private static Date today(int offsetDays) {
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        day.add(Calendar.DATE, offsetDays);
        return day.getTime();
    }

    private static int daysBetween(Date earlier, Date later) {
        Calendar a = Calendar.getInstance();
        a.setTime(earlier);
        int days = 0;
        Date laterDay = dayOf(later);
        Date cursor = dayOf(earlier);
        while (cursor.before(laterDay)) {
            a.setTime(cursor);
            a.add(Calendar.DATE, 1);
            cursor = a.getTime();
            days++;
        }
        return days;
    }

    private static Date dayOf(Date date) {
        Calendar day = Calendar.getInstance();
        day.setTime(date);
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        return day.getTime();
    }

    /**
     * yyyyMMdd, or null.
     */
    private static Date parseDay(String text) {
        if (text == null || text.isEmpty()) return null;
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.US);
            format.setLenient(false);
            return format.parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    private static String httpDate(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).format(date);
    }
}
