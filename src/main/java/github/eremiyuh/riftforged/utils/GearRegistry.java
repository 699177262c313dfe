/*
 * Reads and writes gear metadata kept in an item's persistent data container: id, broken flag,
 * socket capacity, level, stat names, per-line stats, refine level and a socket-format flag. init
 * creates every key, and until it runs the key fields are null, so it has to be called first.
 * Every read except refine level passes both a current key and an old-namespace key to
 * LegacyNamespacePdc, and every write uses the current key alone. Each setter takes the meta,
 * edits its container and sets the meta back. It returns the same item, or null for null input.
 * getGearStatLines is the main reader, with a parse cache and two fallbacks for items without
 * stored lines.
 */
package github.eremiyuh.riftforged.utils;

import github.eremiyuh.riftforged.Riftforged;
import github.eremiyuh.riftforged.playerrpg.RollableStat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public class GearRegistry {

    /**
     * Current-namespace keys; every write in this class uses these.
     */
    private static NamespacedKey keyGearId, keySockets, keyLevel, keyStats,
            keyStatLines, keyBroken, keySocketConverted, keyRefine;
    /**
     * Old-namespace keys, only ever handed to LegacyNamespacePdc next to their current counterpart
     * for reads.
     */
    private static NamespacedKey keyGearIdOld, keySocketsOld, keyLevelOld, keyStatsOld,
            keyStatLinesOld, keyBrokenOld, keySocketConvertedOld;

    /**
     * Returned whenever an item has no stored capacity, including null or meta-less items.
     */
    public static final int DEFAULT_SOCKET_CAPACITY = 3;
    public static final int MAX_SOCKET_CAPACITY = 5;
    public static final int MIN_LEVEL = 1;
    /**
     * Line levels are clamped to 1..20 both when parsed and when written.
     */
    public static final int MAX_LINE_LEVEL = 20;
    public static final int MIN_REFINE = 0;
    public static final int MAX_REFINE = 12;
    public static final int REFINE_TIER_2 = 6;
    public static final int REFINE_TIER_3 = 12;

    /** Sums the stat lines of all given non-broken items. */
    public static EnumMap<RollableStat, Double> sumRollableStats(ItemStack... items) {
        // Null and broken items add nothing. A stat found on several lines or items is summed, and
        // a stat found on none is missing from the map rather than zero.
        EnumMap<RollableStat, Double> sums = new EnumMap<>(RollableStat.class);
        for (ItemStack item : items) {
            if (item == null || isBroken(item)) continue;
            for (RollableStat.Line line : getGearStatLines(item)) {
                sums.merge(line.stat(), line.value(), Double::sum);
            }
        }
        return sums;
    }

    private static final int STAT_LINES_CACHE_CAPACITY = 1024;

    /**
     * The third constructor argument true makes the map access-ordered, so removeEldestEntry drops
     * the least recently used string once it holds more than 1024. The synchronized wrapper guards
     * each get and put, and a race between them just parses the same string twice into equal
     * lists.
     */
    private static final Map<String, List<RollableStat.Line>> STAT_LINES_CACHE =
            Collections.synchronizedMap(new LinkedHashMap<String, List<RollableStat.Line>>(64, 0.75f, true) {
                @Override protected boolean removeEldestEntry(Map.Entry<String, List<RollableStat.Line>> eldest) {
                    return size() > STAT_LINES_CACHE_CAPACITY;
                }
            });

    /**
     * Creates current and old keys together, so every reader has both available afterwards.
     */
    public static void init(Riftforged plugin) {
        keyGearId           = new NamespacedKey(plugin, "gear_id");
        keySockets          = new NamespacedKey(plugin, "gear_sockets");
        keyLevel            = new NamespacedKey(plugin, "gear_level");
        keyStats            = new NamespacedKey(plugin, "gear_stats");
        keyStatLines        = new NamespacedKey(plugin, "gear_stat_lines");
        keyBroken           = new NamespacedKey(plugin, "gear_broken");
        keySocketConverted  = new NamespacedKey(plugin, "gear_socket_converted");
        keyRefine           = new NamespacedKey(plugin, "gear_refine");
        keyGearIdOld           = LegacyNamespacePdc.oldKey("gear_id");
        keySocketsOld          = LegacyNamespacePdc.oldKey("gear_sockets");
        keyLevelOld            = LegacyNamespacePdc.oldKey("gear_level");
        keyStatsOld            = LegacyNamespacePdc.oldKey("gear_stats");
        keyStatLinesOld        = LegacyNamespacePdc.oldKey("gear_stat_lines");
        keyBrokenOld           = LegacyNamespacePdc.oldKey("gear_broken");
        keySocketConvertedOld  = LegacyNamespacePdc.oldKey("gear_socket_converted");
    }

    // -------------------------------------------------------------------------
    // Tagging / identification

    public static ItemStack tag(ItemStack item, String gearId) {
        // An item with no meta is returned unchanged and untagged.
        if (item == null) return null;
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return item;
        // Overwrites any earlier id; the old-namespace id, if present, is left as it is.
        meta.getPersistentDataContainer().set(keyGearId, PersistentDataType.STRING, gearId);
        item.setItemMeta(meta);
        return item;
    }

    public static String getGearId(ItemStack item) {
        // Air and meta-less stacks count as untagged before any meta is read.
        if (item == null || item.getType().isAir() || !item.hasItemMeta()) return null;
        return getGearId(item.getItemMeta());
    }

    /** Meta overload. */
    public static String getGearId(ItemMeta meta) {
        if (meta == null) return null;
        return LegacyNamespacePdc.get(meta.getPersistentDataContainer(), keyGearId, keyGearIdOld, PersistentDataType.STRING);
    }

    // -------------------------------------------------------------------------
    // Broken state

    /** Broken gear contributes no stats until repaired. */
    public static boolean isBroken(ItemStack item) {
        if (item == null || !item.hasItemMeta()) return false;
        return isBroken(item.getItemMeta());
    }

    /** Meta overload. */
    public static boolean isBroken(ItemMeta meta) {
        if (meta == null) return false;
        Boolean broken = LegacyNamespacePdc.get(meta.getPersistentDataContainer(), keyBroken, keyBrokenOld, PersistentDataType.BOOLEAN);
        // A missing flag counts as not broken.
        return broken != null && broken;
    }

    public static ItemStack setBroken(ItemStack item, boolean broken) {
        if (item == null) return null;
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return item;
        meta.getPersistentDataContainer().set(keyBroken, PersistentDataType.BOOLEAN, broken);
        item.setItemMeta(meta);
        return item;
    }

    // -------------------------------------------------------------------------
    // Socket capacity

    public static int getSocketCapacity(ItemStack item) {
        // Both missing meta and a missing value give DEFAULT_SOCKET_CAPACITY (3).
        if (item == null || !item.hasItemMeta()) return DEFAULT_SOCKET_CAPACITY;
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return DEFAULT_SOCKET_CAPACITY;
        Integer v = LegacyNamespacePdc.get(meta.getPersistentDataContainer(), keySockets, keySocketsOld, PersistentDataType.INTEGER);
        return v == null ? DEFAULT_SOCKET_CAPACITY : v;
    }

    public static ItemStack setSocketCapacity(ItemStack item, int capacity) {
        if (item == null) return null;
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return item;
        // The capacity is stored as given, with no clamp to MAX_SOCKET_CAPACITY, so the 0 the
        // recipe registry writes stays 0.
        meta.getPersistentDataContainer().set(keySockets, PersistentDataType.INTEGER, capacity);
        item.setItemMeta(meta);
        return item;
    }

    // -------------------------------------------------------------------------
    // Gear level

    /** Returns the gear's level, or null if the item has no level on it at all. */
    public static Integer getGearLevel(ItemStack item) {
        // null means no level is stored at all, which getGearStatLines uses to spot legacy gear.
        if (item == null || !item.hasItemMeta()) return null;
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return null;
        return LegacyNamespacePdc.get(meta.getPersistentDataContainer(), keyLevel, keyLevelOld, PersistentDataType.INTEGER);
    }

    // -------------------------------------------------------------------------
    // Rollable upgrade stats

    /** Names of the upgrade stats this gear has been assigned (ordered). Empty if none set. */
    public static List<RollableStat> getGearStats(ItemStack item) {
        ArrayList<RollableStat> result = new ArrayList<>();
        if (item == null || !item.hasItemMeta()) return result;
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return result;
        // The stored form is comma-separated enum names. An unknown name throws
        // IllegalArgumentException inside valueOf and is skipped, so the other names still load.
        String raw = LegacyNamespacePdc.get(meta.getPersistentDataContainer(), keyStats, keyStatsOld, PersistentDataType.STRING);
        if (raw == null || raw.isEmpty()) return result;
        for (String token : raw.split(",")) {
            try { result.add(RollableStat.valueOf(token)); } catch (IllegalArgumentException ignored) {}
        }
        return result;
    }

    // -------------------------------------------------------------------------
    // Per-line rolled stats (each gear line has its own independent 1-20 level)

    /** Each gear line with its own independent 1-20 level, in order. */
    public static List<RollableStat.Line> getGearStatLines(ItemStack item) {
        ArrayList<RollableStat.Line> result = new ArrayList<>();
        if (item == null || !item.hasItemMeta()) return result;
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return result;
        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        // Once the new-format key exists, neither legacy fallback below is tried, even when its
        // value is empty.
        if (LegacyNamespacePdc.has(pdc, keyStatLines, keyStatLinesOld, PersistentDataType.STRING)) {
            String raw = LegacyNamespacePdc.get(pdc, keyStatLines, keyStatLinesOld, PersistentDataType.STRING);
            // An empty stored string returns no lines instead of falling back to the legacy level
            // or to lore.
            if (raw == null || raw.isEmpty()) return result;
            // PDC strings are immutable, so an identical raw value always yields the same lines.
            List<RollableStat.Line> cached = STAT_LINES_CACHE.get(raw);
            // A hit returns the shared immutable list, so callers cannot modify lines on this
            // path, whereas the fallbacks return a fresh ArrayList.
            if (cached != null) return cached;
            for (String token : raw.split(",")) {
                int sep = token.indexOf(':');
                // Tokens without a colon are dropped.
                if (sep < 0) continue;
                try {
                    RollableStat stat = RollableStat.valueOf(token.substring(0, sep));
                    // A bad number throws NumberFormatException, a subclass of
                    // IllegalArgumentException, so the catch below skips it too.
                    int level = Integer.parseInt(token.substring(sep + 1));
                    // Out-of-range levels are pulled in, not rejected: "STAT:25" becomes level 20
                    // and "STAT:0" becomes level 1.
                    result.add(clampLine(new RollableStat.Line(stat, level)));
                } catch (IllegalArgumentException ignored) {}
            }
            List<RollableStat.Line> immutable = List.copyOf(result);
            STAT_LINES_CACHE.put(raw, immutable);
            return immutable;
        }
        // Legacy gear: one line per stored stat at the gear's level.
        Integer legacyLevel = getGearLevel(item);
        if (legacyLevel != null) {
            for (RollableStat stat : getGearStats(item)) {
                result.add(clampLine(new RollableStat.Line(stat, legacyLevel)));
            }
            return result;
        }
        // No stored stats: fall back to parsing socket lore lines.
        if (meta.hasLore()) {
            for (String line : meta.getLore()) {
                RollableStat.Line parsed = RollableStat.matchSocketLoreLine(line);
                if (parsed != null) result.add(clampLine(parsed));
            }
        }
        return result;
    }

    private static RollableStat.Line clampLine(RollableStat.Line line) {
        // Returns the same Line when it is already in 1..20, avoiding a new object.
        int clamped = Math.max(MIN_LEVEL, Math.min(MAX_LINE_LEVEL, line.level()));
        return clamped == line.level() ? line : new RollableStat.Line(line.stat(), clamped);
    }

    public static ItemStack setGearStatLines(ItemStack item, List<RollableStat.Line> lines) {
        if (item == null) return null;
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return item;
        StringBuilder sb = new StringBuilder();
        for (RollableStat.Line line : lines) {
            // Clamped again on write, so the stored string always holds levels within 1..20.
            int clamped = Math.max(MIN_LEVEL, Math.min(MAX_LINE_LEVEL, line.level()));
            // Commas go only between tokens, so an empty list stores an empty string.
            if (sb.length() > 0) sb.append(',');
            sb.append(line.stat().name()).append(':').append(clamped);
        }
        meta.getPersistentDataContainer().set(keyStatLines, PersistentDataType.STRING, sb.toString());
        item.setItemMeta(meta);
        return item;
    }

    /** Heuristic: true when this item has any of our gear metadata on it. */
    public static boolean isGearItem(ItemStack item) {
        // Only id, sockets, stat lines or level count; a refine, broken or converted flag alone
        // does not make an item gear.
        if (item == null || !item.hasItemMeta()) return false;
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return false;
        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        return LegacyNamespacePdc.has(pdc, keyGearId, keyGearIdOld, PersistentDataType.STRING)
                || LegacyNamespacePdc.has(pdc, keySockets, keySocketsOld, PersistentDataType.INTEGER)
                || LegacyNamespacePdc.has(pdc, keyStatLines, keyStatLinesOld, PersistentDataType.STRING)
                || LegacyNamespacePdc.has(pdc, keyLevel, keyLevelOld, PersistentDataType.INTEGER);
    }

    /** Refine level (0–12). 0 if the item isn't tracked for refinement yet. */
    public static int getRefineLevel(ItemStack item) {
        if (item == null || !item.hasItemMeta()) return 0;
        return getRefineLevel(item.getItemMeta());
    }

    /** Meta overload. */
    public static int getRefineLevel(ItemMeta meta) {
        if (meta == null) return 0;
        // Read from the current key only, with no old-namespace fallback.
        Integer v = meta.getPersistentDataContainer().get(keyRefine, PersistentDataType.INTEGER);
        if (v == null) return 0;
        // Clamped on read as well, so a stored 15 reads as 12 and a stored -1 reads as 0.
        return Math.max(MIN_REFINE, Math.min(MAX_REFINE, v));
    }

    public static ItemStack setRefineLevel(ItemStack item, int refine) {
        if (item == null) return null;
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return item;
        // Out-of-range input is clamped before storing, so setRefineLevel(item, 20) stores 12.
        int clamped = Math.max(MIN_REFINE, Math.min(MAX_REFINE, refine));
        meta.getPersistentDataContainer().set(keyRefine, PersistentDataType.INTEGER, clamped);
        item.setItemMeta(meta);
        return item;
    }

    // -------------------------------------------------------------------------
    // Socket-format conversion

    /** Whether this item has already been converted to the socket format. */
    public static boolean isConvertedToSocketFormat(ItemStack item) {
        if (item == null || !item.hasItemMeta()) return false;
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return false;
        Boolean converted = LegacyNamespacePdc.get(meta.getPersistentDataContainer(), keySocketConverted, keySocketConvertedOld, PersistentDataType.BOOLEAN);
        // A missing flag counts as not yet converted.
        return converted != null && converted;
    }

    public static ItemStack setConvertedToSocketFormat(ItemStack item, boolean converted) {
        if (item == null) return null;
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return item;
        meta.getPersistentDataContainer().set(keySocketConverted, PersistentDataType.BOOLEAN, converted);
        item.setItemMeta(meta);
        return item;
    }
}
