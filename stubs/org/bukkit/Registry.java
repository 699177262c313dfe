// Stand-in for the Paper server API (no registry serves it): only what Riftforged uses.
package org.bukkit;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.generator.structure.Structure;

/** Keyed server values looked up by key or iterated. */
public interface Registry<T extends Keyed> extends Iterable<T> {

    Registry<Enchantment> ENCHANTMENT = new ConstantsRegistry<>(Enchantment.class);

    Registry<Structure> STRUCTURE = new ConstantsRegistry<>(Structure.class);

    /** The value with that key, or null if there is none. */
    T get(NamespacedKey key);
}

/** A registry of the public static constants of type {@code T} declared by {@code T} itself, read on first use. */
final class ConstantsRegistry<T extends Keyed> implements Registry<T> {

    private final Class<T> type;
    private volatile Map<NamespacedKey, T> byKey;

    ConstantsRegistry(Class<T> type) {
        this.type = type;
    }

    private Map<NamespacedKey, T> values() {
        Map<NamespacedKey, T> values = byKey;
        if (values == null) {
            Map<NamespacedKey, T> collected = new LinkedHashMap<>();
            for (Field field : type.getFields()) {
                int mods = field.getModifiers();
                if (!Modifier.isStatic(mods) || !type.isAssignableFrom(field.getType())) continue;
                try {
                    T value = type.cast(field.get(null));
                    if (value != null) collected.putIfAbsent(value.getKey(), value);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException("Cannot read " + type.getName() + "." + field.getName(), e);
                }
            }
            values = Collections.unmodifiableMap(collected);
            byKey = values;
        }
        return values;
    }

    @Override
    public T get(NamespacedKey key) {
        return values().get(key);
    }

    @Override
    public Iterator<T> iterator() {
        return values().values().iterator();
    }
}
