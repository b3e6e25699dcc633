/*
 * Stand-in for the AdsWizz companion banner server the app shell asks for the banner of an ad
 * break announced in the live stream's metadata (component.UnderwritingManager, string resource
 * adswizz_companion_banner_url).
 *
 *   GET /adswizz/companion?context=<adswizzContext>
 *       the companion of that ad context: a 320x50 SVG banner with the campaign's text and
 *       colours from stubs/data/shell/adswizz-companions.properties
 *       (<context>=<text>|<background #rrggbb>|<text colour #rrggbb>); 404 for an unknown context.
 */
package stubserver;

import static stubserver.Http.send;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

public final class ShellRoutes {

    private ShellRoutes() {
    }

    public static void register(HttpServer server, File dataDir) {
        final File companions = new File(dataDir, "shell/adswizz-companions.properties");

        server.createContext("/adswizz/companion", exchange -> {
            try {
                final String context = query(exchange, "context");
                final Properties table = new Properties();
                if (companions.isFile()) {
                    try (InputStream in = Files.newInputStream(companions.toPath())) {
                        table.load(new InputStreamReader(in, StandardCharsets.UTF_8));
                    }
                }
                final String entry = context == null ? null : table.getProperty(context);
                if (entry == null) {
                    send(exchange, 404, "text/plain", ("no companion for context " + context).getBytes(StandardCharsets.UTF_8));
                    return;
                }
                final String[] parts = entry.split("\\|", -1);
                final String text = parts[0];
                final String background = parts.length > 1 && !parts[1].isEmpty() ? parts[1] : "#333333";
                final String colour = parts.length > 2 && !parts[2].isEmpty() ? parts[2] : "#ffffff";
                send(exchange, 200, "image/svg+xml", banner(text, background, colour).getBytes(StandardCharsets.UTF_8));
            } catch (RuntimeException e) {
                send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            }
        });
    }

    private static String banner(String text, String background, String colour) {
        return "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"320\" height=\"50\" viewBox=\"0 0 320 50\">"
                + "<rect width=\"320\" height=\"50\" fill=\"" + escape(background) + "\"/>"
                + "<text x=\"160\" y=\"31\" font-family=\"sans-serif\" font-size=\"16\" text-anchor=\"middle\" fill=\""
                + escape(colour) + "\">" + escape(text) + "</text></svg>";
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String query(HttpExchange exchange, String name) throws UnsupportedEncodingException {
        final String raw = exchange.getRequestURI().getRawQuery();
        if (raw == null) return null;
        for (String pair : raw.split("&")) {
            final int eq = pair.indexOf('=');
            final String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            if (key.equals(name)) return eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
        }
        return null;
    }

}
