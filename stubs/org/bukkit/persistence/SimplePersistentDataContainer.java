// Stand-in for the Paper server API (no registry serves it): only what Riftforged uses.
package org.bukkit.persistence;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.bukkit.NamespacedKey;

/**
 * The stand-in's one container implementation: a map from "namespace:key" to the stored
 * primitive value. Items, entities and blocks of the stand-in all use it.
 */
public final class SimplePersistentDataContainer implements PersistentDataContainer, PersistentDataAdapterContext {

    private final Map<String, Object> values = new LinkedHashMap<>();

    private static String id(NamespacedKey key) {
        Objects.requireNonNull(key, "key");
        return key.getNamespace() + ":" + key.getKey();
    }

    @Override
    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        Objects.requireNonNull(type, "type");
        Objects.requireNonNull(value, "value");
        // Any non-null primitive is stored here, whereas Bukkit rejects a primitive type it cannot
        // hold as NBT with an IllegalArgumentException.
        values.put(id(key), Objects.requireNonNull(type.toPrimitive(value, this)));
    }

    @Override
    public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
        Object stored = values.get(id(key));
        return stored != null && type.getPrimitiveType().isInstance(stored);
    }

    @Override
    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Object stored = values.get(id(key));
        if (stored == null) return null;
        if (!type.getPrimitiveType().isInstance(stored)) {
            throw new IllegalArgumentException("The value under " + id(key) + " is a "
                    + stored.getClass().getSimpleName() + ", not a " + type.getPrimitiveType().getSimpleName());
        }
        return type.fromPrimitive(type.getPrimitiveType().cast(stored), this);
    }

    @Override
    public <P, C> C getOrDefault(NamespacedKey key, PersistentDataType<P, C> type, C defaultValue) {
        C value = get(key, type);
        return value != null ? value : defaultValue;
    }

    @Override
    public PersistentDataContainer newPersistentDataContainer() {
        return new SimplePersistentDataContainer();
    }

    public boolean isEmpty() {
        return values.isEmpty();
    }

    public SimplePersistentDataContainer copy() {
        SimplePersistentDataContainer copy = new SimplePersistentDataContainer();
        copy.values.putAll(values);
        return copy;
    }

    /** Plain form for the object and YAML streams: "namespace:key" to a type-tagged string. */
    public Map<String, Object> serialize() {
        Map<String, Object> out = new LinkedHashMap<>();
        // Only the seven boxed types below are written; values of any other primitive type, such
        // as the arrays and nested containers a real container can hold, are dropped without
        // notice.
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Object v = e.getValue();
            String tag;
            if (v instanceof Byte) tag = "byte";
            else if (v instanceof Short) tag = "short";
            else if (v instanceof Integer) tag = "int";
            else if (v instanceof Long) tag = "long";
            else if (v instanceof Float) tag = "float";
            else if (v instanceof Double) tag = "double";
            else if (v instanceof String) tag = "string";
            else continue;
            out.put(e.getKey(), tag + ":" + v);
        }
        return out;
    }

    public static SimplePersistentDataContainer deserialize(Map<?, ?> map) {
        SimplePersistentDataContainer pdc = new SimplePersistentDataContainer();
        if (map == null) return pdc;
        for (Map.Entry<?, ?> e : map.entrySet()) {
            String raw = String.valueOf(e.getValue());
            int colon = raw.indexOf(':');
            if (colon < 0) continue;
            String tag = raw.substring(0, colon);
            String text = raw.substring(colon + 1);
            Object v = switch (tag) {
                case "byte" -> Byte.valueOf(text);
                case "short" -> Short.valueOf(text);
                case "int" -> Integer.valueOf(text);
                case "long" -> Long.valueOf(text);
                case "float" -> Float.valueOf(text);
                case "double" -> Double.valueOf(text);
                case "string" -> text;
                default -> null;
            };
            if (v != null) pdc.values.put(String.valueOf(e.getKey()), v);
        }
        return pdc;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SimplePersistentDataContainer other && values.equals(other.values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
