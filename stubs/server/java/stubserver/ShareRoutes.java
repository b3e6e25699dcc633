/*
 * Stand-in for the show pages that the live program share links to: GET|HEAD /show/{slug}/ is the
 * web page of the program of programs.xml whose mm-slug is {slug} (404 for none).
 */
package stubserver;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ShareRoutes {

    private ShareRoutes() {
    }

    public static void register(HttpServer server, File dataDir) {
        final String base = "http://localhost:" + server.getAddress().getPort();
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
}
