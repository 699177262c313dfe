// Stand-in for the Paper server API (no registry serves it): only what Riftforged uses.
package org.bukkit.event.inventory;

/** What an inventory click does to the items. */
public enum InventoryAction {
    NOTHING,
    PICKUP_ALL,
    PICKUP_HALF,
    PLACE_ALL,
    PLACE_SOME,
    PLACE_ONE,
    SWAP_WITH_CURSOR,
    MOVE_TO_OTHER_INVENTORY,
    COLLECT_TO_CURSOR
}
