// Stand-in for the Paper server API (no registry serves it): only what Riftforged uses.
package com.destroystokyo.paper.entity.ai;

import java.util.Objects;

import org.bukkit.NamespacedKey;
import org.bukkit.entity.Mob;

/** Identifies a goal by mob class and namespaced key. */
public final class GoalKey<T extends Mob> {

    /**
     * Paper's GoalKey also exposes the entity class through a getter, but this stub keeps it only
     * for equals, hashCode and toString.
     */
    private final Class<T> entityClass;
    private final NamespacedKey namespacedKey;

    private GoalKey(Class<T> entityClass, NamespacedKey namespacedKey) {
        this.entityClass = Objects.requireNonNull(entityClass, "entityClass");
        this.namespacedKey = Objects.requireNonNull(namespacedKey, "namespacedKey");
    }

    public static <A extends Mob> GoalKey<A> of(Class<A> entityClass, NamespacedKey namespacedKey) {
        return new GoalKey<>(entityClass, namespacedKey);
    }

    public NamespacedKey getNamespacedKey() {
        return namespacedKey;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof GoalKey<?> other)) return false;
        return entityClass.equals(other.entityClass) && namespacedKey.equals(other.namespacedKey);
    }

    @Override
    public int hashCode() {
        return Objects.hash(entityClass, namespacedKey);
    }

    @Override
    public String toString() {
        return "GoalKey{" + entityClass.getSimpleName() + ", " + namespacedKey + "}";
    }
}
