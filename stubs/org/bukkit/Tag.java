// Stand-in for the Paper server API (no registry serves it): only what Riftforged uses.
package org.bukkit;

/** A named set of keyed values (created by org.bukkit.tag.DamageTypeTags). */
public interface Tag<T extends Keyed> extends Keyed {

    NamespacedKey getKey();

    boolean isTagged(T item);
}
