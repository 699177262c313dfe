/*
 * Moves a world-boss monster each call in straight teleport steps toward its target. This happens
 * when the target is in the same world between 5 and 50 blocks away, or at any range within 50
 * blocks while the boss is in water. While flying, the boss has gravity and AI off. The flying set
 * records which bosses were changed, so stopFlight restores them only once, after freeing them
 * from terrain. A skill lock pauses movement without ending flight.
 */
package github.eremiyuh.riftforged.playerrpg;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Monster;
import org.bukkit.util.Vector;

/** Lets world bosses fly straight toward targets outside melee range. */
public class WorldBossFlightPursuitManager {

    private final Set<UUID> flying = new HashSet<>();

    private static final double ENGAGE_RANGE = 5.0;
    private static final double MAX_CHASE_RANGE = 50.0;
    private static final double FLIGHT_SPEED = 0.6;

    public void onTick(LivingEntity entity, long now) {
        if (!(entity instanceof Monster boss) || !WorldBossTraversalManager.isWorldBoss(boss)) return;

        LivingEntity target = boss.getTarget() instanceof LivingEntity le ? le : null;
        if (target == null || target.isDead() || !target.getWorld().equals(boss.getWorld())) {
            stopFlight(boss);
            return;
        }
        // A busy boss keeps its flight state, so a flying boss stays in place with AI and gravity
        // off until the lock clears.
        if (WorldBossSkillLock.isBusy(boss.getUniqueId())) return;

        double distSq = boss.getLocation().distanceSquared(target.getLocation());

        if (distSq > MAX_CHASE_RANGE * MAX_CHASE_RANGE) {
            stopFlight(boss);
            return;
        }
        boolean inWater = boss.isInWater();
        // In water the melee-range stop is skipped, so the boss keeps flying up to the 50-block
        // limit.
        if (!inWater && distSq <= ENGAGE_RANGE * ENGAGE_RANGE) {
            stopFlight(boss);
            return;
        }
        continueFlight(boss, target);
    }

    private void continueFlight(Monster boss, LivingEntity target) {
        UUID id = boss.getUniqueId();
        // add returns true only on first entry, so gravity and AI are switched off once rather
        // than on every call.
        if (flying.add(id)) {
            boss.setGravity(false);
            boss.setAI(false);
        }
        Location loc = boss.getLocation();
        // Aims one block above the target's feet.
        Vector toTarget = target.getLocation().add(0, 1, 0).subtract(loc).toVector();
        // Skips normalizing a near-zero vector, which would produce NaN components.
        if (toTarget.lengthSquared() < 1e-4) return;
        Vector step = toTarget.normalize().multiply(FLIGHT_SPEED);
        // Each call moves the boss 0.6 blocks along the straight line to the aim point.
        boss.teleport(loc.clone().add(step));
    }

    private void stopFlight(Monster boss) {
        if (flying.remove(boss.getUniqueId())) {
            // Free the boss from terrain before restoring gravity and AI.
            WorldBossTraversalManager.unstickIfEmbedded(boss);
            boss.setGravity(true);
            boss.setAI(true);
        }
    }
}
