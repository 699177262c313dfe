// Stand-in for the Paper server API (no registry serves it): only what Riftforged uses.
package io.papermc.paper.connection;

import net.kyori.adventure.audience.Audience;

/** A player's connection while it is in the configuration phase (before joining a world). */
public interface PlayerConfigurationConnection {
    /** Messages and resource packs sent here reach the connecting client. */
    Audience getAudience();
}
