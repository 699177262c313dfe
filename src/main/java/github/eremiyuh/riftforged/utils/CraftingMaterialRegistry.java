package github.eremiyuh.riftforged.utils;

import github.eremiyuh.riftforged.Riftforged;

import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

/**
 * Tags and reads the crafting materials that ItemUtils builds (boss materials, the Gear Core,
 * socket stones and the phantom membrane intermediates). Reads also fall back to the
 * legacy-namespace keys, while writes use only the current keys.
 */
public class CraftingMaterialRegistry {

    /** Material id shared by every socket stone; the tier is stored under its own key. */
    private static final String SOCKET_STONE_ID = "socket_stone";

    private static NamespacedKey keyMaterialId, keySocketTier;
    private static NamespacedKey keyMaterialIdOld, keySocketTierOld;

    private CraftingMaterialRegistry() {}

    /**
     * Must run before any other method here, because every key stays null until it does.
     */
    public static void init(Riftforged plugin) {
        keyMaterialId = new NamespacedKey(plugin, "crafting_material_id");
        keySocketTier = new NamespacedKey(plugin, "socket_stone_tier");
        keyMaterialIdOld = LegacyNamespacePdc.oldKey("crafting_material_id");
        keySocketTierOld = LegacyNamespacePdc.oldKey("socket_stone_tier");
    }

    // -------------------------------------------------------------------------
    // Write side (used by ItemUtils)

    /** Stamps the material id on the item and returns the same stack. */
    public static ItemStack tag(ItemStack item, String materialId) {
        if (item == null) return null;
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return item;
        meta.getPersistentDataContainer().set(keyMaterialId, PersistentDataType.STRING, materialId);
        item.setItemMeta(meta);
        return item;
    }

    /** Tags the item as a socket stone of the given tier (no clamping; ItemUtils clamps). */
    public static ItemStack tagSocketStone(ItemStack item, int tier) {
        if (item == null) return null;
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return item;
        meta.getPersistentDataContainer().set(keyMaterialId, PersistentDataType.STRING, SOCKET_STONE_ID);
        meta.getPersistentDataContainer().set(keySocketTier, PersistentDataType.INTEGER, tier);
        item.setItemMeta(meta);
        return item;
    }

    // -------------------------------------------------------------------------
    // Read side

    /** The material id, or null for null, air, untagged items and elytra skins. */
    public static String getMaterialId(ItemStack item) {
        if (item == null || item.getType().isAir() || !item.hasItemMeta()) return null;
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return null;
        return LegacyNamespacePdc.get(meta.getPersistentDataContainer(), keyMaterialId, keyMaterialIdOld, PersistentDataType.STRING);
    }

    public static boolean isCraftingMaterial(ItemStack item) {
        return getMaterialId(item) != null;
    }

    /** The socket stone's tier (1-5), or 0 when the item is not a socket stone. */
    public static int getSocketStoneTier(ItemStack item) {
        if (!SOCKET_STONE_ID.equals(getMaterialId(item))) return 0;
        Integer tier = LegacyNamespacePdc.get(item.getItemMeta().getPersistentDataContainer(),
                keySocketTier, keySocketTierOld, PersistentDataType.INTEGER);
        return tier != null ? tier : 0;
    }
}
