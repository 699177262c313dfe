// Stand-in for the Paper server API (no registry serves it): only what Riftforged uses.
package org.bukkit.event.inventory;

/** The mouse/keyboard gesture behind an inventory click. */
public enum ClickType {
    LEFT,
    SHIFT_LEFT,
    RIGHT,
    SHIFT_RIGHT,
    NUMBER_KEY,
    DOUBLE_CLICK,
    DROP,
    SWAP_OFFHAND,
    CONTROL_DROP
}
