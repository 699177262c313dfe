// Stand-in for the Paper server API (no registry serves it): only what Riftforged uses.
package org.bukkit.tag;

import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.bukkit.NamespacedKey;
import org.bukkit.Tag;
import org.bukkit.damage.DamageType;

/** Vanilla damage type tags used by the plug-in. */
public final class DamageTypeTags {

    /** Damage that enchantments (Protection, Feather Falling...) do not reduce. */
    public static final Tag<DamageType> BYPASSES_ENCHANTMENTS = tag("bypasses_enchantments", "sonic_boom");

    private DamageTypeTags() {}

    private static Tag<DamageType> tag(String id, String... memberIds) {
        NamespacedKey key = NamespacedKey.minecraft(id);
        Set<NamespacedKey> members = Stream.of(memberIds).map(NamespacedKey::minecraft).collect(Collectors.toSet());
        return new Tag<DamageType>() {
            @Override
            public NamespacedKey getKey() {
                return key;
            }

            @Override
            public boolean isTagged(DamageType item) {
                return members.contains(Objects.requireNonNull(item, "item").getKey());
            }

            @Override
            public String toString() {
                return "Tag[" + key + "]";
            }
        };
    }
}
