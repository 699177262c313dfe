/*
 * Holds a fixed, immutable map from gear IDs to diamond tool materials. A gear ID counts as a
 * Telekinesis tool only if it appears as a key in this map.
 */
package github.eremiyuh.riftforged.utils;

/**
 * Gear IDs that count as Telekinesis tools.
 */
public final class TelekinesisTools {

    /** gearId → its diamond base material. */
    public static final java.util.Map<String, org.bukkit.Material> DIAMOND_BASE =
            java.util.Map.of(
                    "kalam0n_pa",        org.bukkit.Material.DIAMOND_PICKAXE,
                    "kalam0n_a",         org.bukkit.Material.DIAMOND_AXE,
                    "kalam0n_h",         org.bukkit.Material.DIAMOND_HOE,
                    "kalam0n_s",         org.bukkit.Material.DIAMOND_SHOVEL,
                    "ztbow_hoe",         org.bukkit.Material.DIAMOND_HOE,
                    "ztbow_spade",       org.bukkit.Material.DIAMOND_SHOVEL,
                    "ztbow_lucky_pick",  org.bukkit.Material.DIAMOND_PICKAXE,
                    "ztbow_soft_pick",   org.bukkit.Material.DIAMOND_PICKAXE);

    private TelekinesisTools() {}

    /**
     * The null check comes first because containsKey on a Map.of map throws NullPointerException
     * for a null key.
     */
    public static boolean isTelekinesisTool(String gearId) {
        return gearId != null && DIAMOND_BASE.containsKey(gearId);
    }
}
