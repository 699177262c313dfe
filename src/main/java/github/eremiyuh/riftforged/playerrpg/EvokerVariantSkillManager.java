/*
 * Runs a timed skill rotation for Evokers that are both world-boss tier and variants. Callers pass
 * the current time to onScan, and tickBoss then starts at most one skill per call, checking skills
 * in a fixed priority order against per-boss cooldown maps. Most skills run as Bukkit repeating
 * tasks and hold the boss id in the local busy set and in the shared WorldBossSkillLock until that
 * task releases both. Skill damage lands on players, on deviant entities, and on mobs that target
 * the boss and are not tagged rift mobs. Cooldown entries are dropped when such a boss dies.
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

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Evoker;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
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
 * Skill rotation for world-boss-tier Evoker variants. Each skill has its own
 * cooldown and only one skill runs at a time per boss.
 */
public class EvokerVariantSkillManager implements Listener {

    private final JavaPlugin plugin;
    /**
     * Each cooldown map holds, per boss UUID, the time the skill last fired. That time is on the
     * same millisecond clock as the now passed to onScan, so the _MS cooldowns can be subtracted
     * from it directly.
     */
    private final Map<UUID, Long> riteOfUnravelingLastUsed = new HashMap<>();
    private final Map<UUID, Long> umbralTethersLastUsed = new HashMap<>();
    private final Map<UUID, Long> collapsingRiftLastUsed = new HashMap<>();
    private final Map<UUID, Long> voidLanceLastUsed = new HashMap<>();
    private final Map<UUID, Long> umbralVeilLastUsed = new HashMap<>();
    /**
     * Boss ids with a skill task in progress in this manager. It is checked before the shared lock
     * so this manager's own skills cannot overlap.
     */
    private final Set<UUID> busy = new HashSet<>();

    /**
     * The cooldowns run from longest to shortest, which is also the order tickBoss checks them in.
     * The rarest skill therefore wins whenever several are ready at once.
     */
    private static final long RITE_OF_UNRAVELING_COOLDOWN_MS = 100_000L;
    private static final long UMBRAL_TETHERS_COOLDOWN_MS = 70_000L;
    private static final long COLLAPSING_RIFT_COOLDOWN_MS = 40_000L;
    private static final long VOID_LANCE_COOLDOWN_MS = 14_000L;
    private static final long UMBRAL_VEIL_COOLDOWN_MS = 12_000L;

    /**
     * WARNING_RADIUS is measured horizontally only. MARK_RADIUS picks the Rite pool, and
     * ZONE_RADIUS is both the starting ring size and the blast radius. LANCE_WIDTH is the
     * half-size of the box searched at each lance step.
     */
    private static final double WARNING_RADIUS = 40.0;
    private static final double MARK_RADIUS = 30.0;
    private static final double ZONE_RADIUS = 2.5;
    private static final double TETHER_RANGE = 22.0;
    private static final double RIFT_RADIUS = 8.0;
    private static final double LANCE_RANGE = 18.0;
    private static final double LANCE_WIDTH = 1.2;
    private static final double LANCE_LAUNCH_HEIGHT = 1.4;

    public EvokerVariantSkillManager(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Anything other than a world-boss-tier variant Evoker is ignored, so normal Evokers never get
     * these skills.
     */
    public void onScan(LivingEntity entity, long now) {
        if (!(entity instanceof Evoker boss)) {
            return;
        }
        if (!MonsterStatCalculator.isWorldBossTier(boss)) {
            return;
        }
        if (!MonsterStatCalculator.isVariant(boss)) {
            return;
        }
        tickBoss(boss, now);
    }

    /**
     * Ends early when a skill is already running, here or under the shared lock, or when there is
     * no live target in the boss's world.
     */
    private void tickBoss(Evoker boss, long now) {
        UUID id = boss.getUniqueId();
        if (busy.contains(id)) {
            return;
        }
        if (WorldBossSkillLock.isBusy(id)) {
            return;
        }

        LivingEntity target = boss.getTarget();
        if (target == null || target.isDead()) {
            return;
        }
        if (!target.getWorld().equals(boss.getWorld())) {
            return;
        }

        // On first sight, each cooldown is back-dated by a random fraction of its length so bosses
        // do not cast in sync. Math.random() is below 1, so no skill is ready on the first tick.
        // For example, 0.25 gives now - 25000 for the Rite, which becomes ready 75 s later.
        riteOfUnravelingLastUsed.putIfAbsent(id, now - (long) (Math.random() * RITE_OF_UNRAVELING_COOLDOWN_MS));
        umbralTethersLastUsed.putIfAbsent(id, now - (long) (Math.random() * UMBRAL_TETHERS_COOLDOWN_MS));
        collapsingRiftLastUsed.putIfAbsent(id, now - (long) (Math.random() * COLLAPSING_RIFT_COOLDOWN_MS));
        voidLanceLastUsed.putIfAbsent(id, now - (long) (Math.random() * VOID_LANCE_COOLDOWN_MS));
        umbralVeilLastUsed.putIfAbsent(id, now - (long) (Math.random() * UMBRAL_VEIL_COOLDOWN_MS));

        // The Rite and Tethers only spend their cooldown when they found targets. Otherwise the
        // check falls through to the next skill, and the cooldown stays expired so it is retried
        // on the next scan.
        if (now - riteOfUnravelingLastUsed.get(id) >= RITE_OF_UNRAVELING_COOLDOWN_MS) {
            List<LivingEntity> nearby = BossSkillTargetUtils.nearbyPlayersAndDeviants(
                    boss.getWorld(), boss.getLocation(), MARK_RADIUS);
            if (!nearby.isEmpty()) {
                riteOfUnravelingLastUsed.put(id, now);
                startRiteOfUnraveling(boss, nearby);
                return;
            }
        }

        if (now - umbralTethersLastUsed.get(id) >= UMBRAL_TETHERS_COOLDOWN_MS) {
            List<LivingEntity> visible = findVisibleTargets(boss);
            if (!visible.isEmpty()) {
                umbralTethersLastUsed.put(id, now);
                startUmbralTethers(boss, visible);
                return;
            }
        }

        // The Rift and the Lance need no target list, so they fire as soon as they are off
        // cooldown.
        if (now - collapsingRiftLastUsed.get(id) >= COLLAPSING_RIFT_COOLDOWN_MS) {
            collapsingRiftLastUsed.put(id, now);
            startCollapsingRift(boss);
            return;
        }

        if (now - voidLanceLastUsed.get(id) >= VOID_LANCE_COOLDOWN_MS) {
            voidLanceLastUsed.put(id, now);
            startVoidLance(boss, target);
            return;
        }

        // The Veil takes no lock, so it never blocks other skills.
        if (now - umbralVeilLastUsed.get(id) >= UMBRAL_VEIL_COOLDOWN_MS) {
            umbralVeilLastUsed.put(id, now);
            startUmbralVeil(boss);
        }
    }

    /**
     * Builds the Tether pool from players and deviants within TETHER_RANGE. Downed players are
     * skipped, and so is anyone the boss cannot see.
     */
    private List<LivingEntity> findVisibleTargets(Evoker boss) {
        List<LivingEntity> nearby = BossSkillTargetUtils.nearbyPlayersAndDeviants(
                boss.getWorld(), boss.getLocation(), TETHER_RANGE);
        List<LivingEntity> visible = new ArrayList<>();
        for (LivingEntity le : nearby) {
            if (le instanceof Player p && DamageListener.isDowned(p.getUniqueId())) {
                continue;
            }
            if (boss.hasLineOfSight(le)) {
                visible.add(le);
            }
        }
        return visible;
    }

    // ── Rite of Unraveling ───────────────────────────────────────────────────

    private void startRiteOfUnraveling(Evoker boss, List<LivingEntity> pool) {
        UUID id = boss.getUniqueId();
        busy.add(id);
        WorldBossSkillLock.markBusy(id);
        // The earlier AI state is saved so finishChannel restores it rather than forcing AI on.
        // The boss stands still for the whole channel.
        boolean prevAI = boss.hasAI();
        boss.setAI(false);

        World world = boss.getWorld();
        // The pool is copied before shuffling, so the caller's list is left alone. At most three
        // random entries are marked, and fewer if the pool is smaller.
        List<LivingEntity> shuffled = new ArrayList<>(pool);
        Collections.shuffle(shuffled);
        List<LivingEntity> marked = shuffled.subList(0, Math.min(3, shuffled.size()));

        // The zones are fixed at where each marked target stood at cast time, so a target escapes
        // by moving off the spot.
        List<Location> zones = new ArrayList<>();
        for (LivingEntity le : marked) {
            zones.add(le.getLocation().clone());
        }

        broadcastWarning(boss, "\u00a75" + safeName(boss) + " \u00a77channels the \u00a75Rite of Unraveling\u00a77!");
        world.playSound(boss.getLocation(), Sound.ENTITY_ILLUSIONER_CAST_SPELL, 1.6f, 0.5f);
        for (LivingEntity le : marked) {
            BossSkillTargetUtils.sendFeedback(le, "\u00a75\u00a7lThe void gathers beneath you — MOVE!");
        }

        // 100 ticks is five seconds at 20 ticks per second.
        int channelTicks = 100;
        new BukkitRunnable() {
            int tick = 0;
            @Override
            public void run() {
                // If the boss is gone mid-channel, the locks are released without a detonation.
                if (!boss.isValid() || boss.isDead()) {
                    finishChannel(boss, prevAI);
                    cancel();
                    return;
                }
                tick++;
                // Each zone's ring shrinks over the channel until it detonates.
                double shrink = Math.max(0.3, ZONE_RADIUS * (1.0 - (double) tick / channelTicks));
                // Worked example: at tick 50 the ring radius is 2.5 * 0.5 = 1.25. At tick 90 it is
                // 0.25, which is raised to the 0.3 floor.
                for (Location zone : zones) {
                    drawRing(world, zone, shrink);
                }
                // The task cancels before resolving, so the detonation happens exactly once. The
                // resolve step releases the locks.
                if (tick >= channelTicks) {
                    cancel();
                    resolveRiteOfUnraveling(boss, zones, prevAI);
                }
            }
        }.runTaskTimer(plugin, 1L, 1L);
    }

    private void resolveRiteOfUnraveling(Evoker boss, List<Location> zones, boolean prevAI) {
        World world = boss.getWorld();
        // Damage is the boss's splash damage times its territory skill multiplier, worked out once
        // for all zones.
        double dmg = MonsterStatCalculator.getSplashDmg(boss) * MonsterStatCalculator.territorySkillMultiplier(boss);
        for (Location zone : zones) {
            world.playSound(zone, Sound.ENTITY_GENERIC_EXPLODE, 1.3f, 0.4f);
            world.spawnParticle(Particle.PORTAL, zone.clone().add(0, 0.5, 0), 40, 0.5, 0.5, 0.5, 0.4);
            // getNearbyEntities searches a cube, and the distance check below trims it to a sphere
            // around the zone. The check uses the entity's feet position.
            for (Entity e : world.getNearbyEntities(zone, ZONE_RADIUS, ZONE_RADIUS, ZONE_RADIUS)) {
                if (e.equals(boss)) {
                    continue;
                }
                if (e.getLocation().distanceSquared(zone) > ZONE_RADIUS * ZONE_RADIUS) {
                    continue;
                }
                // Players take sourceless damage with no-damage ticks cleared, so a hit right
                // after other damage still lands. Deviants take damage credited to the boss. Other
                // mobs are hit only when they target the boss and are not tagged rift mobs.
                if (e instanceof Player p) {
                    p.setNoDamageTicks(0);
                    p.damage(dmg);
                } else if (e instanceof LivingEntity le && DeviantEntityListener.isDeviantEntityStatic(le)) {
                    le.damage(dmg, boss);
                } else if (e instanceof Mob m && boss.equals(m.getTarget())
                        && !RiftDynamicMapManager.isTaggedMob(m)) {
                    m.damage(dmg, boss);
                }
            }
        }
        finishChannel(boss, prevAI);
    }

    /**
     * Restores AI even on a boss that is no longer valid, and always releases both locks so a dead
     * boss cannot stay marked busy.
     */
    private void finishChannel(Evoker boss, boolean prevAI) {
        // The AI is restored before the locks are released.
        boss.setAI(prevAI);
        UUID id = boss.getUniqueId();
        busy.remove(id);
        WorldBossSkillLock.clearBusy(id);
    }

    // ── Umbral Tethers ───────────────────────────────────────────────────────

    private void startUmbralTethers(Evoker boss, List<LivingEntity> pool) {
        UUID id = boss.getUniqueId();
        busy.add(id);
        WorldBossSkillLock.markBusy(id);

        List<LivingEntity> shuffled = new ArrayList<>(pool);
        Collections.shuffle(shuffled);
        // At most three visible targets are picked at random, each with its own tether task.
        List<LivingEntity> selected = shuffled.subList(0, Math.min(3, shuffled.size()));

        broadcastWarning(boss, "\u00a75" + safeName(boss) + " \u00a77lashes out with \u00a75Umbral Tethers\u00a77!");
        boss.getWorld().playSound(boss.getLocation(), Sound.ENTITY_ILLUSIONER_CAST_SPELL, 1.4f, 0.6f);
        for (LivingEntity le : selected) {
            BossSkillTargetUtils.sendFeedback(le, "\u00a75\u00a7lA tether of shadow latches onto you!");
        }

        // A one-element array gives the tether tasks a shared countdown they can change from their
        // anonymous classes. The skill's locks are released only when the last tether ends. The
        // list is never empty here, because tickBoss only calls this with visible targets.
        int[] active = new int[]{selected.size()};
        for (LivingEntity target : selected) {
            runTether(boss, target, id, active);
        }
    }

    private void runTether(Evoker boss, LivingEntity target, UUID bossId, int[] active) {
        World world = boss.getWorld();
        // 80 ticks with a drain every 10 ticks gives at most eight drains per tether.
        int durationTicks = 80;
        int drainIntervalTicks = 10;
        new BukkitRunnable() {
            int tick = 0;
            @Override
            public void run() {
                if (!boss.isValid() || boss.isDead()) {
                    finishTether();
                    return;
                }
                // A tether breaks early when the target leaves, dies, goes offline, changes world,
                // moves past TETHER_RANGE, or breaks line of sight.
                if (!isTargetActive(target)
                        || !target.getWorld().equals(boss.getWorld())
                        || target.getLocation().distanceSquared(boss.getLocation())
                                > TETHER_RANGE * TETHER_RANGE
                        || !boss.hasLineOfSight(target)) {
                    finishTether();
                    return;
                }
                tick++;
                world.spawnParticle(Particle.SOUL, target.getLocation().add(0, 1.0, 0), 2, 0.2, 0.3, 0.2, 0.01);
                // Each drain is 20% of the skill damage, and the boss heals half of that, capped
                // at max health. Example: splash 50 with multiplier 1 drains 10 and heals 5.
                if (tick % drainIntervalTicks == 0) {
                    double drain = MonsterStatCalculator.getSplashDmg(boss)
                            * MonsterStatCalculator.territorySkillMultiplier(boss) * 0.20;
                    if (target instanceof Player p) {
                        p.setNoDamageTicks(0);
                        p.damage(drain);
                    } else {
                        target.damage(drain, boss);
                    }
                    AttributeInstance maxHealth = boss.getAttribute(Attribute.MAX_HEALTH);
                    if (maxHealth != null) {
                        boss.setHealth(Math.min(maxHealth.getValue(), boss.getHealth() + drain * 0.5));
                    }
                }
                if (tick >= durationTicks) {
                    finishTether();
                    cancel();
                }
            }

            // Each task calls this on exactly one path and then stops, so the shared counter drops
            // once per tether.
            private void finishTether() {
                cancel();
                active[0]--;
                if (active[0] <= 0) {
                    busy.remove(bossId);
                    WorldBossSkillLock.clearBusy(bossId);
                }
            }
        }.runTaskTimer(plugin, 1L, 1L);
    }

    // ── Collapsing Rift ──────────────────────────────────────────────────────

    private void startCollapsingRift(Evoker boss) {
        UUID id = boss.getUniqueId();
        busy.add(id);
        WorldBossSkillLock.markBusy(id);
        boolean prevAI = boss.hasAI();
        boss.setAI(false);
        World world = boss.getWorld();
        // The rift centre is fixed 1.5 blocks above where the boss stood when casting.
        Location center = boss.getLocation().add(0, 1.5, 0);

        broadcastWarning(boss, "\u00a75" + safeName(boss) + " \u00a77tears open a \u00a75Collapsing Rift\u00a77 overhead!");
        world.playSound(center, Sound.ENTITY_ILLUSIONER_CAST_SPELL, 1.5f, 0.4f);

        // This is a 36-tick telegraph. The particle count grows each tick, from 7 up to 42.
        int telegraphTicks = 36;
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
                world.spawnParticle(Particle.PORTAL, center, 6 + tick, 0.3, 0.3, 0.3, 0.5);
                // The AI and locks are released before the collapse, so the boss can act again as
                // soon as the rift detonates.
                if (tick >= telegraphTicks) {
                    cancel();
                    boss.setAI(prevAI);
                    busy.remove(id);
                    WorldBossSkillLock.clearBusy(id);
                    collapseRift(boss, center);
                }
            }
        }.runTaskTimer(plugin, 1L, 1L);
    }

    /**
     * Damages everything eligible within RIFT_RADIUS of the centre and pulls each hit entity
     * toward it, using the same target rules as the Rite.
     */
    private void collapseRift(Evoker boss, Location center) {
        World world = center.getWorld();
        world.playSound(center, Sound.ENTITY_GENERIC_EXPLODE, 1.5f, 0.5f);
        world.spawnParticle(Particle.EXPLOSION, center, 3, 0.8, 0.5, 0.8, 0.0);
        world.spawnParticle(Particle.PORTAL, center, 80, RIFT_RADIUS * 0.4, 0.5, RIFT_RADIUS * 0.4, 1.0);

        double dmg = MonsterStatCalculator.getSplashDmg(boss) * MonsterStatCalculator.territorySkillMultiplier(boss);
        for (Entity e : world.getNearbyEntities(center, RIFT_RADIUS, RIFT_RADIUS, RIFT_RADIUS)) {
            if (e.equals(boss)) {
                continue;
            }
            if (e.getLocation().distanceSquared(center) > RIFT_RADIUS * RIFT_RADIUS) {
                continue;
            }
            if (e instanceof Player p) {
                p.setNoDamageTicks(0);
                p.damage(dmg);
                pullInward(p, center);
            } else if (e instanceof LivingEntity le && DeviantEntityListener.isDeviantEntityStatic(le)) {
                le.damage(dmg, boss);
                pullInward(le, center);
            } else if (e instanceof Mob m && boss.equals(m.getTarget())
                    && !RiftDynamicMapManager.isTaggedMob(m)) {
                m.damage(dmg, boss);
                pullInward(m, center);
            }
        }
    }

    /**
     * Almost zero distance is skipped because a zero vector cannot be normalized. The pull is 1.1
     * long with at least 0.2 upward, so targets are lifted slightly as they are dragged in. It is
     * then scaled through BossSkillTargetUtils.
     */
    private void pullInward(LivingEntity entity, Location center) {
        Vector pull = center.toVector().subtract(entity.getLocation().toVector());
        if (pull.lengthSquared() < 0.0001) {
            return;
        }
        pull.normalize().multiply(1.1);
        pull.setY(Math.max(pull.getY(), 0.2));
        entity.setVelocity(BossSkillTargetUtils.scaledKnockback(entity, pull, true));
    }

    // ── Void Lance ───────────────────────────────────────────────────────────

    private void startVoidLance(Evoker boss, LivingEntity target) {
        // The target is checked again, since it may have changed world after tickBoss's check.
        if (!target.getWorld().equals(boss.getWorld())) {
            return;
        }
        UUID id = boss.getUniqueId();
        busy.add(id);
        WorldBossSkillLock.markBusy(id);
        boolean prevAI = boss.hasAI();
        boss.setAI(false);
        World world = boss.getWorld();

        // The target's facing is flattened to horizontal. When the target looks straight up or
        // down, nothing horizontal remains and +X is used instead. Negating and scaling by 2.5
        // puts the blink spot 2.5 blocks behind the target, so a target facing +Z gets the boss at
        // z - 2.5.
        Vector behind = target.getLocation().getDirection().clone().setY(0);
        if (behind.lengthSquared() < 0.0001) {
            behind = new Vector(1, 0, 0);
        }
        behind.normalize().multiply(-2.5);
        Location blinkTo = target.getLocation().clone().add(behind).add(0, 0.1, 0);
        // If that spot is blocked, the boss stays where it is and only turns toward the target.
        if (!blinkTo.getBlock().isPassable() || !blinkTo.clone().add(0, 1, 0).getBlock().isPassable()) {
            blinkTo = boss.getLocation().clone();
        }
        // The boss is turned to face the target, and that facing becomes the lance direction
        // below.
        blinkTo.setDirection(target.getLocation().toVector().subtract(blinkTo.toVector()));

        world.spawnParticle(Particle.PORTAL, boss.getLocation().add(0, 1.0, 0), 30, 0.3, 0.5, 0.3, 0.5);
        boss.teleport(blinkTo);
        world.playSound(blinkTo, Sound.ENTITY_ILLUSIONER_CAST_SPELL, 1.3f, 1.2f);
        world.spawnParticle(Particle.PORTAL, blinkTo, 30, 0.3, 0.5, 0.3, 0.5);

        Location start = blinkTo.clone().add(0, LANCE_LAUNCH_HEIGHT, 0);
        // The lance direction is flattened so it flies level. The +X fallback covers a blink spot
        // directly above or below the target.
        Vector direction = start.getDirection().clone().setY(0);
        if (direction.lengthSquared() < 0.0001) {
            direction = new Vector(1, 0, 0);
        }
        direction.normalize();
        final Vector finalDirection = direction;

        // This is a 10-tick telegraph in which the preview line grows by 1.8 blocks per tick up to
        // LANCE_RANGE. The boss stays frozen until it fires.
        int telegraphTicks = 10;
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
                double progress = Math.min(1.0, (double) tick / telegraphTicks);
                drawLine(world, start, finalDirection, LANCE_RANGE * progress);
                if (tick >= telegraphTicks) {
                    cancel();
                    // The locks are released when the lance launches, so the boss may start
                    // another skill while the lance is still travelling.
                    boss.setAI(prevAI);
                    busy.remove(id);
                    WorldBossSkillLock.clearBusy(id);
                    fireVoidLance(boss, start, finalDirection);
                }
            }
        }.runTaskTimer(plugin, 1L, 1L);
    }

    /**
     * Draws a particle every 0.5 blocks and stops at the first solid block, so the preview matches
     * where the lance would stop. A length of 18 gives 36 steps and 37 points.
     */
    private void drawLine(World world, Location start, Vector direction, double length) {
        if (length <= 0) {
            return;
        }
        int steps = Math.max(1, (int) (length / 0.5));
        for (int i = 0; i <= steps; i++) {
            Location point = start.clone().add(direction.clone().multiply(i * 0.5));
            if (!point.getBlock().isPassable()) {
                break;
            }
            world.spawnParticle(Particle.SOUL, point, 1, 0.05, 0.05, 0.05, 0.0);
        }
    }

    /**
     * The lance moves 0.5 blocks per tick through steps 0 to 36, which is up to 18 blocks, and
     * ends at the first solid block or when the boss dies. alreadyHit records every entity it
     * passes, so each one is handled at most once per lance. Damage is read fresh at each hit.
     */
    private void fireVoidLance(Evoker boss, Location start, Vector direction) {
        World world = boss.getWorld();
        world.playSound(start, Sound.ENTITY_ILLUSIONER_CAST_SPELL, 1.4f, 0.5f);
        Set<UUID> alreadyHit = new HashSet<>();
        new BukkitRunnable() {
            int step = 0;
            final int maxSteps = (int) (LANCE_RANGE * 2);
            @Override
            public void run() {
                if (step > maxSteps || !boss.isValid() || boss.isDead()) {
                    cancel();
                    return;
                }
                Location point = start.clone().add(direction.clone().multiply(step * 0.5));
                if (!point.getBlock().isPassable()) {
                    cancel();
                    return;
                }
                world.spawnParticle(Particle.SOUL, point, 3, 0.1, 0.1, 0.1, 0.01);
                for (Entity e : world.getNearbyEntities(point, LANCE_WIDTH, LANCE_WIDTH, LANCE_WIDTH)) {
                    if (e.getUniqueId().equals(boss.getUniqueId())) {
                        continue;
                    }
                    if (!alreadyHit.add(e.getUniqueId())) {
                        continue;
                    }
                    double dmg = MonsterStatCalculator.getSplashDmg(boss)
                            * MonsterStatCalculator.territorySkillMultiplier(boss);
                    if (e instanceof Player p) {
                        p.setNoDamageTicks(0);
                        p.damage(dmg);
                    } else if (e instanceof LivingEntity le
                            && DeviantEntityListener.isDeviantEntityStatic(le)) {
                        le.damage(dmg, boss);
                    } else if (e instanceof Mob m && boss.equals(m.getTarget())
                            && !RiftDynamicMapManager.isTaggedMob(m)) {
                        m.damage(dmg, boss);
                    }
                }
                step++;
            }
        }.runTaskTimer(plugin, 1L, 1L);
    }

    // ── Umbral Veil ──────────────────────────────────────────────────────────

    private void startUmbralVeil(Evoker boss) {
        // Gives two seconds of invisibility without particles and Speed II (amplifier 1), which
        // are the same 40 ticks. The boss keeps its AI and takes no lock.
        boss.addPotionEffect(new PotionEffect(PotionEffectType.INVISIBILITY, 40, 0, true, false));
        boss.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 40, 1, true, true));
        boss.getWorld().spawnParticle(Particle.SOUL, boss.getLocation().add(0, 1.0, 0), 20, 0.4, 0.5, 0.4, 0.02);
    }

    /**
     * Drops this boss's cooldown entries on death so the maps do not keep dead bosses. The busy
     * entries are left for the running tasks to clear.
     */
    @EventHandler
    public void onVariantDeathCleanup(EntityDeathEvent event) {
        if (!(event.getEntity() instanceof Evoker boss)) {
            return;
        }
        if (!MonsterStatCalculator.isWorldBossTier(boss) || !MonsterStatCalculator.isVariant(boss)) {
            return;
        }
        UUID id = boss.getUniqueId();
        riteOfUnravelingLastUsed.remove(id);
        umbralTethersLastUsed.remove(id);
        collapsingRiftLastUsed.remove(id);
        voidLanceLastUsed.remove(id);
        umbralVeilLastUsed.remove(id);
    }

    // ── Helpers ──────────────────────────────────────────────────────────────

    private boolean isTargetActive(LivingEntity target) {
        // Players must also be online. Other entities only need to be valid and alive.
        if (target instanceof Player p) {
            return p.isOnline() && p.isValid() && !p.isDead();
        }
        return target.isValid() && !target.isDead();
    }

    /**
     * Draws about 12 points per block of radius, with at least 10. Radius 2.5 gives 30 points and
     * 0.3 gives 10. Each point sits just above the zone's height.
     */
    private void drawRing(World world, Location center, double radius) {
        if (radius <= 0) {
            return;
        }
        int points = Math.max(10, (int) (radius * 12));
        for (int i = 0; i < points; i++) {
            double angle = 2 * Math.PI / points * i;
            double x = center.getX() + radius * Math.cos(angle);
            double z = center.getZ() + radius * Math.sin(angle);
            Location point = new Location(world, x, center.getY() + 0.15, z);
            world.spawnParticle(Particle.PORTAL, point, 0, 0.0, 0.0, 0.0, 0.0);
        }
    }

    /**
     * Distance is measured with Y zeroed, so players within 40 blocks horizontally see the
     * action-bar warning at any height.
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
     * Falls back to "Evoker" when the boss has no custom name.
     */
    private String safeName(LivingEntity boss) {
        return boss.getCustomName() != null ? boss.getCustomName() : "Evoker";
    }
}
