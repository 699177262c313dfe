// Stand-in for the Paper server API (no registry serves it): only what Riftforged uses.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/** The contents of a plugin's plugin.yml. */
public final class PluginDescriptionFile {

    private final String name;
    private final String version;
    private final String main;
    private final String description;
    private final Map<String, Map<String, Object>> commands;

    /** Reads a plugin.yml; name, version and main are required. */
    public PluginDescriptionFile(InputStream stream) {
        Object loaded = new Yaml(new SafeConstructor(new LoaderOptions())).load(stream);
        // Bukkit throws its checked InvalidDescriptionException for a bad plugin.yml, not
        // IllegalArgumentException.
        if (!(loaded instanceof Map<?, ?> map)) {
            throw new IllegalArgumentException("plugin.yml is not a mapping");
        }
        // Bukkit also rejects names with characters other than letters, digits, spaces,
        // underscores, dots and hyphens, and turns spaces into underscores; this stub keeps any
        // text.
        this.name = required(map, "name");
        this.version = required(map, "version");
        this.main = required(map, "main");
        Object desc = map.get("description");
        this.description = desc == null ? null : desc.toString();
        Map<String, Map<String, Object>> cmds = new LinkedHashMap<>();
        if (map.get("commands") instanceof Map<?, ?> cmdMap) {
            for (Map.Entry<?, ?> entry : cmdMap.entrySet()) {
                Map<String, Object> props = new LinkedHashMap<>();
                if (entry.getValue() instanceof Map<?, ?> propMap) {
                    for (Map.Entry<?, ?> prop : propMap.entrySet()) {
                        props.put(String.valueOf(prop.getKey()), prop.getValue());
                    }
                }
                cmds.put(String.valueOf(entry.getKey()), Collections.unmodifiableMap(props));
            }
        }
        this.commands = Collections.unmodifiableMap(cmds);
    }

    private static String required(Map<?, ?> map, String key) {
        Object value = map.get(key);
        if (value == null) {
            throw new IllegalArgumentException("plugin.yml is missing '" + key + "'");
        }
        return value.toString();
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getMain() {
        return main;
    }

    public String getDescription() {
        return description;
    }

    /** Declared commands: name to their properties (description, usage, aliases...). */
    public Map<String, Map<String, Object>> getCommands() {
        return commands;
    }
}
