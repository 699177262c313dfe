// Stand-in for the Paper server API (no registry serves it): only what Riftforged uses.
package org.bukkit.enchantments;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.EquipmentSlotGroup;

/** An enchantment type, one constant per vanilla enchantment the plug-in names. */
public abstract class Enchantment implements Keyed {

    private static final List<Enchantment> ALL = new ArrayList<>();

    public static final Enchantment PROTECTION = register("protection", 4, EquipmentSlotGroup.ARMOR);
    public static final Enchantment FEATHER_FALLING = register("feather_falling", 4, EquipmentSlotGroup.FEET);
    public static final Enchantment THORNS = register("thorns", 3, EquipmentSlotGroup.ARMOR);
    public static final Enchantment SHARPNESS = register("sharpness", 5, EquipmentSlotGroup.MAINHAND);
    public static final Enchantment UNBREAKING = register("unbreaking", 3, EquipmentSlotGroup.ANY);
    public static final Enchantment INFINITY = register("infinity", 1, EquipmentSlotGroup.MAINHAND);

    private static Enchantment register(String name, int maxLevel, EquipmentSlotGroup slots) {
        Enchantment enchantment = new Vanilla(NamespacedKey.minecraft(name), maxLevel, Set.of(slots));
        ALL.add(enchantment);
        return enchantment;
    }

    public abstract int getMaxLevel();

    public abstract boolean isCursed();

    public abstract Set<EquipmentSlotGroup> getActiveSlotGroups();

    /** Every known enchantment, in declaration order. */
    public static Enchantment[] values() {
        // Only the six constants declared above are returned, whereas Paper's values() lists every
        // enchantment in its registry.
        return ALL.toArray(new Enchantment[0]);
    }

    /** The enchantment with this key, or null. */
    public static Enchantment getByKey(NamespacedKey key) {
        if (key == null) return null;
        // Only the six constants above are searched, so another vanilla key such as
        // minecraft:mending gives null here, while Paper finds every vanilla enchantment in its
        // registry.
        for (Enchantment e : ALL) {
            if (e.getKey().getNamespace().equals(key.getNamespace()) && e.getKey().getKey().equals(key.getKey())) {
                return e;
            }
        }
        return null;
    }

    private static final class Vanilla extends Enchantment {
        private final NamespacedKey key;
        private final int maxLevel;
        private final Set<EquipmentSlotGroup> slots;

        private Vanilla(NamespacedKey key, int maxLevel, Set<EquipmentSlotGroup> slots) {
            this.key = key;
            this.maxLevel = maxLevel;
            this.slots = Collections.unmodifiableSet(slots);
        }

        @Override
        public NamespacedKey getKey() {
            return key;
        }

        @Override
        public int getMaxLevel() {
            return maxLevel;
        }

        @Override
        public boolean isCursed() {
            return false;
        }

        @Override
        public Set<EquipmentSlotGroup> getActiveSlotGroups() {
            return slots;
        }

        @Override
        public String toString() {
            return "Enchantment[" + key.getNamespace() + ":" + key.getKey() + "]";
        }
    }
}
