// Stand-in for the Paper server API (no registry serves it): only what Riftforged uses.
package org.bukkit.plugin;

import java.io.File;
import java.io.InputStream;
import java.util.logging.Logger;
import org.bukkit.Server;

public interface Plugin {

    String getName();

    PluginDescriptionFile getDescription();

    File getDataFolder();

    /** An embedded resource of the plugin jar, or null if there is none. */
    InputStream getResource(String filename);

    /** Copies an embedded resource into the data folder (overwriting only if {@code replace}). */
    void saveResource(String resourcePath, boolean replace);

    Server getServer();

    Logger getLogger();

    boolean isEnabled();

    void onLoad();

    void onEnable();

    void onDisable();
}
