// Stand-in for the Paper server API (no registry serves it): only what Riftforged uses.
package org.bukkit.event.server;

import org.bukkit.event.Event;

/** The server having finished starting up. */
public class ServerLoadEvent extends Event {

    public ServerLoadEvent() {
    }
}
