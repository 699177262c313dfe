package github.eremiyuh.riftforged;

import java.nio.file.Path;
import java.util.List;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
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
    void startServer() throws Exception {
        beforeStart();
        server = loadAnew() ? StandInServer.startAnew(dir.toFile(), null) : StandInServer.start(dir.toFile(), null);
        plugin = server.plugin() instanceof Riftforged loaded ? loaded : null;
    }

    /**
     * Whether each test loads the plug-in's classes anew (StandInServer.startAnew), so that no static
     * state of one test reaches the next; {@code plugin} and the plug-in's static members then
     * belong to another class loader than the test's (reach the plug-in through the server).
     */
    protected boolean loadAnew() {
        return false;
    }

    /** Runs before the server starts, {@code dir} set: a test class may put files there (a config in plugins/Riftforged...). */
    protected void beforeStart() throws Exception {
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
        server.op(name);
        return server.join(name);
    }

    /** The player types the command line ("/name args"). */
    protected void command(Player player, String line) {
        server.command(player, line);
    }

    protected void tick(int ticks) {
        server.tick(ticks);
    }

    /** The server stops (the plug-in disables) and starts again in the same folder, data folder kept. */
    protected void restart() {
        server.stop();
        server = loadAnew() ? StandInServer.startAnew(dir.toFile(), null) : StandInServer.start(dir.toFile(), null);
        plugin = server.plugin() instanceof Riftforged loaded ? loaded : null;
    }

    /** The chat messages the player has received, as sent (legacy colour codes kept). */
    protected List<String> messages(Player player) {
        return StandInServer.<PlayerState>state(player).messages;
    }

    /** The player clicks raw slot {@code raw} of the view they have open (its top inventory first, then their own). */
    protected InventoryClickEvent click(Player player, int raw, ClickType type) {
        return StandInServer.<PlayerState>state(player).click(raw, type);
    }
}
