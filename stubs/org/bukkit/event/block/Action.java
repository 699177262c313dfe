// Stand-in for the Paper server API (no registry serves it): only what Riftforged uses.
package org.bukkit.event.block;

/** What kind of click a PlayerInteractEvent reports. */
public enum Action {
    LEFT_CLICK_BLOCK,
    RIGHT_CLICK_BLOCK,
    RIGHT_CLICK_AIR
}
