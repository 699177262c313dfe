/*
 * Keeps deviant mobs out of ordinary hostility. A static set of registered entity UUIDs, a
 * spawn-in-progress flag and a name-prefix check together decide whether a living entity counts as
 * a deviant, and each handler uses that test to cancel targeting, damage, burning, transformation,
 * name-tag use and vehicle entry. Damage is decided with owner and assigned-target lookups from
 * DeviantRpgCombatListener, plus the world's PvP setting and team friendly-fire rules. Callers
 * bracket a spawn with beginDeviantSpawn and endDeviantSpawn, then registerEntity the new UUID;
 * the follow task and logout listener later unregister it.
 */
package github.eremiyuh.riftforged.deviant;

import github.eremiyuh.riftforged.utils.TeamUtils;
import github.eremiyuh.riftforged.utils.WorldUtils;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Monster;
import org.bukkit.entity.PigZombie;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityCombustEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityTargetEvent;
import org.bukkit.event.entity.EntityTransformEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.vehicle.VehicleEnterEvent;

public class DeviantEntityListener implements Listener {

    /**
     * UUIDs registered as deviants; static, so every listener instance and the static helpers
     * share one set, and a UUID stays until unregisterEntity or clearAll removes it.
     */
    private static final Set<UUID> deviantEntities = new HashSet<>();
    /**
     * While true, isDeviantEntity answers true for every non-null entity, so events fired during a
     * spawn treat the new mob as a deviant before its UUID is registered; endDeviantSpawn must
     * follow or every entity keeps being treated as one.
     */
    private static boolean pendingDeviantSpawn = false;
    
    public static void beginDeviantSpawn() {
        pendingDeviantSpawn = true;
    }

    public static void endDeviantSpawn() {
        pendingDeviantSpawn = false;
    }

    public static void registerEntity(UUID entityUUID) {
        deviantEntities.add(entityUUID);
    }

    public static void unregisterEntity(UUID entityUUID) {
        deviantEntities.remove(entityUUID);
    }

    /**
     * Resets the flag as well as the set, so a spawn left open without endDeviantSpawn is closed
     * too.
     */
    public static void clearAll() {
        deviantEntities.clear();
        pendingDeviantSpawn = false;
    }

    public static Set<UUID> getDeviantEntityIds() {
        // A read-only view over the live set: later register and unregister calls show through it,
        // but callers cannot change the set through it.
        return Collections.unmodifiableSet(deviantEntities);
    }

    public static boolean isDeviantEntityStatic(org.bukkit.entity.LivingEntity entity) {
        return isDeviantEntity(entity);
    }
    
    /**
     * Null when no master is recorded or the master is offline, since Bukkit.getPlayer returns
     * null for a player who is not online.
     */
    public static Player resolveOwnerOnline(org.bukkit.entity.LivingEntity deviantEntity) {
        UUID ownerUUID = DeviantRpgCombatListener.getMasterFor(deviantEntity.getUniqueId());
        return ownerUUID != null ? Bukkit.getPlayer(ownerUUID) : null;
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onEntityTarget(EntityTargetEvent event) {
        Entity entity = event.getEntity();
        Entity target = event.getTarget();

        // A deviant may still target a non-deviant Monster; any other target (players, other
        // deviants, passive mobs, or none) is refused, and its current target and pig zombie anger
        // are cleared so it stops chasing.
        if (entity instanceof Mob mob && isDeviantEntity(mob)) {
            if (target instanceof Monster targetMonster && !isDeviantEntity(targetMonster)) {
                return;
            }
            event.setCancelled(true);
            event.setTarget(null);
            mob.setTarget(null);
            
            if (mob instanceof PigZombie pigZombie) {
                pigZombie.setAngry(false);
            }
        } 

        else if (target instanceof org.bukkit.entity.LivingEntity livingTarget && isDeviantEntity(livingTarget)) {
            if (entity instanceof Monster monsterEntity && !isDeviantEntity(monsterEntity)) {
                return;
            }
            event.setCancelled(true);
            event.setTarget(null);
        }
    }

    @EventHandler(priority = EventPriority.NORMAL)
    public void onEntityDamage(EntityDamageByEntityEvent event) {
        Entity damaged = event.getEntity();
        Entity damager = event.getDamager();

        // Projectiles are judged through their shooter in the damager checks, so an arrow from a
        // skeleton counts as a monster hit.
        boolean damagedIsDeviant = damaged instanceof org.bukkit.entity.LivingEntity damagedLiving && isDeviantEntity(damagedLiving);
        boolean damagerIsDeviant = isDeviantDamager(damager);
        boolean damagedIsMonster = damaged instanceof Monster;
        boolean damagerIsMonster = isMonsterDamager(damager);

        // Hits on a deviant, in order: non-deviant monsters are let through, the owner's hits are
        // cancelled, other players hit when the world allows PvP and teams do not block it, the
        // assigned combat target may hit, and everything else is cancelled.
        if (damagedIsDeviant) {
            if (damagerIsMonster && !damagerIsDeviant) {
                return;
            }

            Player attackingPlayer = resolvePlayerDamager(damager);
            // The cast holds because damagedIsDeviant required a LivingEntity; owner is null when
            // the master is offline.
            Player owner = resolveOwnerOnline((org.bukkit.entity.LivingEntity) damaged);

            if (attackingPlayer != null && attackingPlayer.equals(owner)) {
                event.setCancelled(true);
                
                // Clears the anger a pig zombie would otherwise keep toward its owner after the
                // cancelled hit.
                if (damaged instanceof PigZombie pigZombie) {
                    pigZombie.setAngry(false);
                }
                return;
            }
            
            // owner may be null here and is passed as is to TeamUtils.blocksFriendlyFire.
            if (attackingPlayer != null && 
                WorldUtils.isPvpEnabled(((org.bukkit.entity.LivingEntity) damaged).getWorld()) && 
                !TeamUtils.blocksFriendlyFire(attackingPlayer, owner)) {
                return;
            }

            UUID assignedTarget = DeviantRpgCombatListener.getDeviantTarget(((org.bukkit.entity.LivingEntity) damaged).getUniqueId());
            if (assignedTarget != null && matchesDamager(damager, assignedTarget)) {
                return;
            }

            event.setCancelled(true);
            return;
        }

        // Hits by a deviant, directly or through its projectile: non-deviant monsters and its
        // assigned target may be hurt, its master is protected, and every other victim is spared.
        if (damagerIsDeviant) {
            if (damagedIsMonster && !damagedIsDeviant) {
                return;
            }

            UUID deviantUUID = resolveDeviantDamagerUUID(damager);
            if (deviantUUID != null && 
                damaged instanceof Player damagedPlayer && 
                damagedPlayer.getUniqueId().equals(DeviantRpgCombatListener.getMasterFor(deviantUUID))) {
                event.setCancelled(true);
                
                if (damager instanceof PigZombie pigZombie) {
                    pigZombie.setAngry(false);
                }
                return;
            }

            // For example, a deviant assigned to target X that strikes a passing cow is cancelled,
            // while the same strike on X passes.
            UUID assignedTarget = deviantUUID != null ? DeviantRpgCombatListener.getDeviantTarget(deviantUUID) : null;
            if (assignedTarget != null && 
                damaged instanceof org.bukkit.entity.LivingEntity damagedLiving && 
                damagedLiving.getUniqueId().equals(assignedTarget)) {
                return;
            }

            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onEntityDeath(EntityDeathEvent event) {
        if (!isDeviantEntity(event.getEntity())) return;

        // Deviants leave no items or experience when they die.
        event.getDrops().clear();
        event.setDroppedExp(0);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onEntityCombust(EntityCombustEvent event) {
        Entity entity = event.getEntity();
        if (entity instanceof org.bukkit.entity.LivingEntity living && isDeviantEntity(living)) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onEntityTransform(EntityTransformEvent event) {
        Entity entity = event.getEntity();
        if (entity instanceof org.bukkit.entity.LivingEntity living && isDeviantEntity(living)) {
            event.setCancelled(true);
            // Cancelling keeps the original mob; the gear is copied from the transformed entity
            // back onto it.
            restoreEquipmentAfterCancelledTransform(living, event.getTransformedEntity());
        }
    }

    /**
     * Copies helmet, chestplate, leggings, boots and both hands from transformed onto original; a
     * non-living transformed entity or missing equipment on either side leaves original unchanged.
     */
    public static void restoreEquipmentAfterCancelledTransform(org.bukkit.entity.LivingEntity original, Entity transformed) {
        if (transformed instanceof org.bukkit.entity.LivingEntity transformedLiving) {
            var from = transformedLiving.getEquipment();
            var to = original.getEquipment();
            if (from == null || to == null) return;
            to.setHelmet(from.getHelmet());
            to.setChestplate(from.getChestplate());
            to.setLeggings(from.getLeggings());
            to.setBoots(from.getBoots());
            to.setItemInMainHand(from.getItemInMainHand());
            to.setItemInOffHand(from.getItemInOffHand());
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onEntityTeleport(org.bukkit.event.entity.EntityTeleportEvent event) {
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerInteractEntity(PlayerInteractEntityEvent event) {
        Player player = event.getPlayer();
        Entity clickedEntity = event.getRightClicked();

        if (clickedEntity instanceof org.bukkit.entity.LivingEntity living && isDeviantEntity(living)) {
            // getHand picks the hand that clicked, so a name tag held in the off hand is caught as
            // well.
            org.bukkit.inventory.ItemStack item = player.getInventory().getItem(event.getHand());
            if (isNameTag(item)) {
                event.setCancelled(true);
                player.sendMessage("§cYou cannot use a name tag on a deviant!");
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onVehicleEnter(VehicleEnterEvent event) {
        Entity entered = event.getEntered();
        if (entered instanceof org.bukkit.entity.LivingEntity living && isDeviantEntity(living)) {
            event.setCancelled(true);
        }
    }

    private boolean isNameTag(org.bukkit.inventory.ItemStack item) {
        // A null or air stack counts as no name tag; otherwise the material name is compared.
        if (item == null || item.getType().isAir()) return false;
        return item.getType().name().equals("NAME_TAG");
    }

    /**
     * Checks in order: the spawn flag, the registered set, then a custom name that starts with a
     * DeviantType constant name and an underscore, with or without the "§e" prefix
     * DeviantEntityRefresher writes. For example, a name like "§e" + type + "_4821" matches even
     * when the UUID was never registered.
     */
    private static boolean isDeviantEntity(org.bukkit.entity.LivingEntity entity) {
        if (entity == null) return false;

        if (pendingDeviantSpawn) return true;

        if (deviantEntities.contains(entity.getUniqueId())) return true;

        if (entity.getCustomName() != null) {
            String name = entity.getCustomName();
            for (DeviantType type : DeviantType.values()) {
                if (name.startsWith("§e" + type.name() + "_") || name.startsWith(type.name() + "_")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A living damager is judged directly; any other ProjectileSource (living entities are ones)
     * returns false before the projectile check, and a projectile counts only when its living
     * shooter is a deviant.
     */
    private boolean isDeviantDamager(Entity damager) {
        if (damager instanceof org.bukkit.entity.LivingEntity le && isDeviantEntity(le)) return true;
        if (damager instanceof org.bukkit.projectiles.ProjectileSource) {
            return false;
        }
        if (damager instanceof Projectile proj && proj.getShooter() instanceof org.bukkit.entity.LivingEntity le && isDeviantEntity(le)) {
            return true;
        }
        return false;
    }

    private boolean isMonsterDamager(Entity damager) {
        if (damager instanceof Monster) return true;
        // A projectile counts as a monster hit when a Monster shot it.
        if (damager instanceof Projectile proj && proj.getShooter() instanceof Monster) return true;
        return false;
    }

    /**
     * Compares the attacker, or a projectile's living shooter, with the assigned target's UUID;
     * any other damager never matches.
     */
    private boolean matchesDamager(Entity damager, UUID targetUUID) {
        if (damager instanceof org.bukkit.entity.LivingEntity le) return le.getUniqueId().equals(targetUUID);
        if (damager instanceof Projectile proj && proj.getShooter() instanceof org.bukkit.entity.LivingEntity le) {
            return le.getUniqueId().equals(targetUUID);
        }
        return false;
    }

    /**
     * Follows the same living and projectile paths as isDeviantDamager, returning the deviant's
     * UUID or null.
     */
    private UUID resolveDeviantDamagerUUID(Entity damager) {
        if (damager instanceof org.bukkit.entity.LivingEntity le && isDeviantEntity(le)) return le.getUniqueId();
        if (damager instanceof Projectile proj && proj.getShooter() instanceof org.bukkit.entity.LivingEntity le && isDeviantEntity(le)) {
            return le.getUniqueId();
        }
        return null;
    }

    private Player resolvePlayerDamager(Entity damager) {
        if (damager instanceof Player p) return p;
        // A player hit by a projectile resolves to the player who shot it.
        if (damager instanceof Projectile proj && proj.getShooter() instanceof Player p) return p;
        return null;
    }
}
