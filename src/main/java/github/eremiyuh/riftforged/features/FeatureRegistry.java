package github.eremiyuh.riftforged.features;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Tracks every registered feature toggle by id and its current on/off state.
 *
 * Each feature owns a stable string id (also the YAML key written to
 * features.yml in the plugin's data folder) and a human-readable name. A
 * feature can optionally register a change listener, which is invoked on the
 * thread calling setEnabled() whenever its state actually flips.
 *
 * All state is persisted to features.yml the moment it changes. setEnabled()
 * serializes the config on the calling thread and only the actual disk write
 * hops to an async task.
 */
public class FeatureRegistry {

    public record Feature(String id, String displayName) {}

    private final JavaPlugin plugin;
    private final File configFile;
    private final FileConfiguration config;
    private final Map<String, String> displayNames = new LinkedHashMap<>();
    private final Map<String, Boolean> enabled = new LinkedHashMap<>();
    private final Map<String, Consumer<Boolean>> listeners = new LinkedHashMap<>();
    private volatile String latest;

    public FeatureRegistry(JavaPlugin plugin) {
        this.plugin = plugin;
        this.configFile = new File(plugin.getDataFolder(), "features.yml");
        if (!configFile.exists()) {
            plugin.saveResource("features.yml", false);
        }
        this.config = YamlConfiguration.loadConfiguration(configFile);
    }

    public void register(String id, String displayName) {
        register(id, displayName, true);
    }

    public void register(String id, String displayName, boolean defaultEnabled) {
        displayNames.put(id, displayName);
        // A value already stored in features.yml wins over defaultEnabled, which only applies to
        // ids absent from the file.
        enabled.put(id, config.getBoolean(id, defaultEnabled));
    }

    public void onChange(String id, Consumer<Boolean> listener) {
        listeners.put(id, listener);
    }

    public boolean isEnabled(String id) {
        // Unknown ids count as enabled, so a check on an unregistered id never blocks.
        return enabled.getOrDefault(id, true);
    }

    public void setEnabled(String id, boolean value) {
        // put returns null for an id not seen before, which the listener check below treats as a
        // change.
        Boolean previous = enabled.put(id, value);
        config.set(id, value);
        // Every call writes the whole file, even when the value did not change.
        save();
        // The listener fires only when the state differs from the previous one, or on the first
        // value for an id.
        if (previous == null || previous != value) {
            Consumer<Boolean> listener = listeners.get(id);
            if (listener != null) {
                listener.accept(value);
            }
        }
    }

    public List<Feature> allFeatures() {
        return displayNames.entrySet().stream()
                .map(e -> new Feature(e.getKey(), e.getValue()))
                .toList();
    }

    /**
     * Serializes the YamlConfiguration to a plain String, the latest snapshot, and then hands the
     * actual disk write to a fresh async task, so later changes to the config cannot affect it.
     */
    public void save() {
        // Serializing here captures the config as it is now; a later setEnabled schedules its own
        // write.
        latest = config.saveToString();
        Bukkit.getScheduler().runTaskAsynchronously(plugin, this::writeToDisk);
    }

    // One write at a time, each of the newest snapshot, so an older one can never land last.
    private synchronized void writeToDisk() {
        try {
            // A failed write is only logged, so the in-memory state can differ from the file until
            // the next successful save.
            Files.writeString(configFile.toPath(), latest);
        } catch (IOException e) {
            plugin.getLogger().severe("Failed to save features.yml: " + e.getMessage());
        }
    }
}
