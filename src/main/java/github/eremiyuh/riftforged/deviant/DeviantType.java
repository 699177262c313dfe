/*
 * Maps each deviant kind to the vanilla entity it spawns as and to the weapon materials it may
 * hold. The summon service reads getEntityType to spawn the mob.
 */
package github.eremiyuh.riftforged.deviant;

import java.util.Set;

import org.bukkit.Material;
import org.bukkit.entity.EntityType;
import org.bukkit.inventory.ItemStack;

public enum DeviantType {
    PIGLIN(EntityType.PIGLIN, Set.of(Material.CROSSBOW)),
    SKELETON(EntityType.SKELETON, Set.of(Material.BOW)),
    ZOMBIE_PIGLIN(EntityType.ZOMBIFIED_PIGLIN, Set.of(
            Material.IRON_SWORD, Material.DIAMOND_SWORD, Material.NETHERITE_AXE,
            Material.DIAMOND_AXE, Material.NETHERITE_SWORD)),
    ZOMBIE(EntityType.ZOMBIE, Set.of(
            Material.IRON_SWORD, Material.DIAMOND_SWORD, Material.NETHERITE_AXE,
            Material.DIAMOND_AXE, Material.NETHERITE_SWORD)),
    STRAY(EntityType.STRAY, Set.of(Material.BOW));

    private final EntityType entityType;
    private final Set<Material> allowedWeapons;

    DeviantType(EntityType entityType, Set<Material> allowedWeapons) {
        this.entityType = entityType;
        this.allowedWeapons = allowedWeapons;
    }

    public EntityType getEntityType() {
        return entityType;
    }

    /**
     * A null item means no weapon and is always allowed. Otherwise only the material is checked,
     * so enchantments, names and durability never matter. For example, a DIAMOND_AXE passes for
     * ZOMBIE but fails for SKELETON.
     */
    public boolean isWeaponAllowed(ItemStack item) {
        if (item == null) return true;
        return allowedWeapons.contains(item.getType());
    }
}
