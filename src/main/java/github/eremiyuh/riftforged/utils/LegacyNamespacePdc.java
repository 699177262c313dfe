package github.eremiyuh.riftforged.utils;

import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * Reads persistent data under the current namespace and falls back to the old
 * {@code rpgplugin} namespace, so tags written under the old namespace are still found.
 */
public final class LegacyNamespacePdc {

    private static final String OLD_NAMESPACE = "rpgplugin";

    private LegacyNamespacePdc() {}

    /** The old-namespace twin of a key. */
    public static NamespacedKey oldKey(String key) {
        // Key under the legacy namespace with the same path as the current key.
        return new NamespacedKey(OLD_NAMESPACE, key);
    }

    /** Reads the current key, falling back to the old one. */
    public static <T, Z> Z get(PersistentDataContainer pdc, NamespacedKey current,
                               NamespacedKey old, PersistentDataType<T, Z> type) {
        // The current key wins whenever it is present; the old key is read only when the current
        // one is missing.
        Z value = pdc.get(current, type);
        return value != null ? value : pdc.get(old, type);
    }

    /** True when either the current or old key is present. */
    public static boolean has(PersistentDataContainer pdc, NamespacedKey current,
                              NamespacedKey old, PersistentDataType<?, ?> type) {
        // Presence is true if either namespace holds the key with the given type.
        return pdc.has(current, type) || pdc.has(old, type);
    }
}
