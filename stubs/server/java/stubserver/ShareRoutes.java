/*
 * Stand-in for the bit.ly v4 link shortener the app's sharing calls (GET groups, POST shorten with
 * a bearer token). Short links are kept in memory and redirect to the long URL: GET /s/{n}.
 * GET|HEAD /show/{slug}/: the web page of the show that the live program share links to, the
 * program of programs.xml whose mm-slug is {slug} (404 for none).
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ShareRoutes {

    private static final Pattern LONG_URL = Pattern.compile("\"long_url\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

    private ShareRoutes() {
    }

    public static void register(HttpServer server, File dataDir) {
        final List<String> links = Collections.synchronizedList(new ArrayList<>());
        final String base = "http://localhost:" + server.getAddress().getPort();
        server.createContext("/bitly/v4/", exchange -> {
            try {
                String auth = exchange.getRequestHeaders().getFirst("Authorization");
                String path = exchange.getRequestURI().getPath();
                if (auth == null || auth.trim().equals("Bearer")) {
                    send(exchange, 403, "{\"message\":\"FORBIDDEN\"}");
                } else if (path.endsWith("/groups")) {
                    send(exchange, 200, "{\"groups\":[{\"guid\":\"Bstub0001\",\"name\":\"stub\"}]}");
                } else if (path.endsWith("/shorten") && "POST".equals(exchange.getRequestMethod())) {
                    Matcher m = LONG_URL.matcher(read(exchange.getRequestBody()));
                    if (!m.find()) {
                        send(exchange, 400, "{\"message\":\"INVALID_ARG_LONG_URL\"}");
                    } else {
                        links.add(m.group(1).replace("\\/", "/").replace("\\u003d", "=").replace("\\u0026", "&"));
                        String link = base + "/s/" + links.size();
                        send(exchange, 200, "{\"link\":\"" + link + "\",\"long_url\":\"" + m.group(1) + "\"}");
                    }
                } else {
                    send(exchange, 404, "{\"message\":\"NOT_FOUND\"}");
                }
            } finally {
                exchange.close();
            }
        });
        server.createContext("/s/", exchange -> {
            try {
                int n = Integer.parseInt(exchange.getRequestURI().getPath().substring(3));
                if (n < 1 || n > links.size()) {
                    send(exchange, 404, "");
                } else {
                    exchange.getResponseHeaders().set("Location", links.get(n - 1));
                    exchange.sendResponseHeaders(301, -1);
                }
            } catch (NumberFormatException e) {
                send(exchange, 404, "");
            } finally {
                exchange.close();
            }
        });
        server.createContext("/show/", exchange -> {
            try {
                Matcher m = Pattern.compile("/show/([\\w-]+)/").matcher(exchange.getRequestURI().getPath());
                org.w3c.dom.Element show = null;
                for (org.w3c.dom.Element program : Xml.children(Xml.read(new File(dataDir, "programs.xml"), base).getDocumentElement(), "program")) {
                    if (m.matches() && m.group(1).equals(Xml.text(program, "mm-slug"))) show = program;
                }
                if (show == null) {
                    Http.send(exchange, 404, "text/plain", "no show " + exchange.getRequestURI().getPath());
                } else {
                    String title = Xml.escape(Xml.text(show, "title"));
                    org.w3c.dom.Element episodes = Xml.child(show, "segment-template");
                    Http.send(exchange, 200, "text/html; charset=utf-8", "<html><head><title>" + title + "</title></head><body><h1>" + title
                            + "</h1><p>" + (episodes == null ? "" : Xml.escape(episodes.getAttribute("description"))) + "</p></body></html>");
                }
            } finally {
                exchange.close();
            }
        });
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }
}
