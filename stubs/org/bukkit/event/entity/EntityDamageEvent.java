// Stand-in for the Paper server API (no registry serves it): only what Riftforged uses.
package org.bukkit.event.entity;

import java.util.EnumMap;
import java.util.Map;
import java.util.function.Function;
import org.bukkit.damage.DamageSource;
import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

/**
 * An entity taking damage. The damage is a set of modifiers: BASE is the raw amount and every
 * other applicable modifier is a (usually negative) adjustment; the final damage is their sum.
 */
public class EntityDamageEvent extends EntityEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();

    public enum DamageCause {
        CONTACT,
        CUSTOM,
        ENTITY_ATTACK,
        PROJECTILE,
        SUFFOCATION,
        FALL,
        FIRE,
        FIRE_TICK,
        LAVA,
        BLOCK_EXPLOSION,
        ENTITY_EXPLOSION,
        MAGIC,
        POISON,
        WITHER,
        THORNS,
        FREEZE
    }

    /** The parts the final damage is made of, in the order they are worked out. */
    public enum DamageModifier {
        BASE,
        HARD_HAT,
        BLOCKING,
        ARMOR,
        RESISTANCE,
        MAGIC,
        ABSORPTION
    }

    private final DamageCause cause;
    private final DamageSource damageSource;
    private final Map<DamageModifier, Double> modifiers = new EnumMap<>(DamageModifier.class);
    private final Map<DamageModifier, Function<? super Double, Double>> modifierFunctions =
            new EnumMap<>(DamageModifier.class);
    private boolean cancelled;

    /** Damage with only a BASE amount. */
    public EntityDamageEvent(Entity damagee, DamageCause cause, DamageSource damageSource, double damage) {
        this(damagee, cause, damageSource, Map.of(DamageModifier.BASE, damage), Map.of());
    }

    /**
     * @param modifiers         the value of each applicable modifier (must contain BASE)
     * @param modifierFunctions for each non-BASE modifier, how it is recomputed from the damage
     *                          left after the modifiers before it when {@link #setDamage(double)}
     *                          changes the base; modifiers without a function are kept as they are
     */
    public EntityDamageEvent(Entity damagee, DamageCause cause, DamageSource damageSource,
                             Map<DamageModifier, Double> modifiers,
                             Map<DamageModifier, ? extends Function<? super Double, Double>> modifierFunctions) {
        super(damagee);
        if (!modifiers.containsKey(DamageModifier.BASE)) {
            throw new IllegalArgumentException("BASE damage modifier missing");
        }
        this.cause = cause;
        this.damageSource = damageSource;
        this.modifiers.putAll(modifiers);
        this.modifierFunctions.putAll(modifierFunctions);
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    public DamageCause getCause() {
        return cause;
    }

    public DamageSource getDamageSource() {
        return damageSource;
    }

    /** The raw (BASE) damage. */
    public double getDamage() {
        return getDamage(DamageModifier.BASE);
    }

    /** Sets the raw damage and recomputes the modifiers that derive from it. */
    public void setDamage(double damage) {
        modifiers.put(DamageModifier.BASE, damage);
        double remaining = damage;
        for (DamageModifier modifier : DamageModifier.values()) {
            if (modifier == DamageModifier.BASE || !modifiers.containsKey(modifier)) continue;
            Function<? super Double, Double> function = modifierFunctions.get(modifier);
            if (function != null) {
                modifiers.put(modifier, function.apply(remaining));
            }
            remaining += modifiers.get(modifier);
        }
    }

    public boolean isApplicable(DamageModifier type) {
        return modifiers.containsKey(type);
    }

    /** The value of one modifier, 0 when it does not apply. */
    public double getDamage(DamageModifier type) {
        Double value = modifiers.get(type);
        return value == null ? 0.0 : value;
    }

    public void setDamage(DamageModifier type, double damage) {
        if (!modifiers.containsKey(type)) {
            throw new UnsupportedOperationException(type + " is not applicable to this damage");
        }
        modifiers.put(type, damage);
    }

    /** The damage after every modifier, i.e. the sum of all applicable modifiers. */
    public double getFinalDamage() {
        double total = 0.0;
        for (double value : modifiers.values()) {
            total += value;
        }
        return total;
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
