package github.eremiyuh.riftforged;

import java.nio.file.Path;
import java.util.List;
import org.bukkit.entity.Player;
import org.bukkit.standin.PlayerState;
import org.bukkit.standin.StandInServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * Test helper: before each test, the plug-in is loaded from plugin.yml and enabled on the stand-in
 * server in a temp dir, as the console starts it; after it, the plug-in is disabled.
 */
public abstract class PluginTestBase {

    @TempDir
    protected Path dir;
    protected StandInServer server;
    protected Riftforged plugin;

    @BeforeEach
    void startServer() {
        server = StandInServer.start(dir.toFile(), null);
        plugin = (Riftforged) server.plugin();
    }

    @AfterEach
    void stopServer() {
        server.stop();
    }

    protected Player join(String name) {
        return server.join(name);
    }

    /** A player who joins as an operator. */
    protected Player joinOp(String name) {
        Player player = server.join(name);
        StandInServer.<PlayerState>state(player).setOp(true);
        return player;
    }

    /** The player types the command line ("/name args"). */
    protected void command(Player player, String line) {
        server.command(player, line);
    }

    protected void tick(int ticks) {
        server.tick(ticks);
    }

    /** The chat messages the player has received, as sent (legacy colour codes kept). */
    protected List<String> messages(Player player) {
        return StandInServer.<PlayerState>state(player).messages;
    }
}
