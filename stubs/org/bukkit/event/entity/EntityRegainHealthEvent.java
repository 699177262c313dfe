// Stand-in for the Paper server API (no registry serves it): only what Riftforged uses.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;

/** An entity regaining health; the amount can be changed. */
public class EntityRegainHealthEvent extends EntityEvent {

    public enum RegainReason {
        MAGIC
    }

    private double amount;
    private final RegainReason regainReason;

    public EntityRegainHealthEvent(Entity entity, double amount, RegainReason regainReason) {
        super(entity);
        this.amount = amount;
        this.regainReason = regainReason;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public RegainReason getRegainReason() {
        return regainReason;
    }
}
