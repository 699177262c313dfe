// Stand-in for the Paper server API (no registry serves it): only what Riftforged uses.
package com.destroystokyo.paper.entity.ai;

import org.bukkit.entity.Mob;

/** One AI goal of a mob. */
public interface Goal<T extends Mob> {

    GoalKey<T> getKey();
}
