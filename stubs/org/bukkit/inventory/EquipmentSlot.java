// Stand-in for the Paper server API (no registry serves it): only what Riftforged uses.
package org.bukkit.inventory;

public enum EquipmentSlot {
    HAND,
    OFF_HAND,
    FEET,
    LEGS,
    CHEST,
    HEAD
}
