/*
 * Stand-in for the outside hosts that the app names by fixed address, reached here through
 * BuildConfig.BACKEND_URL: the image resizer (utils.Resizer), the iTunes Search API of the
 * now-playing artwork (utils.FetchArtworkUrlTask) and the Play store page of the version check
 * (utils.UpdateChecker).
 *
 *   GET  /resizer/<key>      the image made for that key; 404 until it is made
 *   POST /resizer/<key>      body <resize><width/><height/><heightcheck/><justify/><url/></resize>:
 *        the image at <url> (one of this server's) scaled to cover width x height and cut to it;
 *        justify "top"/"below" keeps its top, "bottom" its bottom, "left"/"right" that side,
 *        any other its middle (heightcheck is not needed for that). Kept under <key>; 404 when
 *        the image can't be read.
 *   GET  /search?term=<words>&limit=<n>   iTunes Search reply {resultCount, results[artistName,
 *        trackName, artworkUrl100]}: the songs of stubs/data/nowplaying/artwork.txt whose artist
 *        and title hold every word of the term (any case).
 *   GET  /artwork/<w>x<h>/<file>   the image stubs/data/<file> scaled to w x h (the
 *        artworkUrl100 of a song is its 100x100 form).
 *   GET  /store/apps/details?id=<app id>   the store page with the app's version (itemprop
 *        softwareVersion) from stubs/data/shell/store-versions.properties; 404 for another id.
 */
package stubserver;

import static stubserver.Http.query;
import static stubserver.Http.readAll;
import static stubserver.Http.send;

import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Element;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public final class HostRoutes {

    private static final Pattern SIZE = Pattern.compile("/artwork/(\\d+)x(\\d+)/(.+)");

    private HostRoutes() {
    }

    public static void register(HttpServer server, File dataDir) {
        final String base = "http://localhost:" + server.getAddress().getPort();
        final Map<String, byte[]> resized = new ConcurrentHashMap<>();

        server.createContext("/resizer/", exchange -> {
            try {
                final String key = exchange.getRequestURI().getPath().substring("/resizer/".length());
                if ("POST".equals(exchange.getRequestMethod())) {
                    final Element resize = Xml.parse(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8)).getDocumentElement();
                    final String url = Xml.text(resize, "url");
                    // only this server's images: no outside host is reached
                    final BufferedImage image = url != null && url.startsWith(base + "/") ? ImageIO.read(new URL(url)) : null;
                    if (image != null) {
                        resized.put(key, scaled(image, Integer.parseInt(Xml.text(resize, "width").trim()),
                                Integer.parseInt(Xml.text(resize, "height").trim()), Xml.text(resize, "justify")));
                    }
                }
                final byte[] png = resized.get(key);
                send(exchange, png == null ? 404 : 200, png == null ? "text/plain" : "image/png",
                        png == null ? "not found".getBytes(StandardCharsets.UTF_8) : png);
            } catch (RuntimeException e) {
                send(exchange, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            }
        });

        server.createContext("/search", exchange -> {
            final Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
            final List<String> words = words(q.getOrDefault("term", ""));
            final int limit = q.containsKey("limit") ? Integer.parseInt(q.get("limit")) : 50;
            final StringBuilder results = new StringBuilder();
            int count = 0;
            for (String line : Files.readAllLines(new File(dataDir, "nowplaying/artwork.txt").toPath(), StandardCharsets.UTF_8)) {
                final String[] song = line.split("\\s*\\|\\s*");
                if (line.startsWith("#") || song.length < 3 || words.isEmpty() || count >= limit
                        || !words(song[0] + " " + song[1]).containsAll(words)) continue;
                results.append(count++ == 0 ? "" : ",").append("{\"wrapperType\":\"track\",\"kind\":\"song\",\"artistName\":\"")
                        .append(json(song[0])).append("\",\"trackName\":\"").append(json(song[1]))
                        .append("\",\"artworkUrl100\":\"").append(base).append("/artwork/100x100/").append(song[2].trim()).append("\"}");
            }
            send(exchange, 200, "application/json", "{\"resultCount\":" + count + ",\"results\":[" + results + "]}");
        });

        server.createContext("/artwork/", exchange -> {
            final Matcher m = SIZE.matcher(exchange.getRequestURI().getPath());
            final File file = m.matches() && !m.group(3).contains("..") ? new File(dataDir, m.group(3)) : null;
            final BufferedImage image = file != null && file.isFile() ? ImageIO.read(file) : null;
            if (image == null) {
                send(exchange, 404, "text/plain", "not found");
            } else {
                send(exchange, 200, "image/png", scaled(image, Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), "none"));
            }
        });

        server.createContext("/store/apps/details", exchange -> {
            final Properties versions = new Properties();
            try (InputStream in = Files.newInputStream(new File(dataDir, "shell/store-versions.properties").toPath())) {
                versions.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
            final String id = query(exchange.getRequestURI().getRawQuery()).get("id");
            final String version = id == null ? null : versions.getProperty(id);
            if (version == null) {
                send(exchange, 404, "text/html; charset=utf-8", "<html><body>We're sorry, the requested URL was not found.</body></html>");
            } else {
                send(exchange, 200, "text/html; charset=utf-8", "<html><body><h1>" + Xml.escape(id) + "</h1>"
                        + "<div>Current Version</div><div itemprop=\"softwareVersion\"> " + Xml.escape(version) + "  </div></body></html>");
            }
        });
    }

    /** The image scaled to cover width x height, cut to it on the side that justify keeps; PNG bytes. */
    private static byte[] scaled(BufferedImage image, int width, int height, String justify) throws IOException {
        final double scale = Math.max((double) width / image.getWidth(), (double) height / image.getHeight());
        final int w = (int) Math.ceil(image.getWidth() * scale);
        final int h = (int) Math.ceil(image.getHeight() * scale);
        final int x = "left".equals(justify) ? 0 : "right".equals(justify) ? width - w : (width - w) / 2;
        final int y = "top".equals(justify) || "below".equals(justify) ? 0 : "bottom".equals(justify) ? height - h : (height - h) / 2;
        final BufferedImage out = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        final Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(image, x, y, w, h, null);
        g.dispose();
        final ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(out, "png", png);
        return png.toByteArray();
    }

    /** The words of a text, lower case, without punctuation. */
    private static List<String> words(String text) {
        final String clean = text.toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N}]+", " ").trim();
        return clean.isEmpty() ? Arrays.<String>asList() : Arrays.asList(clean.split(" "));
    }

    private static String json(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
