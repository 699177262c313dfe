/*
 * Runs the timed skills of a variant Warden boss. Each onScan call filters to variant Wardens,
 * then tickBoss checks the locks and the target, seeds the cooldown maps with random offsets, and
 * starts at most one skill in a fixed priority order. Collapse, Tremor and Shriek freeze the
 * boss's AI and run BukkitRunnable timers. Those timers restore the AI and clear both the local
 * busy set and WorldBossSkillLock when the skill ends or the boss becomes invalid. Snare leaves
 * the AI running and releases the locks after 16 ticks. The death handler removes the dead boss's
 * cooldown entries.
 */
package github.eremiyuh.riftforged.manager;

import github.eremiyuh.riftforged.deviant.DeviantEntityListener;
import github.eremiyuh.riftforged.playerrpg.BossSkillTargetUtils;
import github.eremiyuh.riftforged.playerrpg.MonsterStatCalculator;
import github.eremiyuh.riftforged.playerrpg.WorldBossSkillLock;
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
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.entity.Warden;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;

// ─── Special skill patterns (Warden variant only) ─────────────────────────────
// Cooldowns are independent per skill.
//   1. Deafening Collapse   — 90s — channel, heavy AOE on finish
//   2. Umbral Snare         — 50s — blind+slow on up to 3 targets
//   3. Tremor Pulse         — 35s — expanding rings of damage
//   4. Piercing Shriek      — 16s — narrow beam along the facing direction
//   5. Heightened Vigilance — 10s — speed/haste when enemies are close
public class WardenVariantSkillManager implements Listener {

    private final JavaPlugin plugin;

    /**
     * Each map is keyed by boss UUID and holds the millisecond time of the last cast, or a seeded
     * time before the first cast; entries leave only through onVariantDeathCleanup.
     */
    private final Map<UUID, Long> deafeningCollapseLastUsed  = new HashMap<>();
    private final Map<UUID, Long> umbralSnareLastUsed        = new HashMap<>();
    private final Map<UUID, Long> tremorPulseLastUsed        = new HashMap<>();
    private final Map<UUID, Long> piercingShriekLastUsed     = new HashMap<>();
    private final Map<UUID, Long> heightenedVigilanceLastUsed = new HashMap<>();

    // Bosses currently in the middle of a skill wind-up (prevents overlapping skills).
    private final Set<UUID> busy = new HashSet<>();

    // Cooldowns (ms).
    private static final long DEAFENING_COLLAPSE_COOLDOWN_MS   = 90000L;
    private static final long UMBRAL_SNARE_COOLDOWN_MS         = 50000L;
    private static final long TREMOR_PULSE_COOLDOWN_MS         = 35000L;
    private static final long PIERCING_SHRIEK_COOLDOWN_MS      = 16000L;
    private static final long HEIGHTENED_VIGILANCE_COOLDOWN_MS = 10000L;

    // Tuning.
    private static final double WARNING_RADIUS             = 40.0;
    private static final double COLLAPSE_RADIUS            = 8.0;
    private static final double SNARE_RANGE                = 26.0;
    private static final double TREMOR_MAX_RADIUS          = 9.0;
    private static final double SHRIEK_RANGE               = 20.0;
    /**
     * Half-extent of the search box around each beam point, so each point checks a box 2.8 blocks
     * on a side with no further distance test.
     */
    private static final double SHRIEK_WIDTH               = 1.4;
    private static final double SHRIEK_LAUNCH_HEIGHT       = 1.3;
    /**
     * Checked as a true sphere: a box query followed by a distanceSquared test against 16.
     */
    private static final double VIGILANCE_RANGE            = 4.0;
    public WardenVariantSkillManager(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    // ─── Entry point ──────────────────────────────────────────────────────────

    public void onScan(LivingEntity entity, long now) {
        // now is compared directly with the millisecond cooldowns, so callers must pass a
        // millisecond clock; WorldBossScanDispatcher passes System.currentTimeMillis().
        if (!(entity instanceof Warden boss)) return;
        if (!MonsterStatCalculator.isVariant(boss)) return;
        tickBoss(boss, now);
    }

    // ─── Per-tick dispatch ────────────────────────────────────────────────────

    private void tickBoss(Warden boss, long now) {
        UUID id = boss.getUniqueId();
        // The local set covers this manager's own wind-ups, and the shared WorldBossSkillLock,
        // which every skill here also sets, is checked too, so either lock blocks new casts.
        if (busy.contains(id)) return;
        if (WorldBossSkillLock.isBusy(id)) return;
        // Without a live target in the same world the call returns before the cooldowns are
        // seeded, so the random stagger starts only once the boss has first engaged.
        if (!(boss.getTarget() instanceof LivingEntity target) || target.isDead()) return;
        if (!target.getWorld().equals(boss.getWorld())) return;

        // Stagger the first cast so bosses don't all fire at the same instant.
        deafeningCollapseLastUsed.putIfAbsent(id,  now - (long)(Math.random() * DEAFENING_COLLAPSE_COOLDOWN_MS));
        // Seeding the last-used time to now minus random × cooldown puts the elapsed time anywhere
        // in [0, cooldown); for example, a random value of 0.25 for Snare backdates it by 12.5 s,
        // so Snare becomes ready 37.5 s later.
        umbralSnareLastUsed.putIfAbsent(id,        now - (long)(Math.random() * UMBRAL_SNARE_COOLDOWN_MS));
        tremorPulseLastUsed.putIfAbsent(id,        now - (long)(Math.random() * TREMOR_PULSE_COOLDOWN_MS));
        piercingShriekLastUsed.putIfAbsent(id,     now - (long)(Math.random() * PIERCING_SHRIEK_COOLDOWN_MS));
        heightenedVigilanceLastUsed.putIfAbsent(id, now - (long)(Math.random() * HEIGHTENED_VIGILANCE_COOLDOWN_MS));
        // Priority is Collapse, Snare, Tremor, Shriek, Vigilance, and every branch returns, so a
        // ready lower skill waits for a later call whenever a higher one fires.
        if (now - deafeningCollapseLastUsed.get(id)  >= DEAFENING_COLLAPSE_COOLDOWN_MS) {
            deafeningCollapseLastUsed.put(id, now);
            startDeafeningCollapse(boss);
            return;
        }
        // Snare spends its cooldown only when targets are found; otherwise control falls through
        // to the lower skills and Snare is retried on the next call.
        if (now - umbralSnareLastUsed.get(id) >= UMBRAL_SNARE_COOLDOWN_MS) {
            List<LivingEntity> nearby = BossSkillTargetUtils.nearbyPlayersDeviantsAndTrackedThreat(boss.getWorld(), boss.getLocation(), SNARE_RANGE, boss, now);
            if (!nearby.isEmpty()) {
                umbralSnareLastUsed.put(id, now);
                startUmbralSnare(boss, nearby);
                return;
            }
        }
        if (now - tremorPulseLastUsed.get(id) >= TREMOR_PULSE_COOLDOWN_MS) {
            tremorPulseLastUsed.put(id, now);
            startTremorPulse(boss);
            return;
        }
        if (now - piercingShriekLastUsed.get(id) >= PIERCING_SHRIEK_COOLDOWN_MS) {
            piercingShriekLastUsed.put(id, now);
            startPiercingShriek(boss);
            return;
        }
        // Vigilance spends its cooldown even when nobody is close, and in that case the call
        // removes the buffs.
        if (now - heightenedVigilanceLastUsed.get(id) >= HEIGHTENED_VIGILANCE_COOLDOWN_MS) {
            heightenedVigilanceLastUsed.put(id, now);
            tickHeightenedVigilance(boss);
            return;
        }
    }

    // ─── 1. Deafening Collapse ────────────────────────────────────────────────

    private void startDeafeningCollapse(Warden boss) {
        // The centre is captured at cast time, and with AI off the boss stays at that point for
        // the 70-tick (3.5 s at 20 TPS) channel before the blast.
        final UUID id = boss.getUniqueId();
        busy.add(id);
        WorldBossSkillLock.markBusy(id);
        final boolean prevAI = boss.hasAI();
        boss.setAI(false);

        final World world = boss.getWorld();
        final Location center = boss.getLocation();
        broadcastWarning(boss, "§8" + safeName(boss) + " §7channels a §8Deafening Collapse§7!");
        world.playSound(center, Sound.ENTITY_WARDEN_ROAR, 1.8f, 0.5f);

        // 3.5-second channel.
        final int channelTicks = 70;
        // The timer starts after one tick and repeats every tick, so tick reaches 70 on the 70th
        // run and then resolves.
        new BukkitRunnable() {
            int tick = 0;

            @Override
            public void run() {
                // If the boss dies or unloads mid-channel, no damage is dealt, but finish still
                // restores the AI and releases both locks.
                if (!boss.isValid() || boss.isDead()) { finish(); cancel(); return; }
                tick++;
                // Sculk particles while the channel builds.
                world.spawnParticle(Particle.SCULK_SOUL, center.clone().add(0, 1, 0), 4, 0.4, 0.4, 0.4, 0.02);

                if (tick >= channelTicks) {
                    cancel();
                    resolve();
                }
            }

            private void resolve() {
                world.playSound(center, Sound.ENTITY_WARDEN_SONIC_BOOM, 2.0f, 0.6f);
                world.spawnParticle(Particle.SONIC_BOOM, center.clone().add(0, 1, 0), 1);
                world.spawnParticle(Particle.SCULK_SOUL, center, 60, 4, 0.5, 4, 0.1);

                // Damage is melee damage times the territory multiplier; for example, 20 × 1.5
                // deals 30 to every entity hit.
                double dmg = MonsterStatCalculator.getMeleeDmg(boss) * MonsterStatCalculator.territorySkillMultiplier(boss);
                for (Entity e : world.getNearbyEntities(center, COLLAPSE_RADIUS, COLLAPSE_RADIUS, COLLAPSE_RADIUS)) {
                    // The box query has a half-size of 8, and this distance test (squared distance
                    // above 64) drops the box corners, leaving a sphere of radius 8.
                    if (e.equals(boss) || e.getLocation().distanceSquared(center) > COLLAPSE_RADIUS * COLLAPSE_RADIUS) continue;
                    // Only players, deviant entities and untagged mobs currently targeting the
                    // boss are hit; players take damage with no source, and others are credited to
                    // the boss.
                    if (e instanceof Player p) {
                        // Clearing the damage cooldown makes the hit land even if the player was
                        // damaged a moment earlier.
                        p.setNoDamageTicks(0);
                        p.damage(dmg);
                        knockAway(p, center);
                    } else if (e instanceof LivingEntity le && DeviantEntityListener.isDeviantEntityStatic(le)) {
                        le.damage(dmg, boss);
                        knockAway(le, center);
                    } else if (e instanceof Mob m && boss.equals(m.getTarget()) && !RiftDynamicMapManager.isTaggedMob(m)) {
                        m.damage(dmg, boss);
                        knockAway(m, center);
                    }
                }
                // finish runs after the damage loop, so AI and locks are released only once the
                // blast is applied.
                finish();
            }

            private void finish() {
                // setAI runs even on an invalid entity. The busy flags are cleared regardless, so
                // a dead boss never stays locked.
                boss.setAI(prevAI);
                busy.remove(id);
                WorldBossSkillLock.clearBusy(id);
            }
        }.runTaskTimer(plugin, 1L, 1L);
    }

    /**
     * The push points from the centre to the entity, is scaled to 1.3 and gets a lift of at least
     * 0.4. For example, an entity 3 blocks east gives (3,0,0), then (1.3,0,0), then (1.3,0.4,0)
     * before scaledKnockback adjusts it. An entity on the centre has a near-zero vector and gets
     * straight up instead, which avoids normalizing a zero vector.
     */
    private void knockAway(LivingEntity entity, Location center) {
        Vector kb = entity.getLocation().toVector().subtract(center.toVector());
        if (kb.lengthSquared() < 0.0001) kb = new Vector(0, 1, 0);
        kb.normalize().multiply(1.3);
        kb.setY(Math.max(kb.getY(), 0.4));
        entity.setVelocity(BossSkillTargetUtils.scaledKnockback(entity, kb, true));
    }

    // ─── 2. Umbral Snare ──────────────────────────────────────────────────────

    private void startUmbralSnare(Warden boss, List<LivingEntity> pool) {
        // Snare does not freeze the AI; the pool is non-empty because tickBoss only calls this
        // when targets were found.
        final UUID id = boss.getUniqueId();
        busy.add(id);
        WorldBossSkillLock.markBusy(id);
        final World world = boss.getWorld();

        // Shuffling a copy leaves the caller's list in its order; subList then takes the first
        // min(3, size) of the shuffled copy.
        List<LivingEntity> shuffled = new ArrayList<>(pool);
        Collections.shuffle(shuffled);
        final List<LivingEntity> selected = shuffled.subList(0, Math.min(3, shuffled.size()));

        broadcastWarning(boss, "§8" + safeName(boss) + " §7reaches out with an §8Umbral Snare§7!");
        world.playSound(boss.getLocation(), Sound.ENTITY_WARDEN_ATTACK_IMPACT, 1.4f, 0.7f);

        for (LivingEntity target : selected) {
            BossSkillTargetUtils.sendFeedback(target, "§8§lA hollow grip clouds your senses!");
            target.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, 70, 0, true, true));
            target.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 70, 2, true, true));
            world.spawnParticle(Particle.SCULK_SOUL, target.getLocation().add(0, 1, 0), 20, 0.3, 0.4, 0.3, 0.02);
        }

        // The locks are released after 16 ticks (0.8 s) whatever happens to the boss in the
        // meantime.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            busy.remove(id);
            WorldBossSkillLock.clearBusy(id);
        }, 16L);
    }

    // ─── 3. Tremor Pulse ──────────────────────────────────────────────────────

    private void startTremorPulse(Warden boss) {
        // The three pulses run 10 ticks apart, starting one tick after the cast, and each damages
        // only the ring between the previous radius and the new one.
        final UUID id = boss.getUniqueId();
        busy.add(id);
        WorldBossSkillLock.markBusy(id);
        // The runnable below restores prevAI after the final pulse. The early-exit path on death
        // restores it too and clears the busy flags.
        final boolean prevAI = boss.hasAI();
        boss.setAI(false);

        final World world = boss.getWorld();
        final Location center = boss.getLocation();
        broadcastWarning(boss, "§8" + safeName(boss) + " §7stomps for a §8Tremor Pulse§7!");
        world.playSound(center, Sound.ENTITY_WARDEN_STEP, 1.6f, 0.6f);

        final int pulses = 3;
        final int intervalTicks = 10;
        new BukkitRunnable() {
            int pulse = 0;

            @Override
            public void run() {
                if (!boss.isValid() || boss.isDead()) { boss.setAI(prevAI); busy.remove(id); WorldBossSkillLock.clearBusy(id); cancel(); return; }
                pulse++;
                // With a maximum of 9 and 3 pulses, the radius is 3, 6 and then 9 blocks.
                double radius = TREMOR_MAX_RADIUS * pulse / (double) pulses;

                // Ring particles, expanding outward on each pulse.
                drawRing(world, center, radius);
                world.playSound(center, Sound.ENTITY_WARDEN_HEARTBEAT, 1.2f, 0.7f);

                // Each pulse deals half the Collapse damage, for example 15 when Collapse would
                // deal 30.
                double dmg = MonsterStatCalculator.getMeleeDmg(boss) * MonsterStatCalculator.territorySkillMultiplier(boss) * 0.5;
                double innerRadius = radius - (TREMOR_MAX_RADIUS / pulses);
                for (Entity e : world.getNearbyEntities(center, radius, radius, radius)) {
                    if (e.equals(boss)) continue;
                    double distSq = e.getLocation().distanceSquared(center);
                    // On pulse 2 the band is 3 ≤ distance ≤ 6. Both bounds are inclusive, so an
                    // entity exactly on a ring boundary falls in two consecutive bands.
                    if (distSq > radius * radius || distSq < innerRadius * innerRadius) continue;
                    if (e instanceof Player p) {
                        p.setNoDamageTicks(0);
                        p.damage(dmg);
                    } else if (e instanceof LivingEntity le && DeviantEntityListener.isDeviantEntityStatic(le)) {
                        le.damage(dmg, boss);
                    } else if (e instanceof Mob m && boss.equals(m.getTarget()) && !RiftDynamicMapManager.isTaggedMob(m)) {
                        m.damage(dmg, boss);
                    }
                }

                // Only after the third pulse are the AI and the locks restored; the early-exit
                // path above does the same on death.
                if (pulse >= pulses) {
                    cancel();
                    boss.setAI(prevAI);
                    busy.remove(id);
                    WorldBossSkillLock.clearBusy(id);
                }
            }
        }.runTaskTimer(plugin, 1L, intervalTicks);
    }

    // ─── 4. Piercing Shriek ───────────────────────────────────────────────────

    private void startPiercingShriek(Warden boss) {
        // The locks and the frozen AI last only through the 22-tick telegraph. They are released
        // before fireShriek, so the travelling beam runs while the boss can act and cast again.
        final UUID id = boss.getUniqueId();
        busy.add(id);
        WorldBossSkillLock.markBusy(id);
        final boolean prevAI = boss.hasAI();
        boss.setAI(false);

        final World world = boss.getWorld();
        final Location loc = boss.getLocation();
        broadcastWarning(boss, "§8" + safeName(boss) + " §7draws breath for a §8Piercing Shriek§7!");
        world.playSound(loc, Sound.ENTITY_WARDEN_LISTENING_ANGRY, 1.3f, 0.6f);

        // Lock the line of fire at windup.
        final Location start = loc.clone().add(0, SHRIEK_LAUNCH_HEIGHT, 0);
        // The eye yaw and pitch are copied onto a fixed location, so turning after the wind-up
        // does not move the beam.
        start.setYaw(boss.getEyeLocation().getYaw());
        start.setPitch(boss.getEyeLocation().getPitch());
        // Zeroing Y keeps the beam level. A boss looking straight up or down leaves a near-zero
        // vector, which falls back to +X.
        Vector direction = start.getDirection().clone().setY(0);
        if (direction.lengthSquared() < 0.0001) direction = new Vector(1, 0, 0);
        direction.normalize();
        final Vector finalDirection = direction;

        final int telegraphTicks = 22; // ~1 second
        new BukkitRunnable() {
            int tick = 0;

            @Override
            public void run() {
                // Like Collapse, this path calls setAI even on an invalid boss.
                if (!boss.isValid() || boss.isDead()) { boss.setAI(prevAI); busy.remove(id); WorldBossSkillLock.clearBusy(id); cancel(); return; }
                tick++;
                double progress = Math.min(1.0, (double) tick / telegraphTicks);
                drawLine(world, start, finalDirection, SHRIEK_RANGE * progress);

                if (tick >= telegraphTicks) {
                    cancel();
                    boss.setAI(prevAI);
                    busy.remove(id);
                    WorldBossSkillLock.clearBusy(id);
                    fireShriek(boss, start, finalDirection);
                }
            }
        }.runTaskTimer(plugin, 1L, 1L);
    }

    private void drawLine(World world, Location start, Vector direction, double length) {
        if (length <= 0) return;
        // Points are spaced 0.5 blocks apart; a 10-block line has 20 steps, so 21 points counting
        // the start, and the line ends at the first solid block.
        int steps = Math.max(1, (int) (length / 0.5));
        for (int i = 0; i <= steps; i++) {
            Location point = start.clone().add(direction.clone().multiply(i * 0.5));
            // Stop the telegraph when it hits a wall.
            if (!point.getBlock().isPassable()) break;
            world.spawnParticle(Particle.SCULK_SOUL, point, 1, 0.05, 0.05, 0.05, 0.0);
        }
    }

    /**
     * The beam advances 0.5 block per tick for steps 0 to 40, which is 41 points across 20 blocks,
     * about 2 s. It stops at a solid block or when the boss becomes invalid.
     */
    private void fireShriek(Warden boss, Location start, Vector direction) {
        final World world = boss.getWorld();
        world.playSound(start, Sound.ENTITY_WARDEN_SONIC_BOOM, 1.3f, 0.8f);

        final Set<UUID> alreadyHit = new HashSet<>();
        new BukkitRunnable() {
            int step = 0;
            final int maxSteps = 40; // 20 block range, 0.5 step

            @Override
            public void run() {
                if (step > maxSteps || !boss.isValid() || boss.isDead()) { cancel(); return; }
                Location point = start.clone().add(direction.clone().multiply(step * 0.5));
                if (!point.getBlock().isPassable()) { cancel(); return; }

                world.spawnParticle(Particle.SCULK_SOUL, point, 3, 0.1, 0.1, 0.1, 0.01);

                for (Entity e : world.getNearbyEntities(point, SHRIEK_WIDTH, SHRIEK_WIDTH, SHRIEK_WIDTH)) {
                    if (e.getUniqueId().equals(boss.getUniqueId())) continue;
                    // Set.add returns false for an entity already in the set, so overlapping boxes
                    // along the beam damage each entity at most once per shriek.
                    if (!alreadyHit.add(e.getUniqueId())) continue;
                    // Damage is recomputed for each hit from the boss's current stats.
                    double dmg = MonsterStatCalculator.getMeleeDmg(boss) * MonsterStatCalculator.territorySkillMultiplier(boss);
                    if (e instanceof Player p) {
                        p.setNoDamageTicks(0);
                        p.damage(dmg);
                    } else if (e instanceof LivingEntity le && DeviantEntityListener.isDeviantEntityStatic(le)) {
                        le.damage(dmg, boss);
                    } else if (e instanceof Mob m && boss.equals(m.getTarget()) && !RiftDynamicMapManager.isTaggedMob(m)) {
                        m.damage(dmg, boss);
                    }
                }
                step++;
            }
        }.runTaskTimer(plugin, 1L, 1L);
    }

    // ─── 5. Heightened Vigilance (passive) ────────────────────────────────────

    private void tickHeightenedVigilance(Warden boss) {
        // Any qualifying entity within 4 blocks grants Speed II and Haste II (amplifier 1) for 220
        // ticks, or 11 s. That outlasts the 10 s cooldown, so the buffs stay on without a gap
        // while enemies remain close.
        World world = boss.getWorld();
        Location center = boss.getLocation();
        boolean anyClose = false;
        for (Entity e : world.getNearbyEntities(center, VIGILANCE_RANGE, VIGILANCE_RANGE, VIGILANCE_RANGE)) {
            if (e.equals(boss)) continue;
            if (e.getLocation().distanceSquared(center) > VIGILANCE_RANGE * VIGILANCE_RANGE) continue;
            // These are the same three categories the damaging skills hit, and the first match
            // ends the search.
            if (e instanceof Player
                    || (e instanceof LivingEntity le && DeviantEntityListener.isDeviantEntityStatic(le))
                    || (e instanceof Mob m && boss.equals(m.getTarget()) && !RiftDynamicMapManager.isTaggedMob(m))) {
                anyClose = true;
                break;
            }
        }
        if (anyClose) {
            boss.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 220, 1, true, true));
            boss.addPotionEffect(new PotionEffect(PotionEffectType.HASTE, 220, 1, true, true));
        } else {
            boss.removePotionEffect(PotionEffectType.SPEED);
            boss.removePotionEffect(PotionEffectType.HASTE);
        }
    }

    // ─── Cleanup ──────────────────────────────────────────────────────────────

    @EventHandler
    public void onVariantDeathCleanup(EntityDeathEvent event) {
        // Only the cooldown maps are cleared here; the busy flags are released by the skill
        // timers, which see the invalid boss or reach their delay.
        if (!(event.getEntity() instanceof Warden boss)) return;
        if (!MonsterStatCalculator.isVariant(boss)) return;
        UUID id = boss.getUniqueId();
        deafeningCollapseLastUsed.remove(id);
        umbralSnareLastUsed.remove(id);
        tremorPulseLastUsed.remove(id);
        piercingShriekLastUsed.remove(id);
        heightenedVigilanceLastUsed.remove(id);
    }

    // ─── Helpers ──────────────────────────────────────────────────────────────

    private void drawRing(World world, Location center, double radius) {
        if (radius <= 0) return;
        // The point count scales with the radius but never drops below 12; radii 3, 6 and 9 give
        // 30, 60 and 90 points, evenly spaced in angle 0.15 blocks above the centre.
        int points = Math.max(12, (int) (radius * 10));
        for (int i = 0; i < points; i++) {
            double angle = 2 * Math.PI / points * i;
            double x = center.getX() + radius * Math.cos(angle);
            double z = center.getZ() + radius * Math.sin(angle);
            Location point = new Location(world, x, center.getY() + 0.15, z);
            world.spawnParticle(Particle.SCULK_SOUL, point, 0, 0, 0, 0, 0);
        }
    }

    /** Sends an action bar warning to players within 40 blocks (horizontally) of the boss. */
    private void broadcastWarning(LivingEntity boss, String message) {
        // Horizontal distance only — 1600 = 40 block radius squared.
        Location origin = boss.getLocation().clone();
        // Y is zeroed on clones on both sides so height is ignored; a player 30 blocks east and 30
        // north gives 900 + 900 = 1800 > 1600, so that player gets no warning.
        origin.setY(0);
        for (Player p : boss.getWorld().getPlayers()) {
            Location loc = p.getLocation().clone();
            loc.setY(0);
            if (origin.distanceSquared(loc) <= 1600) {
                p.sendActionBar(message);
            }
        }
    }

    /**
     * The boss's custom name, or "Warden" when none is set, is shown in the warning text.
     */
    private String safeName(LivingEntity boss) {
        return boss.getCustomName() != null ? boss.getCustomName() : "Warden";
    }
}
