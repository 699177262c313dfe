// Stand-in for the Paper server API (no registry serves it): only what Riftforged uses.
package com.destroystokyo.paper.entity;

import org.bukkit.entity.LivingEntity;

public interface Pathfinder {
    void stopPathfinding();

    boolean moveTo(LivingEntity target, double speed);
}
