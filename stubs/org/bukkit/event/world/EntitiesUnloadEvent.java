// Stand-in for the Paper server API (no registry serves it): only what Riftforged uses.
package org.bukkit.event.world;

import java.util.List;
import org.bukkit.entity.Entity;
import org.bukkit.event.Event;

/** The entities of a chunk being unloaded, before they are saved. */
public class EntitiesUnloadEvent extends Event {
    private final List<Entity> entities;

    public EntitiesUnloadEvent(List<Entity> entities) {
        this.entities = entities;
    }

    public List<Entity> getEntities() {
        return entities;
    }
}
