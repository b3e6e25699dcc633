/*
 * Stand-in for the app's backend (station directory, station details, on-demand programs,
 * schedules, search, user accounts, bookmarks, metrics, station member login), run on this
 * machine from the data files in stubs/data. JDK only; Java 8 source level.
 *
 * Start:  javac -d /tmp/stubsrv $(find stubs/server/java -name '*.java') && java -cp /tmp/stubsrv stubserver.Main
 * Env:    STUB_PORT (default 8089), STUB_DATA (default stubs/data, relative to the working dir)
 * Tests:  HttpServer server = stubserver.Main.start(port, new File("stubs/data")); ... server.stop(0);
 */
package stubserver;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

public final class Main {

    private Main() {
    }

    public static void main(String[] args) throws IOException {
        final String portEnv = System.getenv("STUB_PORT");
        final int port = portEnv == null || portEnv.trim().isEmpty() ? 8089 : Integer.parseInt(portEnv.trim());
        final String dataEnv = System.getenv("STUB_DATA");
        final File dataDir = new File(dataEnv == null || dataEnv.trim().isEmpty() ? "stubs/data" : dataEnv.trim());
        start(port, dataDir);
        System.out.println("stub backend listening on http://localhost:" + port + "/ (data: " + dataDir.getAbsolutePath() + ")");
    }

    /**
     * Starts the server on the given port (0 picks a free one: see server.getAddress()) and
     * returns it running; stop it with server.stop(0).
     */
    public static HttpServer start(int port, File dataDir) throws IOException {
        final HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "stubserver");
            thread.setDaemon(true);
            return thread;
        }));
        final int actualPort = server.getAddress().getPort();

        DataRoutes.register(server, dataDir, "http://localhost:" + actualPort);

        // area routes (one line per area helper)
        ScreensRoutes.register(server, dataDir);
        ShellRoutes.register(server, dataDir);
        PlayerRoutes.register(server, dataDir);
        PraRoutes.register(server, dataDir);
        ShareRoutes.register(server, dataDir);
        HostRoutes.register(server, dataDir);

        server.start();
        return server;
    }
}
