// Stand-in for the Paper server API (no registry serves it): only what Riftforged uses.
package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.potion.PotionEffect;

/** A potion effect being added to (or otherwise changed on) a living entity. */
public class EntityPotionEffectEvent extends EntityEvent implements Cancellable {

    /** What caused the change. */
    public enum Cause {
        PLUGIN,
        WARDEN
    }

    /** What happens to the effect. */
    public enum Action {
        ADDED
    }

    private final PotionEffect newEffect;
    private final Cause cause;
    private final Action action;
    private boolean cancelled;

    /** @param newEffect the effect after the change, or null when the effect is removed */
    public EntityPotionEffectEvent(LivingEntity entity, PotionEffect newEffect, Cause cause, Action action) {
        super(entity);
        this.newEffect = newEffect;
        this.cause = cause;
        this.action = action;
    }

    @Override
    public LivingEntity getEntity() {
        return (LivingEntity) entity;
    }

    public PotionEffect getNewEffect() {
        return newEffect;
    }

    public Cause getCause() {
        return cause;
    }

    public Action getAction() {
        return action;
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
