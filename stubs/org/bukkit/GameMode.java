// Stand-in for the Paper server API (no registry serves it): only what Riftforged uses.
package org.bukkit;

public enum GameMode {
    /** The mode players are in unless changed (the stand-in server needs a non-creative default). */
    SURVIVAL,
    CREATIVE,
    SPECTATOR
}
