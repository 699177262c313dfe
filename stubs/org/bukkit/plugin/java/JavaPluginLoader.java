// Stand-in for the Paper server API (no registry serves it): the stand-in server's bridge to JavaPlugin.
package org.bukkit.plugin.java;

import java.io.File;
import org.bukkit.Server;
import org.bukkit.plugin.PluginDescriptionFile;

/** Creates a plug-in's main class and wires it up, and enables or disables it, as the server's loader does. */
public final class JavaPluginLoader {

    private JavaPluginLoader() {
    }

    public static JavaPlugin load(Class<?> main, Server server, PluginDescriptionFile description,
                                  File dataFolder, File jar) throws ReflectiveOperationException {
        JavaPlugin plugin = main.asSubclass(JavaPlugin.class).getDeclaredConstructor().newInstance();
        plugin.init(server, description, dataFolder, jar);
        return plugin;
    }

    public static void setEnabled(JavaPlugin plugin, boolean enabled) {
        plugin.setEnabled(enabled);
    }
}
