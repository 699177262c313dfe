// Stand-in for the Paper server API (no registry serves it): only what Riftforged uses.
package org.bukkit.configuration;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A tree of values addressed by dot-separated paths. Getters that take no default fall back to
 * the root's default configuration; getters with an explicit default use that default instead.
 */
public interface ConfigurationSection {

    /** The keys of this section; with deep, also the paths of every nested value. */
    Set<String> getKeys(boolean deep);

    /** True when the path holds a value here or in the defaults. */
    boolean contains(String path);

    Object get(String path);

    Object get(String path, Object def);

    /** Stores the value at the path, creating sections on the way; null removes it. */
    void set(String path, Object value);

    ConfigurationSection createSection(String path);

    ConfigurationSection getConfigurationSection(String path);

    String getString(String path, String def);

    int getInt(String path, int def);

    boolean getBoolean(String path, boolean def);

    double getDouble(String path, double def);

    long getLong(String path);

    long getLong(String path, long def);

    List<String> getStringList(String path);

    List<Integer> getIntegerList(String path);

    List<Map<?, ?>> getMapList(String path);
}
