// Stand-in for the Paper server API (no registry serves it): only what Riftforged uses.
package org.bukkit;

import org.bukkit.plugin.Plugin;

import java.util.Locale;
import java.util.Objects;
import java.util.regex.Pattern;

/** A "namespace:key" identifier; both parts are restricted to Minecraft's resource-location characters. */
public final class NamespacedKey {
    public static final String MINECRAFT = "minecraft";

    private static final Pattern VALID_NAMESPACE = Pattern.compile("[a-z0-9._-]+");
    private static final Pattern VALID_KEY = Pattern.compile("[a-z0-9/._-]+");

    private final String namespace;
    private final String key;

    public NamespacedKey(String namespace, String key) {
        if (namespace == null || !VALID_NAMESPACE.matcher(namespace).matches()) {
            throw new IllegalArgumentException("Invalid namespace. Must be [a-z0-9._-]: " + namespace);
        }
        if (key == null || !VALID_KEY.matcher(key).matches()) {
            throw new IllegalArgumentException("Invalid key. Must be [a-z0-9/._-]: " + key);
        }
        // Bukkit also rejects a key whose full "namespace:key" text is 256 characters or longer;
        // this stub sets no length limit.
        this.namespace = namespace;
        this.key = key;
    }

    /** A key in the plugin's namespace (its name in lower case). */
    public NamespacedKey(Plugin plugin, String key) {
        // The key keeps its case here, so a key with capitals throws. Bukkit lower-cases the key
        // as well as the plugin name before checking it.
        this(Objects.requireNonNull(plugin, "plugin").getName().toLowerCase(Locale.ROOT), key);
    }

    public static NamespacedKey minecraft(String key) {
        return new NamespacedKey(MINECRAFT, key);
    }

    public String getNamespace() {
        return namespace;
    }

    public String getKey() {
        return key;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof NamespacedKey other)) return false;
        return namespace.equals(other.namespace) && key.equals(other.key);
    }

    @Override
    public int hashCode() {
        return 31 * namespace.hashCode() + key.hashCode();
    }

    @Override
    public String toString() {
        return namespace + ":" + key;
    }
}
