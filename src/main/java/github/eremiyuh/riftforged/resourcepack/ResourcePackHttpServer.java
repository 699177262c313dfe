/*
 * Serves the extracted pack zip over HTTP under /pack.zip on the configured port. start loads the
 * file into cachedBytes before opening the server, so requests are answered from memory; handle
 * only reads the disk when the cache is null. Every exchange runs on one single-thread executor,
 * so downloads are served one after another. stop tears down the server and that executor
 * together.
 */
package github.eremiyuh.riftforged.resourcepack;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Minimal single-file HTTP server for the resource pack zip, using the JDK's
 * built-in com.sun.net.httpserver.HttpServer. The pack file is read from disk once
 * at start() and served from memory afterwards.
 */
public class ResourcePackHttpServer {

    private final JavaPlugin plugin;
    private final File packFile;
    private final int port;
    private HttpServer httpServer;
    private ExecutorService executor;
    /**
     * Volatile because start writes it on the caller's thread while handle reads it on the
     * executor thread.
     */
    private volatile byte[] cachedBytes;

    public ResourcePackHttpServer(JavaPlugin plugin, File packFile, int port) {
        this.plugin = plugin;
        this.packFile = packFile;
        this.port = port;
    }

    public void start() {
        // When the file is missing, httpServer stays null, so a later stop call does nothing.
        if (!packFile.exists()) {
            plugin.getLogger().warning("Resource pack file missing at " + packFile.getPath() + " — not starting resource pack HTTP server.");
            return;
        }
        try {
            cachedBytes = Files.readAllBytes(packFile.toPath());
            // Binds on all interfaces. A backlog of 0 leaves the pending-connection queue length
            // to the system default.
            httpServer = HttpServer.create(new InetSocketAddress(port), 0);
            // The handler does not check the request method, so any method on this path receives
            // the zip.
            httpServer.createContext("/pack.zip", this::handle);
            executor = Executors.newSingleThreadExecutor();
            httpServer.setExecutor(executor);
            httpServer.start();
            plugin.getLogger().info("Resource pack HTTP server listening on port " + port);
        } catch (IOException e) {
            plugin.getLogger().severe("Failed to start resource pack HTTP server on port " + port + ": " + e.getMessage());
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] bytes = cachedBytes != null ? cachedBytes : Files.readAllBytes(packFile.toPath());
        exchange.getResponseHeaders().add("Content-Type", "application/zip");
        // The exact length is sent up front, so the body is not chunked and clients know the full
        // size before downloading.
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    public void stop() {
        if (httpServer != null) {
            // A delay of 0 closes at once without waiting for exchanges still in progress. The
            // executor is shut down only after the server stops handing it work.
            httpServer.stop(0);
            httpServer = null;
            executor.shutdown();
            executor = null;
        }
    }
}
