// Stand-in for the Paper server API (no registry serves it): only what Riftforged uses.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.PluginBase;
import org.bukkit.plugin.PluginDescriptionFile;

/**
 * Base class of a plugin's main class. The server creates the instance through its no-argument
 * constructor, then calls {@link #init} (same package) before {@link #onLoad()} and
 * {@link #setEnabled(boolean)}.
 */
public abstract class JavaPlugin extends PluginBase {

    /** Every initialised plugin, for {@link #getProvidingPlugin(Class)}. */
    private static final List<JavaPlugin> PLUGINS = new CopyOnWriteArrayList<>();

    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private File file;
    private Logger logger;
    private boolean enabled;

    protected JavaPlugin() {
    }

    /** Wires the plugin to its server, plugin.yml, data folder and jar; can only be done once. */
    final void init(Server server, PluginDescriptionFile description, File dataFolder, File file) {
        if (this.server != null) {
            throw new IllegalStateException("Plugin already initialized");
        }
        this.server = Objects.requireNonNull(server, "server");
        this.description = Objects.requireNonNull(description, "description");
        this.dataFolder = Objects.requireNonNull(dataFolder, "dataFolder");
        this.file = file;
        this.logger = Logger.getLogger(description.getName());
        PLUGINS.add(0, this); // the latest plug-in of a class loader wins (servers restarted in one JVM)
    }

    /** Enables or disables the plugin, running {@link #onEnable()} / {@link #onDisable()} on a change. */
    protected final void setEnabled(boolean enabled) {
        if (this.enabled == enabled) return;
        this.enabled = enabled;
        if (enabled) {
            onEnable();
        } else {
            onDisable();
        }
    }

    @Override
    public final boolean isEnabled() {
        return enabled;
    }

    @Override
    public final Server getServer() {
        return server;
    }

    @Override
    public final PluginDescriptionFile getDescription() {
        return description;
    }

    @Override
    public final File getDataFolder() {
        return dataFolder;
    }

    /** The jar file the plugin was loaded from. */
    protected final File getFile() {
        return file;
    }

    @Override
    public final Logger getLogger() {
        return logger;
    }

    /** The command declared with that name in plugin.yml, or null. */
    public PluginCommand getCommand(String name) {
        PluginCommand command = server.getPluginCommand(name);
        return command != null && command.getPlugin() == this ? command : null;
    }

    @Override
    public final InputStream getResource(String filename) {
        Objects.requireNonNull(filename, "Filename cannot be null");
        URL url = getClass().getClassLoader().getResource(filename);
        if (url == null) return null;
        try {
            URLConnection connection = url.openConnection();
            connection.setUseCaches(false);
            return connection.getInputStream();
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public void saveResource(String resourcePath, boolean replace) {
        if (resourcePath == null || resourcePath.isEmpty()) {
            throw new IllegalArgumentException("ResourcePath cannot be null or empty");
        }
        String path = resourcePath.replace('\\', '/');
        File outFile = new File(dataFolder, path);
        try (InputStream in = getResource(path)) {
            if (in == null) {
                throw new IllegalArgumentException("The embedded resource '" + path + "' cannot be found in " + file);
            }
            if (outFile.exists() && !replace) {
                logger.log(Level.WARNING, "Could not save " + outFile.getName() + " to " + outFile
                        + " because " + outFile.getName() + " already exists.");
                return;
            }
            File parent = outFile.getParentFile();
            if (parent != null) {
                Files.createDirectories(parent.toPath());
            }
            try (OutputStream out = Files.newOutputStream(outFile.toPath())) {
                in.transferTo(out);
            }
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save " + outFile.getName() + " to " + outFile, e);
        }
    }

    @Override
    public void onLoad() {
    }

    @Override
    public void onEnable() {
    }

    @Override
    public void onDisable() {
    }

    /** The plugin whose code {@code clazz} belongs to. */
    public static JavaPlugin getProvidingPlugin(Class<?> clazz) {
        Objects.requireNonNull(clazz, "Null class");
        ClassLoader loader = clazz.getClassLoader();
        for (JavaPlugin plugin : PLUGINS) {
            if (plugin.getClass().getClassLoader() == loader) {
                return plugin;
            }
        }
        throw new IllegalArgumentException(clazz + " is not provided by a plugin");
    }

    @Override
    public String toString() {
        return description == null ? getClass().getName() : description.getName() + " v" + description.getVersion();
    }
}
