// Stand-in for the Paper server API (no registry serves it): only what Riftforged uses.
package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;

/** A living entity starting or stopping elytra gliding. */
public class EntityToggleGlideEvent extends EntityEvent {
    private final boolean gliding;

    public EntityToggleGlideEvent(LivingEntity entity, boolean gliding) {
        super(entity);
        this.gliding = gliding;
    }

    /** True when the entity starts gliding. */
    public boolean isGliding() {
        return gliding;
    }
}
