// Stand-in for the Paper server API (no registry serves it): only what Riftforged uses.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

/** An entity catching fire. */
public class EntityCombustEvent extends EntityEvent implements Cancellable {
    private boolean cancelled;

    public EntityCombustEvent(Entity entity) {
        super(entity);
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
