// Stand-in for the Paper server API (no registry serves it): only what Riftforged uses.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** A configuration section kept in memory as an ordered map; nested sections are MemorySections. */
public class MemorySection implements ConfigurationSection {

    /**
     * The separator is fixed at '.' here, unlike Bukkit, where the root configuration's options
     * can change the path separator.
     */
    private static final char SEPARATOR = '.';

    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final MemorySection root;
    private final String fullPath;

    /** A root section. */
    protected MemorySection() {
        this.root = this;
        this.fullPath = "";
    }

    protected MemorySection(MemorySection parent, String key) {
        this.root = parent.root;
        this.fullPath = parent.fullPath.isEmpty() ? key : parent.fullPath + SEPARATOR + key;
    }

    /** The defaults of the whole tree; only a root configuration has any. */
    protected ConfigurationSection rootDefaults() {
        return null;
    }

    /** Whether the keys and saved output of the tree include its defaults. */
    protected boolean rootCopiesDefaults() {
        return false;
    }

    private ConfigurationSection defaults() {
        return root.rootDefaults();
    }

    private String absolute(String path) {
        return fullPath.isEmpty() ? path : fullPath + SEPARATOR + path;
    }

    private Object defaultValue(String path) {
        ConfigurationSection defaults = defaults();
        return defaults == null ? null : defaults.get(absolute(path));
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        if (root.rootCopiesDefaults() && defaults() != null) {
            Object defaultSection = fullPath.isEmpty() ? defaults() : defaults().get(fullPath);
            if (defaultSection instanceof ConfigurationSection section) keys.addAll(section.getKeys(deep));
        }
        collectKeys(this, "", deep, keys);
        return keys;
    }

    private static void collectKeys(MemorySection section, String prefix, boolean deep, Set<String> out) {
        for (Map.Entry<String, Object> e : section.map.entrySet()) {
            String path = prefix + e.getKey();
            out.add(path);
            if (deep && e.getValue() instanceof MemorySection child) {
                collectKeys(child, path + SEPARATOR, true, out);
            }
        }
    }

    /** The values of this section by key; with copyDefaults on, defaults fill missing keys. */
    public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> values = new LinkedHashMap<>();
        for (String key : getKeys(deep)) values.put(key, get(key));
        return values;
    }

    @Override
    public boolean contains(String path) {
        return get(path) != null;
    }

    @Override
    public Object get(String path) {
        return get(path, defaultValue(path));
    }

    @Override
    public Object get(String path, Object def) {
        if (path == null) throw new IllegalArgumentException("Path cannot be null");
        if (path.isEmpty()) return this;
        MemorySection section = this;
        int start = 0;
        int dot;
        while ((dot = path.indexOf(SEPARATOR, start)) != -1) {
            Object next = section.map.get(path.substring(start, dot));
            if (!(next instanceof MemorySection child)) return def;
            section = child;
            start = dot + 1;
        }
        Object value = section.map.get(path.substring(start));
        return value == null ? def : value;
    }

    @Override
    public void set(String path, Object value) {
        if (path == null || path.isEmpty()) throw new IllegalArgumentException("Cannot set to an empty path");
        MemorySection section = this;
        int start = 0;
        int dot;
        while ((dot = path.indexOf(SEPARATOR, start)) != -1) {
            String key = path.substring(start, dot);
            Object next = section.map.get(key);
            if (next instanceof MemorySection child) {
                section = child;
            } else {
                if (value == null) return;
                MemorySection child = new MemorySection(section, key);
                section.map.put(key, child);
                section = child;
            }
            start = dot + 1;
        }
        String key = path.substring(start);
        if (value == null) {
            section.map.remove(key);
        } else {
            section.map.put(key, value);
        }
    }

    @Override
    public ConfigurationSection createSection(String path) {
        int dot = path.lastIndexOf(SEPARATOR);
        MemorySection parent = this;
        if (dot != -1) {
            Object existing = get(path.substring(0, dot), null);
            parent = existing instanceof MemorySection s ? s : (MemorySection) createSection(path.substring(0, dot));
        }
        String key = path.substring(dot + 1);
        MemorySection section = new MemorySection(parent, key);
        parent.map.put(key, section);
        return section;
    }

    /** A section at the path; a section only the defaults have is created here, as Bukkit does. */
    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        Object value = get(path, null);
        if (value != null) return value instanceof ConfigurationSection s ? s : null;
        return defaultValue(path) instanceof ConfigurationSection ? createSection(path) : null;
    }

    @Override
    public String getString(String path, String def) {
        Object value = get(path, def);
        return value != null ? value.toString() : def;
    }

    @Override
    public int getInt(String path, int def) {
        return get(path, def) instanceof Number n ? n.intValue() : def;
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return get(path, def) instanceof Boolean b ? b : def;
    }

    @Override
    public double getDouble(String path, double def) {
        return get(path, def) instanceof Number n ? n.doubleValue() : def;
    }

    @Override
    public long getLong(String path) {
        return getLong(path, defaultValue(path) instanceof Number n ? n.longValue() : 0L);
    }

    @Override
    public long getLong(String path, long def) {
        return get(path, def) instanceof Number n ? n.longValue() : def;
    }

    private List<?> getList(String path) {
        return get(path) instanceof List<?> list ? list : null;
    }

    @Override
    public List<String> getStringList(String path) {
        List<?> list = getList(path);
        List<String> out = new ArrayList<>();
        if (list == null) return out;
        for (Object o : list) {
            // Any Number is turned into text here, including BigInteger and BigDecimal values,
            // whereas Bukkit keeps only strings and the primitive wrapper types.
            if (o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character) {
                out.add(String.valueOf(o));
            }
        }
        return out;
    }

    @Override
    public List<Integer> getIntegerList(String path) {
        List<?> list = getList(path);
        List<Integer> out = new ArrayList<>();
        if (list == null) return out;
        for (Object o : list) {
            if (o instanceof Number n) {
                out.add(n.intValue());
            } else if (o instanceof String s) {
                try {
                    // The text is trimmed before parsing, so " 5" gives 5 here, while Bukkit
                    // parses the string as it stands and skips it.
                    out.add(Integer.valueOf(s.trim()));
                } catch (NumberFormatException ignored) {
                    // not a number: skipped, as Bukkit does
                }
            } else if (o instanceof Character c) {
                out.add((int) c);
            }
        }
        return out;
    }

    @Override
    public List<Map<?, ?>> getMapList(String path) {
        List<?> list = getList(path);
        List<Map<?, ?>> out = new ArrayList<>();
        if (list == null) return out;
        for (Object o : list) {
            if (o instanceof Map<?, ?> m) out.add(m);
        }
        return out;
    }

    /** The full path of this section from the root; "" for the root. */
    public String getCurrentPath() {
        return fullPath;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[path='" + fullPath + "']" + Collections.unmodifiableMap(map);
    }
}
