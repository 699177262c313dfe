/*
 * Reapplies a deviant's computed max health, its name with the "§e" prefix and a health-scoreboard
 * entry to its live entity, returning early when it has no UUID or the entity is gone or not
 * living.
 */
package github.eremiyuh.riftforged.deviant;

import github.eremiyuh.riftforged.Riftforged;
import github.eremiyuh.riftforged.playerrpg.MobHealthScoreboard;

import org.bukkit.Bukkit;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;

/**
 * Applies recalculated max health and the display name to an already-spawned deviant entity.
 */
public class DeviantEntityRefresher {
    public static void refresh(Riftforged plugin, Deviant deviant) {
        if (deviant.getEntityUUID() == null) return;
        Entity e = Bukkit.getEntity(deviant.getEntityUUID());
        if (!(e instanceof LivingEntity living) || !living.isValid()) return;
        double newMaxHp = DeviantStatCalculator.calculateMaxHealth(deviant);
        AttributeInstance maxHpAttr = living.getAttribute(Attribute.MAX_HEALTH);
        if (maxHpAttr != null) {
            double oldMax = maxHpAttr.getBaseValue();
            maxHpAttr.setBaseValue(newMaxHp);
            // Health keeps its fraction of the old maximum: 15 of 20 with a new maximum of 30
            // becomes 22.5, and the min keeps it from exceeding the new maximum.
            double newHealth = (living.getHealth() / oldMax) * newMaxHp;
            living.setHealth(Math.min(newMaxHp, newHealth));
        }
        living.setCustomName("§e" + deviant.getName());
        living.setCustomNameVisible(true);
        MobHealthScoreboard.register(plugin, living, newMaxHp);
    }
}
