/*
 * Tests the plug-in's server-level services on a running test server. It serves a resource pack
 * over HTTP and offers it to joining players with its SHA-1 hash. It tells operators about a newer
 * release read from a local JSON feed, and it raises the attribute caps in spigot.yml on load.
 * Each test writes a config file or a system property and then calls restart(), so the plug-in
 * reads the new setting at start. The update test clears its property and stops its feed in
 * finally, so later tests are unaffected.
 */
package github.eremiyuh.riftforged.players;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import github.eremiyuh.riftforged.PluginTestBase;
import github.eremiyuh.riftforged.utils.UpdateChecker;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import net.kyori.adventure.resource.ResourcePackInfo;
import org.bukkit.ChatColor;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.standin.PlayerState;
import org.bukkit.standin.StandInServer;
import org.junit.jupiter.api.Test;

/** What the plug-in does for the server itself: the resource pack host, the update notice and the attribute caps. */
class ServerServicesTest extends PluginTestBase {

    /**
     * Binding to port 0 on loopback lets the OS choose an unused port. The socket is closed when
     * the method returns, so the pack host can bind that port afterwards.
     */
    private static int freeLoopbackPort() throws IOException {
        try (ServerSocket probe = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
            return probe.getLocalPort();
        }
    }

    /** Writes resourcepack.yml into the data folder and starts the server again with it; returns the pack's URL. */
    private String restartWithPack(boolean serve, int port) throws IOException {
        // The URL uses the same port the pack host binds to, so the offered URI and the test's own
        // fetch both reach the plug-in's server.
        String url = "http://127.0.0.1:" + port + "/pack.zip";
        // The file must exist before restart() because the plug-in reads it at start. The URL is
        // quoted so its colons stay inside one YAML string value.
        Files.writeString(new File(plugin.getDataFolder(), "resourcepack.yml").toPath(),
                "serve-enabled: " + serve + "\nbind-port: " + port + "\npublic-url: \"" + url + "\"\n");
        restart();
        return url;
    }

    /**
     * Reads the whole response body. If nothing listens on the port, the connection is refused and
     * ConnectException is thrown, which the serving-off test relies on.
     */
    private static byte[] fetch(String url) throws IOException {
        try (InputStream in = URI.create(url).toURL().openStream()) {
            return in.readAllBytes();
        }
    }

    @Test
    void packIsServedOverHttpAndOfferedWithItsHash() throws Exception {
        String url = restartWithPack(true, freeLoopbackPort());
        Player steve = join("Steve");
        // Takes the first resource-pack request sent to the player and its pack list; the
        // configured pack is expected at index 0.
        List<ResourcePackInfo> packs = StandInServer.<PlayerState>state(steve).resourcePacks.get(0).packs();
        assertEquals(URI.create(url), packs.get(0).uri());
        byte[] served = fetch(url);
        assertTrue(served.length > 0);
        // HexFormat.of() gives lowercase hex, so the offered hash must be the lowercase SHA-1 of
        // exactly the bytes the host served.
        assertEquals(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(served)), packs.get(0).hash());
    }

    @Test
    void withServingOffNothingIsServedOrOffered() throws Exception {
        String url = restartWithPack(false, freeLoopbackPort());
        Player steve = join("Steve");
        // An empty list means no resource-pack request reached the player at all.
        assertEquals(List.of(), StandInServer.<PlayerState>state(steve).resourcePacks);
        // With serving off nothing is bound on the port, so the fetch is refused.
        assertThrows(ConnectException.class, () -> fetch(url));
    }

    @Test
    void opIsToldOfANewerReleaseOnlyWhenTheFeedHasOne() throws Exception {
        // The AtomicReference lets the test change the feed body between restarts while the HTTP
        // handler thread reads it.
        AtomicReference<String> release = new AtomicReference<>("{\"tag_name\": \"v1.0.0\"}");
        HttpServer feed = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        feed.createContext("/latest", exchange -> {
            byte[] body = release.get().getBytes(StandardCharsets.UTF_8);
            // The length is set to the body's byte count before writing, so the client receives a
            // fixed-length response.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        feed.start();
        // The property must be set before restart() so the update checker reads this local feed.
        System.setProperty(UpdateChecker.FEED_PROPERTY, "http://127.0.0.1:" + feed.getAddress().getPort() + "/latest");
        try {
            restart();
            // The check runs as an async task; waiting for it ensures the feed has been read
            // before the op joins.
            server.scheduler().awaitAsync();
            Player alex = joinOp("Alex");
            // With the first tag no notice is expected; the failure message prints everything the
            // op received.
            assertTrue(messages(alex).stream().noneMatch(m -> m.contains("newer version")), messages(alex).toString());

            // The leading v is dropped in the notice, since the expected text shows 1.2.0, and
            // html_url becomes the download link.
            release.set("{\"tag_name\": \"v1.2.0\", \"html_url\": \"http://127.0.0.1/releases/v1.2.0\"}");
            restart();
            server.scheduler().awaitAsync();
            Player op = joinOp("Alex");
            Player steve = join("Steve");
            // The whole line, colour code included, must match exactly.
            assertTrue(messages(op).contains(ChatColor.YELLOW + "[Riftforged] A newer version (1.2.0) is available."
                    + " Download: http://127.0.0.1/releases/v1.2.0"), messages(op).toString());
            // A player who is not an op gets no notice.
            assertTrue(messages(steve).stream().noneMatch(m -> m.contains("newer version")));
        } finally {
            System.clearProperty(UpdateChecker.FEED_PROPERTY);
            feed.stop(0);
        }
    }

    @Test
    void serverLoadRaisesTheAttributeCapsInSpigotYml() throws Exception {
        File spigotYml = new File(dir.toFile(), "spigot.yml");
        YamlConfiguration spigot = YamlConfiguration.loadConfiguration(spigotYml);
        // The default of 0 makes a missing key fail the assert instead of matching by chance.
        // After the first load the health and damage caps are 1e8 and the speed cap is 10.
        assertEquals(1.0E8, spigot.getDouble("settings.attribute.maxHealth.max", 0));
        assertEquals(1.0E8, spigot.getDouble("settings.attribute.attackDamage.max", 0));
        assertEquals(10.0, spigot.getDouble("settings.attribute.movementSpeed.max", 0));

        // A higher health cap is kept; the movement speed cap goes back to 10 either way.
        spigot.set("settings.attribute.maxHealth.max", 2.0E8);
        spigot.set("settings.attribute.movementSpeed.max", 50.0);
        // The file is saved before restart() so the load step sees the edited values.
        spigot.save(spigotYml);
        restart();
        spigot = YamlConfiguration.loadConfiguration(spigotYml);
        assertEquals(2.0E8, spigot.getDouble("settings.attribute.maxHealth.max", 0));
        assertEquals(10.0, spigot.getDouble("settings.attribute.movementSpeed.max", 0));
    }
}
