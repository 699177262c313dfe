/*
 * Runs the skill set of piglin brutes that are world-boss tier and not variants. An outside scan
 * calls onScan with a timestamp, and tickBoss starts at most one ready skill, chosen by fixed
 * priority. Each skill then runs as its own repeating scheduler task that telegraphs, resolves and
 * releases the boss. All per-boss state is keyed by UUID: five last-used maps, a local busy set
 * mirrored into WorldBossSkillLock, the Molten Rage channel state, and the Molten Manacle
 * counters. Two damage listeners feed channel interruption and add area knockback to melee hits,
 * and a death listener drops cooldown entries.
 */
package github.eremiyuh.riftforged.playerrpg;

import github.eremiyuh.riftforged.deviant.DeviantEntityListener;
import github.eremiyuh.riftforged.rifttest.RiftDynamicMapManager;
import github.eremiyuh.riftforged.utils.GearFxUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.PiglinBrute;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;

/**
 * Piglin Brute skill package (world-boss tier, non-variant bosses only, random first cast + busy gate
 * shared with WorldBossSkillLock):
 * <ul>
 *   <li><b>Magma Cleave</b> — telegraphed line projectile that stops at the first target it hits.</li>
 *   <li><b>Ground Slam</b> — telegraphed AoE around the boss.</li>
 *   <li><b>Molten Rage</b> — 6s channel (interrupted by 15% max-health damage), marks the tiles of up to
 *       3 nearby targets and burns whoever is still standing on them.</li>
 *   <li><b>Molten Manacle</b> — shackles every valid nearby target; those still within range after the
 *       wind-up are rooted and hit by repeated lava eruptions.</li>
 *   <li><b>Warpath Sprint</b> — short burst of speed and resistance.</li>
 * </ul>
 * Melee hits from the boss also knock back everything around the struck entity.
 */
public class PiglinBruteSkillManager implements Listener {

    /**
     * Owner of every scheduler task started here; all repeating timers run with a 1-tick delay and
     * a 1-tick period.
     */
    private final JavaPlugin plugin;

    /**
     * Per-boss time in milliseconds of each skill's last cast, on the same clock as the now passed
     * to onScan. tickBoss seeds these lazily and onBruteDeathCleanup removes them.
     */
    private final Map<UUID, Long> magmaCleaveLastUsed = new HashMap<>();
    private final Map<UUID, Long> groundSlamLastUsed = new HashMap<>();
    private final Map<UUID, Long> moltenRageLastUsed = new HashMap<>();
    private final Map<UUID, Long> moltenManacleLastUsed = new HashMap<>();
    private final Map<UUID, Long> warpathSprintLastUsed = new HashMap<>();

    /**
     * Bosses currently inside a skill, checked first in tickBoss. Every add here is paired with
     * WorldBossSkillLock.markBusy and every remove with clearBusy.
     */
    private final Set<UUID> busy = new HashSet<>();
    /**
     * Bosses with an open Molten Rage channel. onBossDamaged records damage only for these, and
     * after an interrupt the entry stays for the 40-tick penalty.
     */
    private final Set<UUID> channeling = new HashSet<>();
    /**
     * Channel state per boss, created by startMoltenRage and removed by cleanupChannel together
     * with the channeling entry.
     */
    private final Map<UUID, ChannelState> activeChannels = new HashMap<>();

    // Multiple simultaneous manacle "grasp" countdowns per boss (one per shackled target).
    private final Map<UUID, Integer> manacleActiveCount = new HashMap<>();
    /**
     * manacleActiveCount above counts targets still in any manacle phase and gates the busy flags.
     * This map counts only targets currently seized: the first acquire freezes the boss and the
     * last release restores it, so overlapping grasps share one freeze.
     */
    private final Map<UUID, Integer> manacleGraspLocks = new HashMap<>();
    /**
     * AI flag saved by the first acquire of a grasp; the last release restores it and removes it.
     */
    private final Map<UUID, Boolean> manaclePrevAI = new HashMap<>();

    /**
     * Mutable record for one channel. onBossDamaged adds to the damage and markDangerTiles fills
     * the tiles at the mark tick; resolveMoltenRage reads both once at the end.
     */
    private static class ChannelState {
        double damageTaken = 0;
        final Map<UUID, Location> markedTiles = new HashMap<>();
    }

    /**
     * Cooldowns in milliseconds. Because tickBoss seeds them randomly, each skill's first cast
     * falls within one cooldown of the boss first being scanned with a target.
     */
    private static final long MAGMA_CLEAVE_COOLDOWN_MS   = 18_000;
    private static final long GROUND_SLAM_COOLDOWN_MS    = 45_000;
    private static final long MOLTEN_RAGE_COOLDOWN_MS    = 100_000;
    private static final long MOLTEN_MANACLE_COOLDOWN_MS = 80_000;
    private static final long WARPATH_SPRINT_COOLDOWN_MS = 10_000;

    /**
     * 60 ticks, about 3 seconds at 20 ticks per second, used for both sprint effects and the flame
     * trail.
     */
    private static final int WARPATH_SPRINT_DURATION_TICKS = 60;

    /**
     * The cleave advances 0.5 block per step, so 20 blocks is 40 steps. WIDTH is the half-size of
     * the hit box checked at each step.
     */
    private static final double MAGMA_CLEAVE_RANGE  = 20.0;
    private static final double MAGMA_CLEAVE_WIDTH  = 1.3;
    // Height above the boss's feet the cleave line starts from.
    private static final double MAGMA_CLEAVE_LAUNCH_HEIGHT = 1.1;
    private static final double GROUND_SLAM_RADIUS  = 5.0;
    /**
     * Radius for action-bar warnings, measured horizontally only by broadcastWarning.
     */
    private static final double WARNING_RADIUS      = 40.0;
    private static final double MOLTEN_RAGE_MARK_RADIUS = 30.0;
    /**
     * At resolve time a marked target must be within 2 blocks (3D distance) of its saved tile to
     * be burned.
     */
    private static final double MOLTEN_RAGE_TILE_RADIUS = 2.0;
    /**
     * Share of max health the boss must take during the channel; at 1000 max health the threshold
     * is 150.
     */
    private static final double MOLTEN_RAGE_INTERRUPT_PCT = 0.15;
    private static final double MELEE_KNOCKBACK_RADIUS   = 5.0;
    private static final double MELEE_KNOCKBACK_STRENGTH = 1.5;

    /**
     * Search radius for manacle targets, much larger than the break margin below.
     */
    private static final double MOLTEN_MANACLE_RADIUS          = 100.0;
    /**
     * Margin added to each target's distance at cast time; see markManacleTarget.
     */
    private static final double MOLTEN_MANACLE_BREAK_RANGE     = 10.0;
    /**
     * Wind-up of 30 ticks, about 1.5 seconds, during which targets that are not deviants can still
     * escape.
     */
    private static final int MOLTEN_MANACLE_WINDUP_TICKS        = 30;

    // Lava eruptions on the anchor while a target is held.
    private static final int MOLTEN_MANACLE_ERUPTION_COUNT          = 4;
    /**
     * With 4 eruptions 10 ticks apart plus a 6-tick buffer, a grasp lasts 46 ticks: eruptions at
     * ticks 10, 20, 30 and 40, release at 46.
     */
    private static final int MOLTEN_MANACLE_ERUPTION_INTERVAL_TICKS = 10;
    private static final int MOLTEN_MANACLE_RELEASE_BUFFER_TICKS    = 6;
    private static final double MOLTEN_MANACLE_SPLASH_RADIUS         = 3.0;

    public PiglinBruteSkillManager(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Entry point for the outside scan; anything that is not a world-boss-tier, non-variant piglin
     * brute is ignored. now is the caller's millisecond timestamp and is compared against the
     * cooldown maps.
     */
    public void onScan(LivingEntity entity, long now) {
        if (!(entity instanceof PiglinBrute boss)) return;
        if (!MonsterStatCalculator.isWorldBossTier(boss)) return;
        if (MonsterStatCalculator.isVariant(boss)) return;
        tickBoss(boss, now);
    }

    private void tickBoss(PiglinBrute boss, long now) {
        UUID id = boss.getUniqueId();
        // Both the local set and the shared lock are checked, so a busy mark placed in
        // WorldBossSkillLock from anywhere also blocks casts here.
        if (busy.contains(id)) return;
        if (WorldBossSkillLock.isBusy(id)) return;
        // A boss with no living target in its own world casts nothing, and its cooldown seeds are
        // not created yet.
        if (!(boss.getTarget() instanceof LivingEntity target) || target.isDead()) return;
        if (!target.getWorld().equals(boss.getWorld())) return;

        // Random-first-cast: seed each skill's cooldown with a random backdate so multiple
        // bosses spawning together don't fire every skill in the same second.
        magmaCleaveLastUsed.putIfAbsent(id, now - (long) (Math.random() * MAGMA_CLEAVE_COOLDOWN_MS));
        // Example: a random factor of 0.6 on the 45 s Ground Slam cooldown backdates it by 27 s,
        // so the first slam comes about 18 s after seeding. putIfAbsent keeps later scans from
        // reseeding.
        groundSlamLastUsed.putIfAbsent(id, now - (long) (Math.random() * GROUND_SLAM_COOLDOWN_MS));
        moltenRageLastUsed.putIfAbsent(id, now - (long) (Math.random() * MOLTEN_RAGE_COOLDOWN_MS));
        moltenManacleLastUsed.putIfAbsent(id, now - (long) (Math.random() * MOLTEN_MANACLE_COOLDOWN_MS));
        warpathSprintLastUsed.putIfAbsent(id, now - (long) (Math.random() * WARPATH_SPRINT_COOLDOWN_MS));

        // Fixed priority: Molten Rage, Molten Manacle, Ground Slam, Magma Cleave, then Warpath
        // Sprint. Each branch that casts returns, so at most one skill starts per scan and the
        // others wait for a later scan.
        if (now - moltenRageLastUsed.get(id) >= MOLTEN_RAGE_COOLDOWN_MS) {
            moltenRageLastUsed.put(id, now);
            startMoltenRage(boss);
            return;
        }
        // Manacle uses up its cooldown only when at least one valid target exists. With none,
        // evaluation falls through to the next skill and the manacle is tried again on the next
        // scan.
        if (now - moltenManacleLastUsed.get(id) >= MOLTEN_MANACLE_COOLDOWN_MS) {
            List<LivingEntity> manacleTargets = findMoltenManacleTargets(boss);
            if (!manacleTargets.isEmpty()) {
                moltenManacleLastUsed.put(id, now);
                startMoltenManacle(boss, manacleTargets);
                return;
            }
        }
        if (now - groundSlamLastUsed.get(id) >= GROUND_SLAM_COOLDOWN_MS) {
            groundSlamLastUsed.put(id, now);
            startGroundSlam(boss);
            return;
        }
        if (now - magmaCleaveLastUsed.get(id) >= MAGMA_CLEAVE_COOLDOWN_MS) {
            magmaCleaveLastUsed.put(id, now);
            startMagmaCleave(boss);
            return;
        }
        // Warpath Sprint is filler: only reached when no other skill was cast this scan.
        if (now - warpathSprintLastUsed.get(id) >= WARPATH_SPRINT_COOLDOWN_MS) {
            warpathSprintLastUsed.put(id, now);
            startWarpathSprint(boss);
        }
    }

    // ================================================================
    // MAGMA CLEAVE
    // ================================================================

    private void startMagmaCleave(PiglinBrute boss) {
        // Freezes the boss for the 24-tick telegraph, setting busy locally and in the shared lock
        // so tickBoss skips it until the telegraph ends.
        UUID id = boss.getUniqueId();
        busy.add(id);
        WorldBossSkillLock.markBusy(id);
        // The previous AI flag is saved so both exit paths put it back rather than forcing AI on.
        boolean prevAI = boss.hasAI();
        boss.setAI(false);

        World world = boss.getWorld();
        Location loc = boss.getLocation();
        broadcastWarning(boss, "§6" + safeName(boss) + " §7braces to hurl a §cMagma Cleave§7!");
        world.playSound(loc, Sound.ENTITY_PIGLIN_BRUTE_ANGRY, 1.2f, 0.7f);
        spawnLavaDust(loc.clone().add(0, 1, 0), 20);

        // The line starts at torso height, flattened to the horizontal facing of the boss.
        Location start = loc.clone().add(0, MAGMA_CLEAVE_LAUNCH_HEIGHT, 0);
        // Yaw and pitch come from the eye location, but only the horizontal part of the direction
        // is kept below, so the line stays level at launch height.
        start.setYaw(boss.getEyeLocation().getYaw());
        start.setPitch(boss.getEyeLocation().getPitch());
        Vector direction = start.getDirection().clone().setY(0);
        // If the boss looks straight up or down, the horizontal part is near zero and cannot be
        // normalized, so the line falls back to +X.
        if (direction.lengthSquared() < 0.0001) direction = new Vector(1, 0, 0);
        direction.normalize();
        // Start and direction are captured once at cast, so the telegraph and the projectile
        // follow the same line.
        final Vector finalDirection = direction;

        // 24 ticks is about 1.2 seconds; the drawn line grows from 0 to the full 20 blocks, e.g.
        // 10 blocks at tick 12.
        int telegraphTicks = 24;
        new BukkitRunnable() {
            int tick = 0;
            @Override public void run() {
                // If the boss is removed or dies mid-telegraph, AI and both busy flags are
                // restored and nothing is fired.
                if (!boss.isValid() || boss.isDead()) {
                    boss.setAI(prevAI);
                    busy.remove(id);
                    WorldBossSkillLock.clearBusy(id);
                    cancel();
                    return;
                }
                tick++;
                double progress = Math.min(1.0, tick / (double) telegraphTicks);
                drawLineTelegraph(world, start, finalDirection, MAGMA_CLEAVE_RANGE * progress);
                // Busy is cleared before fireMagmaCleave, so the projectile flies while the boss
                // is free to move and cast again.
                if (tick >= telegraphTicks) {
                    cancel();
                    boss.setAI(prevAI);
                    busy.remove(id);
                    WorldBossSkillLock.clearBusy(id);
                    fireMagmaCleave(boss, start, finalDirection);
                }
            }
        }.runTaskTimer(plugin, 1L, 1L);
    }

    /**
     * Draws flame every 0.5 block along the line and lava at every second point. At 20 blocks that
     * is 40 steps and 41 points, since i runs to steps inclusive. Drawing stops at the first
     * non-passable block, so the telegraph does not show through walls.
     */
    private void drawLineTelegraph(World world, Location start, Vector direction, double length) {
        if (length <= 0) return;
        int steps = Math.max(1, (int) (length / 0.5));
        for (int i = 0; i <= steps; i++) {
            Location point = start.clone().add(direction.clone().multiply(i * 0.5));
            if (!point.getBlock().isPassable()) break;
            world.spawnParticle(Particle.FLAME, point, 1, 0.05, 0.05, 0.05, 0.0);
            if (i % 2 == 0) world.spawnParticle(Particle.LAVA, point, 0, 0, 0, 0, 0);
        }
    }

    /**
     * Moves a hit point 0.5 block per tick from the captured start, so the full range takes about
     * 2 seconds. It stops at the range, at a solid block, when the boss is gone, or at the first
     * qualifying entity.
     */
    private void fireMagmaCleave(PiglinBrute boss, Location start, Vector direction) {
        World world = boss.getWorld();
        world.playSound(start, Sound.ITEM_TRIDENT_THROW, 1.2f, 0.6f);
        new BukkitRunnable() {
            int step = 0;
            // 40 steps; because the check is step > maxSteps, steps 0 through 40 are processed,
            // reaching exactly 20 blocks.
            final int maxSteps = (int) (MAGMA_CLEAVE_RANGE * 2);
            @Override public void run() {
                if (step > maxSteps || !boss.isValid() || boss.isDead()) {
                    cancel();
                    return;
                }
                Location point = start.clone().add(direction.clone().multiply(step * 0.5));
                if (!point.getBlock().isPassable()) { cancel(); return; }
                world.spawnParticle(Particle.FLAME, point, 3, 0.1, 0.1, 0.1, 0.01);
                world.spawnParticle(Particle.LAVA, point, 1, 0.05, 0.05, 0.05, 0.0);
                // Qualifying entities follow the same filter as the slam, eruptions and melee
                // knockback: any player, any living deviant, or a mob targeting this boss for
                // which isTaggedMob is false. Everything else is skipped by the trailing continue.
                for (Entity e : world.getNearbyEntities(point, MAGMA_CLEAVE_WIDTH, MAGMA_CLEAVE_WIDTH, MAGMA_CLEAVE_WIDTH)) {
                    if (e.getUniqueId().equals(boss.getUniqueId())) continue;
                    double dmg = MonsterStatCalculator.getMeleeDmg(boss) * MonsterStatCalculator.territorySkillMultiplier(boss);
                    // Knock along the line with a slight upward arc.
                    Vector kb = direction.clone().setY(0.35);
                    if (e instanceof Player p) {
                        // Clearing no-damage ticks lets this hit land even if the player was hurt
                        // moments ago. Players are damaged without a source entity, while other
                        // targets name the boss.
                        p.setNoDamageTicks(0);
                        p.damage(dmg);
                        p.setVelocity(BossSkillTargetUtils.scaledKnockback(p, kb, false, BossSkillTargetUtils.MAX_TWO_BLOCK_LAUNCH_VELOCITY));
                        p.setFireTicks(40);
                        world.spawnParticle(Particle.LAVA, p.getLocation(), 12, 0.3, 0.3, 0.3, 0);
                    } else if (e instanceof LivingEntity le && DeviantEntityListener.isDeviantEntityStatic(le)) {
                        le.damage(dmg, boss);
                        le.setVelocity(BossSkillTargetUtils.scaledKnockback(le, kb, false, BossSkillTargetUtils.MAX_TWO_BLOCK_LAUNCH_VELOCITY));
                        le.setFireTicks(40);
                        world.spawnParticle(Particle.LAVA, le.getLocation(), 12, 0.3, 0.3, 0.3, 0);
                    } else if (e instanceof Mob m && boss.equals(m.getTarget())
                            && !RiftDynamicMapManager.isTaggedMob(m)) {
                        m.damage(dmg, boss);
                        m.setVelocity(BossSkillTargetUtils.scaledKnockback(m, kb, false, BossSkillTargetUtils.MAX_TWO_BLOCK_LAUNCH_VELOCITY));
                        m.setFireTicks(40);
                        world.spawnParticle(Particle.LAVA, m.getLocation(), 12, 0.3, 0.3, 0.3, 0);
                    } else continue;
                    // Reached only after a hit, so the projectile stops at its first target and
                    // never reaches a second.
                    cancel();
                    return;
                }
                step++;
            }
        }.runTaskTimer(plugin, 1L, 1L);
    }

    // ================================================================
    // WARPATH SPRINT
    // ================================================================

    private void startWarpathSprint(PiglinBrute boss) {
        World world = boss.getWorld();
        boss.addPotionEffect(new PotionEffect(PotionEffectType.SPEED,
                WARPATH_SPRINT_DURATION_TICKS, 1, true, true));
        boss.addPotionEffect(new PotionEffect(PotionEffectType.RESISTANCE,
                WARPATH_SPRINT_DURATION_TICKS, 0, true, true));
        world.playSound(boss.getLocation(), Sound.ENTITY_PIGLIN_BRUTE_ANGRY, 1.5f, 1.4f);
        spawnLavaDust(boss.getLocation().clone().add(0, 0.2, 0), 10);

        // Flame trail that follows the boss for the duration of the sprint.
        GearFxUtils.lingerOnEntity(plugin, boss, Particle.FLAME, 3,
                0.3, 0.1, 0.3, 4L, WARPATH_SPRINT_DURATION_TICKS);
    }

    // ================================================================
    // GROUND SLAM
    // ================================================================

    private void startGroundSlam(PiglinBrute boss) {
        // Same freeze pattern as Magma Cleave, but with a 40-tick (2 s) telegraph.
        UUID id = boss.getUniqueId();
        busy.add(id);
        WorldBossSkillLock.markBusy(id);
        boolean prevAI = boss.hasAI();
        boss.setAI(false);

        World world = boss.getWorld();
        // The center is captured at cast, so the ring and the impact stay at that spot.
        Location center = boss.getLocation();

        broadcastWarning(boss, "§6" + safeName(boss) + " §7rears back for a §cGround Slam§7!");
        world.playSound(center, Sound.ENTITY_PIGLIN_BRUTE_ANGRY, 1.5f, 0.6f);

        int telegraphTicks = 40;
        new BukkitRunnable() {
            int tick = 0;
            @Override public void run() {
                if (!boss.isValid() || boss.isDead()) {
                    // This early exit restores the previous AI state as well, like the normal
                    // finish path below.
                    boss.setAI(prevAI);
                    busy.remove(id);
                    WorldBossSkillLock.clearBusy(id);
                    cancel();
                    return;
                }
                tick++;
                double progress = Math.min(1.0, tick / (double) telegraphTicks);
                // The ring expands with progress, e.g. 2.5 blocks at tick 20 and the full 5 blocks
                // at tick 40.
                drawRing(world, center, GROUND_SLAM_RADIUS * progress);
                if (tick >= telegraphTicks) {
                    cancel();
                    boss.setAI(prevAI);
                    busy.remove(id);
                    WorldBossSkillLock.clearBusy(id);
                    // AI and the busy flags are restored before the impact runs.
                    slamImpact(boss, center);
                }
            }
        }.runTaskTimer(plugin, 1L, 1L);
    }

    /**
     * Damage is the boss's melee damage times its territory skill multiplier, applied once to each
     * qualifying entity in range.
     */
    private void slamImpact(PiglinBrute boss, Location center) {
        World world = center.getWorld();
        world.playSound(center, Sound.ENTITY_GENERIC_EXPLODE, 1.3f, 0.6f);
        world.spawnParticle(Particle.EXPLOSION, center, 4, 0.8, 0.2, 0.8, 0);
        world.spawnParticle(Particle.LAVA, center, 40, 2.0, 0.3, 2.0, 0);
        world.spawnParticle(Particle.FLAME, center, 60, 2.5, 0.3, 2.5, 0.02);
        world.spawnParticle(Particle.BLOCK, center, 40, 2.0, 0.2, 2.0, 0, Material.MAGMA_BLOCK.createBlockData());

        double dmg = MonsterStatCalculator.getMeleeDmg(boss) * MonsterStatCalculator.territorySkillMultiplier(boss);
        for (Entity e : world.getNearbyEntities(center, GROUND_SLAM_RADIUS, GROUND_SLAM_RADIUS, GROUND_SLAM_RADIUS)) {
            if (e.equals(boss)) continue;
            // getNearbyEntities returns a box, so this distance check trims it to a 5-block sphere
            // around the center.
            if (e.getLocation().distanceSquared(center) > GROUND_SLAM_RADIUS * GROUND_SLAM_RADIUS) continue;
            if (e instanceof Player p) {
                p.setNoDamageTicks(0);
                p.damage(dmg);
                knockAway(p, center);
            } else if (e instanceof LivingEntity le && DeviantEntityListener.isDeviantEntityStatic(le)) {
                le.damage(dmg, boss);
                knockAway(le, center);
            } else if (e instanceof Mob m && boss.equals(m.getTarget())
                    && !RiftDynamicMapManager.isTaggedMob(m)) {
                m.damage(dmg, boss);
                knockAway(m, center);
            }
        }
    }

    /**
     * Pushes away from the center with strength 1.4 and at least 0.5 upward; an entity exactly at
     * the center is launched straight up at 1.4. Example: 3 blocks east at the same height gives
     * (1.4, 0.5, 0) before scaling.
     */
    private void knockAway(LivingEntity entity, Location center) {
        Vector kb = entity.getLocation().toVector().subtract(center.toVector());
        if (kb.lengthSquared() < 0.0001) kb = new Vector(0, 1, 0);
        kb.normalize().multiply(1.4);
        kb.setY(Math.max(kb.getY(), 0.5));
        entity.setVelocity(BossSkillTargetUtils.scaledKnockback(entity, kb, true, BossSkillTargetUtils.MAX_TWO_BLOCK_LAUNCH_VELOCITY));
    }

    // ================================================================
    // MOLTEN RAGE
    // ================================================================

    private void startMoltenRage(PiglinBrute boss) {
        // Opens a 120-tick channel, setting busy and channeling together. The fresh ChannelState
        // starts at zero damage, so only hits during this channel count.
        UUID id = boss.getUniqueId();
        busy.add(id);
        WorldBossSkillLock.markBusy(id);
        channeling.add(id);
        ChannelState state = new ChannelState();
        activeChannels.put(id, state);

        boolean prevAI = boss.hasAI();
        boss.setAI(false);

        World world = boss.getWorld();
        broadcastWarning(boss, "§4" + safeName(boss) + " §7begins to channel §4Molten Rage§7!");
        world.playSound(boss.getLocation(), Sound.ENTITY_PIGLIN_BRUTE_ANGRY, 2.0f, 0.5f);

        // 120 ticks is the 6-second channel. Tiles are marked at tick 80, leaving 40 ticks (2 s)
        // to step off before resolution.
        int channelTicks = 120;
        int markTick = 80;

        new BukkitRunnable() {
            int tick = 0;
            @Override public void run() {
                // If the boss disappears mid-channel, AI is restored and all channel and busy
                // state is cleared without resolving.
                if (!boss.isValid() || boss.isDead()) {
                    boss.setAI(prevAI);
                    cleanupChannel(boss);
                    cancel();
                    return;
                }
                tick++;
                // Integer percent, e.g. 50 at tick 60; the action-bar update goes out every 10
                // ticks (0.5 s).
                int percent = Math.min(100, (tick * 100) / channelTicks);
                if (tick % 10 == 0) {
                    broadcastWarning(boss, "§4" + safeName(boss) + " is channeling Molten Rage... §c" + percent + "%");
                }
                spawnChannelColumn(boss, percent);
                if (tick == markTick) markDangerTiles(boss, state);
                // Interruption is judged only here, at the end of the full channel; crossing the
                // damage threshold earlier does not cut the channel short.
                if (tick >= channelTicks) {
                    cancel();
                    resolveMoltenRage(boss, state, prevAI);
                }
            }
        }.runTaskTimer(plugin, 1L, 1L);
    }

    /**
     * Picks up to 3 random players or deviants within 30 blocks and stores a copy of each one's
     * current location under its UUID. With fewer than 3 nearby all are marked; with none the
     * channel still resolves, with nothing to burn.
     */
    private void markDangerTiles(PiglinBrute boss, ChannelState state) {
        World world = boss.getWorld();
        List<LivingEntity> nearby = BossSkillTargetUtils.nearbyPlayersAndDeviants(world, boss.getLocation(), MOLTEN_RAGE_MARK_RADIUS);
        Collections.shuffle(nearby);
        int count = Math.min(3, nearby.size());
        for (int i = 0; i < count; i++) {
            LivingEntity le = nearby.get(i);
            Location tile = le.getLocation().clone();
            state.markedTiles.put(le.getUniqueId(), tile);
            BossSkillTargetUtils.sendFeedback(le, "§c§lMolten cracks form beneath you — MOVE!");
            world.playSound(tile, Sound.BLOCK_LAVA_POP, 1.5f, 0.8f);
            markTileParticlesLoop(world, tile);
        }
    }

    /**
     * Draws the tile ring every tick for 40 ticks, the gap between the mark tick and resolution,
     * adding a lava burst every 5 ticks.
     */
    private void markTileParticlesLoop(World world, Location tile) {
        new BukkitRunnable() {
            int t = 0;
            @Override public void run() {
                t++;
                if (t > 40) { cancel(); return; }
                drawRing(world, tile, MOLTEN_RAGE_TILE_RADIUS);
                if (t % 5 == 0) {
                    world.spawnParticle(Particle.LAVA, tile.clone().add(0, 0.1, 0), 3, 0.6, 0.05, 0.6, 0);
                }
            }
        }.runTaskTimer(plugin, 1L, 1L);
    }

    /**
     * Compares the damage taken during the channel with 15% of max health; the MAX_HEALTH
     * attribute must be present.
     */
    private void resolveMoltenRage(PiglinBrute boss, ChannelState state, boolean prevAI) {
        World world = boss.getWorld();
        double maxHealth = Objects.requireNonNull(boss.getAttribute(Attribute.MAX_HEALTH)).getValue();
        double interruptThreshold = maxHealth * MOLTEN_RAGE_INTERRUPT_PCT;

        // Example: at 800 max health the threshold is 120, so 120 or more final damage during the
        // channel interrupts it.
        boolean interrupted = state.damageTaken >= interruptThreshold;
        if (interrupted) {
            broadcastWarning(boss, "§b§lThe channel is disrupted!");
            world.spawnParticle(Particle.CLOUD, boss.getLocation().add(0, 1, 0), 40, 0.6, 0.6, 0.6, 0.05);
            world.playSound(boss.getLocation(), Sound.ENTITY_GENERIC_EXTINGUISH_FIRE, 1.5f, 0.7f);
            // Runs 40 ticks later so the boss stays frozen for about 2s as the penalty for being
            // interrupted; AI is restored even on a boss that despawned or died during that
            // wait.
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                boss.setAI(prevAI);
                cleanupChannel(boss);
            }, 40L);
            // Backdating by 60 s against the 100 s cooldown makes an interrupted Rage ready again
            // about 40 s later instead of 100 s.
            moltenRageLastUsed.put(boss.getUniqueId(), System.currentTimeMillis() - 60_000);
        } else {
            world.playSound(boss.getLocation(), Sound.ENTITY_GENERIC_EXPLODE, 2.0f, 0.5f);
            world.spawnParticle(Particle.EXPLOSION, boss.getLocation(), 6, 1.0, 1.0, 1.0, 0);
            double dmg = MonsterStatCalculator.getMeleeDmg(boss) * MonsterStatCalculator.territorySkillMultiplier(boss);
            for (Map.Entry<UUID, Location> entry : state.markedTiles.entrySet()) {
                // Targets are looked up again by UUID, so any that have been removed since marking
                // are skipped.
                Entity e = Bukkit.getEntity(entry.getKey());
                if (!(e instanceof LivingEntity le)) continue;
                // Offline players are skipped; non-player targets only need to be alive.
                if (e instanceof Player p && !p.isOnline()) continue;
                if (le.isDead()) continue;
                Location tile = entry.getValue();
                // A target burns only if still within 2 blocks of the tile saved at the mark tick;
                // moving away avoids all damage and fire.
                if (le.getLocation().distanceSquared(tile) <= MOLTEN_RAGE_TILE_RADIUS * MOLTEN_RAGE_TILE_RADIUS) {
                    if (le instanceof Player p) { p.setNoDamageTicks(0); p.damage(dmg); }
                    else le.damage(dmg, boss);
                    le.setFireTicks(100);
                    le.getWorld().spawnParticle(Particle.LAVA, le.getLocation(), 20, 0.4, 0.4, 0.4, 0);
                    le.getWorld().playSound(le.getLocation(), Sound.ENTITY_GENERIC_BURN, 1.5f, 0.8f);
                }
            }
            // Reward for a completed channel: Strength II for 400 ticks (20 s).
            boss.addPotionEffect(new PotionEffect(PotionEffectType.STRENGTH, 20 * 20, 1, true, true));
            world.spawnParticle(Particle.FLAME, boss.getLocation(), 60, 0.8, 0.8, 0.8, 0.05);
            boss.setAI(prevAI);
        }

        // On interrupt the cleanup runs from the delayed task instead, which keeps the boss busy
        // through the 40-tick freeze.
        if (!interrupted) cleanupChannel(boss);
    }

    /**
     * Clears all channel bookkeeping and both busy flags. It is reached from the invalid-boss
     * exit, a completed resolve, or the delayed task after an interrupt.
     */
    private void cleanupChannel(PiglinBrute boss) {
        UUID id = boss.getUniqueId();
        channeling.remove(id);
        activeChannels.remove(id);
        busy.remove(id);
        WorldBossSkillLock.clearBusy(id);
    }

    // ================================================================
    // EVENTS
    // ================================================================

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBossDamaged(EntityDamageByEntityEvent event) {
        if (!(event.getEntity() instanceof PiglinBrute boss)) return;
        UUID id = boss.getUniqueId();
        // Damage to a boss outside an open channel is ignored.
        if (!channeling.contains(id)) return;
        ChannelState state = activeChannels.get(id);
        if (state == null) return;
        // Final damage is summed at MONITOR priority with ignoreCancelled, so hits cancelled by
        // other listeners do not count toward interrupting the channel.
        state.damageTaken += event.getFinalDamage();
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onMeleeHitKnockback(EntityDamageByEntityEvent event) {
        // Applies to any world-boss-tier brute dealing damage; unlike onScan, variants are not
        // excluded here.
        if (!(event.getDamager() instanceof PiglinBrute boss)
                || !MonsterStatCalculator.isWorldBossTier(boss)) return;
        if (!(event.getEntity() instanceof LivingEntity)) return;

        // Knockback is centered on the struck entity and covers everything within a 5-block sphere
        // of it.
        Location center = event.getEntity().getLocation();
        for (Entity e : center.getWorld().getNearbyEntities(center, MELEE_KNOCKBACK_RADIUS, MELEE_KNOCKBACK_RADIUS, MELEE_KNOCKBACK_RADIUS)) {
            if (e.equals(boss)) continue;
            if (e.getLocation().distanceSquared(center) > MELEE_KNOCKBACK_RADIUS * MELEE_KNOCKBACK_RADIUS) continue;
            // The struck entity is pushed away from the boss and bystanders away from the struck
            // entity, so the group scatters outward.
            Location from = e.equals(event.getEntity()) ? boss.getLocation() : center;
            if (e instanceof Player p) applyMeleeKnockback(p, from);
            else if (e instanceof LivingEntity le && DeviantEntityListener.isDeviantEntityStatic(le)) applyMeleeKnockback(le, from);
            else if (e instanceof Mob m && boss.equals(m.getTarget())
                    && !RiftDynamicMapManager.isTaggedMob(m)) applyMeleeKnockback(m, from);
        }
    }

    /**
     * Horizontal-only push of strength 1.5 away from the given point; a zero offset falls back to
     * +X. Example: 2 blocks north of the point gives (0, 0, -1.5) before scaling.
     */
    private void applyMeleeKnockback(LivingEntity entity, Location center) {
        Vector kb = entity.getLocation().toVector().subtract(center.toVector());
        kb.setY(0);
        if (kb.lengthSquared() < 0.0001) kb = new Vector(1, 0, 0);
        kb.normalize().multiply(MELEE_KNOCKBACK_STRENGTH);
        entity.setVelocity(BossSkillTargetUtils.scaledKnockback(entity, kb, false, BossSkillTargetUtils.MAX_TWO_BLOCK_LAUNCH_VELOCITY));
    }
    // ================================================================
// MOLTEN MANACLE
// ================================================================

    private List<LivingEntity> findMoltenManacleTargets(PiglinBrute boss) {
        // Candidates come from BossSkillTargetUtils within 100 blocks, and downed players are
        // dropped. An empty result makes tickBoss skip the manacle this scan.
        List<LivingEntity> nearby = BossSkillTargetUtils.nearbyPlayersDeviantsAndTrackedThreat(
                boss.getWorld(), boss.getLocation(), MOLTEN_MANACLE_RADIUS, boss, System.currentTimeMillis());
        List<LivingEntity> valid = new ArrayList<>();
        for (LivingEntity le : nearby) {
            if (le instanceof Player p && DamageListener.isDowned(p.getUniqueId())) continue;
            valid.add(le);
        }
        return valid;
    }

    /**
     * Players must also be online; other entities only need to be valid and alive.
     */
    private boolean isManacleTargetActive(LivingEntity target) {
        if (target instanceof Player p) return p.isOnline() && p.isValid() && !p.isDead();
        return target.isValid() && !target.isDead();
    }

    /**
     * The first acquire (count becomes 1) saves the current AI flag and freezes the boss; later
     * acquires only increment the count.
     */
    private void acquireManacleLock(PiglinBrute boss) {
        UUID id = boss.getUniqueId();
        if (manacleGraspLocks.merge(id, 1, Integer::sum) == 1) {
            manaclePrevAI.put(id, boss.hasAI());
            boss.setAI(false);
        }
    }

    private void releaseManacleLock(PiglinBrute boss) {
        UUID id = boss.getUniqueId();
        // At zero the counter and saved flag are removed and AI restored; if no flag was saved, AI
        // is left as it is.
        if (manacleGraspLocks.merge(id, -1, Integer::sum) <= 0) {
            manacleGraspLocks.remove(id);
            Boolean prevAI = manaclePrevAI.remove(id);
            if (prevAI != null) boss.setAI(prevAI);
        }
    }

    /**
     * Called once per manacle target, however its phases end. When the last outstanding target
     * completes, the boss's busy flags are cleared.
     */
    private void completeManacleTarget(PiglinBrute boss) {
        UUID id = boss.getUniqueId();
        int remaining = manacleActiveCount.merge(id, -1, Integer::sum);
        if (remaining <= 0) {
            manacleActiveCount.remove(id);
            busy.remove(id);
            WorldBossSkillLock.clearBusy(id);
        }
    }

    /**
     * The outstanding count is set to the number of targets before any per-target task starts, so
     * the busy flags stay set until every target has completed.
     */
    private void startMoltenManacle(PiglinBrute boss, List<LivingEntity> targets) {
        UUID id = boss.getUniqueId();
        busy.add(id);
        WorldBossSkillLock.markBusy(id);
        manacleActiveCount.put(id, targets.size());

        broadcastWarning(boss, "§6" + safeName(boss) + " §7lashes out with molten chains at everyone nearby!");
        boss.getWorld().playSound(boss.getLocation(), Sound.ENTITY_PIGLIN_BRUTE_ANGRY, 1.4f, 0.5f);

        for (LivingEntity target : targets) {
            BossSkillTargetUtils.sendFeedback(target, "§6§lYou are shackled! Get out of range or it will seize you!");
            markManacleTarget(boss, target);
        }
    }

    private void markManacleTarget(PiglinBrute boss, LivingEntity target) {
        World world = boss.getWorld();
        boolean isDeviant = target instanceof LivingEntity le && DeviantEntityListener.isDeviantEntityStatic(le);
        // Example: a target 30 blocks from the boss at cast breaks free once it is more than 40
        // blocks from the boss's current position.
        double breakRange = MOLTEN_MANACLE_BREAK_RANGE + boss.getLocation().distance(target.getLocation());
        new BukkitRunnable() {
            int tick = 0;
            @Override public void run() {
                // A lost boss, lost target or world change ends this target's part early and
                // counts it as completed.
                if (!boss.isValid() || boss.isDead() || !isManacleTargetActive(target)
                        || !target.getWorld().equals(boss.getWorld())) {
                    completeManacleTarget(boss);
                    cancel();
                    return;
                }
                tick++;
                world.spawnParticle(Particle.BLOCK, target.getLocation(), 3, 0.3, 0.05, 0.3, 0,
                        Material.MAGMA_BLOCK.createBlockData());
                world.spawnParticle(Particle.LAVA, target.getLocation().add(0, 0.1, 0), 1, 0.25, 0.05, 0.25, 0);
                // Deviants cannot escape the shackle; others break it by distance or by being downed.
                if (!isDeviant) {
                    // Breaking needs 10 blocks more from the boss's current position than the target
                    // stood at the cast, checked each tick during the 30-tick wind-up.
                    boolean tooFar = boss.getLocation().distanceSquared(target.getLocation())
                            > breakRange * breakRange;
                    boolean downed = target instanceof Player p && DamageListener.isDowned(p.getUniqueId());
                    if (tooFar || downed) {
                        BossSkillTargetUtils.sendFeedback(target, "§a§lThe molten grip cools and cracks.");
                        world.spawnParticle(Particle.CLOUD, target.getLocation().add(0, 1, 0),
                                15, 0.3, 0.3, 0.3, 0.02);
                        completeManacleTarget(boss);
                        cancel();
                        return;
                    }
                }
                // A target still held after 30 ticks is seized. This task ends, and the grasp task
                // takes over the duty of completing the target.
                if (tick >= MOLTEN_MANACLE_WINDUP_TICKS) {
                    cancel();
                    manacleGraspTarget(boss, target);
                }
            }
        }.runTaskTimer(plugin, 1L, 1L);
    }

    /**
     * Freezes the boss through the shared lock and pins the target where it stood when seized.
     * Slowness IV and Mining Fatigue III last 66 ticks, 20 more than the 46-tick grasp.
     */
    private void manacleGraspTarget(PiglinBrute boss, LivingEntity target) {
        World world = boss.getWorld();
        acquireManacleLock(boss);
        Location anchor = target.getLocation().clone();

        int totalTicks = MOLTEN_MANACLE_ERUPTION_COUNT * MOLTEN_MANACLE_ERUPTION_INTERVAL_TICKS
                + MOLTEN_MANACLE_RELEASE_BUFFER_TICKS;
        target.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, totalTicks + 20, 3, true, true));
        target.addPotionEffect(new PotionEffect(PotionEffectType.MINING_FATIGUE, totalTicks + 20, 2, true, true));

        world.playSound(anchor, Sound.BLOCK_LAVA_POP, 1.4f, 0.6f);
        BossSkillTargetUtils.sendFeedback(target, "§6§lThe shackle seizes you!");
        world.spawnParticle(Particle.BLOCK, anchor.clone().add(0, 0.2, 0), 30, 0.4, 0.2, 0.4, 0,
                Material.MAGMA_BLOCK.createBlockData());

        new BukkitRunnable() {
            int tick = 0;
            int nextEruption = 0;
            @Override public void run() {
                // If the boss is gone, the effects are stripped early, then the lock is released
                // and the target completed.
                if (!boss.isValid() || boss.isDead()) {
                    if (isManacleTargetActive(target)) {
                        target.removePotionEffect(PotionEffectType.SLOWNESS);
                        target.removePotionEffect(PotionEffectType.MINING_FATIGUE);
                    }
                    releaseManacleLock(boss);
                    completeManacleTarget(boss);
                    cancel();
                    return;
                }
                // A target that is no longer active keeps its effects; only the lock and
                // completion counters are updated.
                if (!isManacleTargetActive(target)) {
                    releaseManacleLock(boss);
                    completeManacleTarget(boss);
                    cancel();
                    return;
                }

                tick++;
                // Pin the target to the anchor while keeping its view direction.
                Location step = anchor.clone();
                step.setYaw(target.getLocation().getYaw());
                step.setPitch(target.getLocation().getPitch());
                // Teleporting every tick and zeroing velocity hold the target in place, even
                // against knockback.
                target.teleport(step);
                target.setVelocity(new Vector(0, 0, 0));

                if (nextEruption < MOLTEN_MANACLE_ERUPTION_COUNT) {
                    // Eruption n lands at tick (n+1)*10, i.e. ticks 10, 20, 30 and 40;
                    // nextEruption advances only when a tick matches.
                    int impactTick = (nextEruption + 1) * MOLTEN_MANACLE_ERUPTION_INTERVAL_TICKS;
                    if (tick == impactTick) {
                        // Eruptions are centered on the anchor, so anyone else within 3 blocks of
                        // the held target is hit too.
                        resolveManacleEruption(boss, anchor.clone());
                        nextEruption++;
                    }
                }

                int lastImpactTick = MOLTEN_MANACLE_ERUPTION_COUNT * MOLTEN_MANACLE_ERUPTION_INTERVAL_TICKS;
                // Release at tick 46, six ticks after the last eruption.
                if (tick >= lastImpactTick + MOLTEN_MANACLE_RELEASE_BUFFER_TICKS) {
                    cancel();
                    manacleRelease(boss, target);
                }
            }
        }.runTaskTimer(plugin, 1L, 1L);
    }

    /**
     * One eruption: damages and ignites for 40 ticks each qualifying entity within a 3-block
     * sphere of the impact, using the boss's melee damage times its territory skill multiplier.
     */
    private void resolveManacleEruption(PiglinBrute boss, Location impact) {
        World world = impact.getWorld();
        world.playSound(impact, Sound.ENTITY_GENERIC_BURN, 1.3f, 0.9f);
        world.spawnParticle(Particle.LAVA, impact, 15, 0.4, 0.2, 0.4, 0);
        world.spawnParticle(Particle.FLAME, impact.clone().add(0, 0.5, 0), 20, 0.4, 0.4, 0.4, 0.03);
        world.spawnParticle(Particle.BLOCK, impact, 15, 0.4, 0.2, 0.4, 0,
                Material.MAGMA_BLOCK.createBlockData());

        double dmg = MonsterStatCalculator.getMeleeDmg(boss) * MonsterStatCalculator.territorySkillMultiplier(boss);
        for (Entity e : impact.getWorld().getNearbyEntities(impact, MOLTEN_MANACLE_SPLASH_RADIUS,
                MOLTEN_MANACLE_SPLASH_RADIUS, MOLTEN_MANACLE_SPLASH_RADIUS)) {
            if (e.equals(boss)) continue;
            if (e.getLocation().distanceSquared(impact)
                    > MOLTEN_MANACLE_SPLASH_RADIUS * MOLTEN_MANACLE_SPLASH_RADIUS) continue;
            if (e instanceof Player p) {
                p.setNoDamageTicks(0);
                p.damage(dmg);
                p.setFireTicks(40);
            } else if (e instanceof LivingEntity le && DeviantEntityListener.isDeviantEntityStatic(le)) {
                le.damage(dmg, boss);
                le.setFireTicks(40);
            } else if (e instanceof Mob m && boss.equals(m.getTarget())
                    && !RiftDynamicMapManager.isTaggedMob(m)) {
                m.damage(dmg, boss);
                m.setFireTicks(40);
            }
        }
    }

    /**
     * Ends a grasp normally. Effects are removed only from a still-active target, then the lock
     * and completion counters are decremented as on the early exits.
     */
    private void manacleRelease(PiglinBrute boss, LivingEntity target) {
        if (isManacleTargetActive(target)) {
            target.removePotionEffect(PotionEffectType.SLOWNESS);
            target.removePotionEffect(PotionEffectType.MINING_FATIGUE);
            target.getWorld().playSound(target.getLocation(), Sound.BLOCK_LAVA_EXTINGUISH, 1.2f, 0.8f);
            target.getWorld().spawnParticle(Particle.CLOUD, target.getLocation().add(0, 1, 0),
                    20, 0.3, 0.4, 0.3, 0.02);
        }
        releaseManacleLock(boss);
        completeManacleTarget(boss);
    }

    // ================================================================
    // DEATH CLEANUP
    // ================================================================

    @EventHandler
    public void onBruteDeathCleanup(EntityDeathEvent event) {
        // Drops only the cooldown entries of a dead world-boss-tier brute. Busy, channel and
        // manacle state are left to the skill tasks, most of which check for a dead boss on their
        // next tick.
        if (!(event.getEntity() instanceof PiglinBrute boss)) return;
        if (!MonsterStatCalculator.isWorldBossTier(boss)) return;
        UUID id = boss.getUniqueId();
        magmaCleaveLastUsed.remove(id);
        groundSlamLastUsed.remove(id);
        moltenRageLastUsed.remove(id);
        moltenManacleLastUsed.remove(id);
        warpathSprintLastUsed.remove(id);
    }

    // ================================================================
    // PARTICLE HELPERS
    // ================================================================

    private void drawRing(World world, Location center, double radius) {
        // The point count scales with radius, with a floor of 12: a 5-block ring gets 50 points
        // and a 0.5-block ring gets 12. Lava is added at every third point.
        if (radius <= 0) return;
        int points = Math.max(12, (int) (radius * 10));
        for (int i = 0; i < points; i++) {
            double angle = (Math.PI * 2 / points) * i;
            double x = center.getX() + radius * Math.cos(angle);
            double z = center.getZ() + radius * Math.sin(angle);
            Location point = new Location(world, x, center.getY() + 0.15, z);
            world.spawnParticle(Particle.FLAME, point, 0, 0, 0, 0, 0);
            if (i % 3 == 0) {
                world.spawnParticle(Particle.LAVA, point, 0, 0, 0, 0, 0);
            }
        }
    }

    /**
     * Channel visual: the particle count grows as 2 + percent/10 (7 at 50%), and the flame rises
     * to percent/100 * 2 blocks (1 block at 50%).
     */
    private void spawnChannelColumn(PiglinBrute boss, int percent) {
        World world = boss.getWorld();
        Location base = boss.getLocation().add(0, 0.2, 0);
        int count = 2 + (percent / 10);
        world.spawnParticle(Particle.LAVA, base, count, 0.4, 0.1, 0.4, 0);
        world.spawnParticle(Particle.FLAME, base.clone().add(0, (percent / 100.0) * 2.0, 0), count, 0.3, 0.3, 0.3, 0.02);
    }

    /**
     * Orange dust burst of the given count around loc, spread half a block in each axis.
     */
    private void spawnLavaDust(Location loc, int count) {
        Particle.DustOptions dust = new Particle.DustOptions(Color.fromRGB(255, 110, 20), 1.6f);
        loc.getWorld().spawnParticle(Particle.DUST, loc, count, 0.5, 0.5, 0.5, 0, dust);
    }

    /**
     * Sends the action-bar message to players in the boss's world within 40 blocks. Both positions
     * are flattened to Y = 0, so height differences are ignored.
     */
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

    /**
     * Custom name when one is set, otherwise a fixed fallback.
     */
    private String safeName(LivingEntity boss) {
        return boss.getCustomName() != null ? boss.getCustomName() : "Piglin Brute";
    }
}
