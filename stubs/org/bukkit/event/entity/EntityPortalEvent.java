// Stand-in for the Paper server API (no registry serves it): only what Riftforged uses.
package org.bukkit.event.entity;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

/** A non-player entity about to travel through a portal. */
public class EntityPortalEvent extends EntityTeleportEvent implements Cancellable {
    private boolean cancelled;

    public EntityPortalEvent(Entity entity, Location from) {
        super(entity, from);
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
