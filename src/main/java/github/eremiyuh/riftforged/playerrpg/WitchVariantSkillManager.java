/*
 * Runs a rotation of five skills for Witch bosses that MonsterStatCalculator classifies as
 * world-boss-tier variants. An external caller passes each scanned entity and a timestamp to
 * onScan, and tickBoss then starts at most one skill whose cooldown has elapsed, checking them in
 * a fixed priority order. Each skill claims both the local busy set and WorldBossSkillLock while
 * it runs and releases both when it ends, so no other skill starts in the meantime. Wither Bind
 * records bound targets in boundUntilMillis, and Blood Sacrifice and Cursemother's Ward read that
 * map. On boss death, onVariantDeathCleanup drops the boss's cooldown entries.
 */
package github.eremiyuh.riftforged.playerrpg;

import github.eremiyuh.riftforged.deviant.DeviantEntityListener;
import github.eremiyuh.riftforged.rifttest.RiftDynamicMapManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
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
import org.bukkit.entity.Player;
import org.bukkit.entity.Witch;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;

/**
 * Per-boss skill rotation for Witch world-boss variants. Skills are gated by per-boss cooldowns
 * and by {@link WorldBossSkillLock} so only one skill runs at a time.
 */
public class WitchVariantSkillManager implements Listener {

    /**
     * Owning plugin, used to schedule the per-tick channel, telegraph and bind tasks and the
     * delayed lock release.
     */
    private final JavaPlugin plugin;

    /**
     * Last-use timestamps keyed by boss UUID, one map per skill, on the same clock as the now
     * passed to onScan; tickBoss seeds them lazily and onVariantDeathCleanup removes them.
     */
    private final Map<UUID, Long> covensReckoningLastUsed = new HashMap<>();
    private final Map<UUID, Long> witherBindLastUsed = new HashMap<>();
    private final Map<UUID, Long> bloodSacrificeLastUsed = new HashMap<>();
    private final Map<UUID, Long> brambleVolleyLastUsed = new HashMap<>();
    private final Map<UUID, Long> cursemothersWardLastUsed = new HashMap<>();
    /**
     * UUIDs of bosses currently running one of these skills; every start adds the boss here
     * together with WorldBossSkillLock.markBusy, and every release removes it together with
     * clearBusy.
     */
    private final Set<UUID> busy = new HashSet<>();

    /** Targets marked by Wither Bind, mapped to their bind expiry time (ms). Blood Sacrifice and
     * Cursemother's Ward consult this map. */
    private final Map<UUID, Long> boundUntilMillis = new HashMap<>();

    /**
     * Cooldowns in milliseconds. Because tickBoss tests skills in priority order and returns after
     * the first one that fires, a lower skill only fires on calls where every higher skill is
     * still cooling down or found no targets.
     */
    private static final long COVENS_RECKONING_COOLDOWN_MS = 60_000L;
    private static final long WITHER_BIND_COOLDOWN_MS = 40_000L;
    private static final long BLOOD_SACRIFICE_COOLDOWN_MS = 22_000L;
    private static final long BRAMBLE_VOLLEY_COOLDOWN_MS = 18_000L;
    private static final long CURSEMOTHERS_WARD_COOLDOWN_MS = 10_000L;

    /**
     * Horizontal radius for action-bar warnings; broadcastWarning compares squared XZ distance, so
     * the check is against 1600.
     */
    private static final double WARNING_RADIUS = 40.0;
    private static final double MARK_RADIUS = 26.0;
    private static final double BIND_RANGE = 26.0;
    /**
     * The bind hold task runs every tick for 60 ticks, which is 3 s at 20 ticks per second and
     * matches the 3000 ms expiry written to boundUntilMillis.
     */
    private static final int BIND_DURATION_TICKS = 60;          // 3 seconds
    private static final double VOLLEY_RANGE = 12.0;
    /**
     * Full width of the cone; fireBrambleVolley halves it, accepting targets within 27.5 degrees
     * of the facing direction.
     */
    private static final double VOLLEY_CONE_ANGLE_DEG = 55.0;

    public WitchVariantSkillManager(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    public void onScan(LivingEntity entity, long now) {
        if (!(entity instanceof Witch boss)) return;
        if (!MonsterStatCalculator.isWorldBossTier(boss)) return;
        if (!MonsterStatCalculator.isVariant(boss)) return;
        tickBoss(boss, now);
    }

    private void tickBoss(Witch boss, long now) {
        UUID id = boss.getUniqueId();
        // A boss already mid-skill is skipped without touching its cooldowns.
        if (busy.contains(id)) return;
        if (WorldBossSkillLock.isBusy(id)) return;
        // With no living target in the same world, the method returns before seeding cooldowns, so
        // the random offsets are only drawn on the first call with a valid target.
        if (!(boss.getTarget() instanceof LivingEntity target) || target.isDead()) return;
        if (!target.getWorld().equals(boss.getWorld())) return;

        // Randomised initial offsets so skills don't all fire at once on first engagement.
        covensReckoningLastUsed.putIfAbsent(id, now - (long) (Math.random() * COVENS_RECKONING_COOLDOWN_MS));
        witherBindLastUsed.putIfAbsent(id, now - (long) (Math.random() * WITHER_BIND_COOLDOWN_MS));
        bloodSacrificeLastUsed.putIfAbsent(id, now - (long) (Math.random() * BLOOD_SACRIFICE_COOLDOWN_MS));
        brambleVolleyLastUsed.putIfAbsent(id, now - (long) (Math.random() * BRAMBLE_VOLLEY_COOLDOWN_MS));
        cursemothersWardLastUsed.putIfAbsent(id, now - (long) (Math.random() * CURSEMOTHERS_WARD_COOLDOWN_MS));

        // Priority order is Coven's Reckoning, Wither Bind, Blood Sacrifice, Bramble Volley, Ward.
        // Example: if Wither Bind was seeded at now - 10000, it becomes ready 30 s later, and it
        // still yields if Coven's Reckoning is ready on that same call.
        if (now - covensReckoningLastUsed.get(id) >= COVENS_RECKONING_COOLDOWN_MS) {
            covensReckoningLastUsed.put(id, now);
            startCovensReckoning(boss, target);
            return;
        }

        // Wither Bind only consumes its cooldown when a target is found; otherwise control falls
        // through to the lower skills and the bind is retried on the next call.
        if (now - witherBindLastUsed.get(id) >= WITHER_BIND_COOLDOWN_MS) {
            List<LivingEntity> nearby = BossSkillTargetUtils.nearbyPlayersDeviantsAndTrackedThreat(
                    boss.getWorld(), boss.getLocation(), BIND_RANGE, boss, now);
            if (!nearby.isEmpty()) {
                witherBindLastUsed.put(id, now);
                startWitherBind(boss, nearby);
                return;
            }
        }

        if (now - bloodSacrificeLastUsed.get(id) >= BLOOD_SACRIFICE_COOLDOWN_MS) {
            // This call also prunes expired binds, so the Ward's count further down sees a trimmed
            // map.
            List<LivingEntity> bound = activeBoundTargets(boss, now);
            if (!bound.isEmpty()) {
                bloodSacrificeLastUsed.put(id, now);
                startBloodSacrifice(boss, bound);
                return;
            }
        }

        if (now - brambleVolleyLastUsed.get(id) >= BRAMBLE_VOLLEY_COOLDOWN_MS) {
            brambleVolleyLastUsed.put(id, now);
            startCursedBrambleVolley(boss);
            return;
        }

        // Fallback pulse: Cursemother's Ward, scaled by active binds.
        if (now - cursemothersWardLastUsed.get(id) >= CURSEMOTHERS_WARD_COOLDOWN_MS) {
            // The Ward runs even when no bind is active, because that is the path that strips the
            // Resistance it granted earlier.
            cursemothersWardLastUsed.put(id, now);
            tickCursemothersWard(boss, now);
        }
    }

    /** Filters {@link #boundUntilMillis} to currently-active bound targets in the boss's world,
     * and prunes expired entries as a side effect. */
    private List<LivingEntity> activeBoundTargets(Witch boss, long now) {
        List<LivingEntity> result = new ArrayList<>();
        Iterator<Map.Entry<UUID, Long>> it = boundUntilMillis.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Long> entry = it.next();
            // Entries whose expiry is strictly before now are removed; an expiry equal to now
            // still counts as active.
            if (entry.getValue() < now) {
                it.remove();
                continue;
            }
            // Bukkit.getEntity yields null for a UUID it cannot find, which fails the instanceof
            // check; such an entry stays in the map until it expires.
            Entity e = Bukkit.getEntity(entry.getKey());
            if (e instanceof LivingEntity le && isTargetActive(le)
                    && le.getWorld().equals(boss.getWorld())) {
                result.add(le);
            }
        }
        return result;
    }

    // ============================================================================================
    // COVEN'S RECKONING — channel, then a single-target hex burst. The boss stands still during
    // the channel.
    // ============================================================================================

    private void startCovensReckoning(Witch boss, LivingEntity target) {
        final UUID id = boss.getUniqueId();
        busy.add(id);
        WorldBossSkillLock.markBusy(id);

        // Lock position during the channel.
        final boolean prevAI = boss.hasAI();
        // AI is restored to its earlier value in finish(), even when the boss is no longer valid.
        boss.setAI(false);

        World world = boss.getWorld();
        broadcastWarning(boss, "§5" + safeName(boss) + " §7begins the §5Coven's Reckoning§7!");
        world.playSound(boss.getLocation(), Sound.ENTITY_WITCH_AMBIENT, 1.6f, 0.5f);
        // 70 ticks is 3.5 s at 20 ticks per second.
        final int channelTicks = 70;

        new BukkitRunnable() {
            int tick = 0;

            @Override
            public void run() {
                // If the boss disappears mid-channel, finish still restores AI and releases both
                // locks before the task stops.
                if (!boss.isValid() || boss.isDead()) {
                    finish();
                    cancel();
                    return;
                }
                tick++;
                if (isTargetActive(target) && target.getWorld().equals(boss.getWorld())) {
                    // Particle count grows as the channel proceeds, using integer division: 2
                    // particles on ticks 1 to 9, up to 9 on tick 70.
                    world.spawnParticle(Particle.WITCH, target.getLocation().add(0, 1.0, 0), 2 + tick / 10, 0.3, 0.5, 0.3, 0);
                }
                // Cancel comes before resolve, so the burst happens exactly once, on tick 70.
                if (tick >= channelTicks) {
                    cancel();
                    resolve();
                }
            }

            private void resolve() {
                if (isTargetActive(target) && target.getWorld().equals(boss.getWorld())) {
                    // Range is 26 blocks, compared as squared distance 676. A target that has left
                    // range or the world takes no damage, but finish still runs.
                    if (target.getLocation().distanceSquared(boss.getLocation()) <= 26.0 * 26.0) {
                        // Damage is splash damage times the territory multiplier times 1.6; for
                        // example 10 × 1.5 × 1.6 = 24.
                        double dmg = MonsterStatCalculator.getSplashDmg(boss)
                                * MonsterStatCalculator.territorySkillMultiplier(boss) * 1.6;
                        if (target instanceof Player p) {
                            // Resetting no-damage ticks lets the hit land even if the player was
                            // just damaged. Players are damaged without a source entity, while
                            // other targets are credited to the boss.
                            p.setNoDamageTicks(0);
                            p.damage(dmg);
                        } else {
                            target.damage(dmg, boss);
                        }
                        // Amplifiers are zero-based, so these are Weakness III and Slowness II,
                        // each for 140 ticks.
                        target.addPotionEffect(new PotionEffect(PotionEffectType.WEAKNESS, 140, 2, true, true));
                        target.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 140, 1, true, true));
                        world.playSound(target.getLocation(), Sound.ENTITY_WITCH_CELEBRATE, 1.3f, 0.6f);
                        world.spawnParticle(Particle.WITCH, target.getLocation().add(0, 1, 0), 40, 0.4, 0.5, 0.4, 0);
                    }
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

    // ============================================================================================
    // WITHER BIND — picks up to 3 nearby targets, holds them in place with hex-vines and applies
    // weakness. Marks targets in {@link #boundUntilMillis} for 3 seconds. The boss does not lock
    // in place during this.
    // ============================================================================================

    private void startWitherBind(Witch boss, List<LivingEntity> pool) {
        final UUID id = boss.getUniqueId();
        busy.add(id);
        WorldBossSkillLock.markBusy(id);

        World world = boss.getWorld();
        // Shuffling a copy leaves the caller's list unchanged; the selection is a view of at most
        // three entries of that copy.
        List<LivingEntity> shuffled = new ArrayList<>(pool);
        Collections.shuffle(shuffled);
        final List<LivingEntity> selected = shuffled.subList(0, Math.min(3, shuffled.size()));

        broadcastWarning(boss, "§5" + safeName(boss) + " §7casts §5Wither Bind§7!");
        world.playSound(boss.getLocation(), Sound.ENTITY_WITCH_THROW, 1.4f, 0.6f);
        // The expiry comes from the wall clock, while Blood Sacrifice and the Ward compare stored
        // expiries against the now given to later calls.
        final long expiry = System.currentTimeMillis() + 3000L; // 3-second bind window
        for (LivingEntity target : selected) {
            BossSkillTargetUtils.sendFeedback(target, "§5§lHex-vines seize your limbs!");
            // Weakness II for 80 ticks, which is one second longer than the 60-tick hold.
            target.addPotionEffect(new PotionEffect(PotionEffectType.WEAKNESS, 80, 1, true, true));
            // The map is keyed only by the target, so a new bind overwrites an earlier expiry,
            // whichever witch cast it.
            boundUntilMillis.put(target.getUniqueId(), expiry);
        }

        new BukkitRunnable() {
            int tick = 0;

            @Override
            public void run() {
                tick++;
                for (LivingEntity target : selected) {
                    // Targets that become inactive are skipped but stay in the list until the hold
                    // ends.
                    if (!isTargetActive(target)) continue;
                    // Zero horizontal velocity so bound targets are held in place.
                    target.setVelocity(new Vector(0, target.getVelocity().getY(), 0));
                    world.spawnParticle(Particle.WITCH,
                            target.getLocation().add(0, 0.3, 0), 2, 0.2, 0.1, 0.2, 0);
                }
                if (tick >= BIND_DURATION_TICKS) {
                    cancel();
                }
            }
        }.runTaskTimer(plugin, 1L, 1L);

        // The locks are released after 20 ticks while the hold keeps running to tick 60, so other
        // skills, Blood Sacrifice included, can start during the bind.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            busy.remove(id);
            WorldBossSkillLock.clearBusy(id);
        }, 20L);
    }

    // ============================================================================================
    // BLOOD SACRIFICE — damages every bound target that is still active in the boss's world, and
    // the boss heals for 60% of the total dealt.
    // ============================================================================================

    private void startBloodSacrifice(Witch boss, List<LivingEntity> bound) {
        final UUID id = boss.getUniqueId();
        busy.add(id);
        WorldBossSkillLock.markBusy(id);

        World world = boss.getWorld();
        broadcastWarning(boss, "§4" + safeName(boss) + " §7performs a §4Blood Sacrifice§7!");
        world.playSound(boss.getLocation(), Sound.ENTITY_WITCH_DRINK, 1.4f, 0.6f);

        // This skill resolves entirely within this call, so the locks are taken and released
        // without any scheduling.
        double drainTotal = 0;
        // Each bound target takes splash damage times the territory multiplier times 0.5. With 10
        // × 1.5 × 0.5 = 7.5 per target and two targets, 15 is drained and the boss heals 9, capped
        // at its max health.
        double perTarget = MonsterStatCalculator.getSplashDmg(boss)
                * MonsterStatCalculator.territorySkillMultiplier(boss) * 0.5;
        for (LivingEntity target : bound) {
            if (!isTargetActive(target) || !target.getWorld().equals(boss.getWorld())) continue;
            if (target instanceof Player p) {
                p.setNoDamageTicks(0);
                p.damage(perTarget);
            } else {
                target.damage(perTarget, boss);
            }
            drainTotal += perTarget;
            world.spawnParticle(Particle.WITCH, target.getLocation().add(0, 1, 0), 15, 0.3, 0.3, 0.3, 0);
        }
        // The heal and its particles happen only if at least one target was actually hit.
        if (drainTotal > 0) {
            AttributeInstance maxHealthAttr =
                    boss.getAttribute(Attribute.MAX_HEALTH);
            if (maxHealthAttr != null) {
                // Without a max-health attribute the heal is skipped, but the particles still
                // play.
                boss.setHealth(Math.min(maxHealthAttr.getValue(), boss.getHealth() + drainTotal * 0.6));
            }
            world.spawnParticle(Particle.WITCH, boss.getLocation().add(0, 1, 0), 25, 0.4, 0.5, 0.4, 0);
        }

        busy.remove(id);
        WorldBossSkillLock.clearBusy(id);
    }

    // ============================================================================================
    // CURSED BRAMBLE VOLLEY — 1s telegraph with the boss locked in place, then a frontal cone
    // that damages and poisons every valid target inside it.
    // ============================================================================================

    private void startCursedBrambleVolley(Witch boss) {
        final UUID id = boss.getUniqueId();
        busy.add(id);
        WorldBossSkillLock.markBusy(id);

        // As in Coven's Reckoning, the boss is frozen for the telegraph and its earlier AI state
        // is restored afterwards.
        final boolean prevAI = boss.hasAI();
        boss.setAI(false);
        final World world = boss.getWorld();
        // Origin and facing are captured at cast time; the volley fires from here even if the boss
        // is later moved.
        final Location loc = boss.getLocation();

        broadcastWarning(boss, "§2" + safeName(boss) + " §7hurls a §2Cursed Bramble Volley§7!");
        world.playSound(loc, Sound.ENTITY_WITCH_THROW, 1.3f, 0.7f);
        // Only the horizontal facing is used. A boss looking straight up or down leaves a
        // near-zero vector, so +X is used instead, which keeps normalize from working on a zero
        // vector.
        Vector direction = loc.getDirection().clone().setY(0);
        if (direction.lengthSquared() < 0.0001) direction = new Vector(1, 0, 0);
        direction.normalize();
        final Vector finalDirection = direction;

        int telegraphTicks = 20;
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
                // The telegraph tip moves outward linearly: on tick 10 it is 12 × 10 / 20 = 6
                // blocks out, and it reaches 12 on tick 20.
                Location tip = loc.clone().add(finalDirection.clone().multiply(VOLLEY_RANGE * tick / (double) telegraphTicks));
                world.spawnParticle(Particle.WITCH, tip.add(0, 0.5, 0), 3, 0.3, 0.2, 0.3, 0);
                if (tick >= telegraphTicks) {
                    cancel();
                    // AI and locks are released before the volley fires, so fireBrambleVolley runs
                    // with the boss already free.
                    boss.setAI(prevAI);
                    busy.remove(id);
                    WorldBossSkillLock.clearBusy(id);
                    fireBrambleVolley(boss, loc, finalDirection);
                }
            }
        }.runTaskTimer(plugin, 1L, 1L);
    }

    private void fireBrambleVolley(Witch boss, Location origin, Vector direction) {
        World world = boss.getWorld();
        world.playSound(origin, Sound.ENTITY_WITCH_THROW, 1.2f, 1.0f);
        double dmg = MonsterStatCalculator.getSplashDmg(boss)
                * MonsterStatCalculator.territorySkillMultiplier(boss);
        double halfAngleRad = Math.toRadians(VOLLEY_CONE_ANGLE_DEG / 2.0);
        // The query is a box extending 12 blocks in each axis and the cone check ignores distance,
        // so targets in the box corners up to about 17 horizontal blocks away can still be hit.
        for (Entity e : world.getNearbyEntities(origin, VOLLEY_RANGE, VOLLEY_RANGE, VOLLEY_RANGE)) {
            if (e.equals(boss)) continue;
            // A threat is a mob currently targeting this boss that RiftDynamicMapManager has not
            // tagged.
            boolean isThreat = e instanceof Mob mob && boss.equals(mob.getTarget())
                    && !RiftDynamicMapManager.isTaggedMob(mob);
            // Only players, deviant entities and threats pass; other entities in the box are
            // ignored.
            if (!(e instanceof Player) && !(e instanceof LivingEntity le && DeviantEntityListener.isDeviantEntityStatic(le)) && !isThreat) {
                continue;
            }
            // The distance vector is flattened to the horizontal plane, and an entity exactly on
            // the origin is skipped because it has no direction.
            Vector toTarget = e.getLocation().toVector().subtract(origin.toVector()).setY(0);
            if (toTarget.lengthSquared() < 0.0001) continue;
            // Vector.angle returns radians between the two unit vectors, and it is compared with
            // 27.5 degrees, about 0.48 rad.
            double angle = toTarget.normalize().angle(direction);
            if (angle > halfAngleRad) continue;
            world.spawnParticle(Particle.WITCH, e.getLocation().add(0, 0.5, 0), 12, 0.3, 0.4, 0.3, 0);
            if (e instanceof Player p) {
                p.setNoDamageTicks(0);
                p.damage(dmg);
                // Poison II for 100 ticks, the same for players and other living targets.
                p.addPotionEffect(new PotionEffect(PotionEffectType.POISON, 100, 1, true, true));
            } else if (e instanceof LivingEntity living) {
                living.damage(dmg, boss);
                living.addPotionEffect(new PotionEffect(PotionEffectType.POISON, 100, 1, true, true));
            }
        }
    }

    // ============================================================================================
    // CURSEMOTHER'S WARD — Resistance on the witch that scales with the number of active binds;
    // removed when no binds are active.
    // ============================================================================================

    private void tickCursemothersWard(Witch boss, long now) {
        // This counts every unexpired bind in the shared map, whichever witch placed it and
        // whatever world the target is in.
        int activeBinds = 0;
        for (Long expiry : boundUntilMillis.values()) {
            if (expiry >= now) activeBinds++;
        }
        if (activeBinds <= 0) {
            // Strip our Resistance so the boss isn't permanently buffed.
            boss.removePotionEffect(PotionEffectType.RESISTANCE);
            return;
        }
        // One bind gives amplifier 0 (Resistance I), two give 1, and three or more are capped at 2
        // (Resistance III).
        int amplifier = Math.min(2, activeBinds - 1);
        // 220 ticks is 11 s, one second longer than the Ward's cooldown, so repeated pulses can
        // keep the effect running without a gap.
        boss.addPotionEffect(new PotionEffect(PotionEffectType.RESISTANCE, 220, amplifier, true, true));
        // The particle count scales with binds: 6 + 3 per bind, for example 15 with three binds.
        boss.getWorld().spawnParticle(Particle.WITCH, boss.getLocation().add(0, 1.5, 0),
                6 + activeBinds * 3, 0.4, 0.4, 0.4, 0);
    }

    // ============================================================================================
    // CLEANUP.
    // ============================================================================================

    @EventHandler
    public void onVariantDeathCleanup(EntityDeathEvent event) {
        // These are the same filters as onScan, so only bosses that could have cooldown entries
        // are processed here.
        if (!(event.getEntity() instanceof Witch boss)) return;
        if (!MonsterStatCalculator.isWorldBossTier(boss)) return;
        if (!MonsterStatCalculator.isVariant(boss)) return;
        UUID id = boss.getUniqueId();
        // Removing the timestamps means a boss with the same UUID would draw fresh random offsets
        // on its next engagement.
        covensReckoningLastUsed.remove(id);
        witherBindLastUsed.remove(id);
        bloodSacrificeLastUsed.remove(id);
        brambleVolleyLastUsed.remove(id);
        cursemothersWardLastUsed.remove(id);
    }

    /** A target counts as active if it is valid, alive and (for players) online. */
    private boolean isTargetActive(LivingEntity target) {
        if (target instanceof Player p) {
            // Players must also be online; other entities need only be valid and alive.
            return p.isOnline() && p.isValid() && !p.isDead();
        }
        return target.isValid() && !target.isDead();
    }

    private void broadcastWarning(LivingEntity boss, String message) {
        // Zeroing Y makes the check horizontal only, so a player far above or below the boss but
        // within 40 blocks across still gets the warning.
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
        // The custom name is used when set, otherwise "Witch", and is embedded directly into the
        // colored warning text.
        return boss.getCustomName() != null ? boss.getCustomName() : "Witch";
    }
}
