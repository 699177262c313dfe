// Stand-in for the Paper server API (no registry serves it): only what Riftforged uses.
package org.bukkit.configuration.file;

/** Options of a file configuration. */
public class FileConfigurationOptions {

    private boolean copyDefaults;

    FileConfigurationOptions() {
    }

    /** Whether keys and saved output include the defaults. */
    public boolean copyDefaults() {
        return copyDefaults;
    }

    public FileConfigurationOptions copyDefaults(boolean value) {
        copyDefaults = value;
        return this;
    }
}
