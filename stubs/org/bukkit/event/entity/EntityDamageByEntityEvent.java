// Stand-in for the Paper server API (no registry serves it): only what Riftforged uses.
package org.bukkit.event.entity;

import java.util.Map;
import java.util.function.Function;
import org.bukkit.damage.DamageSource;
import org.bukkit.entity.Entity;

/** Damage dealt by another entity (a mob, a player or a projectile). */
public class EntityDamageByEntityEvent extends EntityDamageEvent {
    private final Entity damager;

    public EntityDamageByEntityEvent(Entity damager, Entity damagee, DamageCause cause,
                                     DamageSource damageSource, double damage) {
        super(damagee, cause, damageSource, damage);
        this.damager = damager;
    }

    public EntityDamageByEntityEvent(Entity damager, Entity damagee, DamageCause cause, DamageSource damageSource,
                                     Map<DamageModifier, Double> modifiers,
                                     Map<DamageModifier, ? extends Function<? super Double, Double>> modifierFunctions) {
        super(damagee, cause, damageSource, modifiers, modifierFunctions);
        this.damager = damager;
    }

    public Entity getDamager() {
        return damager;
    }
}
