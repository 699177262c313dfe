// Stand-in for the Paper server API (no registry serves it): only what Riftforged uses.
package org.bukkit;

import java.util.Objects;

/** A world game rule holding values of type {@code T}; the constants live in {@link GameRules}. */
public final class GameRule<T> implements Keyed {

    private final NamespacedKey key;
    private final Class<T> type;

    GameRule(NamespacedKey key, Class<T> type) {
        this.key = Objects.requireNonNull(key, "key");
        this.type = Objects.requireNonNull(type, "type");
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }

    public Class<T> getType() {
        return type;
    }

    @Override
    public String toString() {
        return "GameRule{" + key + "}";
    }
}
