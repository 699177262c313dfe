// Stand-in for the Paper server API (no registry serves it): only what Riftforged uses.
package org.bukkit.entity;

import java.util.Collection;
import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.attribute.Attributable;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.projectiles.ProjectileSource;
import org.bukkit.util.RayTraceResult;

/**
 * Declares only a subset of Paper's LivingEntity methods; the server interface has many more, such
 * as collidability and arrows-in-body counts.
 */
public interface LivingEntity extends Attributable, Damageable, ProjectileSource {
    Location getEyeLocation();

    boolean hasLineOfSight(Entity other);

    RayTraceResult rayTraceBlocks(double maxDistance, FluidCollisionMode fluidCollisionMode);

    EntityEquipment getEquipment();

    boolean addPotionEffect(PotionEffect effect);

    boolean hasPotionEffect(PotionEffectType type);

    PotionEffect getPotionEffect(PotionEffectType type);

    void removePotionEffect(PotionEffectType type);

    Collection<PotionEffect> getActivePotionEffects();

    void setAI(boolean ai);

    boolean hasAI();

    Player getKiller();

    void setNoDamageTicks(int ticks);

    void setMaximumNoDamageTicks(int ticks);

    void setRemoveWhenFarAway(boolean remove);

    void setCanPickupItems(boolean pickup);

    void swingMainHand();

    boolean isGliding();

    boolean isHandRaised();
}
