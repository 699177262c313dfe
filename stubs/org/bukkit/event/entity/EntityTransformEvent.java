// Stand-in for the Paper server API (no registry serves it): only what Riftforged uses.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

/** An entity turning into another one (e.g. a zombie drowning, a piglin zombifying). */
public class EntityTransformEvent extends EntityEvent implements Cancellable {
    private final Entity transformedEntity;
    private boolean cancelled;

    public EntityTransformEvent(Entity original, Entity transformedEntity) {
        super(original);
        this.transformedEntity = transformedEntity;
    }

    public Entity getTransformedEntity() {
        return transformedEntity;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }
}
