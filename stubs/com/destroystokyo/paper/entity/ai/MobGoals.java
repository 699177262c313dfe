// Stand-in for the Paper server API (no registry serves it): only what Riftforged uses.
package com.destroystokyo.paper.entity.ai;

import java.util.Collection;

import org.bukkit.entity.Mob;

/** Access to the AI goals of mobs. */
public interface MobGoals {

    <T extends Mob> Collection<Goal<T>> getAllGoals(T mob, GoalType type);

    <T extends Mob> void removeGoal(T mob, Goal<T> goal);
}
