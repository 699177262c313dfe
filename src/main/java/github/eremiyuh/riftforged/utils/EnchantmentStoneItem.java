/*
 * Builds enchantment stone items and reads them back by tagging each stone's persistent data with
 * a marker byte, the stat's enum name and a clamped level, then rendering the name and lore from
 * those values. init must run first, because every key stays null until it does. Reads go through
 * LegacyNamespacePdc with both the current and the legacy key, while writes use only the current
 * keys. setLine rewrites the stat and level of an existing stone.
 */
package github.eremiyuh.riftforged.utils;

import github.eremiyuh.riftforged.Riftforged;
import github.eremiyuh.riftforged.playerrpg.RollableStat;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

/**
 * Builds and reads "Enchantment Stone" items. Each stone carries a single stat line and a level (1-20).
 */
public class EnchantmentStoneItem {

    /**
     * Current keys under the plugin's namespace; keyMarker alone decides whether an item counts as
     * a stone.
     */
    private static NamespacedKey keyMarker;
    private static NamespacedKey keyStat;
    private static NamespacedKey keyLevel;
    /**
     * Legacy keys are used only for lookups, so a stone rewritten by setLine gets its stat and
     * level under the current keys.
     */
    private static NamespacedKey keyMarkerOld;
    private static NamespacedKey keyStatOld;
    private static NamespacedKey keyLevelOld;

    public static void init(Riftforged plugin) {
        keyMarker = new NamespacedKey(plugin, "stone_marker");
        keyStat   = new NamespacedKey(plugin, "stone_stat");
        keyLevel  = new NamespacedKey(plugin, "stone_level");
        keyMarkerOld = LegacyNamespacePdc.oldKey("stone_marker");
        keyStatOld   = LegacyNamespacePdc.oldKey("stone_stat");
        keyLevelOld  = LegacyNamespacePdc.oldKey("stone_level");
    }

    private EnchantmentStoneItem() {}

    /**
     * Creates an enchantment stone for the specified stat and level.
     */
    public static ItemStack create(RollableStat stat, int level) {
        // The level is clamped between GearRegistry.MIN_LEVEL and MAX_LINE_LEVEL, so a request
        // above MAX_LINE_LEVEL is stored and shown as MAX_LINE_LEVEL.
        int clamped = Math.max(GearRegistry.MIN_LEVEL, Math.min(GearRegistry.MAX_LINE_LEVEL, level));
        ItemStack item = new ItemStack(stat.stoneMaterial());
        ItemMeta meta = item.getItemMeta();
        // Without meta the bare item is returned untagged, and isStone reports false for it.
        if (meta == null) return item;
        meta.getPersistentDataContainer().set(keyMarker, PersistentDataType.BYTE, (byte) 1);
        meta.getPersistentDataContainer().set(keyStat,   PersistentDataType.STRING, stat.name());
        meta.getPersistentDataContainer().set(keyLevel,  PersistentDataType.INTEGER, clamped);
        meta.setItemModel(NamespacedKey.minecraft(stat.stoneModelId()));
        meta.setEnchantmentGlintOverride(true);
        meta.addItemFlags(ItemFlag.HIDE_ENCHANTS, ItemFlag.HIDE_ATTRIBUTES, ItemFlag.HIDE_ADDITIONAL_TOOLTIP);
        // The tagged meta must be stored before rendering, because renderNameAndLore fetches the
        // meta again and writes it back; otherwise the data set above would be lost.
        item.setItemMeta(meta);
        renderNameAndLore(item, stat, clamped);
        return item;
    }

    public static boolean isStone(ItemStack item) {
        if (item == null || !item.hasItemMeta()) return false;
        ItemMeta meta = item.getItemMeta();
        // Only the marker is checked here, so a stone whose stat or level is missing still passes,
        // and getLine then returns null for it.
        return meta != null && LegacyNamespacePdc.has(meta.getPersistentDataContainer(), keyMarker, keyMarkerOld, PersistentDataType.BYTE);
    }

    public static RollableStat.Line getLine(ItemStack item) {
        if (!isStone(item)) return null;
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return null;
        String statName = LegacyNamespacePdc.get(meta.getPersistentDataContainer(), keyStat, keyStatOld, PersistentDataType.STRING);
        Integer level = LegacyNamespacePdc.get(meta.getPersistentDataContainer(), keyLevel, keyLevelOld, PersistentDataType.INTEGER);
        if (statName == null || level == null) return null;
        try {
            // Stored levels are clamped again on read, so a value written outside the range still
            // yields a valid line.
            int clamped = Math.max(GearRegistry.MIN_LEVEL, Math.min(GearRegistry.MAX_LINE_LEVEL, level));
            return new RollableStat.Line(RollableStat.valueOf(statName), clamped);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Overwrites the carried stat line, clamping the level and re-rendering the stone's name/lore to match.
     */
    public static void setLine(ItemStack item, RollableStat stat, int level) {
        // The marker is never written here, so this only changes items that are already stones.
        if (!isStone(item)) return;
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return;
        int clamped = Math.max(GearRegistry.MIN_LEVEL, Math.min(GearRegistry.MAX_LINE_LEVEL, level));
        meta.getPersistentDataContainer().set(keyStat,  PersistentDataType.STRING, stat.name());
        meta.getPersistentDataContainer().set(keyLevel, PersistentDataType.INTEGER, clamped);
        item.setItemMeta(meta);
        renderNameAndLore(item, stat, clamped);
    }

    private static void renderNameAndLore(ItemStack item, RollableStat stat, int level) {
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return;
        meta.setDisplayName(stat.color() + "Stone of " + stat.displayName()
                + ChatColor.GRAY + " (Lv " + level + ")");
        List<String> lore = new ArrayList<>();
        lore.add(ChatColor.GRAY + "An Enchantment Stone.");
        lore.add(ChatColor.GRAY + "Socket it into gear with an open");
        lore.add(ChatColor.GRAY + "slot via the Combine Forge.");
        lore.add("");
        // The bonus line takes its value from valueAtLevel at the clamped level, so the lore
        // matches the stored level.
        lore.add(stat.color() + "+" + stat.formatValue(stat.valueAtLevel(level))
                + " " + stat.displayName());
        meta.setLore(lore);
        item.setItemMeta(meta);
    }
}
