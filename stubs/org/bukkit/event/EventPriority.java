// Stand-in for the Paper server API (no registry serves it): only what Riftforged uses.
package org.bukkit.event;

/** Handler call order: LOWEST runs first, MONITOR last. */
public enum EventPriority {
    LOWEST,
    LOW,
    NORMAL,
    HIGH,
    HIGHEST,
    MONITOR
}
