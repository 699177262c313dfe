// Stand-in for the Paper server API (no registry serves it): only what Riftforged uses.
package org.bukkit.entity;

import com.destroystokyo.paper.entity.Pathfinder;

public interface Mob extends LivingEntity {
    LivingEntity getTarget();

    void setTarget(LivingEntity target);

    Pathfinder getPathfinder();

    void setAware(boolean aware);

    void setAggressive(boolean aggressive);
}
