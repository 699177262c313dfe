// Stand-in for the Paper server API (no registry serves it): only what Riftforged uses.
package org.bukkit.entity;

public interface Damageable extends Entity {
    void damage(double amount);

    void damage(double amount, Entity source);

    double getHealth();

    void setHealth(double health);

    double getAbsorptionAmount();

    void setAbsorptionAmount(double amount);
}
