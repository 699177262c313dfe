// Stand-in for the Paper server API (no registry serves it): only what Riftforged uses.
package io.papermc.paper.event.connection.configuration;

import io.papermc.paper.connection.PlayerConfigurationConnection;
import org.bukkit.event.Event;

/** Fired off the main thread while a connection is being configured; the client waits for it. */
public class AsyncPlayerConnectionConfigureEvent extends Event {
    private final PlayerConfigurationConnection connection;

    public AsyncPlayerConnectionConfigureEvent(PlayerConfigurationConnection connection) {
        this.connection = connection;
    }

    public PlayerConfigurationConnection getConnection() {
        return connection;
    }
}
