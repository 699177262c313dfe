/*
 * Runs the skill rotation for world-boss-tier witches and reshapes how their thrown potions hit.
 * An outside scan calls onScan for each entity, and tickBoss picks at most one skill per call in a
 * fixed priority order, after seeding per-boss cooldowns with random offsets. Skills that take
 * time mark the boss busy, both in the local set and in WorldBossSkillLock, and scheduled
 * BukkitRunnables clear that mark when the windup or hex chain ends. All per-boss state lives in
 * UUID-keyed hash maps. The event handlers turn vanilla splash potions into throttled routed
 * damage, cancel poison on boss witches and drop cooldown entries on death.
 */
package github.eremiyuh.riftforged.playerrpg;

import github.eremiyuh.riftforged.deviant.DeviantEntityListener;
import github.eremiyuh.riftforged.rifttest.RiftDynamicMapManager;
import github.eremiyuh.riftforged.utils.GearFxUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.entity.Snowball;
import org.bukkit.entity.ThrownPotion;
import org.bukkit.entity.Witch;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityPotionEffectEvent;
import org.bukkit.event.entity.PotionSplashEvent;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;

/**
 * One instance holds every per-witch map, so the scan hook and the three event handlers only share
 * cooldowns, throttles and cleanup when they are called on the same object.
 */
public class WitchSkillManager implements Listener {

    private final JavaPlugin plugin;

    /**
     * Last-cast timestamps per boss, compared against the matching *_COOLDOWN_MS constants. The
     * now passed to onScan must therefore be in milliseconds. tickBoss seeds entries lazily, and
     * onWitchDeathCleanup removes them.
     */
    private final Map<UUID, Long> balefulHexLastUsed = new HashMap<>();
    private final Map<UUID, Long> restorativeDraughtLastUsed = new HashMap<>();
    private final Map<UUID, Long> lingeringMiasmaLastUsed = new HashMap<>();
    private final Map<UUID, Long> noxiousBacklashLastUsed = new HashMap<>();
    private final Map<UUID, Long> bubblingVigorLastUsed = new HashMap<>();
    private final Map<UUID, Long> potionShowerLastUsed = new HashMap<>();
    /**
     * Bosses in the middle of a windup or hex chain. While an id is here, tickBoss returns before
     * choosing any skill. Every add is paired with WorldBossSkillLock.markBusy, and every remove
     * is paired with clearBusy.
     */
    private final Set<UUID> busy = new HashSet<>();

    /** Per-boss count of active baleful hex mark/grasp pairs still in flight. */
    private final Map<UUID, Integer> hexActiveCount = new HashMap<>();
    /** Nested AI off/on for overlapping hex grasps (must outlive individual chains). */
    private final Map<UUID, Integer> hexGraspLocks = new HashMap<>();
    /**
     * AI flag captured when the first grasp lock for a boss is taken, and written back when the
     * last lock is released.
     */
    private final Map<UUID, Boolean> hexPrevAI = new HashMap<>();

    /**
     * Wall-clock time of the last splash whose damage went through for each witch.
     * onWitchPotionSplash reads it for the throttle, and death cleanup removes it.
     */
    private final Map<UUID, Long> potionThrowLastDamage = new HashMap<>();

    // --- COOLDOWNS (ms) ---
    private static final long BALEFUL_HEX_COOLDOWN_MS = 60000L;
    /**
     * Restorative draught, miasma and shower share a 20 s cooldown. Backlash and vigor can recur
     * every 10 s.
     */
    private static final long RESTORATIVE_DRAUGHT_COOLDOWN_MS = 20000L;
    private static final long LINGERING_MIASMA_COOLDOWN_MS = 20000L;
    private static final long NOXIOUS_BACKLASH_COOLDOWN_MS = 10000L;
    private static final long BUBBLING_VIGOR_COOLDOWN_MS = 10000L;
    private static final long POTION_SHOWER_COOLDOWN_MS = 20000L;

    // --- CONSTANTS ---
    private static final double WARNING_RADIUS = 40.0;
    /**
     * Draught fires below this fraction of max health. For example, with max 300 it needs health
     * under 180.
     */
    private static final double RESTORATIVE_HP_THRESHOLD = 0.60;
    private static final double NOXIOUS_BACKLASH_HP_THRESHOLD = 0.50;
    /**
     * Radius passed to the threat lookup in hasMeleeThreat. At least one non-downed entity must be
     * this close for backlash to fire.
     */
    private static final double NOXIOUS_BACKLASH_TRIGGER_RANGE = 4.0;
    private static final double NOXIOUS_BACKLASH_PUSH_RADIUS = 5.5;
    /** Outward shove magnitude applied to every surrounding target. */
    private static final double NOXIOUS_BACKLASH_PUSH_STRENGTH = 1.3;
    /** Minimum Y velocity of the backlash knockback. */
    private static final double NOXIOUS_BACKLASH_MIN_Y = 0.45;
    /**
     * 40 ticks, or 2 s at the normal 20 ticks per second, of Slowness II on each pushed target.
     */
    private static final int    NOXIOUS_BACKLASH_SLOW_TICKS = 40;

    /**
     * Shared by the Speed effect, the Levitation effect and the cloud linger in
     * startBubblingVigor.
     */
    private static final int    BUBBLING_VIGOR_DURATION_TICKS = 60;
    /**
     * 3 waves of 5 impacts each give 15 splash checks per shower, with waves 10 ticks apart.
     */
    private static final int POTION_SHOWER_WAVE_COUNT = 3;
    private static final int POTION_SHOWER_POTIONS_PER_WAVE = 5;
    private static final double POTION_SHOWER_SPAWN_RADIUS = 1.5;
    private static final int POTION_SHOWER_WAVE_INTERVAL_TICKS = 10;
    /**
     * Each impact hits within 1.3 blocks, and impacts land up to 1.5 blocks from the witch, so
     * anyone standing close to it can be caught by several impacts in one wave.
     */
    private static final double POTION_SHOWER_SPLASH_RADIUS = 1.3;
    // Minimum interval between routed damage from the witch's thrown splash potions.
    private static final long POTION_THROW_MIN_INTERVAL_MS = 5000L;

    // --- BALEFUL HEX (Hardcoded to 100 Blocks) ---
    private static final double BALEFUL_HEX_RADIUS = 100.0;
    /**
     * Counted by the mark runnable, which ticks once per server tick. Line of sight must hold for
     * all 80 ticks before the grasp starts.
     */
    private static final int BALEFUL_HEX_MARK_TICKS = 80;         // 4s mark before grasp
    /**
     * Grasp timeline: pulses at ticks 12, 24, 36 and 48, then release at 4*12+6 = 54.
     */
    private static final int    BALEFUL_HEX_HIT_COUNT = 4;        // pulses during the grasp
    private static final int    BALEFUL_HEX_HIT_INTERVAL_TICKS = 12;
    private static final int    BALEFUL_HEX_RELEASE_BUFFER_TICKS = 6;
    private static final double BALEFUL_HEX_SPLASH_RADIUS = 3.0;

    // --- LINGERING MIASMA (no warning ring; projectile replaces it) ---
    private static final double LINGERING_MIASMA_RADIUS = 3.5;
    /**
     * With pulses every 20 ticks and the elapsed check run before each pulse, the cloud deals
     * damage at elapsed 0, 20, 40, 60, 80 and 100. That is six pulses, and the task stops at 120.
     */
    private static final int LINGERING_MIASMA_DURATION_TICKS = 120;
    private static final int LINGERING_MIASMA_TICK_INTERVAL = 20;

    /**
     * Maximum parabolic arc apex height for miasma vial flight. Higher = bigger lob
     * with more hang time; lower = flatter, faster-looking toss. Distance still drives
     * total flight time.
     */
    private static final double ARC_PEAK_HEIGHT = 4.0;

    /** Horizontal flight speed of the miasma vial (blocks per tick). */
    private static final double ARC_HORIZONTAL_SPEED = 0.8;

    /**
     * Metadata key set to true on each miasma vial snowball, owned by the plugin passed to the
     * constructor.
     */
    private static final String MIASMA_TAG = "witchMiasmaVial";

    /**
     * The plugin is the owner for every scheduled task and metadata value this class creates.
     */
    public WitchSkillManager(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    // --- MAIN SCAN HOOK ---
    public void onScan(LivingEntity entity, long now) {
        if (!(entity instanceof Witch boss)) return;
        // Only world-boss-tier witches that are not variants get the scripted rotation. The potion
        // handlers below check tier only.
        if (!MonsterStatCalculator.isWorldBossTier(boss)) return;
        if (MonsterStatCalculator.isVariant(boss)) return;
        tickBoss(boss, now);
    }

    private void tickBoss(Witch boss, long now) {
        UUID id = boss.getUniqueId();
        // Returning here also skips cooldown seeding, so a boss busy in another manager's skill
        // gets no entries until it is free.
        if (busy.contains(id) || WorldBossSkillLock.isBusy(id)) return;

        // Requires a living, non-dead target in the same world. Bukkit's distance calls throw on
        // locations from different worlds.
        if (!(boss.getTarget() instanceof LivingEntity target) || target.isDead()) return;
        if (!target.getWorld().equals(boss.getWorld())) return;

        // putIfAbsent seeds only on first sight, with a last-use time at a random point within one
        // cooldown in the past. For example, a roll of 0.25 gives now-15000 for the hex, which
        // becomes ready 45 s later. This staggers bosses that appear together.
        balefulHexLastUsed.putIfAbsent(id, now - (long)(Math.random() * BALEFUL_HEX_COOLDOWN_MS));
        restorativeDraughtLastUsed.putIfAbsent(id, now - (long)(Math.random() * RESTORATIVE_DRAUGHT_COOLDOWN_MS));
        lingeringMiasmaLastUsed.putIfAbsent(id, now - (long)(Math.random() * LINGERING_MIASMA_COOLDOWN_MS));
        noxiousBacklashLastUsed.putIfAbsent(id, now - (long)(Math.random() * NOXIOUS_BACKLASH_COOLDOWN_MS));
        bubblingVigorLastUsed.putIfAbsent(id, now - (long)(Math.random() * BUBBLING_VIGOR_COOLDOWN_MS));
        potionShowerLastUsed.putIfAbsent(id, now - (long)(Math.random() * POTION_SHOWER_COOLDOWN_MS));

        // Defensive burst first.
        if (now - noxiousBacklashLastUsed.get(id) >= NOXIOUS_BACKLASH_COOLDOWN_MS) {
            // requireNonNull throws a NullPointerException if the witch has no max-health
            // attribute.
            double maxHealth = Objects.requireNonNull(boss.getAttribute(Attribute.MAX_HEALTH)).getValue();
            // Example: max 400 needs health under 200 plus a threat within 4 blocks. If either
            // check fails, nothing is stamped, and backlash is checked again on the next scan.
            if (boss.getHealth() < maxHealth * NOXIOUS_BACKLASH_HP_THRESHOLD
                    && hasMeleeThreat(boss)) {
                noxiousBacklashLastUsed.put(id, now);
                triggerNoxiousBacklash(boss);
                return;
            }
        }

        // CC hex — 100 block scan, filtered to valid line-of-sight targets
        if (now - balefulHexLastUsed.get(id) >= BALEFUL_HEX_COOLDOWN_MS) {
            List<LivingEntity> hexTargets = findBalefulHexTargets(boss);
            if (!hexTargets.isEmpty()) {
                balefulHexLastUsed.put(id, now);
                startBalefulHex(boss, hexTargets);
                return;
            }
        }

        // Self-heal.
        if (now - restorativeDraughtLastUsed.get(id) >= RESTORATIVE_DRAUGHT_COOLDOWN_MS) {
            double maxHealth = Objects.requireNonNull(boss.getAttribute(Attribute.MAX_HEALTH)).getValue();
            if (boss.getHealth() < maxHealth * RESTORATIVE_HP_THRESHOLD) {
                restorativeDraughtLastUsed.put(id, now);
                startRestorativeDraught(boss);
                return;
            }
        }

        // Patient miasma.
        if (now - lingeringMiasmaLastUsed.get(id) >= LINGERING_MIASMA_COOLDOWN_MS) {
            lingeringMiasmaLastUsed.put(id, now);
            startLingeringMiasma(boss, target);
            return;
        }

        // Wide-area pressure, fire when ready
        if (now - potionShowerLastUsed.get(id) >= POTION_SHOWER_COOLDOWN_MS) {
            // Stamped before the 10-tick windup, so the cooldown counts from the cast, not from
            // the first wave.
            potionShowerLastUsed.put(id, now);
            startPotionShower(boss);
            return;
        }

        // Buff.
        if (now - bubblingVigorLastUsed.get(id) >= BUBBLING_VIGOR_COOLDOWN_MS) {
            bubblingVigorLastUsed.put(id, now);
            startBubblingVigor(boss);
        }
    }

    // =========================================================================
    // BALEFUL HEX — target scan (100 blocks, LOS-checked)
    // =========================================================================

    /**
     * Scans up to 100 blocks for eligible hex targets (players, deviants and tracked threats).
     * Skips downed players and targets the witch cannot see.
     */
    private List<LivingEntity> findBalefulHexTargets(Witch boss) {
        // Passes the wall clock rather than the now given to onScan.
        List<LivingEntity> nearby = BossSkillTargetUtils.nearbyPlayersDeviantsAndTrackedThreat(
                boss.getWorld(), boss.getLocation(), BALEFUL_HEX_RADIUS, boss, System.currentTimeMillis());

        List<LivingEntity> valid = new ArrayList<>();
        for (LivingEntity le : nearby) {
            // Only Player entries can be downed here. Other living entities pass this check and
            // need only line of sight.
            if (le instanceof Player p && DamageListener.isDowned(p.getUniqueId())) continue;
            if (!boss.hasLineOfSight(le)) continue;
            valid.add(le);
        }
        return valid;
    }

    /**
     * True when a non-downed melee-range target exists (players and deviants).
     */
    private boolean hasMeleeThreat(Witch boss) {
        // Returns true on the first non-downed entity within trigger range, so list order does not
        // matter.
        for (LivingEntity le : BossSkillTargetUtils.nearbyPlayersDeviantsAndThreats(
                boss.getWorld(), boss.getLocation(), NOXIOUS_BACKLASH_TRIGGER_RANGE, boss)) {
            if (le instanceof Player p && DamageListener.isDowned(p.getUniqueId())) continue;
            return true;
        }
        return false;
    }

    // =========================================================================
    // BALEFUL HEX — apply AI lock + particle ring marker to a single hex target
    // All nearby valid targets are hexed simultaneously.
    // =========================================================================

    private boolean isHexTargetActive(LivingEntity target) {
        // A player must also be online. For others, isValid and not dead is enough.
        if (target instanceof Player p) {
            return p.isOnline() && p.isValid() && !p.isDead();
        }
        return target.isValid() && !target.isDead();
    }

    private void acquireHexGraspLock(Witch boss) {
        UUID id = boss.getUniqueId();
        // merge returns the new count. Only the 0-to-1 step stores the current AI flag and turns
        // AI off, so overlapping grasps on several targets disable it once.
        if (hexGraspLocks.merge(id, 1, Integer::sum) == 1) {
            hexPrevAI.put(id, boss.hasAI());
            boss.setAI(false);
        }
    }

    private void releaseHexGraspLock(Witch boss) {
        UUID id = boss.getUniqueId();
        // Only the release that brings the count to zero or below removes the lock entry and
        // writes back the stored flag. Earlier releases leave AI off.
        if (hexGraspLocks.merge(id, -1, Integer::sum) <= 0) {
            hexGraspLocks.remove(id);
            Boolean prevAI = hexPrevAI.remove(id);
            // If the boss is gone the stored flag is still restored and dropped so the map does
            // not keep a stale entry.
            if (prevAI != null) boss.setAI(prevAI);
        }
    }

    private void completeHexTarget(Witch boss) {
        UUID id = boss.getUniqueId();
        // Each target chain must call this exactly once when it ends, whether it fizzles, is
        // released or is aborted. For example, with 3 targets the third call clears busy and the
        // global lock.
        int remaining = hexActiveCount.merge(id, -1, Integer::sum);
        if (remaining <= 0) {
            hexActiveCount.remove(id);
            busy.remove(id);
            WorldBossSkillLock.clearBusy(id);
        }
    }

    /**
     * Callers pass a non-empty list. The count is set before any mark task runs, and those tasks
     * start a tick later, so no completion can see a missing count.
     */
    private void startBalefulHex(Witch boss, List<LivingEntity> targets) {
        UUID id = boss.getUniqueId();
        // Busy is held for the whole hex, until every target's chain has called completeHexTarget.
        busy.add(id);
        WorldBossSkillLock.markBusy(id);
        hexActiveCount.put(id, targets.size());

        broadcastWarning(boss, "§5" + safeName(boss) + " §7weaves a §dBaleful Hex§7 over everyone nearby!");
        boss.getWorld().playSound(boss.getLocation(), Sound.ENTITY_WITCH_AMBIENT, 1.4f, 0.7f);

        for (LivingEntity target : targets) {
            BossSkillTargetUtils.sendFeedback(target,
                    "§d§lYou are hexed! Break line of sight or it will seize you!");
            markHexTarget(boss, target);
        }
    }

    private void markHexTarget(Witch boss, LivingEntity target) {
        World world = boss.getWorld();

        // Fires every tick from the next tick. Every exit path either calls completeHexTarget
        // itself or hands the target to hexGraspTarget, which then owns that single completion.
        new BukkitRunnable() {
            int tick = 0;

            @Override
            public void run() {
                // These checks come before any distance or sight test, so cross-world or invalid
                // entities never reach the calls below.
                if (!boss.isValid() || boss.isDead() || !isHexTargetActive(target)
                        || !target.getWorld().equals(boss.getWorld())) {
                    completeHexTarget(boss);
                    cancel();
                    return;
                }
                tick++;

                drawRing(world, target.getLocation(), 0.7, Particle.WITCH);

                // Break conditions — line of sight, range, downed
                boolean losBroken = !boss.hasLineOfSight(target);
                // 10000 is 100 squared, matching BALEFUL_HEX_RADIUS, so leaving the scan radius
                // breaks the hex.
                boolean tooFar    = boss.getLocation().distanceSquared(target.getLocation()) > 10000.0;
                boolean downed    = target instanceof Player p && DamageListener.isDowned(p.getUniqueId());
                if (losBroken || tooFar || downed) {
                    BossSkillTargetUtils.sendFeedback(target, "§a§lThe hex fizzles out.");
                    world.spawnParticle(Particle.CLOUD, target.getLocation().add(0, 1, 0), 15, 0.3, 0.3, 0.3, 0.02);
                    completeHexTarget(boss);
                    cancel();
                    return;
                }

                // The mark timer is cancelled before the handoff, so only the grasp timer keeps
                // running for this target.
                if (tick >= BALEFUL_HEX_MARK_TICKS) {
                    cancel();
                    hexGraspTarget(boss, target);
                }
            }
        }.runTaskTimer(plugin, 1L, 1L);
    }

    // =========================================================================
    // BALEFUL HEX — timed grasp (4 splash pulses, then release buffer)
    // =========================================================================

    private void hexGraspTarget(Witch boss, LivingEntity target) {
        World world = boss.getWorld();

        // Taken before the grasp timer starts, so the witch stands still from the first grasp
        // tick. Each path out of the timer releases the lock once.
        acquireHexGraspLock(boss);

        // Cloned once, so the target is pinned to where it stood when the mark completed.
        Location anchor = target.getLocation().clone();
        int totalTicks = BALEFUL_HEX_HIT_COUNT * BALEFUL_HEX_HIT_INTERVAL_TICKS + BALEFUL_HEX_RELEASE_BUFFER_TICKS;

        // 74-tick effects outlast the 54-tick grasp by 20 ticks as a margin. Release strips them
        // explicitly. Amplifier 3 is Slowness IV, and Nausea uses amplifier 1.
        target.addPotionEffect(new PotionEffect(
                PotionEffectType.SLOWNESS, totalTicks + 20, 3, true, true));
        target.addPotionEffect(new PotionEffect(
                PotionEffectType.NAUSEA, totalTicks + 20, 1, true, true));

        world.playSound(anchor, Sound.ENTITY_WITCH_HURT, 1.2f, 0.6f);
        BossSkillTargetUtils.sendFeedback(target, "§d§lThe hex seizes you!");
        world.spawnParticle(Particle.WITCH, anchor.clone().add(0, 1, 0), 30, 0.4, 0.5, 0.4, 0.03);

        new BukkitRunnable() {
            int tick = 0;
            int nextHit = 0;

            @Override
            public void run() {
                // If the boss is gone, the target's effects are stripped if it is still active.
                // The lock and completion are then both released so AI state and busy flags do not
                // stay set.
                if (!boss.isValid() || boss.isDead()) {
                    if (isHexTargetActive(target)) {
                        target.removePotionEffect(PotionEffectType.SLOWNESS);
                        target.removePotionEffect(PotionEffectType.NAUSEA);
                    }
                    releaseHexGraspLock(boss);
                    completeHexTarget(boss);
                    cancel();
                    return;
                }
                if (!isHexTargetActive(target)) {
                    releaseHexGraspLock(boss);
                    completeHexTarget(boss);
                    cancel();
                    return;
                }
                tick++;

                // Each tick the target is teleported back to the anchor but keeps its current yaw
                // and pitch, so it can look around but not move. Zeroing velocity cancels any
                // knockback it has picked up.
                Location step = anchor.clone();
                step.setYaw(target.getLocation().getYaw());
                step.setPitch(target.getLocation().getPitch());
                target.teleport(step);
                target.setVelocity(new org.bukkit.util.Vector(0, 0, 0));

                // nextHit makes each impact tick match once. For example, when nextHit is 2 the
                // pulse fires only at tick 36.
                if (nextHit < BALEFUL_HEX_HIT_COUNT) {
                    int impactTick = (nextHit + 1) * BALEFUL_HEX_HIT_INTERVAL_TICKS;
                    if (tick == impactTick) {
                        resolveHexPulse(boss, anchor.clone());
                        nextHit++;
                    }
                }

                int lastImpactTick = BALEFUL_HEX_HIT_COUNT * BALEFUL_HEX_HIT_INTERVAL_TICKS;
                if (tick >= lastImpactTick + BALEFUL_HEX_RELEASE_BUFFER_TICKS) {
                    cancel();
                    hexRelease(boss, target);
                }
            }
        }.runTaskTimer(plugin, 1L, 1L);
    }

    /**
     * Pulses land on the fixed anchor, not on the target, so anyone within 3 blocks of it is hit,
     * including the pinned target.
     */
    private void resolveHexPulse(Witch boss, Location impact) {
        World world = impact.getWorld();
        world.playSound(impact, Sound.ENTITY_WITCH_CELEBRATE, 1.1f, 0.7f);
        world.spawnParticle(Particle.WITCH, impact, 20, 0.4, 0.4, 0.4, 0.03);
        GearFxUtils.spawnSafe(
                world, Particle.DUST, impact, 20, 0.4, 0.4, 0.4, 0);
        // Damage is read from the boss's current stats at each pulse.
        double dmg = MonsterStatCalculator.getSplashDmg(boss)
                * MonsterStatCalculator.territorySkillMultiplier(boss);

        // getNearbyEntities returns a box. The distanceSquared test below trims it to a 3-block
        // sphere.
        for (Entity e : world.getNearbyEntities(impact,
                BALEFUL_HEX_SPLASH_RADIUS, BALEFUL_HEX_SPLASH_RADIUS, BALEFUL_HEX_SPLASH_RADIUS)) {
            if (e.equals(boss)) continue;
            if (e.getLocation().distanceSquared(impact) > BALEFUL_HEX_SPLASH_RADIUS * BALEFUL_HEX_SPLASH_RADIUS) continue;
            // Resetting no-damage ticks lets every pulse land despite invulnerability frames.
            // Players take sourceless damage, deviants take damage from the boss, and other mobs
            // are hit only when they target this boss and are not tagged rift mobs.
            if (e instanceof Player p) {
                p.setNoDamageTicks(0);
                p.damage(dmg);
            } else if (e instanceof LivingEntity le && DeviantEntityListener.isDeviantEntityStatic(le)) {
                le.damage(dmg, boss);
            } else if (e instanceof Mob m
                    && boss.equals(m.getTarget())
                    && !RiftDynamicMapManager.isTaggedMob(m)) {
                m.damage(dmg, boss);
            }
        }
    }

    private void hexRelease(Witch boss, LivingEntity target) {
        // Effects and feedback apply only if the target is still active. The lock release and
        // completion always run, because the grasp timer has already stopped.
        if (isHexTargetActive(target)) {
            target.removePotionEffect(PotionEffectType.SLOWNESS);
            target.removePotionEffect(PotionEffectType.NAUSEA);
            target.getWorld().playSound(target.getLocation(), Sound.ENTITY_WITCH_CELEBRATE, 1.3f, 1.1f);
            target.getWorld().spawnParticle(Particle.CLOUD,
                    target.getLocation().add(0, 1, 0), 20, 0.3, 0.4, 0.3, 0.02);
        }
        releaseHexGraspLock(boss);
        completeHexTarget(boss);
    }

    // =========================================================================
    // NOXIOUS BACKLASH
    // =========================================================================

    /**
     * Close-range burst that shoves every nearby player, deviant and threat away
     * from the witch and slows them. Fires as soon as the witch drops below half
     * health with a melee threat inside 4 blocks.
     */
    private void triggerNoxiousBacklash(Witch boss) {
        World world = boss.getWorld();
        Location center = boss.getLocation();

        broadcastWarning(boss, "§2" + safeName(boss) + " §7recoils, venting a §aNoxious Backlash§7!");
        world.playSound(center, Sound.ENTITY_WITCH_HURT, 1.3f, 1.3f);
        world.spawnParticle(Particle.WITCH, center.clone().add(0, 1, 0), 40, 0.6, 0.5, 0.6, 0.05);
        world.spawnParticle(Particle.CLOUD, center.clone().add(0, 0.5, 0), 25, 0.7, 0.3, 0.7, 0.03);
        // The ring is drawn at the push radius, 5.5 blocks, which is wider than the 4-block
        // trigger range.
        drawRing(world, center, NOXIOUS_BACKLASH_PUSH_RADIUS, Particle.WITCH);

        // Push each target outward and slow it.
        List<LivingEntity> targets = BossSkillTargetUtils.nearbyPlayersDeviantsAndThreats(
                world, center, NOXIOUS_BACKLASH_PUSH_RADIUS, boss);

        for (LivingEntity le : targets) {
            // Downed players are neither pushed nor slowed.
            if (le instanceof Player p && DamageListener.isDowned(p.getUniqueId())) continue;
            knockAwayFromWitch(le, center);
            le.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, NOXIOUS_BACKLASH_SLOW_TICKS, 1, true, true));
            BossSkillTargetUtils.sendFeedback(le, "§a§lYou're thrown back by a wave of noxious fumes!");
        }
    }

    private void knockAwayFromWitch(LivingEntity entity, Location center) {
        // Direction runs from the witch to the entity. An entity almost exactly on the witch's
        // position gets a straight upward vector instead of a zero vector that cannot be
        // normalized.
        org.bukkit.util.Vector kb = entity.getLocation().toVector().subtract(center.toVector());
        if (kb.lengthSquared() < 0.0001) {
            kb = new org.bukkit.util.Vector(0, 1, 0);
        }
        // Example: an entity 3 blocks east at the same height gets (1.3, 0, 0), then Y is raised
        // to 0.45, giving (1.3, 0.45, 0). The helper may still scale this before it is applied.
        kb.normalize().multiply(NOXIOUS_BACKLASH_PUSH_STRENGTH);
        kb.setY(Math.max(kb.getY(), NOXIOUS_BACKLASH_MIN_Y));
        entity.setVelocity(BossSkillTargetUtils.scaledKnockback(entity, kb, true));
    }

    // =========================================================================
    // RESTORATIVE DRAUGHT
    // =========================================================================

    private void startRestorativeDraught(Witch boss) {
        UUID id = boss.getUniqueId();
        // Busy covers only the 20-tick drinking windup.
        busy.add(id);
        WorldBossSkillLock.markBusy(id);
        World world = boss.getWorld();
        Location loc = boss.getLocation();

        broadcastWarning(boss, "§a" + safeName(boss) + " §7downs a §2Restorative Draught§7!");
        world.playSound(loc, Sound.ENTITY_WITCH_DRINK, 1.2f, 1.0f);
        world.spawnParticle(Particle.WITCH, loc.clone().add(0, 1.5, 0), 20, 0.3, 0.4, 0.3, 0.02);
        world.spawnParticle(Particle.HAPPY_VILLAGER, loc.clone().add(0, 1.5, 0), 10, 0.3, 0.4, 0.3, 0);

        new BukkitRunnable() {
            @Override
            public void run() {
                // Busy is cleared before the alive check, so a boss that died during the windup
                // does not leave its id locked.
                busy.remove(id);
                WorldBossSkillLock.clearBusy(id);
                if (!boss.isValid() || boss.isDead()) return;
                resolveRestorativeDraught(boss);
            }
        }.runTaskLater(plugin, 20L);
    }

    private void resolveRestorativeDraught(Witch boss) {
        double maxHealth = Objects.requireNonNull(boss.getAttribute(Attribute.MAX_HEALTH)).getValue();
        // Heals 5% of max, capped at max. For example, max 400 and health 150 give 170, and health
        // 390 gives 400.
        double healAmount = maxHealth * 0.05;
        boss.setHealth(Math.min(maxHealth, boss.getHealth() + healAmount));
        boss.getWorld().spawnParticle(Particle.HEART, boss.getLocation().add(0, 2, 0), 8, 0.3, 0.3, 0.3, 0);
        boss.getWorld().playSound(boss.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 0.7f, 1.4f);
    }

    // =========================================================================
    // LINGERING MIASMA
    // =========================================================================

    private void startLingeringMiasma(Witch boss, LivingEntity target) {
        UUID id = boss.getUniqueId();
        busy.add(id);
        WorldBossSkillLock.markBusy(id);
        World world = boss.getWorld();
        // Snapshot taken at cast time, so the vial lands where the target stood then, not where it
        // moves during the windup or flight.
        Location targetLoc = target.getLocation().clone();

        broadcastWarning(boss, "§2" + safeName(boss) + " §7hurls a bubbling vial of §aLingering Miasma§7!");
        world.playSound(boss.getLocation(), Sound.ENTITY_WITCH_THROW, 1.2f, 0.8f);

        new BukkitRunnable() {
            @Override
            public void run() {
                // Busy ends when the vial launches. Flight and the lingering cloud run on their
                // own timers while the boss is free to cast again.
                busy.remove(id);
                WorldBossSkillLock.clearBusy(id);
                if (!boss.isValid() || boss.isDead()) return;
                launchMiasma(boss, targetLoc);
            }
        }.runTaskLater(plugin, 4L);
    }

    /**
     * Launches the vial on a scripted arc: constant horizontal velocity composed
     * with a parabolic y-offset.
     *
     * Path: start at the witch's eye, apex halfway between the start and target
     * horizontally, landing on the captured target location. Flight time scales
     * with horizontal distance at a fixed horizontal speed.
     *
     * If the next position is blocked, the miasma detonates at the vial's spawn
     * point instead; otherwise it detonates where the vial lands.
     */
    private void launchMiasma(Witch witch, Location targetLoc) {
        World world = witch.getWorld();

        Location start = witch.getEyeLocation();
        Location target = targetLoc.clone();

        double dx = target.getX() - start.getX();
        // Measured from the witch's eye to the target's captured location, so a level target
        // usually gives a negative dy and the path ends below the start.
        double dy = target.getY() - start.getY();
        double dz = target.getZ() - start.getZ();
        double horizontalDistance = Math.sqrt(dx * dx + dz * dz);

        // Spawn slightly ahead of the witch so the projectile never hides inside the boss.
        org.bukkit.util.Vector horizontalDir = new org.bukkit.util.Vector(dx, 0, dz);
        // When the target is straight above or below, the zero vector is left unnormalized, and
        // the vial spawns at the eye.
        if (horizontalDir.lengthSquared() > 0.0001) horizontalDir.normalize();
        Location spawnLoc = start.clone().add(horizontalDir.clone().multiply(1.2));

        // Arc apex grows with distance up to ARC_PEAK_HEIGHT. Close lobs peak lower,
        // longer throws peak at the cap.
        double peakHeight = Math.min(ARC_PEAK_HEIGHT, 1.5 + horizontalDistance * 0.15);

        // Fixed horizontal speed → flight time scales with distance (at least 14 ticks).
        int totalTicks = Math.max(14, (int) Math.round(horizontalDistance / ARC_HORIZONTAL_SPEED));

        // The spawn consumer sets shooter, gravity, velocity and metadata before the snowball
        // enters the world, so it never moves on its own physics.
        Snowball vial = world.spawn(spawnLoc, Snowball.class, sb -> {
            sb.setShooter(witch);
            sb.setGravity(false); // we drive the arc manually
            sb.setVelocity(new org.bukkit.util.Vector(0, 0, 0));
            sb.setMetadata(MIASMA_TAG, new FixedMetadataValue(plugin, true));
        });

        new BukkitRunnable() {
            int tick = 0;

            @Override
            public void run() {
                // If the snowball was removed by anything else, the chain ends without detonating.
                if (!vial.isValid()) { cancel(); return; }
                tick++;

                // Parabolic arc t ∈ [0, 1]:  y(t) = y0 + dy·t + peakHeight·4·t·(1−t)
                double t = Math.min(1.0, (double) tick / totalTicks);
                double x = start.getX() + dx * t;
                double z = start.getZ() + dz * t;
                double arc = 4.0 * peakHeight * t * (1.0 - t);
                double y = start.getY() + dy * t + arc;

                Location next = new Location(world, x, y, z);

                // Detonate back at the spawn point on the first blocked step.
                if (!next.getBlock().isPassable()) {
                    detonateMiasma(witch, spawnLoc.clone());
                    vial.remove();
                    cancel();
                    return;
                }

                world.spawnParticle(Particle.WITCH, next, 2, 0.08, 0.08, 0.08, 0);
                vial.teleport(next);

                // At t = 1 the position equals the captured target exactly, so the cloud forms
                // there.
                if (t >= 1.0) {
                    detonateMiasma(witch, next);
                    vial.remove();
                    cancel();
                }
            }
        }.runTaskTimer(plugin, 1L, 1L);
    }

    private void detonateMiasma(Witch witch, Location impact) {
        World world = impact.getWorld();
        world.playSound(impact, Sound.BLOCK_BREWING_STAND_BREW, 1.3f, 0.8f);
        world.spawnParticle(Particle.WITCH, impact, 30, 0.5, 0.2, 0.5, 0.03);

        // Ends after the duration, or sooner once the witch is no longer valid. Each pulse reads
        // damage and the entities in range afresh around the fixed impact point.
        new BukkitRunnable() {
            int elapsed = 0;

            @Override
            public void run() {
                if (elapsed >= LINGERING_MIASMA_DURATION_TICKS || !witch.isValid()) { cancel(); return; }
                world.spawnParticle(Particle.WITCH, impact.clone().add(0, 0.3, 0),
                        6, 0.6, 0.2, 0.6, 0.02);
                // Elapsed moves in steps of 20, so the ambient sound plays at 0, 40 and 80.
                if (elapsed % 40 == 0)
                    world.playSound(impact, Sound.ENTITY_WITCH_AMBIENT, 0.6f, 0.9f);
                double dmg = MonsterStatCalculator.getSplashDmg(witch)
                        * MonsterStatCalculator.territorySkillMultiplier(witch);
                for (Entity e : world.getNearbyEntities(impact,
                        LINGERING_MIASMA_RADIUS, LINGERING_MIASMA_RADIUS, LINGERING_MIASMA_RADIUS)) {
                    if (e.equals(witch)) continue;
                    if (e.getLocation().distanceSquared(impact) > LINGERING_MIASMA_RADIUS * LINGERING_MIASMA_RADIUS) continue;
                    if (e instanceof Player p) {
                        p.setNoDamageTicks(0);
                        p.damage(dmg);
                        p.addPotionEffect(new PotionEffect(PotionEffectType.POISON, 40, 0, true, true));
                    } else if (e instanceof LivingEntity le && DeviantEntityListener.isDeviantEntityStatic(le)) {
                        le.damage(dmg, witch);
                    } else if (e instanceof Mob m
                            && witch.equals(m.getTarget())
                            && !RiftDynamicMapManager.isTaggedMob(m)) {
                        m.damage(dmg, witch);
                    }
                }
                elapsed += LINGERING_MIASMA_TICK_INTERVAL;
            }
        }.runTaskTimer(plugin, 0L, LINGERING_MIASMA_TICK_INTERVAL);
    }

    // =========================================================================
    // POTION SHOWER
    // Three waves of small splashes scattered within 1.5 blocks of the witch,
    // each wave 0.5s after the last.
    // =========================================================================

    private void startPotionShower(Witch boss) {
        UUID id = boss.getUniqueId();
        // As with the draught, busy covers only the 10-tick windup. The waves run after it has
        // been cleared.
        busy.add(id);
        WorldBossSkillLock.markBusy(id);
        World world = boss.getWorld();

        broadcastWarning(boss, "§2" + safeName(boss) + " §7unleashes a §aPotion Shower§7!");
        world.playSound(boss.getLocation(), Sound.ENTITY_WITCH_THROW, 1.3f, 1.0f);

        new BukkitRunnable() {
            @Override
            public void run() {
                busy.remove(id);
                WorldBossSkillLock.clearBusy(id);
                if (!boss.isValid() || boss.isDead()) return;
                runPotionShowerWaves(boss);
            }
        }.runTaskLater(plugin, 10L);
    }

    private void runPotionShowerWaves(Witch boss) {
        new BukkitRunnable() {
            int wave = 0;

            @Override
            public void run() {
                // The first wave fires at delay 0, then every 10 ticks, giving waves at 0, 10 and
                // 20. The fourth run sees wave == 3 and cancels.
                if (!boss.isValid() || boss.isDead() || wave >= POTION_SHOWER_WAVE_COUNT) {
                    cancel(); return;
                }
                spawnPotionShowerWave(boss);
                wave++;
            }
        }.runTaskTimer(plugin, 0L, POTION_SHOWER_WAVE_INTERVAL_TICKS);
    }

    private void spawnPotionShowerWave(Witch boss) {
        World world = boss.getWorld();
        // The center is read at each wave, so later waves follow a witch that has moved.
        Location center = boss.getLocation();
        world.playSound(center, Sound.ENTITY_WITCH_THROW, 1.1f, 1.2f);

        for (int i = 0; i < POTION_SHOWER_POTIONS_PER_WAVE; i++) {
            double angle = Math.random() * 2 * Math.PI;
            // The distance is uniform in [0, 1.5), so impacts cluster more densely near the witch
            // than a uniform spread over the disc would.
            double dist = Math.random() * POTION_SHOWER_SPAWN_RADIUS;
            Location impact = center.clone().add(
                    Math.cos(angle) * dist, 0, Math.sin(angle) * dist);
            // Because each impact resets players' no-damage ticks, one player caught by several of
            // a wave's five impacts takes damage from each of them.
            resolvePotionShowerImpact(boss, impact);
        }
    }

    private void resolvePotionShowerImpact(Witch boss, Location impact) {
        World world = impact.getWorld();
        world.spawnParticle(Particle.WITCH, impact.clone().add(0, 0.3, 0), 12, 0.3, 0.2, 0.3, 0.02);
        world.spawnParticle(Particle.CLOUD, impact.clone().add(0, 0.2, 0), 6, 0.25, 0.1, 0.25, 0.01);
        double dmg = MonsterStatCalculator.getSplashDmg(boss)
                * MonsterStatCalculator.territorySkillMultiplier(boss);
        for (Entity e : world.getNearbyEntities(impact,
                POTION_SHOWER_SPLASH_RADIUS, POTION_SHOWER_SPLASH_RADIUS, POTION_SHOWER_SPLASH_RADIUS)) {
            if (e.equals(boss)) continue;
            if (e.getLocation().distanceSquared(impact) > POTION_SHOWER_SPLASH_RADIUS * POTION_SHOWER_SPLASH_RADIUS) continue;
            if (e instanceof Player p) {
                p.setNoDamageTicks(0);
                p.damage(dmg);
                p.addPotionEffect(new PotionEffect(PotionEffectType.POISON, 40, 0, true, true));
            } else if (e instanceof LivingEntity le && DeviantEntityListener.isDeviantEntityStatic(le)) {
                le.damage(dmg, boss);
            } else if (e instanceof Mob m
                    && boss.equals(m.getTarget())
                    && !RiftDynamicMapManager.isTaggedMob(m)) {
                m.damage(dmg, boss);
            }
        }
    }

    // =========================================================================
    // BUBBLING VIGOR
    // =========================================================================

    private void startBubblingVigor(Witch boss) {
        World world = boss.getWorld();
        boss.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, BUBBLING_VIGOR_DURATION_TICKS, 1, true, true));
        boss.addPotionEffect(new PotionEffect(PotionEffectType.LEVITATION, BUBBLING_VIGOR_DURATION_TICKS, 0, true, true));
        world.playSound(boss.getLocation(), Sound.ENTITY_WITCH_CELEBRATE, 1.4f, 1.6f);
        world.spawnParticle(Particle.WITCH, boss.getLocation().add(0, 0.5, 0), 15, 0.3, 0.2, 0.3, 0.02);
        GearFxUtils.lingerOnEntity(
                plugin, boss, Particle.CLOUD, 3, 0.3, 0.1, 0.3, 4L, BUBBLING_VIGOR_DURATION_TICKS);
    }

    // =========================================================================
    // LISTENERS
    // =========================================================================

    /**
     * Throw-damage handling for boss witches only. Vanilla potion effects on the
     * affected entities are suppressed (the witch itself is skipped) and replaced
     * by routed splash damage, throttled to once every
     * {@link #POTION_THROW_MIN_INTERVAL_MS} per witch.
     */
    @EventHandler
    public void onWitchPotionSplash(PotionSplashEvent event) {
        // Applies to world-boss-tier witches including variants, unlike onScan. Potions from other
        // shooters pass through untouched.
        ThrownPotion potion = event.getPotion();
        if (!(potion.getShooter() instanceof Witch witch)) return;
        if (!MonsterStatCalculator.isWorldBossTier(witch)) return;

        UUID bossId = witch.getUniqueId();
        long now = System.currentTimeMillis();
        Long lastDamage = potionThrowLastDamage.get(bossId);
        // Example: damage routed at 0 ms, so a splash at 3000 ms is throttled and one at 5000 ms
        // routes again.
        boolean throttled = lastDamage != null && (now - lastDamage) < POTION_THROW_MIN_INTERVAL_MS;

        double dmg = MonsterStatCalculator.getSplashDmg(witch)
                * MonsterStatCalculator.territorySkillMultiplier(witch);
        for (LivingEntity affected : event.getAffectedEntities()) {
            if (affected.equals(witch)) continue;

            // Intensity is zeroed for every affected entity except the witch, even when throttled.
            // Vanilla potion effects therefore never land on them, while the witch keeps any
            // effect on itself.
            event.setIntensity(affected, 0.0);

            if (throttled) continue;

            // These are the same three routing branches as the scripted skills, except that
            // deviants are matched on LivingEntity directly.
            if (affected instanceof Player p) {
                p.setNoDamageTicks(0);
                p.damage(dmg);
            } else if (DeviantEntityListener.isDeviantEntityStatic(affected)) {
                affected.damage(dmg, witch);
            } else if (affected instanceof Mob m
                    && witch.equals(m.getTarget())
                    && !RiftDynamicMapManager.isTaggedMob(m)) {
                m.damage(dmg, witch);
            }
        }

        // Stamped only when damage was routed, so throttled splashes do not push the window
        // forward.
        if (!throttled) potionThrowLastDamage.put(bossId, now);
    }

    @EventHandler
    public void onWitchPoisonImmune(EntityPotionEffectEvent event) {
        // A null new effect means an effect is being removed or cleared, which is left alone.
        if (event.getNewEffect() == null) return;
        if (event.getNewEffect().getType() != PotionEffectType.POISON) return;
        if (!(event.getEntity() instanceof Witch witch)) return;

        if (!MonsterStatCalculator.isWorldBossTier(witch)) return;
        // Applies to every world-boss-tier witch, including variants, whatever the poison's
        // source.
        event.setCancelled(true);
    }

    @EventHandler
    public void onWitchDeathCleanup(EntityDeathEvent event) {
        if (!(event.getEntity() instanceof Witch witch)) return;
        if (!MonsterStatCalculator.isWorldBossTier(witch)) return;
        // Only cooldown and throttle entries are dropped here. Busy and hex-count maps are cleared
        // by the running tasks, which notice an invalid or dead boss on their next run.
        UUID id = witch.getUniqueId();
        balefulHexLastUsed.remove(id);
        restorativeDraughtLastUsed.remove(id);
        lingeringMiasmaLastUsed.remove(id);
        noxiousBacklashLastUsed.remove(id);
        bubblingVigorLastUsed.remove(id);
        potionShowerLastUsed.remove(id);
        potionThrowLastDamage.remove(id);
    }

    // =========================================================================
    // HELPERS
    // =========================================================================

    private void drawRing(World world, Location center, double radius, Particle particle) {
        if (radius <= 0) return;
        // Point count scales with the radius, with a floor of 12. For example, the 0.7 hex ring
        // uses 12 points and the 5.5 backlash ring uses 55.
        int points = Math.max(12, (int) (radius * 10));
        for (int i = 0; i < points; i++) {
            double angle = (2 * Math.PI / points) * i;
            double x = center.getX() + radius * Math.cos(angle);
            double z = center.getZ() + radius * Math.sin(angle);
            // Lifted 0.15 above the center's height so the ring sits just above the ground.
            Location point = new Location(world, x, center.getY() + 0.15, z);
            GearFxUtils.spawnSafe(world, particle, point, 0, 0, 0, 0, 0);
        }
    }

    /** Action bar to all players within {@link #WARNING_RADIUS} horizontal blocks of the boss. */
    private void broadcastWarning(LivingEntity boss, String message) {
        Location origin = boss.getLocation().clone();
        // Y is zeroed on both locations, so the test is horizontal only: within 40 blocks, or a
        // squared distance of 1600, at any height.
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
        // Returns the raw custom name, including any color codes, or the plain fallback when no
        // custom name is set.
        return boss.getCustomName() != null ? boss.getCustomName() : "Witch";
    }
}
