package github.eremiyuh.riftforged.elytragear;

import github.eremiyuh.riftforged.Riftforged;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;

/**
 * Stores each player's elytra flight loadout in its own YAML file under
 * elytra_gear/ in the plugin data folder — one file per player.
 *
 * Loadout slot layout (an 11-slot array, indexed below):
 *   0          -> functional elytra or stashed chestplate
 *   1 - 10     -> firework rockets (refilled into the boosting hand while gliding)
 */
public class ElytraGearManager {

    /** Total slots in a stored loadout. */
    public static final int SLOT_COUNT = 11;

    public static final int SLOT_ELYTRA = 0;
    public static final int SLOT_ROCKET_START = 1;
    public static final int SLOT_ROCKET_END = 10;

    private final Riftforged plugin;
    private final File folder;
    /**
     * Keyed by player name; the map is concurrent because file writes run on async tasks while
     * lookups happen on the main thread.
     */
    private final Map<String, ItemStack[]> cache = new ConcurrentHashMap<>();

    public ElytraGearManager(Riftforged plugin, File pluginDataFolder) {
        this.plugin = plugin;
        this.folder = new File(pluginDataFolder, "elytra_gear");
    }

    /** Returns the (possibly freshly loaded) loadout array for {@code playerName}. Always SLOT_COUNT entries. */
    public ItemStack[] getLoadout(String playerName) {
        // Loads from disk only on the first request for a name; later calls return the same cached
        // array, so edits to it change the cache directly.
        return cache.computeIfAbsent(playerName, this::loadFromDisk);
    }

    private ItemStack[] loadFromDisk(String playerName) {
        ItemStack[] loadout = new ItemStack[SLOT_COUNT];
        File file = new File(folder, playerName + ".yml");
        if (file.exists()) {
            FileConfiguration data = YamlConfiguration.loadConfiguration(file);
            for (int i = 0; i < SLOT_COUNT; i++) {
                Object stored = data.get("loadout." + i);
                // Entries that are missing or not item stacks stay null, so the result always has
                // SLOT_COUNT entries.
                if (stored instanceof ItemStack is) loadout[i] = is;
            }
        }
        return loadout;
    }

    private FileConfiguration buildData(ItemStack[] loadout) {
        FileConfiguration data = new YamlConfiguration();
        for (int i = 0; i < SLOT_COUNT; i++) data.set("loadout." + i, loadout[i]);
        return data;
    }

    private synchronized void writeToDisk(String playerName, FileConfiguration data) {
        if (!folder.exists()) folder.mkdirs();
        File file = new File(folder, playerName + ".yml");
        try {
            data.save(file);
        } catch (IOException e) {
            plugin.getLogger().warning("Failed to save elytra gear loadout for " + playerName + ": " + e.getMessage());
        }
    }

    /** Snapshots the cached loadout for {@code playerName} and writes it to disk asynchronously. */
    public void save(String playerName) {
        ItemStack[] loadout = cache.get(playerName);
        if (loadout == null) return;
        // The data is built here on the calling thread, so the async write uses a snapshot and not
        // the live array.
        FileConfiguration data = buildData(loadout);
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> writeToDisk(playerName, data));
    }

    /** Flushes every currently-cached loadout to disk synchronously. */
    public void saveAll() {
        for (var entry : cache.entrySet()) {
            ItemStack[] loadout = entry.getValue();
            if (loadout == null) continue;
            // Written on the calling thread rather than scheduled.
            writeToDisk(entry.getKey(), buildData(loadout));
        }
    }

    public void unload(String playerName) {
        if (cache.containsKey(playerName)) {
            // Written on the calling thread before removing, so a rejoin reads the finished file.
            writeToDisk(playerName, buildData(cache.get(playerName)));
            cache.remove(playerName);
        }
    }
}
