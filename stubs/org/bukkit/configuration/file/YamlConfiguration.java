// Stand-in for the Paper server API (no registry serves it): only what Riftforged uses.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.MemorySection;
import org.bukkit.inventory.ItemStack;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.representer.Representer;

/**
 * A configuration read from and written as YAML through SnakeYAML. Item stacks are stored as
 * maps tagged with "==: org.bukkit.inventory.ItemStack", as Bukkit's serialisable values are.
 */
public class YamlConfiguration extends FileConfiguration {

    private static final String TYPE_KEY = "==";
    private static final String ITEM_STACK = "org.bukkit.inventory.ItemStack";

    public YamlConfiguration() {
        super();
    }

    private static Yaml yaml() {
        DumperOptions dump = new DumperOptions();
        dump.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dump.setIndent(2);
        dump.setWidth(Integer.MAX_VALUE);
        // Comments in the text are dropped on load and never written, unlike Bukkit, which by
        // default keeps them.
        LoaderOptions load = new LoaderOptions();
        load.setMaxAliasesForCollections(Integer.MAX_VALUE);
        return new Yaml(new SafeConstructor(load), new Representer(dump), dump, load);
    }

    @Override
    public String saveToString() {
        Map<String, Object> tree = toPlain(this);
        return tree.isEmpty() ? "" : yaml().dump(tree);
    }

    private static Map<String, Object> toPlain(ConfigurationSection section) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (String key : section.getKeys(false)) out.put(key, plainValue(section.get(key)));
        return out;
    }

    private static Object plainValue(Object value) {
        if (value instanceof ConfigurationSection section) return toPlain(section);
        // Only item stacks get the "==" type tag here, while Bukkit tags every
        // ConfigurationSerializable value.
        if (value instanceof ItemStack item) {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put(TYPE_KEY, ITEM_STACK);
            map.putAll(item.serialize());
            return map;
        }
        if (value instanceof Map<?, ?> map) {
            Map<String, Object> out = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : map.entrySet()) out.put(String.valueOf(e.getKey()), plainValue(e.getValue()));
            return out;
        }
        if (value instanceof List<?> list) {
            List<Object> out = new ArrayList<>();
            for (Object o : list) out.add(plainValue(o));
            return out;
        }
        if (value instanceof Enum<?> e) return e.name();
        return value;
    }

    /** Replaces the content with the YAML text; a document that is not a map is an error. */
    public void loadFromString(String contents) {
        Object loaded = yaml().load(contents);
        map.clear();
        if (loaded == null) return;
        // Bukkit throws the checked InvalidConfigurationException for this and for malformed YAML,
        // but this stub throws IllegalArgumentException and lets SnakeYAML's own exceptions
        // through.
        if (!(loaded instanceof Map<?, ?> top)) {
            throw new IllegalArgumentException("The top level of a configuration must be a map");
        }
        fill(this, top);
    }

    private static void fill(ConfigurationSection section, Map<?, ?> values) {
        for (Map.Entry<?, ?> e : values.entrySet()) {
            String key = String.valueOf(e.getKey());
            Object value = e.getValue();
            if (value instanceof Map<?, ?> child && !child.containsKey(TYPE_KEY)) {
                fill(section.createSection(key), child);
            } else {
                section.set(key, revive(value));
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static Object revive(Object value) {
        if (value instanceof Map<?, ?> map) {
            Map<String, Object> out = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : map.entrySet()) out.put(String.valueOf(e.getKey()), revive(e.getValue()));
            // Only the item stack tag is revived, so any other "==" map stays a plain map, where
            // Bukkit would deserialise its type.
            if (ITEM_STACK.equals(out.get(TYPE_KEY))) {
                out.remove(TYPE_KEY);
                return ItemStack.deserialize(out);
            }
            return out;
        }
        if (value instanceof List<?> list) {
            List<Object> out = new ArrayList<>();
            for (Object o : list) out.add(revive(o));
            return out;
        }
        return value;
    }

    /** Loads the file; a missing file gives an empty configuration, an unreadable one is logged. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
        } catch (FileNotFoundException | NoSuchFileException ignored) {
            // nothing to load
        } catch (IOException | RuntimeException e) {
            Logger.getLogger(YamlConfiguration.class.getName()).log(Level.SEVERE, "Cannot load " + file, e);
        }
        return config;
    }

    /** Loads the text the reader gives; unreadable text is logged and gives an empty configuration. */
    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try (Reader in = reader) {
            StringBuilder text = new StringBuilder();
            char[] buffer = new char[8192];
            int n;
            while ((n = in.read(buffer)) != -1) text.append(buffer, 0, n);
            config.loadFromString(text.toString());
        } catch (IOException | RuntimeException e) {
            Logger.getLogger(YamlConfiguration.class.getName()).log(Level.SEVERE, "Cannot load configuration from stream", e);
        }
        return config;
    }
}
