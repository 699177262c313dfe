// Stand-in for the Paper server API (no registry serves it): only what Riftforged uses.
package org.bukkit.event.inventory;

/** Kinds of inventory (block menus) the code tells apart. */
public enum InventoryType {
    CHEST,
    PLAYER,
    CRAFTING,
    WORKBENCH,
    ENCHANTING,
    BEACON,
    ANVIL,
    SMITHING,
    GRINDSTONE,
    CARTOGRAPHY,
    LOOM,
    STONECUTTER,
    LECTERN,
    BREWING
}
