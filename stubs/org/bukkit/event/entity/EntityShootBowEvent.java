// Stand-in for the Paper server API (no registry serves it): only what Riftforged uses.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/** A living entity shooting a bow or crossbow. */
public class EntityShootBowEvent extends EntityEvent {
    private final ItemStack bow;
    private final Entity projectile;
    private final EquipmentSlot hand;

    public EntityShootBowEvent(LivingEntity shooter, ItemStack bow, Entity projectile, EquipmentSlot hand) {
        super(shooter);
        this.bow = bow;
        this.projectile = projectile;
        this.hand = hand;
    }

    @Override
    public LivingEntity getEntity() {
        return (LivingEntity) entity;
    }

    public ItemStack getBow() {
        return bow;
    }

    public Entity getProjectile() {
        return projectile;
    }

    public EquipmentSlot getHand() {
        return hand;
    }
}
