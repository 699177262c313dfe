package github.eremiyuh.riftforged.playerrpg;

import com.destroystokyo.paper.entity.ai.Goal;
import com.destroystokyo.paper.entity.ai.GoalType;
import com.destroystokyo.paper.entity.ai.MobGoals;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.World;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Witch;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Keeps a World Boss witch on the offensive: once per boss it strips any "avoid" movement goal
 * from the witch's AI, then on each scan makes it target and path toward the nearest valid player
 * or deviant within {@link #AGGRO_RANGE}.
 *
 * <p>Stays out of the way while {@link WorldBossSkillLock#isBusy} reports a cast in progress, and
 * does nothing for a witch with AI disabled.
 */
public class WitchAggressionController {

    private final JavaPlugin plugin;
    /**
     * Records witches already handled so goal stripping runs once per boss id; entries are never
     * removed.
     */
    private final Set<UUID> goalsStripped = new HashSet<>();
    /**
     * Last-issued {@code moveTo(target, speed)} time per witch, so rapid scan ticks don't spam the
     * same pathfinder call.
     */
    private final Map<UUID, Long> lastPursueIssue = new HashMap<>();

    private static final double AGGRO_RANGE = 30.0;
    private static final double MELEE_RANGE = 3.0;
    private static final double MELEE_RANGE_SQ = MELEE_RANGE * MELEE_RANGE;
    private static final double PURSUE_SPEED = 0.6;
    private static final long REISSUE_INTERVAL_TICKS = 10L;

    public WitchAggressionController(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    public void onScan(LivingEntity entity, long now) {
        if (!(entity instanceof Witch boss)) {
            return;
        }
        // Only World Boss tier witches are driven; ordinary witches keep vanilla behaviour.
        if (!MonsterStatCalculator.isWorldBossTier(boss)) {
            return;
        }
        tickBoss(boss);
    }

    private void tickBoss(Witch boss) {
        UUID id = boss.getUniqueId();
        // Strip runs before the busy check so it happens on the first scan even if a skill is
        // mid-cast.
        if (goalsStripped.add(id)) {
            stripAvoidGoal(boss);
        }

        if (WorldBossSkillLock.isBusy(id) || !boss.hasAI()) {
            return;
        }

        // Wall-clock time is used rather than the scan's now argument; ten ticks assumes 50 ms per
        // tick, so 500 ms.
        long now = System.currentTimeMillis();
        long reissueIntervalMs = REISSUE_INTERVAL_TICKS * 50L;
        if (now - lastPursueIssue.getOrDefault(id, 0L) < reissueIntervalMs) {
            return;
        }

        LivingEntity target = resolveTarget(boss);
        if (target == null) {
            return;
        }
        pursue(boss, target, now);
    }

    /** Removes every MOVE goal whose key name contains "avoid". */
    private void stripAvoidGoal(Witch boss) {
        try {
            MobGoals mobGoals = Bukkit.getMobGoals();
            for (Goal<Witch> goal : mobGoals.getAllGoals(boss, GoalType.MOVE)) {
                String keyName = goal.getKey().getNamespacedKey().getKey();
                if (keyName.toLowerCase(Locale.ROOT).contains("avoid")) {
                    mobGoals.removeGoal(boss, goal);
                }
            }
        } catch (Exception e) {
            // Any failure is logged only; the id stays in goalsStripped, so stripping is not
            // retried.
            plugin.getLogger().log(Level.WARNING, "Failed to strip World Boss Witch's avoid-target goal", e);
        }
    }

    private LivingEntity resolveTarget(Witch boss) {
        World world = boss.getWorld();
        LivingEntity best = null;
        // Starts at the range squared so only candidates strictly inside AGGRO_RANGE can be
        // chosen.
        double bestDistSq = AGGRO_RANGE * AGGRO_RANGE;
        for (LivingEntity candidate : BossSkillTargetUtils.nearbyPlayersAndDeviants(world, boss.getLocation(), AGGRO_RANGE)) {
            if (!isValidTarget(boss, candidate)) {
                continue;
            }
            double distSq = boss.getLocation().distanceSquared(candidate.getLocation());
            if (distSq < bestDistSq) {
                bestDistSq = distSq;
                best = candidate;
            }
        }
        return best;
    }

    private boolean isValidTarget(Witch boss, LivingEntity target) {
        if (target == null || !target.isValid() || target.isDead()) {
            return false;
        }
        if (!target.getWorld().equals(boss.getWorld())) {
            return false;
        }
        // Creative and spectator players are never picked, so the witch does not chase
        // untargetable players.
        if (target instanceof Player p && (p.getGameMode() == GameMode.CREATIVE || p.getGameMode() == GameMode.SPECTATOR)) {
            return false;
        }
        return true;
    }

    private void pursue(Witch boss, LivingEntity target, long now) {
        boss.setTarget(target);
        UUID id = boss.getUniqueId();
        // Recorded before the move so both branches below are throttled the same way.
        lastPursueIssue.put(id, now);

        double distSq = boss.getLocation().distanceSquared(target.getLocation());
        if (distSq <= MELEE_RANGE_SQ) {
            // Stopping first and re-issuing a tick later restarts the path instead of continuing a
            // stale one.
            boss.getPathfinder().stopPathfinding();
            // Within melee range: stop the current path, then re-issue the move one tick later.
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                // The target may die or unload within that tick, so both are checked again before
                // moving.
                if (!boss.isValid() || boss.isDead() || !target.isValid() || target.isDead()) {
                    return;
                }
                boss.getPathfinder().moveTo(target, PURSUE_SPEED);
            }, 1L);
            return;
        }

        boss.getPathfinder().moveTo(target, PURSUE_SPEED);
    }
}
