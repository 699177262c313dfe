// Stand-in for the Paper server API (no registry serves it): only what Riftforged uses.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.MemorySection;

/** A root configuration that can be written to text and to a file, with optional defaults. */
public abstract class FileConfiguration extends MemorySection {

    private final FileConfigurationOptions options = new FileConfigurationOptions();
    private ConfigurationSection defaults;

    protected FileConfiguration() {
        super();
    }

    public FileConfigurationOptions options() {
        return options;
    }

    /** Values to fall back on for paths this configuration lacks. */
    public void setDefaults(ConfigurationSection defaults) {
        this.defaults = defaults;
    }

    @Override
    protected ConfigurationSection rootDefaults() {
        return defaults;
    }

    @Override
    protected boolean rootCopiesDefaults() {
        return options.copyDefaults();
    }

    public abstract String saveToString();

    /** Writes the configuration to the file in UTF-8, creating missing parent folders. */
    public void save(File file) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) Files.createDirectories(parent.toPath());
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }
}
