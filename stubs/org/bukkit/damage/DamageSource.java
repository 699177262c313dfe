// Stand-in for the Paper server API (no registry serves it): only what Riftforged uses.
package org.bukkit.damage;

import org.bukkit.entity.Entity;

/** Describes where a piece of damage came from. */
public interface DamageSource {

    DamageType getDamageType();

    /** The entity ultimately responsible (e.g. the shooter of an arrow), or null. */
    Entity getCausingEntity();
}
