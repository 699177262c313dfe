// Stand-in for the Paper server API (no registry serves it): only what Riftforged uses.
package org.bukkit.plugin;

import org.bukkit.event.Listener;

public interface PluginManager {

    /** Registers every {@code @EventHandler} method of {@code listener} on behalf of {@code plugin}. */
    void registerEvents(Listener listener, Plugin plugin);

    /** The loaded plugin of that name, or null. */
    Plugin getPlugin(String name);
}
