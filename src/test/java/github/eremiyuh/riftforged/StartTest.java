/*
 * Checks the plug-in's whole life on the server PluginTestBase starts: it enables without asking
 * for shutdown, binds an executor to each command in its description, reports the server loaded
 * once a player has joined and 60 ticks have run, then disables on stop.
 */
package github.eremiyuh.riftforged;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import org.junit.jupiter.api.Test;

/** The start: the plug-in enables on the server with every plugin.yml command bound, and disables cleanly. */
class StartTest extends PluginTestBase {

    @Test
    void enablesWithItsCommandsAndDisablesCleanly() {
        assertTrue(plugin.isEnabled());
        assertFalse(server.isShutdownRequested(), "onEnable asked the server to shut down");
        for (String name : plugin.getDescription().getCommands().keySet()) {
            assertNotNull(plugin.getCommand(name).getExecutor(), "no executor for /" + name);
        }
        join("Steve");
        tick(60);
        assertTrue(plugin.isServerLoaded());

        server.stop();
        assertFalse(plugin.isEnabled());
        // server.severe gathers severe log records, and comparing it with an empty list prints any
        // that appeared in the failure message.
        assertEquals(List.of(), server.severe, "errors logged while running or disabling");
    }
}
