// Stand-in for the Paper server API (no registry serves it): only what Riftforged uses.
package io.papermc.paper.event.entity;

import org.bukkit.entity.LivingEntity;
import org.bukkit.event.entity.EntityEvent;
import org.bukkit.inventory.ItemStack;

/** A living entity loading a crossbow. */
public class EntityLoadCrossbowEvent extends EntityEvent {
    private final ItemStack crossbow;

    public EntityLoadCrossbowEvent(LivingEntity entity, ItemStack crossbow) {
        super(entity);
        this.crossbow = crossbow;
    }

    @Override
    public LivingEntity getEntity() {
        return (LivingEntity) entity;
    }

    public ItemStack getCrossbow() {
        return crossbow;
    }
}
