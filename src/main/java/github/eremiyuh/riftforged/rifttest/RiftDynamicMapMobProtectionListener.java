/*
 * Keeps rift mobs from burning, transforming, targeting or hurting each other, and shields
 * villagers and iron golems in dynamic map worlds. Four handlers key on
 * RiftDynamicMapManager.isTaggedMob whatever the world. The other two key on the world instead:
 * one guards villagers and golems from players and deviant entities, the other stops golems
 * targeting players. resolveAttacker maps a projectile to its shooter, so ranged hits are judged
 * the same way as melee ones.
 */
package github.eremiyuh.riftforged.rifttest;

import github.eremiyuh.riftforged.deviant.DeviantEntityListener;

import org.bukkit.entity.Entity;
import org.bukkit.entity.IronGolem;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.Villager;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityCombustEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityTargetLivingEntityEvent;
import org.bukkit.event.entity.EntityTransformEvent;
import org.bukkit.projectiles.ProjectileSource;

/**
 * Mob isolation for the dynamic map instance: tagged rift mobs never burn, transform,
 * target or damage each other. Tag-based, not location-based, for those rules.
 */
class RiftDynamicMapMobProtectionListener implements Listener {

    /**
     * These handlers lack ignoreCancelled, so they also run for events another listener already
     * cancelled.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onEntityCombust(EntityCombustEvent event) {
        if (event.getEntity() instanceof LivingEntity living && RiftDynamicMapManager.isTaggedMob(living)) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onEntityTransform(EntityTransformEvent event) {
        if (!(event.getEntity() instanceof LivingEntity living) || !RiftDynamicMapManager.isTaggedMob(living)) return;
        event.setCancelled(true);
        DeviantEntityListener.restoreEquipmentAfterCancelledTransform(living, event.getTransformedEntity());
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onEntityTarget(EntityTargetLivingEntityEvent event) {
        if (!(event.getTarget() instanceof LivingEntity target)) return;
        if (!(event.getEntity() instanceof LivingEntity source)) return;
        // Both sides must be tagged. A tagged mob may still target a player or an untagged mob.
        if (RiftDynamicMapManager.isTaggedMob(source) && RiftDynamicMapManager.isTaggedMob(target)) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onEntityDamage(EntityDamageByEntityEvent event) {
        if (!(event.getEntity() instanceof LivingEntity victim) || !RiftDynamicMapManager.isTaggedMob(victim)) return;
        LivingEntity attacker = resolveAttacker(event.getDamager());
        // A skeleton's arrow hitting another tagged mob resolves to the skeleton, so friendly
        // ranged fire is cancelled too. Damage with no living source is left alone.
        if (attacker == null || !RiftDynamicMapManager.isTaggedMob(attacker)) return;
        event.setCancelled(true);
    }

    // Not tag-based: every villager and iron golem in a dynamic map world is shielded
    // from players and deviant entities.
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onProtectedMobDamage(EntityDamageByEntityEvent event) {
        if (!(event.getEntity() instanceof LivingEntity victim)) return;
        if (!(victim instanceof Villager) && !(victim instanceof IronGolem)) return;
        if (!RiftDynamicMapWorlds.isDynamicMapWorld(victim.getWorld())) return;
        LivingEntity attacker = resolveAttacker(event.getDamager());
        if (attacker == null) return;
        // Any other attacker, such as a hostile mob that is not deviant, can still hurt villagers
        // and golems.
        if (attacker instanceof Player || DeviantEntityListener.isDeviantEntityStatic(attacker)) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onIronGolemTargetPlayer(EntityTargetLivingEntityEvent event) {
        if (!(event.getEntity() instanceof IronGolem golem)) return;
        if (!(event.getTarget() instanceof Player)) return;
        if (!RiftDynamicMapWorlds.isDynamicMapWorld(golem.getWorld())) return;
        event.setCancelled(true);
    }

    private LivingEntity resolveAttacker(Entity damager) {
        // A living damager is returned as is, and a projectile resolves to its shooter if that
        // shooter is living. Anything else gives null, including a projectile with no shooter or
        // one fired from a block source such as a dispenser.
        if (damager instanceof LivingEntity living) return living;
        if (damager instanceof Projectile projectile) {
            ProjectileSource shooter = projectile.getShooter();
            if (shooter instanceof LivingEntity livingShooter) return livingShooter;
        }
        return null;
    }
}
