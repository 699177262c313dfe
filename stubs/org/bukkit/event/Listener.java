// Stand-in for the Paper server API (no registry serves it): only what Riftforged uses.
package org.bukkit.event;

/** Marker for classes whose {@link EventHandler} methods receive events. */
public interface Listener {
}
