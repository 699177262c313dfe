/*
 * Drives one summoned deviant every tick, steering its pathfinder toward its assigned combat
 * target or otherwise its master, and stopping it when close or when the master stands where
 * DeviantHazardGuard reports a hazard. A static map keyed by entity UUID holds live tasks so other
 * code can cancel one or all. When the master goes offline or the entity dies or becomes invalid,
 * cleanup unregisters the entity everywhere, starts a summon cooldown on death, flushes the
 * deviant to the owner's skull item and cancels the task. start must be called to register and
 * schedule it.
 */
package github.eremiyuh.riftforged.deviant;

import github.eremiyuh.riftforged.Riftforged;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;

public class DeviantFollowTask extends BukkitRunnable {
    /**
     * Concurrent map of running tasks keyed by the deviant entity's UUID; start adds entries, and
     * cleanup and the static cancel methods remove them.
     */
    private static final Map<UUID, DeviantFollowTask> activeTasks = new ConcurrentHashMap<>();

    private final Riftforged plugin;
    private final Player master;
    private final Deviant deviant;
    private final LivingEntity entity;

    private static final double MIN_FOLLOW_DISTANCE = 3.0;
    private static final double COMBAT_FOLLOW_SPEED = 1.5;
    /**
     * With unchanged target and speed, moveTo is reissued at most once every five ticks; a change
     * of target or speed reissues at once.
     */
    private static final long REISSUE_INTERVAL_TICKS = 5L;

    private long tickCounter = 0L;
    /**
     * A null target id and NaN speed make the first call, and the first after resetReissueState,
     * count as a change, so the move is issued immediately.
     */
    private long lastReissueTick = Long.MIN_VALUE;
    private UUID lastMoveTargetId = null;
    private double lastMoveSpeed = Double.NaN;

    public DeviantFollowTask(Riftforged plugin, Player master, Deviant deviant, LivingEntity entity) {
        this.plugin = plugin;
        this.master = master;
        this.deviant = deviant;
        this.entity = entity;
    }

    @Override
    public void run() {
        tickCounter++;

        if (!master.isOnline() || !master.isValid() || entity.isDead() || !entity.isValid()) {
            cleanup();
            return;
        }

        // Only a Mob has a pathfinder; any other entity is left alone but the task keeps running.
        if (!(entity instanceof Mob mob)) return;

        Location masterLoc = master.getLocation();
        Location entityLoc = entity.getLocation();

        // Location.distance throws for locations in different worlds, so the task skips the tick
        // until both share a world.
        if (!masterLoc.getWorld().equals(entityLoc.getWorld())) {
            return;
        }

        double distanceToMaster = masterLoc.distance(entityLoc);

        UUID combatTargetUUID = DeviantRpgCombatListener.getDeviantTarget(entity.getUniqueId());
        // A combat target takes priority over following; a dead or vanished target is cleared from
        // the combat listener and the mob, and the code falls through to follow the master in the
        // same tick.
        if (combatTargetUUID != null) {
            LivingEntity combatTarget = getValidLivingEntity(combatTargetUUID);
            if (combatTarget != null && !combatTarget.isDead()) {
                if (!combatTarget.equals(mob.getTarget())) {
                    mob.setTarget(combatTarget);
                }
                reissueMoveTo(mob, combatTarget, combatTargetUUID, COMBAT_FOLLOW_SPEED);
                return;
            } else {
                DeviantRpgCombatListener.clearTargetForEntity(entity.getUniqueId());
                mob.setTarget(null);
            }
        }

        if (distanceToMaster > MIN_FOLLOW_DISTANCE) {
            // A hazard at the master's spot halts the deviant instead of letting it walk after the
            // master.
            if (DeviantHazardGuard.isHazardous(masterLoc)) {
                mob.getPathfinder().stopPathfinding();
                resetReissueState();
                return;
            }

            double speed;
            // Speed grows with distance: 5 blocks gives 1.0, 10 gives 1.4, 20 gives 1.8; within 3
            // blocks the mob stops instead.
            if (distanceToMaster < 8) {
                speed = 1.0;
            } else if (distanceToMaster < 16) {
                speed = 1.4;
            } else {
                speed = 1.8;
            }

            reissueMoveTo(mob, master, master.getUniqueId(), speed);
        } else {
            mob.getPathfinder().stopPathfinding();
            resetReissueState();
        }
    }

    /**
     * For example, after a reissue at tick 10 with the same target and speed, ticks 11 to 14 skip
     * and tick 15 reissues.
     */
    private void reissueMoveTo(Mob mob, LivingEntity target, UUID targetId, double speed) {
        boolean targetChanged = !targetId.equals(lastMoveTargetId);
        boolean speedChanged = Double.compare(speed, lastMoveSpeed) != 0;
        boolean intervalElapsed = (tickCounter - lastReissueTick) >= REISSUE_INTERVAL_TICKS;

        if (targetChanged || speedChanged || intervalElapsed) {
            mob.getPathfinder().moveTo(target, speed);
            lastMoveTargetId = targetId;
            lastMoveSpeed = speed;
            lastReissueTick = tickCounter;
        }
    }

    private void resetReissueState() {
        lastMoveTargetId = null;
        lastMoveSpeed = Double.NaN;
        lastReissueTick = Long.MIN_VALUE;
    }

    public void start() {
        activeTasks.put(entity.getUniqueId(), this);
        runTaskTimer(plugin, 0L, 1L);
    }

    /**
     * The cooldown starts only on death; going offline or invalid does not start one.
     */
    private void cleanup() {
        if (entity.isDead()) {
            DeviantSummonCooldown.startCooldown(deviant.getId());
        }
        activeTasks.remove(entity.getUniqueId());
        // The UUID is cleared before flushToOwner, the same order the logout path uses.
        deviant.setEntityUUID(null);
        DeviantRpgCombatListener.unregisterDeviant(entity.getUniqueId());
        DeviantSkullRegistry.unregister(entity.getUniqueId());
        if (master.isOnline()) {
            DeviantSkullItem.flushToOwner(master, deviant);
        }

        if (entity instanceof Mob mob && !entity.isDead()) {
            // The pathfinder calls are guarded so an exception here cannot stop the removal, the
            // unregistering and the cancel below.
            try {
                mob.getPathfinder().stopPathfinding();
                mob.setTarget(null);
                mob.setAggressive(false);
            } catch (Exception ignored) {}
        }

        if (entity != null && !entity.isDead() && entity.isValid()) {
            entity.remove();
        }

        if (entity != null) {
            DeviantEntityListener.unregisterEntity(entity.getUniqueId());
        }

        cancel();
    }

    private LivingEntity getValidLivingEntity(UUID uuid) {
        Entity e = Bukkit.getEntity(uuid);
        return (e instanceof LivingEntity le && le.isValid() && !le.isDead()) ? le : null;
    }

    /**
     * Cancels and removes every task's live entity without running cleanup, so registries, skull
     * items and the deviants' entity UUIDs are not updated here.
     */
    public static void cancelAllTasks() {
        for (DeviantFollowTask task : activeTasks.values()) {
            task.cancel();
            if (task.entity != null && !task.entity.isDead()) {
                task.entity.remove();
            }
        }
        activeTasks.clear();
    }

    public static void cancelTaskForEntity(UUID entityUUID) {
        // Removes the map entry first; an unknown UUID does nothing.
        DeviantFollowTask task = activeTasks.remove(entityUUID);
        if (task != null) {
            task.cancel();
            if (task.entity != null && !task.entity.isDead()) {
                task.entity.remove();
            }
        }
    }
}
