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
import org.bukkit.entity.Evoker;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Makes World Boss Evokers chase their targets instead of keeping their
 * distance. Any move goal whose key contains "avoid" is stripped once, the
 * first time the boss is scanned. On each scan the controller also reasserts
 * pursuit of the nearest valid player or deviant within aggro range;
 * creative and spectator players are ignored.
 */
public class EvokerAggressionController {

    private final JavaPlugin plugin;
    /**
     * Both maps are keyed by boss UUID and are never pruned here, so entries for dead bosses
     * remain.
     */
    private final Set<UUID> goalsStripped = new HashSet<>();
    // Time (ms) pursuit was last re-issued, so we don't spam pathfinder calls
    private final Map<UUID, Long> lastPursueIssue = new HashMap<>();

    private static final double AGGRO_RANGE = 30.0;
    private static final double MELEE_RANGE = 3.0;
    private static final double MELEE_RANGE_SQ = MELEE_RANGE * MELEE_RANGE;
    private static final double PURSUE_SPEED = 0.6;
    private static final long REISSUE_INTERVAL_TICKS = 10;

    public EvokerAggressionController(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    public void onScan(LivingEntity entity, long now) {
        if (!(entity instanceof Evoker boss)) return;
        if (!MonsterStatCalculator.isWorldBossTier(boss)) return;
        tickBoss(boss);
    }

    private void tickBoss(Evoker boss) {
        UUID id = boss.getUniqueId();

        // (1) strip avoid-target goal once
        if (goalsStripped.add(id)) {
            stripAvoidGoal(boss);
        }

        // Leave the boss alone while a skill is in progress
        if (WorldBossSkillLock.isBusy(id)) return;
        if (!boss.hasAI()) return;

        // (2) re-issue pursuit to the nearest valid target within aggro range
        long now = System.currentTimeMillis();
        // Uses a fixed 500 ms, roughly REISSUE_INTERVAL_TICKS at 20 ticks per second; the constant
        // itself is not read. A boss never seen before defaults to 0 and passes at once.
        if (now - lastPursueIssue.getOrDefault(id, 0L) < 500) return; // ~10 ticks in ms

        LivingEntity target = resolveTarget(boss);
        if (target == null) return;

        pursue(boss, target, now);
    }

    private void stripAvoidGoal(Evoker boss) {
        try {
            MobGoals mg = Bukkit.getMobGoals();
            // Only MOVE goals are scanned, so avoid behavior registered under other goal types
            // stays in place.
            for (Goal<Evoker> g : mg.getAllGoals(boss, GoalType.MOVE)) {
                String keyName = g.getKey().getNamespacedKey().getKey().toLowerCase(Locale.ROOT);
                // We match broadly: anything whose key contains "avoid".
                if (keyName.contains("avoid")) {
                    mg.removeGoal(boss, g);
                }
            }
        } catch (Exception e) {
            plugin.getLogger().log(Level.WARNING, "Failed to strip World Boss Evoker's avoid-target goal", e);
        }
    }

    private LivingEntity resolveTarget(Evoker boss) {
        World w = boss.getWorld();
        double aggroSq = AGGRO_RANGE * AGGRO_RANGE;
        LivingEntity best = null;
        // Starting at the aggro range squared means a candidate exactly at 30 blocks is never
        // chosen; ties keep the first candidate found.
        double bestDistSq = aggroSq;

        for (LivingEntity candidate : BossSkillTargetUtils.nearbyPlayersAndDeviants(w, boss.getLocation(), AGGRO_RANGE)) {
            if (!isValidTarget(boss, candidate)) continue;
            double distSq = boss.getLocation().distanceSquared(candidate.getLocation());
            if (distSq < bestDistSq) {
                bestDistSq = distSq;
                best = candidate;
            }
        }

        return best;
    }

    private boolean isValidTarget(Evoker boss, LivingEntity target) {
        if (target == null || !target.isValid() || target.isDead()) return false;
        if (!target.getWorld().equals(boss.getWorld())) return false;
        if (target instanceof Player p
                && (p.getGameMode() == GameMode.CREATIVE
                    || p.getGameMode() == GameMode.SPECTATOR)) {
            return false;
        }
        return true;
    }

    private void pursue(Evoker boss, LivingEntity target, long now) {
        boss.setTarget(target);

        UUID id = boss.getUniqueId();
        // Recorded before pathing, so the throttle applies even if moveTo fails to find a path.
        lastPursueIssue.put(id, now);

        boolean inMeleeRange = boss.getLocation().distanceSquared(target.getLocation()) <= MELEE_RANGE_SQ;
        if (inMeleeRange) {
            // Inside melee range: stop the current path, then resume following
            // the target one tick later
            boss.getPathfinder().stopPathfinding();
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                // The boss or target may die or unload during the one-tick delay, so both are
                // checked again.
                if (boss.isValid() && !boss.isDead() && target.isValid() && !target.isDead()) {
                    boss.getPathfinder().moveTo(target, PURSUE_SPEED);
                }
            }, 1L);
        } else {
            // Outside melee range: move directly at target
            boss.getPathfinder().moveTo(target, PURSUE_SPEED);
        }
    }
}
