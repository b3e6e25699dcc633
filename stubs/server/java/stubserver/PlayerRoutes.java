/*
 * Stand-in for the station audio servers, the now-playing feeds and the Triton ad-stream service
 * the player asks (player/, pra/player, pra/nowplaying, pma/triton). All audio is the small
 * stubs/data/audio/sample.mp3 (6 s, MPEG-1 layer III, 32 kbit/s mono, made with sox).
 *
 *   GET|HEAD /audio/<name>.mp3 | .aac   on demand: the audio file; Range requests answered 206;
 *            "?loops=n" gives the file n times over (a longer episode).
 *            (.aac names get the same MP3 bytes: there is no AAC encoder here)
 *   GET /audio/<name>-live.mp3 | -live-low.mp3 | -live.aac   (any name containing "live")
 *            live ICY stream: "Icy-MetaData: 1" gets icy-metaint 8000 and a StreamTitle block
 *            every 8000 audio bytes (the title on change, else an empty block); the file loops,
 *            each loop is the next "Artist - Track" of stubs/data/audio/titles.txt; paced at the
 *            file's bitrate after a 4 s burst.
 *   GET /audio/<name>.m3u8              HLS (VOD): the file in 3 segments /audio/hls/<name>/<i>.mp3
 *   GET /audio/<name>.m3u | .pls        playlists pointing at /audio/<name>.mp3
 *   GET /nowplaying/npr-composer.json   NPR Composer "now": onNow.program.name and onNow.song
 *   GET /nowplaying/snapshot.xml | snapshot.json   the song on now
 *   GET /nowplaying/daily.xml | daily.json         today's songs with ISO-8601 start/end
 *            all from stubs/data/nowplaying/playlist.json: the songs play back to back from
 *            midnight (server time zone), cycling, so the feeds always have a song "now".
 *   GET /api/livestream?mount=<m>       Triton provisioning stand-in: mount <m> is this server's
 *            live stream /audio/<m>-live.mp3; its sideband /audio/<m>-live.mp3/sbm stays open as
 *            an SSE stream (a comment every 5 s) and sends no ad events, so Triton streams play and
 *            show no ads.
 */
package stubserver;

import static stubserver.Http.safeSend;
import static stubserver.Http.send;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves three URL prefixes on the given server, and every request re-reads its data files, so no
 * state is shared between requests. Requests under /audio/ load sample.mp3 and are routed by path
 * to one of these: an endless sideband comment loop, a byte slice of the file for an HLS segment,
 * a generated playlist, a whole or ranged copy of the file, or a paced live stream, which, when
 * asked, carries metadata blocks between the audio bytes. Requests under /nowplaying/ read
 * playlist.json with a small regex-based reader and lay its songs back to back from local
 * midnight. They then pick the song that covers the current time and render it, or the whole day,
 * as JSON or XML. Requests to /api/livestream get provisioning XML that points at this server's
 * own port and live mount. Each handler closes its exchange in a finally block. An IOException
 * from an audio request is dropped, and a RuntimeException from an audio or now-playing request
 * becomes a 500 text reply.
 */
public final class PlayerRoutes {

    private static final int META_INT = 8000;
    private static final int HLS_SEGMENTS = 3;
    private static final long BURST_MS = 4000;

    private PlayerRoutes() {
    }

    public static void register(HttpServer server, File dataDir) {
        final File audioDir = new File(dataDir, "audio");
        final File nowPlayingDir = new File(dataDir, "nowplaying");

        server.createContext("/audio/", exchange -> {
            try {
                audio(exchange, audioDir);
            } catch (IOException e) {
                // client went away (live streams end this way)
            } catch (RuntimeException e) {
                safeSend(exchange, 500, "text/plain", String.valueOf(e));
            } finally {
                exchange.close();
            }
        });
        server.createContext("/nowplaying/", exchange -> {
            try {
                nowPlaying(exchange, nowPlayingDir);
            } catch (RuntimeException e) {
                safeSend(exchange, 500, "text/plain", String.valueOf(e));
            } finally {
                exchange.close();
            }
        });
        server.createContext("/api/livestream", exchange -> {
            try {
                triton(exchange);
            } finally {
                exchange.close();
            }
        });
    }

    // ------------------------------------------------------------------------------------ audio

    private static void audio(HttpExchange exchange, File audioDir) throws IOException {
        final String path = exchange.getRequestURI().getPath().substring("/audio/".length());
        final byte[] audio = Files.readAllBytes(new File(audioDir, "sample.mp3").toPath());
        final String base = base(exchange);

        if (path.endsWith("/sbm")) {
            // Triton sideband (SSE) of a provisioned mount: open until the client goes, no ad events.
            exchange.getResponseHeaders().set("Content-Type", "text/event-stream");
            exchange.getResponseHeaders().set("Cache-Control", "no-cache");
            exchange.sendResponseHeaders(200, 0);
            final OutputStream out = exchange.getResponseBody();
            while (true) {
                out.write(": no sideband metadata\n\n".getBytes(StandardCharsets.UTF_8));
                out.flush();
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
        final Matcher segment = Pattern.compile("hls/([^/]+)/(\\d+)\\.mp3").matcher(path);
        if (segment.matches()) {
            final int index = Integer.parseInt(segment.group(2));
            if (index >= HLS_SEGMENTS) {
                send(exchange, 404, "text/plain", "no segment " + index);
                return;
            }
            final int from = audio.length * index / HLS_SEGMENTS;
            final int to = audio.length * (index + 1) / HLS_SEGMENTS;
            final byte[] part = new byte[to - from];
            System.arraycopy(audio, from, part, 0, part.length);
            ranged(exchange, part, "audio/mpeg");
            return;
        }
        final int dot = path.lastIndexOf('.');
        if (path.contains("/") || dot <= 0) {
            send(exchange, 404, "text/plain", "not found: " + path);
            return;
        }
        final String name = path.substring(0, dot);
        final String ext = path.substring(dot + 1).toLowerCase();
        final long durationMs = audio.length * 8L * 1000 / bitrate(audio);
        switch (ext) {
            case "m3u8": {
                final StringBuilder list = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:")
                        .append((durationMs / HLS_SEGMENTS + 999) / 1000).append("\n#EXT-X-MEDIA-SEQUENCE:0\n"
                                + "#EXT-X-PLAYLIST-TYPE:VOD\n");
                for (int i = 0; i < HLS_SEGMENTS; i++) {
                    list.append(String.format(java.util.Locale.ROOT, "#EXTINF:%.3f,\nhls/%s/%d.mp3\n",
                            durationMs / 1000.0 / HLS_SEGMENTS, name, i));
                }
                list.append("#EXT-X-ENDLIST\n");
                send(exchange, 200, "application/vnd.apple.mpegurl", list.toString());
                return;
            }
            case "m3u":
                send(exchange, 200, "audio/x-mpegurl", "#EXTM3U\n#EXTINF:-1," + name + "\n"
                        + base + "/audio/" + name + ".mp3\n");
                return;
            case "pls":
                send(exchange, 200, "audio/x-scpls", "[playlist]\nNumberOfEntries=1\nFile1=" + base + "/audio/"
                        + name + ".mp3\nTitle1=" + name + "\nLength1=-1\nVersion=2\n");
                return;
            case "mp3":
            case "aac":
                if (name.contains("live")) {
                    live(exchange, audioDir, audio, name);
                } else {
                    final String query = exchange.getRequestURI().getQuery();
                    final Matcher loops = Pattern.compile("(?:^|&)loops=(\\d+)").matcher(query == null ? "" : query);
                    final java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
                    for (int i = loops.find() ? Integer.parseInt(loops.group(1)) : 1; i > 0; i--) body.write(audio);
                    ranged(exchange, body.toByteArray(), "audio/mpeg");
                }
                return;
            default:
                send(exchange, 404, "text/plain", "not found: " + path);
        }
    }

    /**
     * The whole body, or the byte range asked for (206), as an on-demand file server answers.
     */
    private static void ranged(HttpExchange exchange, byte[] body, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        final String range = exchange.getRequestHeaders().getFirst("Range");
        int from = 0;
        int to = body.length - 1;
        int status = 200;
        if (range != null) {
            final Matcher m = Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(range.trim());
            if (m.matches()) {
                if (m.group(1).isEmpty()) {
                    from = Math.max(0, body.length - Integer.parseInt(m.group(2)));
                } else {
                    from = Integer.parseInt(m.group(1));
                    if (!m.group(2).isEmpty()) {
                        to = Math.min(to, Integer.parseInt(m.group(2)));
                    }
                }
                if (from >= body.length || from > to) {
                    exchange.getResponseHeaders().set("Content-Range", "bytes */" + body.length);
                    exchange.sendResponseHeaders(416, -1);
                    return;
                }
                status = 206;
                exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
            }
        }
        final int length = to - from + 1;
        if ("HEAD".equalsIgnoreCase(exchange.getRequestMethod())) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(length));
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        exchange.sendResponseHeaders(status, length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body, from, length);
        }
    }

    /**
     * An endless ICY stream of the looping file until the client disconnects.
     */
    private static void live(HttpExchange exchange, File audioDir, byte[] audio, String name) throws IOException {
        final boolean icy = "1".equals(trim(exchange.getRequestHeaders().getFirst("Icy-MetaData")));
        final List<String> titles = titles(audioDir);
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.getResponseHeaders().set("icy-name", name);
        exchange.getResponseHeaders().set("icy-br", String.valueOf(bitrate(audio) / 1000));
        if (icy) {
            exchange.getResponseHeaders().set("icy-metaint", String.valueOf(META_INT));
        }
        if ("HEAD".equalsIgnoreCase(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(200, -1);
            return;
        }
        exchange.sendResponseHeaders(200, 0);
        final double bytesPerMs = bitrate(audio) / 8000.0;
        final long start = System.currentTimeMillis();
        long sent = 0;
        int untilMeta = META_INT;
        int loop = 0;
        String lastTitle = null;
        final OutputStream out = exchange.getResponseBody();
        while (true) {
            final String title = titles.get(loop % titles.size());
            int offset = 0;
            while (offset < audio.length) {
                // pace: no more than the burst ahead of real time
                final long aheadMs = (long) (sent / bytesPerMs) - (System.currentTimeMillis() - start);
                if (aheadMs > BURST_MS) {
                    try {
                        Thread.sleep(Math.min(500, aheadMs - BURST_MS + 50));
                    } catch (InterruptedException e) {
                        return;
                    }
                    continue;
                }
                int chunk = Math.min(audio.length - offset, 1000);
                if (icy) {
                    chunk = Math.min(chunk, untilMeta);
                }
                out.write(audio, offset, chunk);
                offset += chunk;
                sent += chunk;
                if (icy) {
                    untilMeta -= chunk;
                    if (untilMeta == 0) {
                        out.write(metadataBlock(title.equals(lastTitle) ? null : title));
                        lastTitle = title;
                        untilMeta = META_INT;
                    }
                }
                out.flush();
            }
            loop++;
        }
    }

    private static byte[] metadataBlock(String title) {
        if (title == null) {
            return new byte[]{0};
        }
        final byte[] text = ("StreamTitle='" + title + "';StreamUrl='';").getBytes(StandardCharsets.UTF_8);
        final int blocks = Math.min(255, (text.length + 15) / 16);
        final byte[] block = new byte[1 + blocks * 16];
        block[0] = (byte) blocks;
        System.arraycopy(text, 0, block, 1, Math.min(text.length, blocks * 16));
        return block;
    }

    private static List<String> titles(File audioDir) throws IOException {
        final File file = new File(audioDir, "titles.txt");
        final List<String> titles = new ArrayList<>();
        if (file.isFile()) {
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                if (!line.trim().isEmpty() && !line.startsWith("#")) {
                    titles.add(line.trim());
                }
            }
        }
        return titles.isEmpty() ? Collections.singletonList("Unknown Artist - Unknown Track") : titles;
    }

    /**
     * Bit/s from the first MPEG-1/2 layer III frame header; 128000 when none.
     */
    private static int bitrate(byte[] data) {
        final int[] v1 = {32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
        final int[] v2 = {8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
        for (int i = 0; i + 3 < data.length; i++) {
            if ((data[i] & 0xFF) == 0xFF && (data[i + 1] & 0xE0) == 0xE0) {
                final int version = (data[i + 1] >> 3) & 3;
                final int index = (data[i + 2] >> 4) & 0xF;
                if (version != 1 && index > 0 && index < 15) {
                    return (version == 3 ? v1 : v2)[index - 1] * 1000;
                }
            }
        }
        return 128000;
    }

    // ------------------------------------------------------------------------------ now playing

    private static final class Song {
        final Map<String, String> fields = new LinkedHashMap<>();
        int durationSec;
        ZonedDateTime start;
        ZonedDateTime end;
    }

    private static void nowPlaying(HttpExchange exchange, File dir) throws IOException {
        final String file = exchange.getRequestURI().getPath().substring("/nowplaying/".length());
        final String json = new String(Files.readAllBytes(new File(dir, "playlist.json").toPath()), StandardCharsets.UTF_8);
        final String program = Json.string(json, "program");
        final List<Song> day = today(json);
        final ZonedDateTime now = ZonedDateTime.now();
        Song current = day.get(0);
        for (Song song : day) {
            if (!song.start.isAfter(now) && song.end.isAfter(now)) {
                current = song;
            }
        }
        switch (file) {
            case "npr-composer.json": {
                final StringBuilder song = new StringBuilder("{");
                for (Map.Entry<String, String> e : current.fields.entrySet()) {
                    song.append(Json.quote(e.getKey())).append(':').append(Json.quote(e.getValue())).append(',');
                }
                song.append("\"_start_time\":").append(Json.quote(iso(current.start)))
                        .append(",\"_duration\":").append(current.durationSec * 1000L).append('}');
                send(exchange, 200, "application/json; charset=utf-8", "{\"onNow\":{\"program\":{\"name\":"
                        + Json.quote(program) + "},\"song\":" + song + "},\"nextUp\":[]}");
                return;
            }
            case "snapshot.xml":
                send(exchange, 200, "application/xml; charset=utf-8",
                        "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<nowplaying>" + xmlSong(current, program)
                                + "</nowplaying>\n");
                return;
            case "snapshot.json":
                send(exchange, 200, "application/json; charset=utf-8", "{\"song\":" + jsonSong(current, program) + "}");
                return;
            case "daily.xml": {
                final StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<playlist date=\""
                        + LocalDate.now() + "\">\n");
                for (Song song : day) {
                    xml.append(xmlSong(song, program)).append('\n');
                }
                send(exchange, 200, "application/xml; charset=utf-8", xml.append("</playlist>\n").toString());
                return;
            }
            case "daily.json": {
                final StringBuilder out = new StringBuilder("{\"date\":\"" + LocalDate.now() + "\",\"playlist\":[");
                for (int i = 0; i < day.size(); i++) {
                    out.append(i == 0 ? "" : ",").append(jsonSong(day.get(i), program));
                }
                send(exchange, 200, "application/json; charset=utf-8", out.append("]}").toString());
                return;
            }
            default:
                send(exchange, 404, "text/plain", "not found: " + file);
        }
    }

    /**
     * Today's songs back to back from midnight, cycling through the list.
     */
    private static List<Song> today(String json) {
        final List<Map<String, String>> items = Json.objects(json, "songs");
        final ZoneId zone = ZoneId.systemDefault();
        ZonedDateTime time = LocalDate.now().atStartOfDay(zone);
        final ZonedDateTime end = time.plusDays(1);
        final List<Song> day = new ArrayList<>();
        for (int i = 0; time.isBefore(end); i++) {
            final Map<String, String> item = items.get(i % items.size());
            final Song song = new Song();
            song.durationSec = Integer.parseInt(item.getOrDefault("durationSeconds", "180"));
            for (Map.Entry<String, String> e : item.entrySet()) {
                if (!e.getKey().equals("durationSeconds")) {
                    song.fields.put(e.getKey(), e.getValue());
                }
            }
            song.start = time;
            song.end = time.plusSeconds(song.durationSec);
            day.add(song);
            time = song.end;
        }
        return day;
    }

    private static String iso(ZonedDateTime time) {
        return time.toOffsetDateTime().format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
    }

    private static String xmlSong(Song song, String program) {
        final StringBuilder xml = new StringBuilder("<song start=\"" + iso(song.start) + "\" end=\"" + iso(song.end) + "\">");
        for (Map.Entry<String, String> e : song.fields.entrySet()) {
            xml.append('<').append(e.getKey()).append('>').append(Xml.escape(e.getValue()))
                    .append("</").append(e.getKey()).append('>');
        }
        return xml.append("<program>").append(Xml.escape(program)).append("</program></song>").toString();
    }

    private static String jsonSong(Song song, String program) {
        final StringBuilder json = new StringBuilder("{\"start\":" + Json.quote(iso(song.start)) + ",\"end\":"
                + Json.quote(iso(song.end)));
        for (Map.Entry<String, String> e : song.fields.entrySet()) {
            json.append(',').append(Json.quote(e.getKey())).append(':').append(Json.quote(e.getValue()));
        }
        return json.append(",\"program\":").append(Json.quote(program)).append('}').toString();
    }

    // ----------------------------------------------------------------------------------- triton

    private static void triton(HttpExchange exchange) throws IOException {
        final String query = exchange.getRequestURI().getQuery();
        final Matcher m = Pattern.compile("(?:^|&)mount=([^&]*)").matcher(query == null ? "" : query);
        final String mount = m.find() ? m.group(1) : "";
        final int port = exchange.getLocalAddress().getPort();
        // The mount is this server's live stream of the same name; its sideband sends no events.
        send(exchange, 200, "application/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<live_stream_config version=\"1.9\"><mountpoints><mountpoint>"
                + "<status><status-code>200</status-code><status-message>OK</status-message></status>"
                + "<transports><transport>http</transport></transports>"
                + "<metadata><sse-sideband enabled=\"true\" streamSuffix=\"\" metadataSuffix=\"/sbm\"/></metadata>"
                + "<servers><server><ip>localhost</ip><ports><port type=\"http\">" + port + "</port></ports></server></servers>"
                + "<mount>audio/" + Xml.escape(mount) + "-live.mp3</mount>"
                + "</mountpoint></mountpoints></live_stream_config>\n");
    }

    // ---------------------------------------------------------------------------------- helpers

    private static String base(HttpExchange exchange) {
        final String host = exchange.getRequestHeaders().getFirst("Host");
        return "http://" + (host != null ? host : "localhost:" + exchange.getLocalAddress().getPort());
    }

    private static String trim(String s) {
        return s == null ? null : s.trim();
    }

    /**
     * Just enough JSON reading for stubs/data/nowplaying/playlist.json: a top-level string, and a
     * top-level array of flat objects whose values are strings or numbers.
     */
    private static final class Json {
        static String string(String json, String key) {
            final Matcher m = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
            return m.find() ? unescape(m.group(1)) : "";
        }

        static List<Map<String, String>> objects(String json, String key) {
            final Matcher array = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*\\[(.*?)\\]", Pattern.DOTALL)
                    .matcher(json);
            final List<Map<String, String>> result = new ArrayList<>();
            if (!array.find()) {
                return result;
            }
            final Matcher object = Pattern.compile("\\{(.*?)\\}", Pattern.DOTALL).matcher(array.group(1));
            final Pattern pair = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"\\s*:\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|[-\\d.]+)");
            while (object.find()) {
                final Map<String, String> map = new LinkedHashMap<>();
                final Matcher p = pair.matcher(object.group(1));
                while (p.find()) {
                    map.put(unescape(p.group(1)), p.group(3) != null ? unescape(p.group(3)) : p.group(2));
                }
                result.add(map);
            }
            return result;
        }

        static String unescape(String s) {
            return s.replace("\\\"", "\"").replace("\\/", "/").replace("\\\\", "\\");
        }

        static String quote(String s) {
            return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
        }
    }
}
