/*
 * Runs the skill rotation for Ravagers that are both world-boss tier and variant. An outside
 * scanner calls onScan with the current time in milliseconds, and tickBoss starts at most one
 * skill per call, chosen by a fixed priority among those whose cooldown has run out. Each of the
 * four active skills runs as scheduled BukkitRunnables. While a skill runs, it holds the boss in
 * the local busy set and in WorldBossSkillLock, which stops tickBoss from starting another.
 * Cooldown timestamps and Overgrowth Hide state sit in UUID-keyed maps that are seeded on the
 * first tick and removed by the death listener.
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
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.entity.Ravager;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;

/**
 * Ravager world-boss variant skills.
 *
 * <ul>
 *   <li><b>Bramble Fury:</b> marks up to 3 random targets as root zones. After 4.5s, anyone still inside their zone takes melee×factor and gains Slowness IV for 3s.</li>
 *   <li><b>Thorned Snare:</b> roots up to 3 random targets for 1.5s, then erupts — anyone within 3 blocks takes melee×factor.</li>
 *   <li><b>Splintering Charge:</b> after a 1.2s telegraph the boss charges up to 16 blocks along a fixed line, hitting everything in its path once; thorn patches linger for ~4s and apply Slowness.</li>
 *   <li><b>Spore Burst:</b> after a 1s telegraph the boss fires a 10-block, 50° cone. All targets caught take melee×factor + Poison.</li>
 *   <li><b>Overgrowth Hide (passive):</b> checked every 10s — if the boss stayed within 1 block since the last check, it gains a stack of Resistance (max 3); moving further clears all stacks.</li>
 * </ul>
 */
public class RavagerVariantSkillManager implements Listener {

    /**
     * Owner used to schedule every skill runnable.
     */
    private final JavaPlugin plugin;

    /**
     * Each cooldown map holds the time in milliseconds of the last use per boss UUID, compared
     * against the now value passed to onScan.
     */
    private final Map<UUID, Long> brambleFuryLastUsed = new HashMap<>();
    private final Map<UUID, Long> thornedSnareLastUsed = new HashMap<>();
    private final Map<UUID, Long> splinteringChargeLastUsed = new HashMap<>();
    private final Map<UUID, Long> sporeBurstLastUsed = new HashMap<>();
    private final Map<UUID, Long> overgrowthHideLastUsed = new HashMap<>();
    /**
     * UUIDs of bosses with a skill in progress; the start path adds an entry and that skill's
     * finish path removes it.
     */
    private final Set<UUID> busy = new HashSet<>();

    /**
     * Boss position recorded at the previous Overgrowth Hide check, used to measure movement since
     * then.
     */
    private final Map<UUID, Location> lastStationaryLoc = new HashMap<>();
    /**
     * Current Resistance stack count per boss, kept between 0 and 3.
     */
    private final Map<UUID, Integer> overgrowthStacks = new HashMap<>();

    // Skill cooldowns (ms)
    private static final long BRAMBLE_FURY_COOLDOWN_MS = 78_000L;
    private static final long THORNED_SNARE_COOLDOWN_MS = 45_000L;
    private static final long SPLINTERING_CHARGE_COOLDOWN_MS = 20_000L;
    private static final long SPORE_BURST_COOLDOWN_MS = 15_000L;
    /**
     * Also the Overgrowth Hide check interval, which is why the passive is described as checked
     * every 10s.
     */
    private static final long OVERGROWTH_HIDE_COOLDOWN_MS = 10_000L;

    // Skill ranges (blocks)
    private static final double WARNING_RADIUS = 40.0;
    /**
     * Search radius for Bramble Fury candidates; if nobody is inside it, the skill is skipped for
     * that tick.
     */
    private static final double MARK_RADIUS = 30.0;
    /**
     * Compared squared, so a target must end within 2.2² = 4.84 squared blocks of the marked spot
     * to be hit.
     */
    private static final double ROOT_ZONE_RADIUS = 2.2;
    private static final double SNARE_RANGE = 40.0;
    /**
     * Used as both the half-size of the box query and the sphere filter (3² = 9) around each
     * burst.
     */
    private static final double SNARE_BURST_RADIUS = 3.0;
    private static final double CHARGE_RANGE = 16.0;
    /**
     * Half-size of the cube searched at each charge step; it has no round filter, so the hit area
     * is square.
     */
    private static final double CHARGE_WIDTH = 1.6;
    private static final double PATCH_RADIUS = 2.0;
    private static final double SPORE_CONE_RANGE = 10.0;
    /**
     * Halved at fire time, giving a 25° half-angle on either side of the aim.
     */
    private static final double SPORE_CONE_ANGLE_DEG = 50.0; // total cone spread
    /**
     * Compared with distanceSquared, so 1.0 means within exactly one block.
     */
    private static final double STATIONARY_THRESHOLD_SQ = 1.0; // 1 block squared

    public RavagerVariantSkillManager(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Entry point for each scanned entity; anything but a variant world-boss Ravager is ignored
     * before any state is created for it.
     */
    public void onScan(org.bukkit.entity.LivingEntity entity, long now) {
        if (!(entity instanceof Ravager boss)) return;
        if (!MonsterStatCalculator.isWorldBossTier(boss)) return;
        if (!MonsterStatCalculator.isVariant(boss)) return;

        tickBoss(boss, now);
    }

    // =========================================================================
    // Boss logic tick
    // =========================================================================

    private void tickBoss(Ravager boss, long now) {
        UUID id = boss.getUniqueId();
        // Both the local set and the shared lock must be free, so no second skill starts while one
        // is running.
        if (busy.contains(id) || WorldBossSkillLock.isBusy(id)) return;
        // The current target only gates casting; the skills pick their own victims or aim along
        // the boss's facing.
        if (!(boss.getTarget() instanceof org.bukkit.entity.LivingEntity target) || target.isDead()) return;
        if (!target.getWorld().equals(boss.getWorld())) return;

        // On first sighting, each timestamp is set a random fraction of its cooldown in the past.
        // The first use therefore lands anywhere from at once to one full cooldown later. For
        // example, a random value of 0.25 puts Bramble Fury at now − 19,500, so it becomes ready
        // 58,500 ms later.
        brambleFuryLastUsed.putIfAbsent(id, now - (long) (Math.random() * BRAMBLE_FURY_COOLDOWN_MS));
        thornedSnareLastUsed.putIfAbsent(id, now - (long) (Math.random() * THORNED_SNARE_COOLDOWN_MS));
        splinteringChargeLastUsed.putIfAbsent(id, now - (long) (Math.random() * SPLINTERING_CHARGE_COOLDOWN_MS));
        sporeBurstLastUsed.putIfAbsent(id, now - (long) (Math.random() * SPORE_BURST_COOLDOWN_MS));
        overgrowthHideLastUsed.putIfAbsent(id, now - (long) (Math.random() * OVERGROWTH_HIDE_COOLDOWN_MS));

        // Bramble Fury
        if (now - brambleFuryLastUsed.get(id) >= BRAMBLE_FURY_COOLDOWN_MS) {
            // The cooldown is stamped only if someone is in range; with no candidates, control
            // falls through to the lower-priority skills and Bramble Fury is retried on the next
            // scan.
            List<org.bukkit.entity.LivingEntity> nearby = BossSkillTargetUtils.nearbyPlayersAndDeviants(
                    boss.getWorld(), boss.getLocation(), MARK_RADIUS);
            if (!nearby.isEmpty()) {
                brambleFuryLastUsed.put(id, now);
                startBrambleFury(boss, nearby);
                return;
            }
        }

        // Thorned Snare
        if (now - thornedSnareLastUsed.get(id) >= THORNED_SNARE_COOLDOWN_MS) {
            // Same rule as Bramble Fury, but the pool also draws on the helper's tracked threats
            // for this boss at this time.
            List<org.bukkit.entity.LivingEntity> nearby = BossSkillTargetUtils.nearbyPlayersDeviantsAndTrackedThreat(
                    boss.getWorld(), boss.getLocation(), SNARE_RANGE, boss, now);
            if (!nearby.isEmpty()) {
                thornedSnareLastUsed.put(id, now);
                startThornedSnare(boss, nearby);
                return;
            }
        }

        // Splintering Charge
        if (now - splinteringChargeLastUsed.get(id) >= SPLINTERING_CHARGE_COOLDOWN_MS) {
            // Charge and Spore Burst need no target list, so once ready they always fire; each
            // return keeps it to one skill per tick, in this priority order.
            splinteringChargeLastUsed.put(id, now);
            startSplinteringCharge(boss);
            return;
        }

        // Spore Burst
        if (now - sporeBurstLastUsed.get(id) >= SPORE_BURST_COOLDOWN_MS) {
            sporeBurstLastUsed.put(id, now);
            startSporeBurst(boss);
            return;
        }

        // Overgrowth Hide — passive, checked on its own cooldown while no skill is running
        if (now - overgrowthHideLastUsed.get(id) >= OVERGROWTH_HIDE_COOLDOWN_MS) {
            // Reached only when the boss is idle and no skill started on this tick, so a steady
            // run of casts can delay the stationary check.
            overgrowthHideLastUsed.put(id, now);
            tickOvergrowthHide(boss);
        }
    }

    // =========================================================================
    // Bramble Fury — root AoE
    // =========================================================================

    private void startBrambleFury(Ravager boss, List<org.bukkit.entity.LivingEntity> pool) {
        UUID id = boss.getUniqueId();
        // Both markers are cleared only in finish, after the channel resolves or the boss becomes
        // invalid.
        busy.add(id);
        WorldBossSkillLock.markBusy(id);

        // The boss stands still during the channel; the previous AI flag is restored in finish
        // rather than forced back on.
        boolean prevAI = boss.hasAI();
        boss.setAI(false);
        World world = boss.getWorld();

        // The pool is copied before shuffling so the caller's list is untouched; the subList view
        // holds at most the first 3 after shuffling.
        List<org.bukkit.entity.LivingEntity> shuffled = new ArrayList<>(pool);
        Collections.shuffle(shuffled);
        List<org.bukkit.entity.LivingEntity> marked = shuffled.subList(0, Math.min(3, shuffled.size()));

        // Each zone is a snapshot of where its target stood at cast time, so escaping means
        // leaving that spot, not outrunning a moving circle.
        Map<UUID, Location> zones = new HashMap<>();
        for (org.bukkit.entity.LivingEntity le : marked) {
            zones.put(le.getUniqueId(), le.getLocation().clone());
        }

        broadcastWarning(boss, "§2" + safeName(boss) + " §7channels §2Bramble Fury§7!");
        world.playSound(boss.getLocation(), Sound.ENTITY_RAVAGER_ROAR, 1.6f, 0.6f);
        for (org.bukkit.entity.LivingEntity le : marked) {
            BossSkillTargetUtils.sendFeedback(le, "§2§lRoots stir beneath you — MOVE!");
        }

        // At a period of 1 tick, 90 ticks gives the 4.5s channel.
        int channelTicks = 90;
        new BukkitRunnable() {
            int tick = 0;
            @Override
            public void run() {
                // If the boss vanishes mid-channel, nothing is resolved; the AI and busy state are
                // just released.
                if (!boss.isValid() || boss.isDead()) { finish(); cancel(); return; }
                tick++;
                for (Location zone : zones.values()) drawRing(world, zone, ROOT_ZONE_RADIUS);
                if (tick >= channelTicks) { cancel(); resolve(); }
            }

            // Targets are looked up again by UUID because they may have logged out, died or
            // unloaded; a null result fails the instanceof check and is skipped. For example,
            // ending 2.0 blocks from the zone (4.0 ≤ 4.84) is a hit, while ending 2.5 blocks away
            // (6.25) is not.
            private void resolve() {
                double dmg = MonsterStatCalculator.getMeleeDmg(boss) * MonsterStatCalculator.territorySkillMultiplier(boss);
                for (var entry : zones.entrySet()) {
                    Entity e = Bukkit.getEntity(entry.getKey());
                    if (!(e instanceof org.bukkit.entity.LivingEntity le) || le.isDead()) continue;
                    if (e instanceof Player p && !p.isOnline()) continue;
                    Location zone = entry.getValue();
                    if (!le.getWorld().equals(zone.getWorld())) continue;
                    if (le.getLocation().distanceSquared(zone) > ROOT_ZONE_RADIUS * ROOT_ZONE_RADIUS) continue;
                    // Players take sourceless damage after their no-damage ticks are zeroed, so
                    // invulnerability left over from an earlier hit does not swallow it; other
                    // entities are credited to the boss.
                    if (le instanceof Player p) { p.setNoDamageTicks(0); p.damage(dmg); }
                    else le.damage(dmg, boss);
                    // 60 ticks at amplifier 3 is Slowness IV for 3s.
                    le.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 60, 3, true, true));
                    world.playSound(le.getLocation(), Sound.BLOCK_STONE_BREAK, 1.2f, 0.6f);
                    world.spawnParticle(Particle.ANGRY_VILLAGER, le.getLocation().add(0, 1, 0), 10, 0.3, 0.3, 0.3, 0);
                }
                finish();
            }

            private void finish() {
                boss.setAI(prevAI);
                busy.remove(id);
                WorldBossSkillLock.clearBusy(id);
            }
        }.runTaskTimer(plugin, 1L, 1L);
    }

    // =========================================================================
    // Thorned Snare — root, then burst
    // =========================================================================

    /**
     * Roots up to 3 random targets from the pool for 1.5s, then bursts around each one.
     * The skill stays busy until every snare has either burst or been released.
     */
    private void startThornedSnare(Ravager boss, List<org.bukkit.entity.LivingEntity> pool) {
        UUID id = boss.getUniqueId();
        busy.add(id);
        WorldBossSkillLock.markBusy(id);

        // Selection works as in Bramble Fury: a shuffled copy, then up to 3.
        List<org.bukkit.entity.LivingEntity> shuffled = new ArrayList<>(pool);
        Collections.shuffle(shuffled);
        List<org.bukkit.entity.LivingEntity> selected = shuffled.subList(0, Math.min(3, shuffled.size()));

        broadcastWarning(boss, "§2" + safeName(boss) + " §7calls forth a §2Thorned Snare§7!");
        boss.getWorld().playSound(boss.getLocation(), Sound.ENTITY_RAVAGER_ROAR, 1.4f, 0.7f);

        // One shared counter, held in an array so the inner runnables can decrement it. The boss
        // stays busy until the last of the per-target runnables finishes. The empty check only
        // matters for direct calls with an empty pool, since tickBoss passes a non-empty one.
        final int[] remaining = {selected.size()};
        if (selected.isEmpty()) {
            busy.remove(id);
            WorldBossSkillLock.clearBusy(id);
            return;
        }

        for (org.bukkit.entity.LivingEntity target : selected) {
            World world = target.getWorld();

            // Lock the root location
            Location root = target.getLocation().clone();
            BossSkillTargetUtils.sendFeedback(target, "§2§lVines erupt and grip you!");
            world.spawnParticle(Particle.ANGRY_VILLAGER, root.clone().add(0, 0.5, 0), 15, 0.3, 0.3, 0.3, 0);

            // Each target gets its own 30-tick runnable, so bursts resolve independently.
            int rootTicks = 30; // 1.5s
            new BukkitRunnable() {
                int tick = 0;
                @Override
                public void run() {
                    // A released snare still counts down the shared counter, so a dead target
                    // cannot leave the boss stuck as busy.
                    if (!boss.isValid() || boss.isDead() || !isTargetActive(target)) {
                        // Boss or target gone — release without bursting
                        finish();
                        cancel();
                        return;
                    }
                    tick++;
                    // Hold roots
                    target.setVelocity(new org.bukkit.util.Vector(0, target.getVelocity().getY(), 0));
                    world.spawnParticle(Particle.ANGRY_VILLAGER, target.getLocation().add(0, 0.3, 0), 2, 0.2, 0.1, 0.2, 0);
                    if (tick >= rootTicks) {
                        cancel();
                        burst();
                    }
                }

                private void burst() {
                    // The burst centres on the target's current position; the add on the next line
                    // shifts center itself up 0.5, so the query below is centred half a block
                    // above the feet.
                    Location center = target.getLocation();
                    world.playSound(center, Sound.ENTITY_GENERIC_EXPLODE, 1.2f, 0.8f);
                    world.spawnParticle(Particle.ANGRY_VILLAGER, center.add(0, 0.5, 0), 25, 0.5, 0.4, 0.5, 0);
                    double dmg = MonsterStatCalculator.getMeleeDmg(boss) * MonsterStatCalculator.territorySkillMultiplier(boss);
                    for (Entity e : world.getNearbyEntities(center, SNARE_BURST_RADIUS, SNARE_BURST_RADIUS, SNARE_BURST_RADIUS)) {
                        if (e.equals(boss) || e.getLocation().distanceSquared(center) > SNARE_BURST_RADIUS * SNARE_BURST_RADIUS) continue;
                        // Hits players, deviant entities, and mobs targeting this boss that are
                        // not rift-tagged; the boss itself is excluded.
                        if (e instanceof Player p) { p.setNoDamageTicks(0); p.damage(dmg); }
                        else if (e instanceof org.bukkit.entity.LivingEntity le && DeviantEntityListener.isDeviantEntityStatic(le)) { le.damage(dmg, boss); }
                        else if (e instanceof Mob m && boss.equals(m.getTarget()) && !RiftDynamicMapManager.isTaggedMob(m)) { m.damage(dmg, boss); }
                    }
                    finish();
                }

                private void finish() {
                    // Decrements before testing, so the last runnable to end sees zero and
                    // releases both busy markers.
                    int left = --remaining[0];
                    if (left <= 0) {
                        busy.remove(id);
                        WorldBossSkillLock.clearBusy(id);
                    }
                }
            }.runTaskTimer(plugin, 1L, 1L);
        }
    }

    // =========================================================================
    // Splintering Charge — charge + thorn trail
    // =========================================================================

    private void startSplinteringCharge(Ravager boss) {
        UUID id = boss.getUniqueId();
        busy.add(id);
        WorldBossSkillLock.markBusy(id);

        boolean prevAI = boss.hasAI();
        // AI is off only during the telegraph; it is turned back on just before the charge, which
        // moves the boss by teleport anyway.
        boss.setAI(false);

        World world = boss.getWorld();
        Location start = boss.getLocation();

        broadcastWarning(boss, "§2" + safeName(boss) + " §7braces for a §2Splintering Charge§7!");
        world.playSound(start, Sound.ENTITY_RAVAGER_ROAR, 1.4f, 0.7f);

        // Freeze charge direction at start of warning — players can react
        Vector direction = start.getDirection().clone().setY(0);
        // Looking straight up or down leaves a near-zero horizontal vector; falling back to +X
        // avoids normalizing a zero vector.
        if (direction.lengthSquared() < 0.0001) {
            direction = new Vector(1, 0, 0);
        }
        direction.normalize();
        final Vector finalDirection = direction;

        // At a period of 1 tick, 24 ticks is the 1.2s telegraph.
        int telegraphTicks = 24; // ~1.2s
        new BukkitRunnable() {
            int tick = 0;
            @Override
            public void run() {
                if (!boss.isValid() || boss.isDead()) {
                    boss.setAI(prevAI);
                    busy.remove(id);
                    WorldBossSkillLock.clearBusy(id);
                    cancel();
                    return;
                }
                tick++;
                // The drawn line grows with the telegraph; at tick 12 the progress is 0.5, so 8 of
                // the 16 blocks are shown.
                double progress = Math.min(1.0, (double) tick / telegraphTicks);
                // Show charge line
                drawLine(world, start.clone().add(0, 0.2, 0), finalDirection, CHARGE_RANGE * progress);
                if (tick >= telegraphTicks) {
                    cancel();
                    boss.setAI(prevAI);
                    fireCharge(boss, start, finalDirection, id);
                }
            }
        }.runTaskTimer(plugin, 1L, 1L);
    }

    /**
     * Moves the boss one block every 2 ticks along a flat line from the fixed start, for steps 0
     * through 16. It stops early at a non-passable block or if the boss becomes invalid, and every
     * exit releases busy and leaves the trail behind.
     */
    private void fireCharge(Ravager boss, Location start, Vector direction, UUID id) {
        World world = boss.getWorld();
        world.playSound(start, Sound.ENTITY_RAVAGER_ATTACK, 1.4f, 0.6f);

        Set<UUID> alreadyHit = new HashSet<>();
        List<Location> patches = new ArrayList<>();

        new BukkitRunnable() {
            int step = 0;
            // Direction is unit length, so step n lies exactly n blocks from start; 16 steps span
            // CHARGE_RANGE.
            final int maxSteps = (int) CHARGE_RANGE;

            @Override
            public void run() {
                // This branch mainly covers the boss becoming invalid, because the normal end is
                // handled after step++ below.
                if (step > maxSteps || !boss.isValid() || boss.isDead()) {
                    cancel();
                    busy.remove(id);
                    WorldBossSkillLock.clearBusy(id);
                    // Leave thorn patches behind
                    lingerThornPatches(patches);
                    return;
                }

                Location point = start.clone().add(direction.clone().multiply(step));
                // The boss is never teleported into a solid block; the patches collected so far
                // still linger.
                if (!point.getBlock().isPassable()) {
                    cancel();
                    busy.remove(id);
                    WorldBossSkillLock.clearBusy(id);
                    // Stopped by wall — still leave patches
                    lingerThornPatches(patches);
                    return;
                }
                // The direction is set on the teleport so the boss keeps facing along the charge.
                boss.teleport(point.clone().setDirection(direction));

                // Leave a thorn patch
                patches.add(point.clone());
                world.spawnParticle(Particle.ANGRY_VILLAGER, point, 4, 0.4, 0.2, 0.4, 0);

                // Hit entities at this step
                double dmg = MonsterStatCalculator.getMeleeDmg(boss) * MonsterStatCalculator.territorySkillMultiplier(boss);
                for (Entity e : world.getNearbyEntities(point, CHARGE_WIDTH, CHARGE_WIDTH, CHARGE_WIDTH)) {
                    if (e.getUniqueId().equals(boss.getUniqueId())) continue;
                    // Neighbouring step boxes overlap, since steps are 1 block apart and the box
                    // half-width is 1.6. Set.add returns false for a repeat UUID, so each entity
                    // is hit at most once per charge.
                    if (!alreadyHit.add(e.getUniqueId())) continue;
                    if (e instanceof Player p) {
                        p.setNoDamageTicks(0); p.damage(dmg);
                    } else if (e instanceof org.bukkit.entity.LivingEntity le && DeviantEntityListener.isDeviantEntityStatic(le)) {
                        le.damage(dmg, boss);
                    } else if (e instanceof Mob m && boss.equals(m.getTarget()) && !RiftDynamicMapManager.isTaggedMob(m)) {
                        m.damage(dmg, boss);
                    }
                }

                step++;
                // Ends right after the final step instead of waiting one more period for the check
                // at the top.
                if (step > maxSteps) {
                    cancel();
                    busy.remove(id);
                    WorldBossSkillLock.clearBusy(id);
                    lingerThornPatches(patches);
                }
            }
        }.runTaskTimer(plugin, 2L, 2L);
    }

    /**
     * Leave thorn patches as a ground effect for a short time.
     * Players and deviants standing in a patch get Slowness.
     */
    private void lingerThornPatches(List<Location> patches) {
        // Empty when the very first step was blocked, so no ground effect is scheduled.
        if (patches.isEmpty()) return;
        World world = patches.get(0).getWorld();
        // Eight checks 10 ticks apart give about 4s. Each check applies a 20-tick Slowness II,
        // which is refreshed while the entity stays inside and lingers up to a second after it
        // leaves.
        long intervalTicks = 10L;
        new BukkitRunnable() {
            int elapsed = 0;
            final int totalChecks = 8; // ~4s

            @Override
            public void run() {
                elapsed++;
                for (Location patch : patches) {
                    world.spawnParticle(Particle.ANGRY_VILLAGER, patch.clone().add(0, 0.1, 0), 2, 0.3, 0.05, 0.3, 0);
                    for (Entity e : world.getNearbyEntities(patch, PATCH_RADIUS, PATCH_RADIUS, PATCH_RADIUS)) {
                        // The box query is narrowed to a sphere of radius 2, and only players and
                        // deviant entities are slowed.
                        if (e.getLocation().distanceSquared(patch) > PATCH_RADIUS * PATCH_RADIUS) continue;
                        if (e instanceof Player p) {
                            p.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 20, 1, true, true));
                        } else if (e instanceof org.bukkit.entity.LivingEntity le && DeviantEntityListener.isDeviantEntityStatic(le)) {
                            le.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 20, 1, true, true));
                        }
                    }
                }
                if (elapsed >= totalChecks) cancel();
            }
        }.runTaskTimer(plugin, intervalTicks, intervalTicks);
    }

    // =========================================================================
    // Spore Burst — cone release
    // =========================================================================

    private void startSporeBurst(Ravager boss) {
        UUID id = boss.getUniqueId();
        busy.add(id);
        WorldBossSkillLock.markBusy(id);

        boolean prevAI = boss.hasAI();
        boss.setAI(false);

        World world = boss.getWorld();
        Location loc = boss.getLocation();

        broadcastWarning(boss, "§2" + safeName(boss) + " §7rears up for a §2Spore Burst§7!");
        world.playSound(loc, Sound.ENTITY_RAVAGER_ROAR, 1.3f, 0.9f);

        // At a period of 1 tick, 20 ticks is the 1s telegraph.
        int telegraphTicks = 20;

        // Lock cone direction at trigger time — players get reaction window
        Vector direction = loc.getDirection().clone().setY(0);
        // The same flat-direction fallback as the charge, for a boss looking straight up or down.
        if (direction.lengthSquared() < 0.0001) direction = new Vector(1, 0, 0);
        direction.normalize();
        final Vector finalDirection = direction;

        new BukkitRunnable() {
            int tick = 0;
            @Override
            public void run() {
                if (!boss.isValid() || boss.isDead()) {
                    boss.setAI(prevAI); busy.remove(id); WorldBossSkillLock.clearBusy(id); cancel(); return;
                }
                tick++;
                // Visual cone telegraph
                Location tip = loc.clone().add(finalDirection.clone().multiply(SPORE_CONE_RANGE * tick / telegraphTicks));
                world.spawnParticle(Particle.ANGRY_VILLAGER, tip.add(0, 0.5, 0), 3, 0.3, 0.2, 0.3, 0);

                if (tick >= telegraphTicks) {
                    cancel();
                    boss.setAI(prevAI);
                    // Busy is released before firing because fireSporeBurst resolves at once
                    // within this call.
                    busy.remove(id);
                    WorldBossSkillLock.clearBusy(id);
                    // The cone fires from the location captured at cast time, not from where the
                    // boss now stands.
                    fireSporeBurst(boss, loc, finalDirection);
                }
            }
        }.runTaskTimer(plugin, 1L, 1L);
    }

    private void fireSporeBurst(Ravager boss, Location origin, Vector direction) {
        World world = boss.getWorld();
        world.playSound(origin, Sound.ENTITY_GHAST_SHOOT, 1.1f, 1.2f);

        double dmg = MonsterStatCalculator.getMeleeDmg(boss) * MonsterStatCalculator.territorySkillMultiplier(boss);
        // 25° converts to about 0.436 rad.
        double halfAngleRad = Math.toRadians(SPORE_CONE_ANGLE_DEG / 2.0);

        // Reach comes only from this cube query; the loop below tests the horizontal angle and not
        // the distance.
        for (Entity e : world.getNearbyEntities(origin, SPORE_CONE_RANGE, SPORE_CONE_RANGE, SPORE_CONE_RANGE)) {
            if (e.equals(boss)) continue;
            // The same threat rule the other damaging skills use.
            boolean isThreat = (e instanceof Player)
                    || (e instanceof org.bukkit.entity.LivingEntity le2 && DeviantEntityListener.isDeviantEntityStatic(le2))
                    || (e instanceof Mob m2 && boss.equals(m2.getTarget()) && !RiftDynamicMapManager.isTaggedMob(m2));
            if (!isThreat) continue;
            // The offset is flattened so height differences don't affect the angle; an entity
            // directly on top has no defined angle and is skipped.
            Vector toTarget = e.getLocation().toVector().subtract(origin.toVector()).setY(0);
            if (toTarget.lengthSquared() < 0.0001) continue;
            // Both vectors are unit and flat. Facing +X, an offset of (5, 2) is about 21.8° off
            // and is hit, while (5, 3) is about 31° off and is missed.
            double angle = toTarget.normalize().angle(direction);
            if (angle > halfAngleRad) continue;

            // Particle at each affected target
            Location impact = e.getLocation();
            world.spawnParticle(Particle.ANGRY_VILLAGER, impact.clone().add(0, 0.5, 0), 15, 0.4, 0.4, 0.4, 0);

            if (e instanceof Player p) {
                p.setNoDamageTicks(0); p.damage(dmg);
                p.addPotionEffect(new PotionEffect(PotionEffectType.POISON, 60, 0, true, true));
            } else if (e instanceof org.bukkit.entity.LivingEntity le) {
                le.damage(dmg, boss);
                le.addPotionEffect(new PotionEffect(PotionEffectType.POISON, 60, 0, true, true));
            }
        }
    }

    // =========================================================================
    // Overgrowth Hide — passive
    // =========================================================================

    /**
     * Passive resistance scaling based on time spent stationary.
     * Moving more than 1 block between checks clears all stacks.
     */
    private void tickOvergrowthHide(Ravager boss) {
        UUID id = boss.getUniqueId();
        Location current = boss.getLocation();
        Location last = lastStationaryLoc.get(id);

        int stacks;
        // A first check, a world change or a move beyond the threshold sets the count to 0.
        // Staying put adds one up to 3: three idle checks give 1, 2, 3, and a fourth stays at 3.
        if (last != null && last.getWorld().equals(current.getWorld())
                && last.distanceSquared(current) <= STATIONARY_THRESHOLD_SQ) {
            stacks = Math.min(3, overgrowthStacks.getOrDefault(id, 0) + 1);
        } else {
            stacks = 0;
        }

        overgrowthStacks.put(id, stacks);
        // The position is replaced on every check, so movement is measured check to check;
        // drifting under 1 block per interval keeps the stacks.
        lastStationaryLoc.put(id, current.clone());

        if (stacks > 0) {
            boss.addPotionEffect(new PotionEffect(PotionEffectType.RESISTANCE, 220, stacks - 1, true, true));
            boss.getWorld().spawnParticle(Particle.ANGRY_VILLAGER, boss.getLocation().add(0, 2, 0), 4 + stacks * 2, 0.4, 0.2, 0.4, 0);
        } else {
            // With zero stacks, any Resistance effect on the boss is removed.
            boss.removePotionEffect(PotionEffectType.RESISTANCE);
        }
    }

    /**
     * Uses the same filters as onScan and drops the cooldown and Overgrowth entries for the dead
     * boss's UUID.
     */
    @EventHandler
    public void onVariantDeathCleanup(EntityDeathEvent event) {
        if (!(event.getEntity() instanceof Ravager boss)) return;
        if (!MonsterStatCalculator.isWorldBossTier(boss)) return;
        if (!MonsterStatCalculator.isVariant(boss)) return;

        UUID id = boss.getUniqueId();
        brambleFuryLastUsed.remove(id);
        thornedSnareLastUsed.remove(id);
        splinteringChargeLastUsed.remove(id);
        sporeBurstLastUsed.remove(id);
        overgrowthHideLastUsed.remove(id);
        lastStationaryLoc.remove(id);
        overgrowthStacks.remove(id);
    }

    // =========================================================================
    // Helpers
    // =========================================================================

    private boolean isTargetActive(org.bukkit.entity.LivingEntity target) {
        // Players must also still be online for a snare to keep holding them.
        if (target instanceof Player p) return p.isOnline() && p.isValid() && !p.isDead();
        return target.isValid() && !target.isDead();
    }

    private void drawRing(World world, Location center, double radius) {
        if (radius <= 0) return;
        // At least 10 points, otherwise 10 per block of radius; a 2.2 radius gives 22 points.
        int points = Math.max(10, (int) (radius * 10));
        for (int i = 0; i < points; i++) {
            double angle = (2 * Math.PI / points) * i;
            double x = center.getX() + radius * Math.cos(angle);
            double z = center.getZ() + radius * Math.sin(angle);
            Location point = new Location(world, x, center.getY() + 0.15, z);
            // A count of 0 with zero offsets spawns one still particle at the exact point.
            world.spawnParticle(Particle.ANGRY_VILLAGER, point, 0, 0.0, 0.0, 0.0, 0);
        }
    }

    private void drawLine(World world, Location start, Vector direction, double length) {
        if (length <= 0) return;
        // Points are half a block apart; a 16-block line gives 32 steps and 33 points, stopping at
        // the first non-passable block.
        int steps = Math.max(1, (int) (length / 0.5));
        for (int i = 0; i <= steps; i++) {
            Location point = start.clone().add(direction.clone().multiply(i * 0.5));
            if (!point.getBlock().isPassable()) break;
            world.spawnParticle(Particle.ANGRY_VILLAGER, point, 1, 0.05, 0.05, 0.05, 0);
        }
    }

    /**
     * Distance is measured in the horizontal plane only, so players far above or below within 40
     * blocks across still get the warning.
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

    private String safeName(LivingEntity boss) {
        // Falls back to a plain label when the boss has no custom name.
        return boss.getCustomName() != null ? boss.getCustomName() : "Ravager";
    }
}
