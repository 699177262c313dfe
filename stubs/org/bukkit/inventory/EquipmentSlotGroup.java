// Stand-in for the Paper server API (no registry serves it): only what Riftforged uses.
package org.bukkit.inventory;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/** A named group of equipment slots; a group accepts the slots it covers. */
public final class EquipmentSlotGroup implements Predicate<EquipmentSlot> {

    private static final Map<String, EquipmentSlotGroup> BY_NAME = new LinkedHashMap<>();

    public static final EquipmentSlotGroup ANY = register("any", EquipmentSlot.values());
    public static final EquipmentSlotGroup MAINHAND = register("mainhand", EquipmentSlot.HAND);
    public static final EquipmentSlotGroup FEET = register("feet", EquipmentSlot.FEET);
    public static final EquipmentSlotGroup LEGS = register("legs", EquipmentSlot.LEGS);
    public static final EquipmentSlotGroup CHEST = register("chest", EquipmentSlot.CHEST);
    public static final EquipmentSlotGroup HEAD = register("head", EquipmentSlot.HEAD);
    public static final EquipmentSlotGroup ARMOR = register("armor",
            EquipmentSlot.FEET, EquipmentSlot.LEGS, EquipmentSlot.CHEST, EquipmentSlot.HEAD);

    private final String name;
    private final Set<EquipmentSlot> slots;

    private EquipmentSlotGroup(String name, Set<EquipmentSlot> slots) {
        this.name = name;
        this.slots = slots;
    }

    private static EquipmentSlotGroup register(String name, EquipmentSlot... slots) {
        EquipmentSlotGroup group = new EquipmentSlotGroup(name, Set.of(slots));
        BY_NAME.put(name, group);
        return group;
    }

    /** The group with this name (case-insensitive), or null. */
    public static EquipmentSlotGroup getByName(String name) {
        // A null name gives null in this stub, unlike Bukkit, which throws; names Bukkit defines
        // but this stub never registers, such as "hand" or "offhand", also give null here.
        return name == null ? null : BY_NAME.get(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public boolean test(EquipmentSlot slot) {
        return slots.contains(slot);
    }

    @Override
    public String toString() {
        return name;
    }
}
