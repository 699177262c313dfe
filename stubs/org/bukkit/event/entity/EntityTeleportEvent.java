// Stand-in for the Paper server API (no registry serves it): only what Riftforged uses.
package org.bukkit.event.entity;

import org.bukkit.Location;
import org.bukkit.entity.Entity;

/** A non-player entity moving from one location to another in one step. */
public class EntityTeleportEvent extends EntityEvent {
    private final Location from;

    public EntityTeleportEvent(Entity entity, Location from) {
        super(entity);
        this.from = from;
    }

    public Location getFrom() {
        return from;
    }
}
