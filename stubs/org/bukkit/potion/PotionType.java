// Stand-in for the Paper server API (no registry serves it): only what Riftforged uses.
package org.bukkit.potion;

public enum PotionType {
    FIRE_RESISTANCE,
    STRONG_HARMING,
    STRONG_HEALING,
    STRONG_STRENGTH,
    STRONG_SWIFTNESS
}
