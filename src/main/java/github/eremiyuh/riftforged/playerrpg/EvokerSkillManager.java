package github.eremiyuh.riftforged.playerrpg;

import github.eremiyuh.riftforged.deviant.DeviantEntityListener;
import github.eremiyuh.riftforged.utils.GearFxUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.Evoker;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;

/**
 * Skills of the base (non-variant) world boss Evoker, one at a time per boss: Fang Snare (rune
 * circles under nearby targets; whoever is still inside when they close is rooted and bitten),
 * Circle of Fangs (telegraphed ring around the boss that erupts and throws targets upward) and
 * Arcane Ward (short resistance and speed burst).
 */
public class EvokerSkillManager implements Listener {

    private final JavaPlugin plugin;

    private final Map<UUID, Long> fangSnareLastUsed = new HashMap<>();
    private final Map<UUID, Long> fangCircleLastUsed = new HashMap<>();
    private final Map<UUID, Long> arcaneWardLastUsed = new HashMap<>();
    private final Set<UUID> busy = new HashSet<>();

    // Several snares run at once per boss (one per marked target).
    private final Map<UUID, Integer> snareActiveCount = new HashMap<>();
    private final Map<UUID, Integer> snareGraspLocks = new HashMap<>();
    private final Map<UUID, Boolean> snarePrevAI = new HashMap<>();

    private static final long FANG_SNARE_COOLDOWN_MS  = 75_000L;
    private static final long FANG_CIRCLE_COOLDOWN_MS = 30_000L;
    private static final long ARCANE_WARD_COOLDOWN_MS = 10_000L;

    private static final double WARNING_RADIUS = 40.0;

    private static final double FANG_SNARE_RADIUS = 100.0;
    private static final double FANG_SNARE_CIRCLE_RADIUS = 2.5;
    private static final int FANG_SNARE_WINDUP_TICKS = 60;
    private static final int FANG_SNARE_BITE_COUNT = 3;
    private static final int FANG_SNARE_BITE_INTERVAL_TICKS = 12;
    private static final int FANG_SNARE_RELEASE_BUFFER_TICKS = 6;
    private static final double FANG_SNARE_SPLASH_RADIUS = 2.5;

    private static final double FANG_CIRCLE_RADIUS = 6.0;
    private static final int FANG_CIRCLE_TELEGRAPH_TICKS = 24;
    private static final double FANG_CIRCLE_LAUNCH = 0.6;

    private static final int ARCANE_WARD_DURATION_TICKS = 60;

    public EvokerSkillManager(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    public void onScan(LivingEntity entity, long now) {
        if (!(entity instanceof Evoker boss)) return;
        if (!MonsterStatCalculator.isWorldBossTier(boss)) return;
        if (MonsterStatCalculator.isVariant(boss)) return;
        tickBoss(boss, now);
    }

    private void tickBoss(Evoker boss, long now) {
        UUID id = boss.getUniqueId();
        // Both the local busy set and the shared lock block casting; every skill that takes them
        // must release both on every exit path.
        if (busy.contains(id) || WorldBossSkillLock.isBusy(id)) return;
        // A boss with no living target in its own world casts nothing, and its cooldowns are not
        // seeded until it first has one.
        if (!(boss.getTarget() instanceof LivingEntity target) || target.isDead()) return;
        if (!target.getWorld().equals(boss.getWorld())) return;

        // First sighting seeds each cooldown at a random point in its window, so a fresh boss does
        // not open with every skill at once.
        fangSnareLastUsed.putIfAbsent(id, now - (long) (Math.random() * FANG_SNARE_COOLDOWN_MS));
        fangCircleLastUsed.putIfAbsent(id, now - (long) (Math.random() * FANG_CIRCLE_COOLDOWN_MS));
        arcaneWardLastUsed.putIfAbsent(id, now - (long) (Math.random() * ARCANE_WARD_COOLDOWN_MS));

        // Priority: Snare, Circle, Ward; at most one starts per scan. The snare spends its cooldown
        // only when it found targets, so an empty pool lets a lower skill fire instead.
        if (now - fangSnareLastUsed.get(id) >= FANG_SNARE_COOLDOWN_MS) {
            List<LivingEntity> snareTargets = findFangSnareTargets(boss, now);
            if (!snareTargets.isEmpty()) {
                fangSnareLastUsed.put(id, now);
                startFangSnare(boss, snareTargets);
                return;
            }
        }

        if (now - fangCircleLastUsed.get(id) >= FANG_CIRCLE_COOLDOWN_MS) {
            fangCircleLastUsed.put(id, now);
            startFangCircle(boss);
            return;
        }

        // The ward only adds timed effects, so it takes no busy lock.
        if (now - arcaneWardLastUsed.get(id) >= ARCANE_WARD_COOLDOWN_MS) {
            arcaneWardLastUsed.put(id, now);
            startArcaneWard(boss);
        }
    }

    // ── Fang Snare ──────────────────────────────────────────────────

    private List<LivingEntity> findFangSnareTargets(Evoker boss, long now) {
        List<LivingEntity> valid = new ArrayList<>();
        for (LivingEntity le : BossSkillTargetUtils.nearbyPlayersDeviantsAndTrackedThreat(
                boss.getWorld(), boss.getLocation(), FANG_SNARE_RADIUS, boss, now)) {
            if (le instanceof Player p && DamageListener.isDowned(p.getUniqueId())) continue;
            valid.add(le);
        }
        return valid;
    }

    private void acquireSnareLock(Evoker boss) {
        UUID id = boss.getUniqueId();
        // Only the first active grasp freezes the AI and saves the earlier state, so a later
        // grasp never records the frozen one.
        if (snareGraspLocks.merge(id, 1, Integer::sum) == 1) {
            snarePrevAI.put(id, boss.hasAI());
            boss.setAI(false);
        }
    }

    private void releaseSnareLock(Evoker boss) {
        UUID id = boss.getUniqueId();
        // Only the last release restores the saved AI state; each grasp calls this exactly once.
        if (snareGraspLocks.merge(id, -1, Integer::sum) <= 0) {
            snareGraspLocks.remove(id);
            Boolean prevAI = snarePrevAI.remove(id);
            if (prevAI != null) boss.setAI(prevAI);
        }
    }

    private void completeSnareTarget(Evoker boss) {
        UUID id = boss.getUniqueId();
        // Each marked target calls this exactly once (escaped, lost or released); the busy gate
        // clears only after the last one.
        if (snareActiveCount.merge(id, -1, Integer::sum) <= 0) {
            snareActiveCount.remove(id);
            busy.remove(id);
            WorldBossSkillLock.clearBusy(id);
        }
    }

    private void startFangSnare(Evoker boss, List<LivingEntity> targets) {
        UUID id = boss.getUniqueId();
        busy.add(id);
        WorldBossSkillLock.markBusy(id);
        // Set before any per-target task starts, so an early completion cannot reach zero while
        // other targets are still pending.
        snareActiveCount.put(id, targets.size());

        broadcastWarning(boss, "§5" + safeName(boss) + " §7inscribes a §dFang Snare§7 beneath everyone nearby!");
        boss.getWorld().playSound(boss.getLocation(), Sound.ENTITY_EVOKER_PREPARE_ATTACK, 1.5f, 0.6f);

        for (LivingEntity target : targets) {
            BossSkillTargetUtils.sendFeedback(target, "§d§lA rune circle forms under you — step out of it!");
            markSnareTarget(boss, target);
        }
    }

    private void markSnareTarget(Evoker boss, LivingEntity target) {
        World world = boss.getWorld();
        // The circle stays where the target stood at cast time.
        Location circle = target.getLocation().clone();
        // Checked once at cast time; deviants cannot step out of the circle.
        boolean isDeviant = DeviantEntityListener.isDeviantEntityStatic(target);
        new BukkitRunnable() {
            int tick = 0;
            @Override public void run() {
                if (!boss.isValid() || boss.isDead() || !isTargetActive(target)
                        || !target.getWorld().equals(boss.getWorld())) {
                    completeSnareTarget(boss);
                    cancel();
                    return;
                }
                tick++;
                if (tick % 2 == 0) drawRing(world, circle, FANG_SNARE_CIRCLE_RADIUS, Particle.ENCHANT);

                boolean downed = target instanceof Player p && DamageListener.isDowned(p.getUniqueId());
                // A downed target is spared at once; otherwise the escape is judged when the circle
                // closes: a non-deviant standing outside it (horizontally) goes free.
                boolean outside = !isDeviant && horizontalDistanceSq(target.getLocation(), circle)
                        > FANG_SNARE_CIRCLE_RADIUS * FANG_SNARE_CIRCLE_RADIUS;
                if (downed || (tick >= FANG_SNARE_WINDUP_TICKS && outside)) {
                    BossSkillTargetUtils.sendFeedback(target, "§a§lThe snare snaps shut on empty ground.");
                    world.spawnParticle(Particle.CLOUD, circle.clone().add(0, 0.5, 0), 15, 0.4, 0.2, 0.4, 0.02);
                    completeSnareTarget(boss);
                    cancel();
                    return;
                }
                if (tick >= FANG_SNARE_WINDUP_TICKS) {
                    cancel();
                    snareGraspTarget(boss, target);
                }
            }
        }.runTaskTimer(plugin, 1L, 1L);
    }

    private void snareGraspTarget(Evoker boss, LivingEntity target) {
        World world = boss.getWorld();
        acquireSnareLock(boss);
        Location anchor = target.getLocation().clone();
        // 3 bites every 12 ticks plus a 6-tick buffer hold the target 42 ticks; slowness runs 20
        // ticks longer and is removed on release.
        int totalTicks = FANG_SNARE_BITE_COUNT * FANG_SNARE_BITE_INTERVAL_TICKS + FANG_SNARE_RELEASE_BUFFER_TICKS;
        target.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, totalTicks + 20, 3, true, true));

        world.playSound(anchor, Sound.ENTITY_EVOKER_CAST_SPELL, 1.4f, 0.7f);
        BossSkillTargetUtils.sendFeedback(target, "§d§lThe fangs close around you!");
        world.spawnParticle(Particle.WITCH, anchor.clone().add(0, 1, 0), 30, 0.4, 0.5, 0.4, 0.03);

        new BukkitRunnable() {
            int tick = 0;
            int nextBite = 0;
            @Override public void run() {
                // Every exit goes through endSnareGrasp exactly once, releasing the grasp lock and
                // completing the target.
                if (!boss.isValid() || boss.isDead() || !isTargetActive(target)
                        || !target.getWorld().equals(anchor.getWorld())) {
                    cancel();
                    endSnareGrasp(boss, target);
                    return;
                }
                tick++;
                // Pin the target to the anchor while keeping its view direction.
                Location step = anchor.clone();
                step.setYaw(target.getLocation().getYaw());
                step.setPitch(target.getLocation().getPitch());
                target.teleport(step);
                target.setVelocity(new Vector(0, 0, 0));

                // Bites land on ticks 12, 24 and 36; the release follows at tick 42.
                if (nextBite < FANG_SNARE_BITE_COUNT && tick == (nextBite + 1) * FANG_SNARE_BITE_INTERVAL_TICKS) {
                    resolveFangBite(boss, anchor.clone());
                    nextBite++;
                }
                if (tick >= FANG_SNARE_BITE_COUNT * FANG_SNARE_BITE_INTERVAL_TICKS + FANG_SNARE_RELEASE_BUFFER_TICKS) {
                    cancel();
                    endSnareGrasp(boss, target);
                }
            }
        }.runTaskTimer(plugin, 1L, 1L);
    }

    private void endSnareGrasp(Evoker boss, LivingEntity target) {
        if (isTargetActive(target)) {
            target.removePotionEffect(PotionEffectType.SLOWNESS);
            target.getWorld().spawnParticle(Particle.CLOUD, target.getLocation().add(0, 1, 0), 20, 0.3, 0.4, 0.3, 0.02);
        }
        releaseSnareLock(boss);
        completeSnareTarget(boss);
    }

    private void resolveFangBite(Evoker boss, Location impact) {
        World world = impact.getWorld();
        world.playSound(impact, Sound.ENTITY_EVOKER_FANGS_ATTACK, 1.3f, 0.8f);
        world.spawnParticle(Particle.CRIT, impact.clone().add(0, 0.4, 0), 20, 0.4, 0.3, 0.4, 0.1);
        world.spawnParticle(Particle.ENCHANTED_HIT, impact.clone().add(0, 0.8, 0), 12, 0.3, 0.4, 0.3, 0.05);
        hitTargets(boss, impact, FANG_SNARE_SPLASH_RADIUS);
    }

    // ── Circle of Fangs ─────────────────────────────────────────────

    private void startFangCircle(Evoker boss) {
        UUID id = boss.getUniqueId();
        busy.add(id);
        WorldBossSkillLock.markBusy(id);
        boolean prevAI = boss.hasAI();
        boss.setAI(false);
        World world = boss.getWorld();
        Location center = boss.getLocation().clone();

        broadcastWarning(boss, "§5" + safeName(boss) + " §7summons a §dCircle of Fangs§7 — get clear!");
        world.playSound(center, Sound.ENTITY_EVOKER_PREPARE_SUMMON, 1.5f, 0.7f);

        new BukkitRunnable() {
            int tick = 0;
            @Override public void run() {
                // Locks are released on both exits; the eruption itself runs after release, like
                // the other telegraphed area skills.
                if (!boss.isValid() || boss.isDead()) {
                    boss.setAI(prevAI);
                    busy.remove(id);
                    WorldBossSkillLock.clearBusy(id);
                    cancel();
                    return;
                }
                tick++;
                // The outer ring marks the danger zone; the inner ring grows toward it as a countdown.
                if (tick % 2 == 0) {
                    drawRing(world, center, FANG_CIRCLE_RADIUS, Particle.WITCH);
                    drawRing(world, center, FANG_CIRCLE_RADIUS * tick / FANG_CIRCLE_TELEGRAPH_TICKS, Particle.ENCHANT);
                }
                if (tick >= FANG_CIRCLE_TELEGRAPH_TICKS) {
                    cancel();
                    boss.setAI(prevAI);
                    busy.remove(id);
                    WorldBossSkillLock.clearBusy(id);
                    eruptFangCircle(boss, center);
                }
            }
        }.runTaskTimer(plugin, 1L, 1L);
    }

    private void eruptFangCircle(Evoker boss, Location center) {
        World world = center.getWorld();
        world.playSound(center, Sound.ENTITY_EVOKER_FANGS_ATTACK, 1.6f, 0.6f);
        world.spawnParticle(Particle.CRIT, center.clone().add(0, 0.3, 0), 80,
                FANG_CIRCLE_RADIUS * 0.4, 0.3, FANG_CIRCLE_RADIUS * 0.4, 0.1);
        for (LivingEntity le : hitTargets(boss, center, FANG_CIRCLE_RADIUS)) {
            // Throws the target up about two blocks, scaled by its knockback resistance.
            le.setVelocity(BossSkillTargetUtils.scaledKnockback(le, new Vector(0, FANG_CIRCLE_LAUNCH, 0),
                    false, BossSkillTargetUtils.MAX_TWO_BLOCK_LAUNCH_VELOCITY));
            BossSkillTargetUtils.sendFeedback(le, "§d§lFangs burst from the ground beneath you!");
        }
    }

    // ── Arcane Ward ─────────────────────────────────────────────────

    private void startArcaneWard(Evoker boss) {
        World world = boss.getWorld();
        boss.addPotionEffect(new PotionEffect(PotionEffectType.RESISTANCE, ARCANE_WARD_DURATION_TICKS, 1, true, true));
        boss.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, ARCANE_WARD_DURATION_TICKS, 1, true, true));
        world.playSound(boss.getLocation(), Sound.ENTITY_EVOKER_CAST_SPELL, 1.2f, 1.4f);
        world.spawnParticle(Particle.TOTEM_OF_UNDYING, boss.getLocation().add(0, 1, 0), 15, 0.4, 0.5, 0.4, 0.05);
        GearFxUtils.lingerOnEntity(plugin, boss, Particle.ENCHANT, 4, 0.4, 0.5, 0.4, 4L, ARCANE_WARD_DURATION_TICKS);
    }

    // ── Death Cleanup ───────────────────────────────────────────────

    @EventHandler
    public void onEvokerDeathCleanup(EntityDeathEvent event) {
        if (!(event.getEntity() instanceof Evoker boss)) return;
        if (!MonsterStatCalculator.isWorldBossTier(boss)) return;
        // Only cooldown entries are dropped here; busy, lock and snare counters are released by
        // the running tasks when they see the boss invalid.
        UUID id = boss.getUniqueId();
        fangSnareLastUsed.remove(id);
        fangCircleLastUsed.remove(id);
        arcaneWardLastUsed.remove(id);
    }

    // ── Helpers ─────────────────────────────────────────────────────

    /**
     * Deals the boss's skill damage to every player, deviant and untagged threat within the radius,
     * skipping downed players; returns who was hit.
     */
    private List<LivingEntity> hitTargets(Evoker boss, Location center, double radius) {
        double dmg = MonsterStatCalculator.getSplashDmg(boss) * MonsterStatCalculator.territorySkillMultiplier(boss);
        List<LivingEntity> hit = new ArrayList<>();
        for (LivingEntity le : BossSkillTargetUtils.nearbyPlayersDeviantsAndThreats(
                center.getWorld(), center, radius, boss)) {
            if (le instanceof Player p) {
                if (DamageListener.isDowned(p.getUniqueId())) continue;
                // Clearing no-damage ticks lets every bite land even right after another hit.
                p.setNoDamageTicks(0);
                p.damage(dmg);
            } else {
                le.damage(dmg, boss);
            }
            hit.add(le);
        }
        return hit;
    }

    private boolean isTargetActive(LivingEntity target) {
        if (target instanceof Player p) return p.isOnline() && p.isValid() && !p.isDead();
        return target.isValid() && !target.isDead();
    }

    private double horizontalDistanceSq(Location a, Location b) {
        double dx = a.getX() - b.getX();
        double dz = a.getZ() - b.getZ();
        return dx * dx + dz * dz;
    }

    private void drawRing(World world, Location center, double radius, Particle particle) {
        if (radius <= 0) return;
        // At least 12 points, otherwise about ten per block of radius.
        int points = Math.max(12, (int) (radius * 10));
        for (int i = 0; i < points; i++) {
            double angle = (2 * Math.PI / points) * i;
            Location point = new Location(world, center.getX() + radius * Math.cos(angle),
                    center.getY() + 0.15, center.getZ() + radius * Math.sin(angle));
            GearFxUtils.spawnSafe(world, particle, point, 0, 0, 0, 0, 0);
        }
    }

    /** Action bar to all players within {@link #WARNING_RADIUS} horizontal blocks of the boss. */
    private void broadcastWarning(LivingEntity boss, String message) {
        Location origin = boss.getLocation().clone();
        origin.setY(0);
        for (Player p : boss.getWorld().getPlayers()) {
            Location loc = p.getLocation().clone();
            loc.setY(0);
            if (origin.distanceSquared(loc) <= WARNING_RADIUS * WARNING_RADIUS) {
                p.sendActionBar(message);
            }
        }
    }

    private String safeName(LivingEntity boss) {
        return boss.getCustomName() != null ? boss.getCustomName() : "Evoker";
    }
}
