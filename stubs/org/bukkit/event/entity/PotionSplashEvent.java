// Stand-in for the Paper server API (no registry serves it): only what Riftforged uses.
package org.bukkit.event.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.ThrownPotion;

/** A splash potion breaking; each affected entity has an intensity from 0 to 1. */
public class PotionSplashEvent extends ProjectileHitEvent {
    private final Map<LivingEntity, Double> affectedEntities;

    public PotionSplashEvent(ThrownPotion potion, Entity hitEntity, Block hitBlock,
                             Map<LivingEntity, Double> affectedEntities) {
        super(potion, hitEntity, hitBlock);
        this.affectedEntities = new LinkedHashMap<>(affectedEntities);
    }

    public ThrownPotion getPotion() {
        return (ThrownPotion) entity;
    }

    public Collection<LivingEntity> getAffectedEntities() {
        return new ArrayList<>(affectedEntities.keySet());
    }

    /** The intensity for one entity, 0 when it is not affected. */
    public double getIntensity(LivingEntity entity) {
        Double intensity = affectedEntities.get(entity);
        return intensity == null ? 0.0 : intensity;
    }

    /** Sets the intensity (clamped to 0..1); 0 or less removes the entity from the affected set. */
    public void setIntensity(LivingEntity entity, double intensity) {
        if (intensity <= 0.0) {
            affectedEntities.remove(entity);
        } else {
            affectedEntities.put(entity, Math.min(intensity, 1.0));
        }
    }
}
