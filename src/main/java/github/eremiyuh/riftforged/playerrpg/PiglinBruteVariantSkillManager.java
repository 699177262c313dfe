/*
 * Runs five timed combat skills for piglin brutes that are both world-boss tier and variants, and
 * adds area knockback to their melee hits. Some outside scan calls onScan with a millisecond
 * timestamp. tickBoss then starts at most one skill per call, in a fixed priority order, based on
 * per-boss last-used maps. While a channeled skill runs, it holds the local busy set and
 * WorldBossSkillLock until its BukkitRunnable finishes or aborts. Damage is the boss's melee
 * damage times the territory multiplier, and it lands on players, deviant entities, and untagged
 * mobs that target the boss. The death listener drops the cooldown entries.
 */
package github.eremiyuh.riftforged.playerrpg;

import github.eremiyuh.riftforged.deviant.DeviantEntityListener;
import github.eremiyuh.riftforged.rifttest.RiftDynamicMapManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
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
 * Keeps all state in instance maps keyed by boss UUID, so one instance must be both registered as
 * a listener and used as the onScan target for the timers and cleanup to line up.
 */
public class PiglinBruteVariantSkillManager implements Listener {

    private final JavaPlugin plugin;

    /**
     * Last-use times in milliseconds for each boss, compared against the now passed to onScan.
     * Entries are created lazily in tickBoss and removed only by onVariantDeathCleanup.
     */
    private final Map<UUID, Long> executionersOathLastUsed = new HashMap<>();
    private final Map<UUID, Long> chainShacklesLastUsed = new HashMap<>();
    private final Map<UUID, Long> warstompEruptionLastUsed = new HashMap<>();
    private final Map<UUID, Long> piercingJavelinLastUsed = new HashMap<>();
    private final Map<UUID, Long> berserkersResolveLastUsed = new HashMap<>();

    // Tracks which variant piglin brutes are currently mid-animation so we don't double-fire.
    private final Set<UUID> busy = new HashSet<>();

    /**
     * Cooldowns are in milliseconds, so the now given to onScan must come from a millisecond
     * clock. For example, 42_000 means a Warstomp can start at most once every 42 seconds.
     */
    private static final long EXECUTIONERS_OATH_COOLDOWN_MS = 100_000;
    private static final long CHAIN_SHACKLES_COOLDOWN_MS = 75_000;
    private static final long WARSTOMP_ERUPTION_COOLDOWN_MS = 42_000;
    private static final long PIERCING_JAVELIN_COOLDOWN_MS = 16_000;
    private static final long BERSERKERS_RESOLVE_COOLDOWN_MS = 10_000;

    /**
     * Horizontal radius for action-bar warnings; broadcastWarning compares it squared after
     * zeroing both Y values.
     */
    private static final double WARNING_RADIUS = 40.0;
    private static final double MARK_RADIUS = 30.0;
    private static final double WARSTOMP_RADIUS = 5.0;
    private static final double JAVELIN_RANGE = 20.0;
    /**
     * Half-size of the box queried around each javelin step, so the lane is 2.6 blocks wide on
     * each axis.
     */
    private static final double JAVELIN_WIDTH = 1.3;
    private static final double JAVELIN_LAUNCH_HEIGHT = 1.1;
    private static final double SHACKLE_RANGE = 40.0;
    private static final double SHACKLE_CLUSTER_RADIUS = 2.5;
    private static final double SHACKLE_BURST_RADIUS = 4.0;
    private static final double MELEE_KNOCKBACK_RADIUS = 5.0;
    private static final double MELEE_KNOCKBACK_STRENGTH = 1.5;

    public PiglinBruteVariantSkillManager(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    // ----------------------------------------------------------------
    //  Periodic Scanner
    // ----------------------------------------------------------------

    public void onScan(LivingEntity entity, long now) {
        // Anything that is not a piglin brute, is below world-boss tier, or is not a variant is
        // ignored without touching any state.
        if (!(entity instanceof PiglinBrute boss)) return;
        if (!MonsterStatCalculator.isWorldBossTier(boss)) return;
        if (!MonsterStatCalculator.isVariant(boss)) return;

        tickBoss(boss, now);
    }

    private void tickBoss(PiglinBrute boss, long now) {
        UUID id = boss.getUniqueId();
        // Skips the boss while one of its own skills is running, and also while WorldBossSkillLock
        // reports it busy.
        if (busy.contains(id)) return;
        if (WorldBossSkillLock.isBusy(id)) return;

        // Without a live target in the boss's world, no cooldown is seeded or checked, so timers
        // only begin once the boss is engaged.
        LivingEntity target = boss.getTarget() instanceof LivingEntity le ? le : null;
        if (target == null || target.isDead()) return;
        if (!target.getWorld().equals(boss.getWorld())) return;

        // Initialize cooldowns at a random point of their cycle so skills don't all fire at once
        executionersOathLastUsed.putIfAbsent(id, now - (long) (Math.random() * EXECUTIONERS_OATH_COOLDOWN_MS));
        chainShacklesLastUsed.putIfAbsent(id, now - (long) (Math.random() * CHAIN_SHACKLES_COOLDOWN_MS));
        warstompEruptionLastUsed.putIfAbsent(id, now - (long) (Math.random() * WARSTOMP_ERUPTION_COOLDOWN_MS));
        // Example: if Math.random gives 0.25 for the javelin, lastUsed becomes now − 4000, so the
        // first javelin comes 12 seconds later rather than 16.
        piercingJavelinLastUsed.putIfAbsent(id, now - (long) (Math.random() * PIERCING_JAVELIN_COOLDOWN_MS));
        berserkersResolveLastUsed.putIfAbsent(id, now - (long) (Math.random() * BERSERKERS_RESOLVE_COOLDOWN_MS));

        // --- Executioner's Oath ---
        // marks the player or deviant with the lowest HP within range
        if (now - executionersOathLastUsed.get(id) >= EXECUTIONERS_OATH_COOLDOWN_MS) {
            LivingEntity mark = findLowestHpTarget(boss);
            if (mark != null) {
                executionersOathLastUsed.put(id, now);
                startExecutionersOath(boss, mark);
                return;
            }
        }

        // --- Chain Shackles ---
        // pulls up to three nearby targets into a cluster then burst damage
        if (now - chainShacklesLastUsed.get(id) >= CHAIN_SHACKLES_COOLDOWN_MS) {
            // Candidates within 40 blocks of the boss; if the list is empty, the skill is skipped
            // and the lower-priority skills get a chance.
            List<LivingEntity> targets = BossSkillTargetUtils.nearbyPlayersAndDeviants(boss.getWorld(), boss.getLocation(), SHACKLE_RANGE);
            if (!targets.isEmpty()) {
                chainShacklesLastUsed.put(id, now);
                startChainShackles(boss, targets);
                return;
            }
        }

        // --- Warstomp Eruption ---
        if (now - warstompEruptionLastUsed.get(id) >= WARSTOMP_ERUPTION_COOLDOWN_MS) {
            // Needs no range check beyond the earlier target test, so it fires whenever its
            // cooldown is up and the two skills above are not ready or found nothing.
            warstompEruptionLastUsed.put(id, now);
            startWarstompEruption(boss);
            return;
        }

        // --- Piercing Javelin ---
        if (now - piercingJavelinLastUsed.get(id) >= PIERCING_JAVELIN_COOLDOWN_MS) {
            piercingJavelinLastUsed.put(id, now);
            startPiercingJavelin(boss);
            return;
        }

        // --- Berserker's Resolve ---
        if (now - berserkersResolveLastUsed.get(id) >= BERSERKERS_RESOLVE_COOLDOWN_MS) {
            // The stamp happens even when startBerserkersResolve returns early at high health, so
            // the 10-second cooldown restarts either way.
            berserkersResolveLastUsed.put(id, now);
            startBerserkersResolve(boss);
        }
    }

    // ----------------------------------------------------------------
    //  Ability 1: Executioner's Oath
    //  Mark lowest-HP target and channel for 4s. When the channel ends
    //  deal a heavy hit. Piglin Brute gets Strength II for 10s.
    // ----------------------------------------------------------------

    private LivingEntity findLowestHpTarget(PiglinBrute boss) {
        // Downed players are skipped, and ties keep the first entity found because of the strict
        // comparison. An empty list returns null, which leaves the Oath unstamped.
        List<LivingEntity> nearby = BossSkillTargetUtils.nearbyPlayersAndDeviants(boss.getWorld(), boss.getLocation(), MARK_RADIUS);
        LivingEntity lowest = null;
        double lowestHp = Double.MAX_VALUE;
        for (LivingEntity le : nearby) {
            if (le instanceof Player p && DamageListener.isDowned(p.getUniqueId())) continue;
            if (le.getHealth() < lowestHp) {
                lowestHp = le.getHealth();
                lowest = le;
            }
        }
        return lowest;
    }

    /**
     * Holds both locks and disables the boss's AI for an 80-tick channel, which is 4 seconds at
     * the normal 20 ticks per second.
     */
    private void startExecutionersOath(PiglinBrute boss, LivingEntity mark) {
        UUID id = boss.getUniqueId();
        busy.add(id);
        WorldBossSkillLock.markBusy(id);
        // The prior AI flag is captured so finishOath restores whatever state the boss had, rather
        // than forcing AI on.
        boolean prevAI = boss.hasAI();
        boss.setAI(false);

        World world = boss.getWorld();
        broadcastWarning(boss, "§4" + safeName(boss) + " §7swears the §4Executioner's Oath§7 upon " + targetName(mark) + "!");
        world.playSound(boss.getLocation(), Sound.ENTITY_PIGLIN_BRUTE_ANGRY, 2.0f, 0.5f);
        BossSkillTargetUtils.sendFeedback(mark, "§4§lYou have been marked for execution!");

        int channelTicks = 80;
        new BukkitRunnable() {
            int tick = 0;
            @Override public void run() {
                // If the boss vanishes or dies mid-channel, the locks are released and no damage
                // or buff is applied.
                if (!boss.isValid() || boss.isDead()) {
                    finishOath(boss, prevAI);
                    cancel();
                    return;
                }
                tick++;

                // Mark particles show only while the mark is active, but the channel keeps
                // counting even if the mark logs out or dies.
                if (isTargetActive(mark)) {
                    world.spawnParticle(Particle.CRIT, mark.getLocation().add(0, 1, 0),
                            2, 0.3, 0.5, 0.3, 0.0);
                }
                world.spawnParticle(Particle.FLAME, boss.getLocation().add(0, 1, 0),
                        3, 0.3, 0.3, 0.3, 0.01);

                // Resolution runs on the same tick as the cancel, so the locks are released
                // through resolveOath rather than here.
                if (tick >= channelTicks) {
                    cancel();
                    resolveOath(boss, mark, prevAI);
                }
            }
        }.runTaskTimer(plugin, 1L, 1L);
    }

    private void resolveOath(PiglinBrute boss, LivingEntity mark, boolean prevAI) {
        World world = boss.getWorld();
        // The hit needs the mark to be active, in the same world, and within 30 blocks when the
        // channel ends. If any check fails, no damage is dealt, but Strength is still granted
        // below.
        if (isTargetActive(mark) && mark.getWorld().equals(boss.getWorld())
                && mark.getLocation().distanceSquared(boss.getLocation()) <= MARK_RADIUS * MARK_RADIUS) {

            // Example: melee damage 10 and a territory multiplier of 1.5 give 10 × 1.5 × 1.8 = 27.
            double dmg = MonsterStatCalculator.getMeleeDmg(boss)
                    * MonsterStatCalculator.territorySkillMultiplier(boss)
                    * 1.8;

            if (mark instanceof Player p) {
                // Resetting no-damage ticks lets the hit land even if the player was just damaged.
                // Players take damage with no source, while other entities get the boss as the
                // source.
                p.setNoDamageTicks(0);
                p.damage(dmg);
            } else {
                mark.damage(dmg, boss);
            }
            world.playSound(mark.getLocation(), Sound.ENTITY_GENERIC_EXPLODE, 1.5f, 0.6f);
            world.spawnParticle(Particle.SWEEP_ATTACK, mark.getLocation().add(0, 1, 0),
                    3, 0.3, 0.3, 0.3, 0.0);
        }

        // Amplifier 1 is Strength II, and 200 ticks is 10 seconds.
        boss.addPotionEffect(new PotionEffect(PotionEffectType.STRENGTH, 200, 1, true, true));
        finishOath(boss, prevAI);
    }

    private void finishOath(PiglinBrute boss, boolean prevAI) {
        // AI is restored even on an entity no longer valid; the locks are released either way.
        boss.setAI(prevAI);
        UUID id = boss.getUniqueId();
        busy.remove(id);
        WorldBossSkillLock.clearBusy(id);
    }

    // ----------------------------------------------------------------
    //  Ability 2: Chain Shackles
    //  Up to three random targets within 40 blocks of the boss are pulled
    //  into a ring around the boss's position, then take AoE burst damage
    // ----------------------------------------------------------------

    private void startChainShackles(PiglinBrute boss, List<LivingEntity> pool) {
        UUID id = boss.getUniqueId();
        busy.add(id);
        WorldBossSkillLock.markBusy(id);
        boolean prevAI = boss.hasAI();
        boss.setAI(false);

        World world = boss.getWorld();

        // The list is shuffled as a copy so the caller's list keeps its order. The subList below
        // is a view of this shuffled copy.
        List<LivingEntity> targets = new ArrayList<>(pool);
        Collections.shuffle(targets);

        // Example: five candidates give the first three after shuffling, and a single candidate
        // gives just that one.
        List<LivingEntity> selected = targets.subList(0, Math.min(3, targets.size()));

        broadcastWarning(boss, "§6" + safeName(boss) + " §7hurls hooked chains at everyone nearby!");
        world.playSound(boss.getLocation(), Sound.ENTITY_PIGLIN_BRUTE_ANGRY, 1.4f, 0.5f);

        // The pull point is fixed at cast time, so targets land around where the boss stood then.
        Location center = boss.getLocation().clone();
        for (LivingEntity le : selected) {
            BossSkillTargetUtils.sendFeedback(le, "§6§lChains catch hold of you!");
        }

        int windupTicks = 20;
        new BukkitRunnable() {
            int tick = 0;
            @Override public void run() {
                if (!boss.isValid() || boss.isDead()) {
                    // This abort path restores AI and releases the locks without any teleport or
                    // burst.
                    boss.setAI(prevAI);
                    busy.remove(id);
                    WorldBossSkillLock.clearBusy(id);
                    cancel();
                    return;
                }
                tick++;

                for (LivingEntity le : selected) {
                    if (isTargetActive(le)) {
                        world.spawnParticle(Particle.CRIT,
                                le.getLocation().add(0, 1, 0),
                                2, 0.2, 0.4, 0.2, 0.0);
                    }
                }

                if (tick >= windupTicks) {
                    cancel();
                    // AI comes back when the windup ends, but the locks stay held until the
                    // delayed burst finishes or resolveChainShackles returns early.
                    boss.setAI(prevAI);
                    resolveChainShackles(boss, selected, center);
                }
            }
        }.runTaskTimer(plugin, 1L, 1L);
    }

    private void resolveChainShackles(PiglinBrute boss, List<LivingEntity> selected, Location center) {
        World world = boss.getWorld();

        int active = 0;
        for (int i = 0; i < selected.size(); i++) {
            LivingEntity le = selected.get(i);
            if (!isTargetActive(le)) continue;
            if (!le.getWorld().equals(boss.getWorld())) continue;
            active++;

            // Spacing is based on the selected count, not the active count, so a skipped target
            // leaves a gap in the ring. Example: three selected targets go to 0°, 120° and 240°,
            // each 2.5 blocks from center.
            double angle = (2.0 * Math.PI / Math.max(1, selected.size())) * i;
            Location dest = center.clone().add(
                    SHACKLE_CLUSTER_RADIUS * Math.cos(angle),
                    0,
                    SHACKLE_CLUSTER_RADIUS * Math.sin(angle));

            // The teleported target keeps its own facing instead of the destination's default yaw
            // and pitch.
            dest.setYaw(le.getLocation().getYaw());
            dest.setPitch(le.getLocation().getPitch());
            // safeGround only clamps Y into the world's height range; it does not search for solid
            // ground.
            Location ground = safeGround(dest);
            le.teleport(ground);

            world.spawnParticle(Particle.CLOUD, ground.clone().add(0, 1, 0),
                    15, 0.3, 0.3, 0.3, 0.02);
        }

        UUID id = boss.getUniqueId();
        // If nobody was pulled, the locks are released at once and no burst is scheduled.
        if (active == 0) {
            busy.remove(id);
            WorldBossSkillLock.clearBusy(id);
            return;
        }

        // Ten ticks after the pull, the burst hits every qualifying entity within 4 blocks of
        // center, whether or not it was shackled, and then releases the locks.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            world.playSound(center, Sound.ENTITY_GENERIC_EXPLODE, 1.4f, 0.7f);
            world.spawnParticle(Particle.EXPLOSION, center, 4, 1.0, 0.3, 1.0, 0);

            double dmg = MonsterStatCalculator.getMeleeDmg(boss)
                    * MonsterStatCalculator.territorySkillMultiplier(boss);

            // The box query is trimmed to a sphere by the squared-distance check below, which
            // drops entities in the box corners.
            for (Entity e : world.getNearbyEntities(center, SHACKLE_BURST_RADIUS, SHACKLE_BURST_RADIUS, SHACKLE_BURST_RADIUS)) {
                if (e.equals(boss)) continue;
                if (e.getLocation().distanceSquared(center) > SHACKLE_BURST_RADIUS * SHACKLE_BURST_RADIUS) continue;
                if (e instanceof Player p) {
                    p.setNoDamageTicks(0);
                    p.damage(dmg);
                } else if (e instanceof LivingEntity le && DeviantEntityListener.isDeviantEntityStatic(le)) {
                    le.damage(dmg, boss);
                } else if (e instanceof Mob m && boss.equals(m.getTarget()) && !RiftDynamicMapManager.isTaggedMob(m)) {
                    m.damage(dmg, boss);
                }
            }

            busy.remove(id);
            WorldBossSkillLock.clearBusy(id);
        }, 10L);
    }

    private Location safeGround(Location loc) {
        Location clone = loc.clone();
        // Keeps Y strictly inside the world limits. For example, with min −64 and max 320, Y is
        // clamped to the range −63 to 319.
        clone.setY(Math.min(loc.getWorld().getMaxHeight() - 1,
                Math.max(loc.getWorld().getMinHeight() + 1, clone.getY())));
        return clone;
    }

    // ----------------------------------------------------------------
    //  Ability 3: Warstomp Eruption
    //  After a telegraph, damages and applies Weakness II to everyone
    //  within a 5 block radius
    // ----------------------------------------------------------------

    private void startWarstompEruption(PiglinBrute boss) {
        UUID id = boss.getUniqueId();
        busy.add(id);
        WorldBossSkillLock.markBusy(id);
        boolean prevAI = boss.hasAI();
        boss.setAI(false);

        World world = boss.getWorld();
        // The ring and the impact both use this cast-time position, even if the boss is pushed
        // during the telegraph.
        Location center = boss.getLocation();

        broadcastWarning(boss, "§6" + safeName(boss) + " §7rears up for a §cWarstomp Eruption§7!");
        world.playSound(center, Sound.ENTITY_PIGLIN_BRUTE_ANGRY, 1.5f, 0.6f);

        int telegraphTicks = 40;
        new BukkitRunnable() {
            int tick = 0;
            @Override public void run() {
                if (!boss.isValid() || boss.isDead()) {
                    boss.setAI(prevAI);
                    busy.remove(id);
                    WorldBossSkillLock.clearBusy(id);
                    cancel();
                    return;
                }
                tick++;

                // The ring grows from 5 × 1/40 = 0.125 blocks on the first tick to the full 5
                // blocks on tick 40.
                double progress = Math.min(1.0, tick / (double) telegraphTicks);
                drawRing(world, center, WARSTOMP_RADIUS * progress);

                if (tick >= telegraphTicks) {
                    cancel();
                    // The locks are released before the impact because the impact is instant and
                    // schedules nothing further.
                    boss.setAI(prevAI);
                    busy.remove(id);
                    WorldBossSkillLock.clearBusy(id);
                    warstompImpact(boss, center);
                }
            }
        }.runTaskTimer(plugin, 1L, 1L);
    }

    private void warstompImpact(PiglinBrute boss, Location center) {
        World world = center.getWorld();
        world.playSound(center, Sound.ENTITY_GENERIC_EXPLODE, 1.2f, 0.7f);
        world.spawnParticle(Particle.EXPLOSION, center, 3, 0.8, 0.2, 0.8, 0);
        world.spawnParticle(Particle.CRIT, center, 40, 2.5, 0.3, 2.5, 0.0);

        double dmg = MonsterStatCalculator.getMeleeDmg(boss)
                * MonsterStatCalculator.territorySkillMultiplier(boss);

        for (Entity e : world.getNearbyEntities(center, WARSTOMP_RADIUS, WARSTOMP_RADIUS, WARSTOMP_RADIUS)) {
            if (e.equals(boss)) continue;
            if (e.getLocation().distanceSquared(center) > WARSTOMP_RADIUS * WARSTOMP_RADIUS) continue;
            if (e instanceof Player p) {
                p.setNoDamageTicks(0);
                p.damage(dmg);
                // Amplifier 1 for 100 ticks is Weakness II for 5 seconds.
                p.addPotionEffect(new PotionEffect(PotionEffectType.WEAKNESS, 100, 1, true, true));
            } else if (e instanceof LivingEntity le && DeviantEntityListener.isDeviantEntityStatic(le)) {
                le.damage(dmg, boss);
                le.addPotionEffect(new PotionEffect(PotionEffectType.WEAKNESS, 100, 1, true, true));
            } else if (e instanceof Mob m && boss.equals(m.getTarget()) && !RiftDynamicMapManager.isTaggedMob(m)) {
                m.damage(dmg, boss);
                m.addPotionEffect(new PotionEffect(PotionEffectType.WEAKNESS, 100, 1, true, true));
            }
        }
    }

    // ----------------------------------------------------------------
    //  Ability 4: Piercing Javelin
    //  Telegraphs a 20 block particle line, then sends a particle projectile
    //  along it. Each player, deviant or mob targeting the boss in the lane
    //  takes damage + Slowness II, once per throw.
    // ----------------------------------------------------------------

    private void startPiercingJavelin(PiglinBrute boss) {
        UUID id = boss.getUniqueId();
        busy.add(id);
        WorldBossSkillLock.markBusy(id);
        boolean prevAI = boss.hasAI();
        boss.setAI(false);

        World world = boss.getWorld();
        Location loc = boss.getLocation();

        broadcastWarning(boss, "§6" + safeName(boss) + " §7cocks back a §cPiercing Javelin§7!");
        world.playSound(loc, Sound.ENTITY_PIGLIN_BRUTE_ANGRY, 1.2f, 0.8f);

        // The throw starts 1.1 blocks above the boss's feet and aims along its eye yaw and pitch.
        Location start = loc.clone().add(0, JAVELIN_LAUNCH_HEIGHT, 0);
        start.setYaw(boss.getEyeLocation().getYaw());
        start.setPitch(boss.getEyeLocation().getPitch());

        Vector direction = start.getDirection().clone();
        // The direction is flattened so the javelin travels horizontally. A near-zero length,
        // which happens when looking straight up or down, falls back to +X so normalize has a real
        // vector.
        direction.setY(0);
        if (direction.lengthSquared() < 0.0001) direction = new Vector(1, 0, 0);
        direction.normalize();

        int telegraphTicks = 20;
        // This effectively-final copy lets the anonymous runnable capture the possibly reassigned
        // direction.
        Vector finalDirection = direction;
        new BukkitRunnable() {
            int tick = 0;
            @Override public void run() {
                if (!boss.isValid() || boss.isDead()) {
                    boss.setAI(prevAI);
                    busy.remove(id);
                    WorldBossSkillLock.clearBusy(id);
                    cancel();
                    return;
                }
                tick++;
                double progress = Math.min(1.0, tick / (double) telegraphTicks);

                // The telegraph line grows by one block per tick and reaches the full 20 blocks on
                // tick 20.
                drawLine(world, start, finalDirection, JAVELIN_RANGE * progress);

                if (tick >= telegraphTicks) {
                    cancel();
                    boss.setAI(prevAI);
                    busy.remove(id);
                    WorldBossSkillLock.clearBusy(id);
                    fireJavelin(boss, start, finalDirection);
                }
            }
        }.runTaskTimer(plugin, 1L, 1L);
    }

    private void drawLine(World world, Location start, Vector direction, double length) {
        if (length <= 0) return;
        // Points are spaced 0.5 blocks apart. Example: a length of 20 gives 40 steps and 41 points
        // including the start, stopping at the first non-passable block.
        int steps = Math.max(1, (int) (length / 0.5));
        for (int i = 0; i <= steps; i++) {
            Location point = start.clone().add(direction.clone().multiply(i * 0.5));
            if (!point.getBlock().isPassable()) break;
            world.spawnParticle(Particle.CRIT, point, 1, 0.05, 0.05, 0.05, 0.0);
        }
    }

    private void fireJavelin(PiglinBrute boss, Location start, Vector direction) {
        World world = boss.getWorld();
        world.playSound(start, Sound.ITEM_TRIDENT_THROW, 1.2f, 0.6f);

        // Step the javelin forward for a brief window and hit anything in front
        final double stepSize = 0.5;
        // maxSteps is 40. One step runs per tick, so an unobstructed throw lasts 41 ticks, about 2
        // seconds.
        final int maxSteps = (int) (JAVELIN_RANGE / stepSize);
        // An entity is recorded the first time it is near any step, whether or not it qualifies
        // for damage. This limits each entity to one hit per throw.
        Set<UUID> alreadyHit = new HashSet<>();

        new BukkitRunnable() {
            int step = 0;
            @Override public void run() {
                // The check step > maxSteps means steps 0 through 40 all run.
                if (step > maxSteps || !boss.isValid() || boss.isDead()) {
                    cancel();
                    return;
                }
                Location point = start.clone().add(direction.clone().multiply(step * stepSize));
                // A solid block stops the projectile early, matching where drawLine stopped the
                // telegraph.
                if (!point.getBlock().isPassable()) {
                    cancel();
                    return;
                }
                world.spawnParticle(Particle.CRIT, point, 3, 0.1, 0.1, 0.1, 0.01);
                for (Entity e : world.getNearbyEntities(point, JAVELIN_WIDTH, JAVELIN_WIDTH, JAVELIN_WIDTH)) {
                    if (e.getUniqueId().equals(boss.getUniqueId())) continue;
                    if (!alreadyHit.add(e.getUniqueId())) continue;
                    // Damage is recomputed for each hit from the boss's current stats.
                    double dmg = MonsterStatCalculator.getMeleeDmg(boss)
                            * MonsterStatCalculator.territorySkillMultiplier(boss);
                    if (e instanceof Player p) {
                        p.setNoDamageTicks(0);
                        p.damage(dmg);
                        // Amplifier 1 for 40 ticks is Slowness II for 2 seconds.
                        p.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 40, 1, true, true));
                        world.spawnParticle(Particle.SWEEP_ATTACK, p.getLocation(), 2, 0.2, 0.2, 0.2, 0);
                    } else if (e instanceof LivingEntity le && DeviantEntityListener.isDeviantEntityStatic(le)) {
                        le.damage(dmg, boss);
                        le.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 40, 1, true, true));
                        world.spawnParticle(Particle.SWEEP_ATTACK, le.getLocation(), 2, 0.2, 0.2, 0.2, 0);
                    } else if (e instanceof Mob m && boss.equals(m.getTarget()) && !RiftDynamicMapManager.isTaggedMob(m)) {
                        m.damage(dmg, boss);
                        m.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 40, 1, true, true));
                        world.spawnParticle(Particle.SWEEP_ATTACK, m.getLocation(), 2, 0.2, 0.2, 0.2, 0);
                    }
                }
                step++;
            }
        }.runTaskTimer(plugin, 1L, 1L);
    }

    // ----------------------------------------------------------------
    //  Ability 5: Berserker's Resolve
    //  Grants Strength and Speed that scale with the Brute's missing HP.
    // ----------------------------------------------------------------

    private void startBerserkersResolve(PiglinBrute boss) {
        // If the boss has no max-health attribute, no buff is given, but tickBoss has already
        // stamped the cooldown.
        AttributeInstance maxHealthAttr = boss.getAttribute(Attribute.MAX_HEALTH);
        if (maxHealthAttr == null) return;
        double maxHealth = maxHealthAttr.getValue();
        // Example: max 1000 and health 400 give 0.6 missing, which rounds 1.8 to amplifier 2,
        // meaning Strength III and Speed II. Below one sixth missing, the amplifier rounds to 0
        // and nothing is applied.
        double missingPct = maxHealth <= 0 ? 0 : 1.0 - (boss.getHealth() / maxHealth);
        missingPct = Math.max(0, Math.min(1.0, missingPct));

        // amplifier 0 - 3 based on missing HP
        int amplifier = (int) Math.round(missingPct * 3.0);
        if (amplifier <= 0) return;

        // 220 ticks is 11 seconds, longer than the 10-second cooldown, so a recast can refresh the
        // buff before it lapses.
        boss.addPotionEffect(new PotionEffect(PotionEffectType.STRENGTH, 220, amplifier, true, true));

        // Speed one level below Strength
        boss.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 220,
                Math.max(0, amplifier - 1), true, true));

        // The particle count grows with the amplifier; for example, amplifier 3 gives 8 + 12 = 20
        // particles.
        boss.getWorld().spawnParticle(
                Particle.CRIT, boss.getLocation().add(0, 1, 0),
                8 + amplifier * 4, 0.4, 0.5, 0.4, 0);
    }

    // ----------------------------------------------------------------
    //  Clean up on brute death
    // ----------------------------------------------------------------

    @EventHandler
    public void onVariantDeathCleanup(EntityDeathEvent event) {
        // Uses the same gate as onScan, so only bosses that could have cooldown entries are
        // cleaned up.
        if (!(event.getEntity() instanceof PiglinBrute boss)) return;
        if (!MonsterStatCalculator.isWorldBossTier(boss)) return;
        if (!MonsterStatCalculator.isVariant(boss)) return;
        UUID id = boss.getUniqueId();
        executionersOathLastUsed.remove(id);
        chainShacklesLastUsed.remove(id);
        warstompEruptionLastUsed.remove(id);
        piercingJavelinLastUsed.remove(id);
        berserkersResolveLastUsed.remove(id);
    }

    // ----------------------------------------------------------------
    //  Melee knock back when it melees someone
    // ----------------------------------------------------------------

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onMeleeHitKnockback(EntityDamageByEntityEvent event) {
        // MONITOR priority with ignoreCancelled means this runs last, only on hits that went
        // through, and it never changes the event itself.
        if (!(event.getDamager() instanceof PiglinBrute boss)) return;
        if (!MonsterStatCalculator.isWorldBossTier(boss)) return;
        if (!MonsterStatCalculator.isVariant(boss)) return;
        // The knockback area is centered on the struck victim, not on the boss.
        if (!(event.getEntity() instanceof LivingEntity)) return;

        Location center = event.getEntity().getLocation();
        for (Entity e : center.getWorld().getNearbyEntities(center,
                MELEE_KNOCKBACK_RADIUS, MELEE_KNOCKBACK_RADIUS, MELEE_KNOCKBACK_RADIUS)) {
            if (e.equals(boss)) continue;
            if (e.getLocation().distanceSquared(center) > MELEE_KNOCKBACK_RADIUS * MELEE_KNOCKBACK_RADIUS) continue;
            // The victim is pushed away from the boss, while everything else within 5 blocks is
            // pushed away from the victim.
            Location from = e.equals(event.getEntity()) ? boss.getLocation() : center;
            if (e instanceof Player p) {
                applyMeleeKnockback(p, from);
            } else if (e instanceof LivingEntity le && DeviantEntityListener.isDeviantEntityStatic(le)) {
                applyMeleeKnockback(le, from);
            } else if (e instanceof Mob m && boss.equals(m.getTarget()) && !RiftDynamicMapManager.isTaggedMob(m)) {
                applyMeleeKnockback(m, from);
            }
        }
    }

    private void applyMeleeKnockback(LivingEntity entity, Location center) {
        // The push points away from the struck entity's position, not the boss, so everything else
        // within 5 blocks of the victim is spread outward from the victim.
        Vector kb = entity.getLocation().toVector().subtract(center.toVector());
        // The push is horizontal only. An entity standing exactly on the origin gets pushed along
        // +X instead of a zero vector that normalize cannot handle.
        kb.setY(0);
        if (kb.lengthSquared() < 0.0001) kb = new Vector(1, 0, 0);
        // The magnitude is 1.5 before scaledKnockback adjusts it, with
        // MAX_TWO_BLOCK_LAUNCH_VELOCITY as the limit passed in.
        kb.normalize().multiply(MELEE_KNOCKBACK_STRENGTH);
        entity.setVelocity(BossSkillTargetUtils.scaledKnockback(entity, kb, false, BossSkillTargetUtils.MAX_TWO_BLOCK_LAUNCH_VELOCITY));
    }

    // ----------------------------------------------------------------
    //  Helpers
    // ----------------------------------------------------------------

    private boolean isTargetActive(LivingEntity target) {
        // A player also has to be online; a logged-out player object can fail this even if it was
        // never marked dead.
        if (target instanceof Player p) return p.isOnline() && p.isValid() && !p.isDead();
        return target.isValid() && !target.isDead();
    }

    private void drawRing(World world, Location center, double radius) {
        if (radius <= 0) return;
        // Uses at least 12 points, and ten per block of radius beyond that; for example, radius 5
        // gives 50 points.
        int points = Math.max(12, (int) (radius * 10));
        for (int i = 0; i < points; i++) {
            double angle = 2.0 * Math.PI / points * i;
            double x = center.getX() + radius * Math.cos(angle);
            double z = center.getZ() + radius * Math.sin(angle);
            Location point = new Location(world, x, center.getY() + 0.15, z);
            // Each point sits 0.15 blocks above the cast-time center, so the ring stays flat at
            // the boss's original foot level.
            world.spawnParticle(Particle.CRIT, point, 0, 0, 0, 0, 0);
        }
    }

    private void broadcastWarning(LivingEntity boss, String message) {
        // Both Y values are zeroed so only horizontal distance counts, giving a 40-block circle at
        // any height.
        Location origin = boss.getLocation().clone(); origin.setY(0);
        for (Player p : boss.getWorld().getPlayers()) {
            Location loc = p.getLocation().clone(); loc.setY(0);
            if (origin.distanceSquared(loc) <= WARNING_RADIUS * WARNING_RADIUS) {
                p.sendActionBar(message);
            }
        }
    }

    private String safeName(LivingEntity boss) {
        // Falls back to a generic name when the boss has no custom name, so warnings never print
        // null.
        return boss.getCustomName() != null ? boss.getCustomName() : "Piglin Brute";
    }

    private String targetName(LivingEntity target) {
        // Non-players are named "a Deviant" because the mark comes from the player and deviant
        // candidate list.
        if (target instanceof Player p) return p.getName();
        return "a Deviant";
    }
}
