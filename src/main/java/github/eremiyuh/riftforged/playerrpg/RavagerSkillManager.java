/*
 * Runs the special-attack rotation for world-boss-tier Ravagers that are not variants. An outside
 * scanner calls onScan with a millisecond timestamp, and tickBoss starts at most one skill per
 * call, in a fixed priority order, once that skill's cooldown has passed. Each skill schedules
 * BukkitRunnables that draw telegraphs, move the boss or its projectiles by teleport each tick,
 * and damage players, deviant entities and mobs that target the boss. The busy set, mirrored into
 * WorldBossSkillLock, blocks new skills while one is running. Every skill that marks the boss busy
 * or turns off its AI must undo both on each exit path, including when the boss dies mid-skill.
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
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LargeFireball;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.entity.Ravager;
import org.bukkit.entity.Snowball;
import org.bukkit.event.Listener;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;

public class RavagerSkillManager implements Listener {

    /**
     * Owns the scheduled tasks and is the owner recorded on projectile metadata values.
     */
    private final JavaPlugin plugin;

    /**
     * Last-use times per boss, in the same millisecond clock as the `now` passed to onScan. Each
     * map is seeded with a random offset the first time a boss is seen.
     */
    private final Map<UUID, Long> bullRushLastUsed = new HashMap<>();
    private final Map<UUID, Long> quakingStompLastUsed = new HashMap<>();
    private final Map<UUID, Long> warhornBellowLastUsed = new HashMap<>();
    private final Map<UUID, Long> tectonicImpaleLastUsed = new HashMap<>();
    private final Map<UUID, Long> frenziedGallopLastUsed = new HashMap<>();
    /**
     * Bosses in the middle of a skill; tickBoss does nothing for them. Bull rush, quaking stomp,
     * warhorn bellow and tectonic impale add to it. Frenzied gallop does not.
     */
    private final Set<UUID> busy = new HashSet<>();

    /**
     * Both sets hold a boss only during the 100-tick warhorn windup. Other code reads them through
     * isReflecting and isFrozen.
     */
    private final Set<UUID> reflecting = new HashSet<>();
    private final Set<UUID> frozen = new HashSet<>();

    /**
     * Number of tectonic impale targets that have not yet resolved for each boss. The boss stays
     * busy until this count drops to zero.
     */
    private final Map<UUID, Integer> impaleActiveCount = new HashMap<>();

    /**
     * Count of targets currently held in place per boss. The boss's AI stays off while the count
     * is above zero. impalePrevAI keeps the AI state captured by the first hold so the last
     * release can restore it.
     */
    private final Map<UUID, Integer> impaleGraspLocks = new HashMap<>();
    private final Map<UUID, Boolean> impalePrevAI = new HashMap<>();

    /**
     * Cooldowns are compared against differences of `now`, so onScan must be given milliseconds.
     * The gallop duration is 3 * 20 = 60 ticks, which is three seconds at 20 ticks per second.
     */
    private static final long BULL_RUSH_COOLDOWN_MS = 15_000L;
    private static final long QUAKING_STOMP_COOLDOWN_MS = 38_000L;
    private static final long WARHORN_BELLOW_COOLDOWN_MS = 75_000L;
    private static final long TECTONIC_IMPALE_COOLDOWN_MS = 78_000L;
    private static final long FRENZIED_GALLOP_COOLDOWN_MS = 10_000L;
    private static final int FRENZIED_GALLOP_DURATION_TICKS = 3 * 20;

    /**
     * A held impale target takes hits at ticks 12, 24 and 36 and is released at 3 * 12 + 6 = 42
     * ticks. The splash radius sets both the damage sphere and, halved, the telegraph ring.
     */
    private static final double TECTONIC_IMPALE_RADIUS = 100.0;
    private static final int TECTONIC_IMPALE_WINDUP_TICKS = 20;
    private static final int TECTONIC_IMPALE_HIT_COUNT = 3;
    private static final int TECTONIC_IMPALE_HIT_INTERVAL_TICKS = 12;
    private static final int TECTONIC_IMPALE_RELEASE_BUFFER_TICKS = 6;
    private static final double TECTONIC_IMPALE_SPLASH_RADIUS = 3.0;

    /**
     * The charge moves in steps of 0.6 blocks for at most 20 steps, so it covers up to 12 blocks.
     * The hit radius is the half-size of the box searched around each step.
     */
    private static final double BULL_RUSH_RANGE = 12.0;
    private static final double BULL_RUSH_STEP = 0.6;
    private static final double BULL_RUSH_HIT_RADIUS = 1.6;

    private static final double QUAKING_STOMP_RADIUS = 6.0;

    /**
     * Both radii are measured horizontally, with Y flattened to 0. Warnings reach players within
     * 40 blocks. Boulders and quake fireballs aim at targets within 30 blocks.
     */
    private static final double WARNING_RADIUS = 40.0;
    private static final double DETECTION_RADIUS = 30.0;

    /**
     * BLAST_RADIUS is a true sphere, used for both boulder and fireball impacts. The arc height is
     * min(5, 1.5 + 0.15 * horizontal distance). The flight time is max(14, round(distance / 0.8))
     * ticks.
     */
    private static final double BLAST_RADIUS = 3.5;
    private static final double ARC_PEAK_HEIGHT = 5.0;
    private static final double ARC_HORIZONTAL_SPEED = 0.8;

    /**
     * Metadata keys attached to each boulder: a marker flag and the damage value it was launched
     * with.
     */
    private static final String BOULDER_TAG = "ravagerBoulder";
    private static final String BOULDER_DMG_TAG = "ravagerBoulderDamage";

    /**
     * Five fireballs per stomp, each aimed up to 4 blocks horizontally away from a randomly chosen
     * target.
     */
    private static final int QUAKE_FIREBALL_COUNT = 5;
    private static final double QUAKE_FIREBALL_JITTER = 4.0;

    private static final String FIREBALL_TAG = "ravagerQuakeFireball";
    private static final String FIREBALL_DMG_TAG = "ravagerQuakeFireballDamage";

    public RavagerSkillManager(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Ignores anything that is not a Ravager, is below world-boss tier, or is a variant. `now`
     * must be in milliseconds because it is measured against the millisecond cooldowns.
     */
    public void onScan(LivingEntity entity, long now) {
        if(!(entity instanceof Ravager boss)) return;
        if(!MonsterStatCalculator.isWorldBossTier(boss)) return;
        if(MonsterStatCalculator.isVariant(boss)) return;
        tickBoss(boss,now);
    }

    /**
     * Priority order is warhorn bellow, tectonic impale, quaking stomp, bull rush, then frenzied
     * gallop. The first ready skill starts and the method returns. It bails out if the boss is
     * busy, has no living target, or its target is in another world.
     */
    private void tickBoss(Ravager boss, long now) {
        UUID id = boss.getUniqueId();
        if(busy.contains(id) || WorldBossSkillLock.isBusy(id)) return;
        if(!(boss.getTarget() instanceof LivingEntity target) || target.isDead()) return;
        if(!target.getWorld().equals(boss.getWorld())) return;

        // On first sight each last-use time is set to now minus a random fraction of the cooldown,
        // so a new boss's skills come off cooldown at staggered times. Example: a random value of
        // 0.4 sets bull rush to now - 6000, so it is ready 9 seconds later.
        bullRushLastUsed.putIfAbsent(id,now - (long)(Math.random() * BULL_RUSH_COOLDOWN_MS));
        quakingStompLastUsed.putIfAbsent(id,now - (long)(Math.random() * QUAKING_STOMP_COOLDOWN_MS));
        warhornBellowLastUsed.putIfAbsent(id,now - (long)(Math.random() * WARHORN_BELLOW_COOLDOWN_MS));
        tectonicImpaleLastUsed.putIfAbsent(id,now - (long)(Math.random() * TECTONIC_IMPALE_COOLDOWN_MS));
        frenziedGallopLastUsed.putIfAbsent(id,now - (long)(Math.random() * FRENZIED_GALLOP_COOLDOWN_MS));

        if(now - warhornBellowLastUsed.get(id) >= WARHORN_BELLOW_COOLDOWN_MS) {
            warhornBellowLastUsed.put(id,now);
            startWarhornBellow(boss);
            return;
        }

        // The impale timestamp is only written when at least one target is found. An empty search
        // leaves it ready, so it is retried on every scan.
        if(now - tectonicImpaleLastUsed.get(id) >= TECTONIC_IMPALE_COOLDOWN_MS) {
            List<LivingEntity> impaleTargets = findTectonicImpaleTargets(boss);
            if(!impaleTargets.isEmpty()) {
                tectonicImpaleLastUsed.put(id,now);
                startTectonicImpale(boss,impaleTargets);
                return;
            }
        }

        if(now - quakingStompLastUsed.get(id) >= QUAKING_STOMP_COOLDOWN_MS) {
            quakingStompLastUsed.put(id,now);
            startQuakingStomp(boss);
            return;
        }

        if(now - bullRushLastUsed.get(id) >= BULL_RUSH_COOLDOWN_MS) {
            bullRushLastUsed.put(id,now);
            startBullRush(boss,target);
            return;
        }

        // Gallop is last in the chain and does not mark the boss busy, so a later scan can start
        // another skill while its buffs are still active.
        if(now - frenziedGallopLastUsed.get(id) >= FRENZIED_GALLOP_COOLDOWN_MS) {
            frenziedGallopLastUsed.put(id,now);
            startFrenziedGallop(boss);
        }
    }

    /**
     * Freezes the boss for an 18-tick windup, then hands off to fireBullRush. The charge direction
     * is fixed at windup start, so the target moving during the windup does not change the path.
     */
    private void startBullRush(Ravager boss, LivingEntity target) {
        UUID id = boss.getUniqueId();
        busy.add(id);
        WorldBossSkillLock.markBusy(id);

        boolean prevAI = boss.hasAI();
        boss.setAI(false);

        World world = boss.getWorld();
        Location loc = boss.getLocation();
        broadcastWarning(boss,"§6" + safeName(boss) + " §7paws the ground and lowers its horns!");
        world.playSound(loc,Sound.ENTITY_RAVAGER_STEP,1.4f,0.6f);
        spawnDust(loc.clone().add(0,0.2,0),20);

        // Y is zeroed so the charge stays horizontal even when the target is above or below the
        // boss.
        Vector direction = target.getLocation().toVector().subtract(loc.toVector()).setY(0);
        // If the target stands on the boss's horizontal position, the direction falls back to +X
        // so normalize never runs on a zero vector.
        if(direction.lengthSquared() < 0.0001) direction = new Vector(1,0,0);
        direction.normalize();
        Vector finalDirection = direction;

        new BukkitRunnable() {
            @Override
            public void run() {
                // If the boss is gone after the windup, fireBullRush never runs, so AI and the
                // busy markers have to be restored here.
                if(!boss.isValid() || boss.isDead()) {
                    boss.setAI(prevAI);
                    busy.remove(id);
                    WorldBossSkillLock.clearBusy(id);
                    return;
                }
                fireBullRush(boss,finalDirection,prevAI);
            }
        }.runTaskLater(plugin,18L);
    }

    /**
     * Each tick teleports the boss to start + direction * step * 0.6. It stops after step 20, at
     * the first non-passable block, or at the first qualifying entity, so at most one entity is
     * hit per charge.
     */
    private void fireBullRush(Ravager boss, Vector direction, boolean prevAI) {
        UUID id = boss.getUniqueId();
        World world = boss.getWorld();
        Location start = boss.getLocation();

        world.playSound(start,Sound.ENTITY_RAVAGER_ATTACK,1.2f,0.7f);

        new BukkitRunnable() {
            int step = 0;
            final int maxSteps = 20;

            @Override
            public void run() {
                if(step > maxSteps || !boss.isValid() || boss.isDead()) { finish(); cancel(); return; }
                // Step 0 is the start point itself, so the first tick only re-places the boss and
                // checks for hits there.
                Location point = start.clone().add(direction.clone().multiply(step * BULL_RUSH_STEP));
                if(!point.getBlock().isPassable()) { finish(); cancel(); return; }

                world.spawnParticle(Particle.CLOUD,point.clone().add(0,0.2,0),3,0.2,0.05,0.2,0.01);
                world.spawnParticle(Particle.BLOCK,point.clone().add(0,0.1,0),4,0.25,0.05,0.25,0.0, Material.COARSE_DIRT.createBlockData());
                boss.teleport(point);

                // Entities that do not qualify fall through to `continue`. A player, a deviant, or
                // a mob targeting the boss that has no rift tag ends the charge after taking
                // damage.
                for(Entity e : world.getNearbyEntities(point,BULL_RUSH_HIT_RADIUS,BULL_RUSH_HIT_RADIUS,BULL_RUSH_HIT_RADIUS)) {
                    if(e.getUniqueId().equals(boss.getUniqueId())) continue;
                    // Damage is the boss's melee damage scaled by its territory skill multiplier.
                    // Every skill here uses this same formula.
                    double dmg = MonsterStatCalculator.getMeleeDmg(boss) * MonsterStatCalculator.territorySkillMultiplier(boss);
                    // Knockback pushes along the charge at 0.8 with a fixed 0.9 upward component,
                    // before BossSkillTargetUtils scales it.
                    Vector kb = direction.clone().multiply(0.8).setY(0.9);
                    if(e instanceof Player p) {
                        // Clearing no-damage ticks makes sure a player's recent invulnerability
                        // window does not swallow the hit. Players are damaged with no source,
                        // while the other branches credit the boss.
                        p.setNoDamageTicks(0);
                        p.damage(dmg);
                        p.setVelocity(BossSkillTargetUtils.scaledKnockback(p,kb,false));
                        p.addPotionEffect(new PotionEffect(PotionEffectType.NAUSEA,100,1,true,true));
                        world.spawnParticle(Particle.BLOCK,p.getLocation(),15,0.3,0.3,0.3,0,Material.COARSE_DIRT.createBlockData());
                        world.playSound(p.getLocation(),Sound.ENTITY_RAVAGER_ATTACK,1.0f,1.0f);
                    } else if(e instanceof LivingEntity le && DeviantEntityListener.isDeviantEntityStatic(le)) {
                        le.damage(dmg,boss);
                        le.setVelocity(BossSkillTargetUtils.scaledKnockback(le,kb,false));
                        world.spawnParticle(Particle.BLOCK,le.getLocation(),15,0.3,0.3,0.3,0,Material.COARSE_DIRT.createBlockData());
                    } else if(e instanceof Mob m && boss.equals(m.getTarget()) && !RiftDynamicMapManager.isTaggedMob(m)) {
                        m.damage(dmg,boss);
                        m.setVelocity(BossSkillTargetUtils.scaledKnockback(m,kb,false));
                        world.spawnParticle(Particle.BLOCK,m.getLocation(),15,0.3,0.3,0.3,0,Material.COARSE_DIRT.createBlockData());
                    } else continue;
                    finish(); cancel(); return;
                }
                step++;
            }

            private void finish() {
                // AI is restored, busy and the lock are cleared even when the boss is no longer
                // valid, so a boss that despawns mid-charge does not stay frozen or locked.
                boss.setAI(prevAI);
                busy.remove(id);
                WorldBossSkillLock.clearBusy(id);
            }
        }.runTaskTimer(plugin,1L,1L);
    }

    /**
     * Grants Speed II and Strength I (amplifiers 1 and 0) for 60 ticks, and keeps cloud particles
     * on the boss for the same time. It runs alongside other skills, because it never sets busy or
     * touches AI.
     */
    private void startFrenziedGallop(Ravager boss) {
        World world = boss.getWorld();
        boss.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, FRENZIED_GALLOP_DURATION_TICKS, 1, true, true));
        boss.addPotionEffect(new PotionEffect(PotionEffectType.STRENGTH, FRENZIED_GALLOP_DURATION_TICKS, 0, true, true));
        world.playSound(boss.getLocation(), Sound.ENTITY_RAVAGER_ROAR, 1.4f, 1.3f);
        spawnDust(boss.getLocation().clone().add(0, 0.2, 0), 12);
        GearFxUtils.lingerOnEntity(plugin, boss, Particle.CLOUD, 3, 0.3, 0.05, 0.3, 4L, FRENZIED_GALLOP_DURATION_TICKS);
    }

    /**
     * Freezes the boss for a 40-tick telegraph. A dust ring grows from the boss's starting spot
     * out to 6 blocks. Example: at tick 10 the radius is 6 * 10 / 40 = 1.5.
     */
    private void startQuakingStomp(Ravager boss) {
        UUID id = boss.getUniqueId();
        busy.add(id);
        WorldBossSkillLock.markBusy(id);

        boolean prevAI = boss.hasAI();
        boss.setAI(false);

        World world = boss.getWorld();
        Location center = boss.getLocation();
        broadcastWarning(boss,"§6" + safeName(boss) + " §7rears up, ground trembling beneath it!");
        world.playSound(center,Sound.ENTITY_RAVAGER_ROAR,1.5f,0.6f);

        int telegraphTicks = 40;
        new BukkitRunnable() {
            int tick = 0;
            @Override
            public void run() {
                // If the boss dies mid-telegraph, the stomp is abandoned without an impact.
                if(!boss.isValid() || boss.isDead()) { boss.setAI(prevAI); busy.remove(id); WorldBossSkillLock.clearBusy(id); cancel(); return; }
                tick++;
                double progress = Math.min(1.0,(double)tick / telegraphTicks);
                drawDustRing(world,center,QUAKING_STOMP_RADIUS * progress);
                // AI and busy are released before stompImpact, so the boss is already free to act
                // when the fireballs launch.
                if(tick >= telegraphTicks) {
                    cancel();
                    boss.setAI(prevAI);
                    busy.remove(id);
                    WorldBossSkillLock.clearBusy(id);
                    stompImpact(boss,center);
                }
            }
        }.runTaskTimer(plugin,1L,1L);
    }

    /**
     * The box query is narrowed to a 6-block sphere around the telegraph centre, not the boss's
     * current position. Hit players also get Slowness III and Darkness for 80 ticks. The stomp
     * then launches its fireballs.
     */
    private void stompImpact(Ravager boss, Location center) {
        World world = center.getWorld();
        world.playSound(center,Sound.BLOCK_STONE_BREAK,1.5f,0.6f);
        world.playSound(center,Sound.ENTITY_RAVAGER_STEP,1.5f,0.5f);
        world.spawnParticle(Particle.CLOUD,center,60,3.0,0.3,3.0,0.02);
        world.spawnParticle(Particle.BLOCK,center,50,QUAKING_STOMP_RADIUS * 0.4,0.3,QUAKING_STOMP_RADIUS * 0.4,0,Material.DIRT.createBlockData());
        world.spawnParticle(Particle.BLOCK,center,30,QUAKING_STOMP_RADIUS * 0.4,0.2,QUAKING_STOMP_RADIUS * 0.4,0,Material.COARSE_DIRT.createBlockData());

        double dmg = MonsterStatCalculator.getMeleeDmg(boss) * MonsterStatCalculator.territorySkillMultiplier(boss);

        for(Entity e : world.getNearbyEntities(center,QUAKING_STOMP_RADIUS,QUAKING_STOMP_RADIUS,QUAKING_STOMP_RADIUS)) {
            if(e.equals(boss)) continue;
            if(e.getLocation().distanceSquared(center) > QUAKING_STOMP_RADIUS * QUAKING_STOMP_RADIUS) continue;
            if(e instanceof Player p) {
                p.setNoDamageTicks(0);
                p.damage(dmg);
                knockAway(p,center);
                p.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS,80,2,true,true));
                p.addPotionEffect(new PotionEffect(PotionEffectType.DARKNESS,80,0,true,true));
            } else if(e instanceof LivingEntity le && DeviantEntityListener.isDeviantEntityStatic(le)) {
                le.damage(dmg,boss);
                knockAway(le,center);
            } else if(e instanceof Mob m && boss.equals(m.getTarget()) && !RiftDynamicMapManager.isTaggedMob(m)) {
                m.damage(dmg,boss);
                knockAway(m,center);
            }
        }
        launchQuakeFireballs(boss, center);
    }

    /**
     * Candidates come from a 256-block search, then are cut down by horizontal distance to 30
     * blocks from the stomp centre. Targets are picked with replacement, so one target can draw
     * all five fireballs. With no candidates, nothing is launched.
     */
    private void launchQuakeFireballs(Ravager boss, Location center) {
        World world = boss.getWorld();
        List<LivingEntity> nearby = new ArrayList<>();
        Location flatCenter = center.clone();
        flatCenter.setY(0);
        for(LivingEntity le : BossSkillTargetUtils.nearbyPlayersAndDeviants(world,center,256.0)) {
            Location flatP = le.getLocation().clone();
            flatP.setY(0);
            if(flatCenter.distanceSquared(flatP) <= DETECTION_RADIUS * DETECTION_RADIUS) nearby.add(le);
        }
        if(nearby.isEmpty()) return;
        double damage = MonsterStatCalculator.getMeleeDmg(boss) * MonsterStatCalculator.territorySkillMultiplier(boss);
        ThreadLocalRandom rnd = ThreadLocalRandom.current();
        for(int i = 0; i < QUAKE_FIREBALL_COUNT; i++) {
            LivingEntity target = nearby.get(rnd.nextInt(nearby.size()));
            double angle = rnd.nextDouble() * 2 * Math.PI;
            double dist = rnd.nextDouble() * QUAKE_FIREBALL_JITTER;
            // Each landing point is offset from the chosen target's feet by a random angle and a
            // random distance from 0 to 4 blocks.
            Location randomLoc = target.getLocation().clone().add(Math.cos(angle) * dist, 0, Math.sin(angle) * dist);
            launchFireball(boss,randomLoc,damage);
        }
    }

    /**
     * The fireball has no gravity and zero velocity, so only the task below moves it, by teleport.
     * Its path is a straight line from the eye to the target plus a parabola 4h * t * (1 - t) that
     * peaks at h when t = 0.5. Example: 16 blocks away gives h = min(5, 1.5 + 2.4) = 3.9 over
     * max(14, 20) = 20 ticks.
     */
    private void launchFireball(Ravager ravager, Location targetLoc, double damage) {
        World world = ravager.getWorld();
        Location start = ravager.getEyeLocation();
        Location target = targetLoc.clone();
        double dx = target.getX() - start.getX(), dy = target.getY() - start.getY(), dz = target.getZ() - start.getZ();
        double horizontalDistance = Math.sqrt(dx * dx + dz * dz);
        Vector horizontalDir = new Vector(dx, 0, dz);
        if(horizontalDir.lengthSquared() > 0.0001) horizontalDir.normalize();
        // The fireball spawns 1.5 blocks toward the target. The path formula still starts from the
        // eye location, so the first teleport pulls it back onto the computed arc.
        Location spawnLoc = start.clone().add(horizontalDir.clone().multiply(1.5));
        double peakHeight = Math.min(ARC_PEAK_HEIGHT, 1.5 + horizontalDistance * 0.15);
        int totalTicks = Math.max(14, (int)Math.round(horizontalDistance / ARC_HORIZONTAL_SPEED));

        world.playSound(spawnLoc, Sound.ENTITY_GHAST_SHOOT, 1.2f, 0.8f);
        LargeFireball fireball = world.spawn(spawnLoc, LargeFireball.class, fb -> {
            fb.setShooter(ravager);
            // A zero-length direction falls back to +X for the fireball's facing. A yield of 0 and
            // no incendiary flag mean its own explosion, if one happens, breaks no blocks and
            // starts no fire.
            fb.setDirection(horizontalDir.lengthSquared() > 0.0001 ? horizontalDir : new Vector(1, 0, 0));
            fb.setGravity(false);
            fb.setVelocity(new Vector(0, 0, 0));
            fb.setYield(0f);
            fb.setIsIncendiary(false);
            fb.setMetadata(FIREBALL_TAG, new FixedMetadataValue(plugin, true));
            fb.setMetadata(FIREBALL_DMG_TAG, new FixedMetadataValue(plugin, damage));
        });

        new BukkitRunnable() {
            int tick = 0;
            Location last = spawnLoc.clone();

            @Override
            public void run() {
                // A fireball that exploded or was removed on its own still resolves its blast at
                // the last position it was moved to.
                if(!fireball.isValid()) { cancel(); resolveFireballBlast(last, damage, ravager); return; }
                tick++;
                // t is clamped to 1, so the final tick lands exactly on the target point.
                double t = Math.min(1.0, (double)tick / totalTicks);
                double x = start.getX() + dx * t, z = start.getZ() + dz * t;
                double arc = 4.0 * peakHeight * t * (1.0 - t), y = start.getY() + dy * t + arc;
                Location next = new Location(world, x, y, z);

                // When the next position is inside a solid block, the blast goes off at the last
                // passable position instead.
                if(isBlocked(next)) { detonateFireball(fireball, last, damage, ravager); cancel(); return; }

                spawnFireballTrail(next, last);
                fireball.teleport(next);
                last = next;

                // Hit detection checks a 1-block box around the new position. Any player, any
                // deviant, or any untagged mob targeting the boss triggers it.
                for(Entity nearby : world.getNearbyEntities(next, 1.0, 1.0, 1.0)) {
                    if(nearby.getUniqueId().equals(ravager.getUniqueId())) continue;
                    if(nearby instanceof Player ||
                            (nearby instanceof LivingEntity le && DeviantEntityListener.isDeviantEntityStatic(le)) ||
                            (nearby instanceof Mob m && ravager.equals(m.getTarget()) && !RiftDynamicMapManager.isTaggedMob(m))) {
                        detonateFireball(fireball, next, damage, ravager); cancel(); return;
                    }
                }
                // A projectile that reaches the end of its path without touching anything still
                // detonates at the landing point, and the task ends there.
                if(t >= 1.0) { detonateFireball(fireball, next, damage, ravager); cancel(); }
            }
        }.runTaskTimer(plugin, 1L, 1L);
    }

    /**
     * The blast is resolved before the entity is removed, while the impact location is still known
     * to be passable.
     */
    private void detonateFireball(LargeFireball fireball, Location impact, double damage, Ravager ravager) {
        resolveFireballBlast(impact, damage, ravager);
        fireball.remove();
    }

    /**
     * Fills the gap between ticks with points about 0.4 blocks apart, counting both ends. Example:
     * a 1.0-block move gives ceil(2.5) = 3 segments and 4 points.
     */
    private void spawnFireballTrail(Location current, Location previous) {
        World world = current.getWorld();
        Vector step = current.toVector().subtract(previous.toVector());
        int segments = Math.max(1, (int) Math.ceil(step.length() / 0.4));
        for(int i = 0; i <= segments; i++) {
            Location point = previous.clone().add(step.clone().multiply((double) i / segments));
            world.spawnParticle(Particle.FLAME, point, 3, 0.08, 0.08, 0.08, 0.0);
            world.spawnParticle(Particle.SMOKE, point, 1, 0.05, 0.05, 0.05, 0.0);
        }
    }

    /**
     * Uses the same 3.5-block sphere and target rules as the boulder impact, but adds no slowness.
     * Afterwards it places fire around the impact.
     */
    private void resolveFireballBlast(Location impact, double damage, Ravager ravager) {
        World world = impact.getWorld();
        world.playSound(impact, Sound.ENTITY_GENERIC_EXPLODE, 1.0f, 1.0f);
        world.spawnParticle(Particle.EXPLOSION, impact, 20, 0.5, 0.5, 0.5, 0.1);

        for(Entity entity : world.getNearbyEntities(impact, BLAST_RADIUS, BLAST_RADIUS, BLAST_RADIUS)) {
            if(entity.getLocation().distanceSquared(impact) > BLAST_RADIUS * BLAST_RADIUS) continue;
            if(entity instanceof Player player) {
                player.setNoDamageTicks(0);
                player.damage(damage);
                applyGentleKnockback(player, impact);
            } else if(entity instanceof LivingEntity le && DeviantEntityListener.isDeviantEntityStatic(le)) {
                le.damage(damage, ravager);
                applyGentleKnockback(le, impact);
            } else if(entity instanceof Mob m && ravager.equals(m.getTarget()) && !RiftDynamicMapManager.isTaggedMob(m)) {
                m.damage(damage, ravager);
                applyGentleKnockback(m, impact);
            }
        }
        igniteArea(impact);
    }

    /**
     * Checks the 3x3 column of blocks at the impact's height, with x and z offsets of -1 to 1.
     * Only blocks that are exactly AIR become fire.
     */
    private void igniteArea(Location impact) {
        for(int dx = -1; dx <= 1; dx++) {
            for(int dz = -1; dz <= 1; dz++) {
                Location fireLoc = impact.clone().add(dx, 0, dz);
                if(fireLoc.getBlock().getType() == Material.AIR) {
                    fireLoc.getBlock().setType(Material.FIRE);
                }
            }
        }
    }

    /**
     * Pushes outward from the centre at unit strength, with at least 0.4 upward. An entity
     * standing exactly on the centre is launched straight up. Y is raised after normalizing, so
     * the final vector can be longer than 1.
     */
    private void knockAway(LivingEntity entity, Location center) {
        Vector kb = entity.getLocation().toVector().subtract(center.toVector());
        if(kb.lengthSquared() < 0.0001) kb = new Vector(0,1,0);
        kb.normalize().multiply(1.0);
        kb.setY(Math.max(kb.getY(),0.4));
        entity.setVelocity(BossSkillTargetUtils.scaledKnockback(entity,kb,true));
    }

    /**
     * Freezes the boss for 100 ticks with reflecting and frozen set, then throws one boulder at
     * every player or deviant within 30 blocks horizontally. Each boulder is aimed where its
     * target stands at throw time.
     */
    private void startWarhornBellow(Ravager boss) {
        UUID id = boss.getUniqueId();
        busy.add(id);
        WorldBossSkillLock.markBusy(id);
        reflecting.add(id);
        frozen.add(id);
        boolean prevAI = boss.hasAI();
        boss.setAI(false);
        broadcastWarning(boss,"§4" + safeName(boss) + " §7rears back and bellows a deafening §4Warhorn Cry§7!");
        boss.getWorld().playSound(boss.getLocation(),Sound.ENTITY_RAVAGER_ROAR,2.0f,0.5f);

        new BukkitRunnable() {
            @Override
            public void run() {
                // cleanup also clears reflecting and frozen, which the normal path below clears
                // one by one.
                if(!boss.isValid() || boss.isDead()) { boss.setAI(prevAI); cleanup(id); return; }
                boss.setAI(prevAI);
                reflecting.remove(id);
                frozen.remove(id);
                broadcastWarning(boss,"§7" + safeName(boss) + " unleashes a boulder barrage!");
                boss.getWorld().playSound(boss.getLocation(),Sound.ENTITY_RAVAGER_ROAR,1.5f,0.9f);

                Location bossLoc = boss.getLocation().clone();
                bossLoc.setY(0);

                double damage = MonsterStatCalculator.getMeleeDmg(boss) * MonsterStatCalculator.territorySkillMultiplier(boss);
                for(LivingEntity le : BossSkillTargetUtils.nearbyPlayersAndDeviants(boss.getWorld(),boss.getLocation(),256.0)) {
                    Location leLoc = le.getLocation().clone();
                    leLoc.setY(0);
                    if(bossLoc.distanceSquared(leLoc) <= DETECTION_RADIUS * DETECTION_RADIUS) {
                        launchBoulder(boss,le.getLocation(),damage);
                    }
                }
                // Busy is cleared as soon as the boulders are thrown, so the boss can start
                // another skill while they are still in flight.
                busy.remove(id);
                WorldBossSkillLock.clearBusy(id);
            }
        }.runTaskLater(plugin,100L);
    }

    /**
     * Uses the same arc as launchFireball, with a 1.2-block spawn offset and no fallback facing.
     * The projectile is a gravity-free snowball moved only by the task.
     */
    private void launchBoulder(Ravager ravager, Location targetLoc, double damage) {
        World world = ravager.getWorld();
        Location start = ravager.getEyeLocation();
        Location target = targetLoc.clone();
        double dx = target.getX() - start.getX(), dy = target.getY() - start.getY(), dz = target.getZ() - start.getZ();
        double horizontalDistance = Math.sqrt(dx * dx + dz * dz);
        Vector horizontalDir = new Vector(dx, 0, dz);
        if(horizontalDir.lengthSquared() > 0.0001) horizontalDir.normalize();
        Location spawnLoc = start.clone().add(horizontalDir.clone().multiply(1.2));
        double peakHeight = Math.min(ARC_PEAK_HEIGHT, 1.5 + horizontalDistance * 0.15);
        int totalTicks = Math.max(14, (int)Math.round(horizontalDistance / ARC_HORIZONTAL_SPEED));
        world.playSound(start, Sound.ENTITY_RAVAGER_ROAR, 1.2f, 0.8f);

        Snowball boulder = world.spawn(spawnLoc, Snowball.class, sb -> {
            sb.setShooter(ravager);
            sb.setGravity(false);
            sb.setVelocity(new Vector(0, 0, 0));
            sb.setMetadata(BOULDER_TAG, new FixedMetadataValue(plugin, true));
            sb.setMetadata(BOULDER_DMG_TAG, new FixedMetadataValue(plugin, damage));
        });

        new BukkitRunnable() {
            int tick = 0;
            Location last = spawnLoc.clone();

            @Override
            public void run() {
                // The detonate paths below return without cancelling. detonate removes the
                // boulder, so on the next tick this validity check ends the task.
                if(!boulder.isValid()) { cancel(); return; }
                tick++;
                double t = Math.min(1.0, (double) tick / totalTicks);
                double x = start.getX() + dx * t, z = start.getZ() + dz * t;
                double arc = 4.0 * peakHeight * t * (1.0 - t);
                double y = start.getY() + dy * t + arc;
                Location next = new Location(world, x, y, z);

                // Like the fireball, a boulder that would enter a solid block bursts at its last
                // passable position.
                if(isBlocked(next)) { detonate(boulder, last, damage, ravager); return; }

                spawnTrail(next, last);
                boulder.teleport(next);
                last = next;

                for(Entity nearby : world.getNearbyEntities(next, 1.0, 1.0, 1.0)) {
                    if(nearby.getUniqueId().equals(ravager.getUniqueId())) continue;
                    if(nearby instanceof Player ||
                            (nearby instanceof LivingEntity le && DeviantEntityListener.isDeviantEntityStatic(le)) ||
                            (nearby instanceof Mob m && ravager.equals(m.getTarget()) && !RiftDynamicMapManager.isTaggedMob(m))) {
                        detonate(boulder, next, damage, ravager); return;
                    }
                }
                // A boulder that reaches the end of its arc without touching anything bursts at
                // the landing point.
                if(t >= 1.0) detonate(boulder, next, damage, ravager);
            }
        }.runTaskTimer(plugin, 1L, 1L);
    }

    private void detonate(Snowball boulder, Location impact, double damage, Ravager ravager) {
        resolveImpact(impact, damage, ravager);
        boulder.remove();
    }

    /**
     * Shared by both projectile tasks. A location counts as blocked when the block there is not
     * passable.
     */
    private boolean isBlocked(Location loc) {
        return !loc.getBlock().isPassable();
    }

    /**
     * Same 0.4-block spacing as spawnFireballTrail, but draws stone chips and cloud particles.
     */
    private void spawnTrail(Location current, Location previous) {
        World world = current.getWorld();
        Vector step = current.toVector().subtract(previous.toVector());
        int segments = Math.max(1, (int) Math.ceil(step.length() / 0.4));
        for(int i = 0; i <= segments; i++) {
            Location point = previous.clone().add(step.clone().multiply((double) i / segments));
            world.spawnParticle(Particle.BLOCK, point, 3, 0.08, 0.08, 0.08, 0.0, Material.STONE.createBlockData());
            world.spawnParticle(Particle.CLOUD, point, 1, 0.05, 0.05, 0.05, 0.0);
        }
    }

    /**
     * Boulder blast: a 3.5-block sphere. Players also get Slowness III for 100 ticks, and every
     * hit entity gets gentle knockback.
     */
    private void resolveImpact(Location impact, double damage, Ravager ravager) {
        impact.getWorld().playSound(impact, Sound.ENTITY_IRON_GOLEM_ATTACK, 1.3f, 0.9f);
        impact.getWorld().playSound(impact, Sound.BLOCK_STONE_BREAK, 1.2f, 0.8f);
        impact.getWorld().spawnParticle(Particle.BLOCK, impact, 35, 0.6, 0.4, 0.6, 0.0, Material.STONE.createBlockData());
        impact.getWorld().spawnParticle(Particle.CLOUD, impact, 20, 0.5, 0.3, 0.5, 0.05);

        for(Entity entity : impact.getWorld().getNearbyEntities(impact, BLAST_RADIUS, BLAST_RADIUS, BLAST_RADIUS)) {
            if(entity.getLocation().distanceSquared(impact) > BLAST_RADIUS * BLAST_RADIUS) continue;
            if(entity instanceof Player player) {
                player.setNoDamageTicks(0);
                player.damage(damage);
                player.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 100, 2, true, true));
                applyGentleKnockback(player, impact);
            } else if(entity instanceof LivingEntity le && DeviantEntityListener.isDeviantEntityStatic(le)) {
                le.damage(damage, ravager);
                applyGentleKnockback(le, impact);
            } else if(entity instanceof Mob m && ravager.equals(m.getTarget()) && !RiftDynamicMapManager.isTaggedMob(m)) {
                m.damage(damage, ravager);
                applyGentleKnockback(m, impact);
            }
        }
    }

    /**
     * Half-strength version of knockAway, with a minimum upward component of 0.2.
     */
    private void applyGentleKnockback(LivingEntity entity, Location impact) {
        Vector kb = entity.getLocation().toVector().subtract(impact.toVector());
        if(kb.lengthSquared() < 0.0001) kb = new Vector(0, 1, 0);
        kb.normalize().multiply(0.5);
        kb.setY(Math.max(kb.getY(), 0.2));
        entity.setVelocity(BossSkillTargetUtils.scaledKnockback(entity, kb, true));
    }

    /**
     * Gathers candidates within 100 blocks using the wall clock rather than the scan's `now`, then
     * drops downed players. Deviants and other entities returned by the utility are kept as they
     * are.
     */
    private List<LivingEntity> findTectonicImpaleTargets(Ravager boss) {
        List<LivingEntity> nearby = BossSkillTargetUtils.nearbyPlayersDeviantsAndTrackedThreat(
                boss.getWorld(),
                boss.getLocation(),
                TECTONIC_IMPALE_RADIUS,
                boss,
                System.currentTimeMillis()
        );
        List<LivingEntity> valid = new ArrayList<>();
        for(LivingEntity le : nearby) {
            if(le instanceof Player p && DamageListener.isDowned(p.getUniqueId())) continue;
            valid.add(le);
        }
        return valid;
    }

    /**
     * Players also have to be online. For other entities, being valid and not dead is enough.
     */
    private boolean isImpaleTargetActive(LivingEntity target) {
        if(target instanceof Player p) return p.isOnline() && p.isValid() && !p.isDead();
        return target.isValid() && !target.isDead();
    }

    /**
     * Only the hold that takes the count from 0 to 1 saves the AI state and turns AI off. Example:
     * two targets held at once give a count of 2, and AI stays off until both are released.
     */
    private void acquireImpaleLock(Ravager boss) {
        UUID id = boss.getUniqueId();
        if(impaleGraspLocks.merge(id, 1, Integer::sum) == 1) {
            impalePrevAI.put(id, boss.hasAI());
            boss.setAI(false);
        }
    }

    private void releaseImpaleLock(Ravager boss) {
        UUID id = boss.getUniqueId();
        // The check is `<= 0` rather than `== 0`, so a release with no matching hold still clears
        // the entry. Without a saved state, AI is left unchanged.
        if(impaleGraspLocks.merge(id, -1, Integer::sum) <= 0) {
            impaleGraspLocks.remove(id);
            Boolean prevAI = impalePrevAI.remove(id);
            if(prevAI != null) boss.setAI(prevAI);
        }
    }

    /**
     * Each target's task chain calls this exactly once: on boss death, on target loss, on a dodge,
     * or through impaleRelease. When the count reaches zero, busy is cleared. A missing key
     * becomes -1 and is removed straight away.
     */
    private void completeImpaleTarget(Ravager boss) {
        UUID id = boss.getUniqueId();
        int remaining = impaleActiveCount.merge(id, -1, Integer::sum);
        if(remaining <= 0) {
            impaleActiveCount.remove(id);
            busy.remove(id);
            WorldBossSkillLock.clearBusy(id);
        }
    }

    private void startTectonicImpale(Ravager boss, List<LivingEntity> targets) {
        UUID id = boss.getUniqueId();
        busy.add(id);
        WorldBossSkillLock.markBusy(id);
        // The pending count is set to the full target list before any marker starts, so busy is
        // not released until every target has resolved.
        impaleActiveCount.put(id, targets.size());
        broadcastWarning(boss, "§6" + safeName(boss) + " §7rears up — the ground itself hungers!");
        boss.getWorld().playSound(boss.getLocation(), Sound.ENTITY_RAVAGER_ROAR, 1.6f, 0.5f);
        for(LivingEntity target : targets) {
            BossSkillTargetUtils.sendFeedback(target, "§6§lThe ground cracks beneath you — JUMP!");
            markImpaleTarget(boss, target);
        }
    }

    /**
     * Runs a 20-tick windup. A ring follows the target's current position and grows to 1.5 blocks.
     * At the end, a non-deviant target that is not on the ground dodges. Deviants can never dodge
     * and are always grasped.
     */
    private void markImpaleTarget(Ravager boss, LivingEntity target) {
        World world = boss.getWorld();
        boolean isDeviant = DeviantEntityListener.isDeviantEntityStatic(target);
        new BukkitRunnable() {
            int tick = 0;
            @Override
            public void run() {
                if(!boss.isValid() || boss.isDead()) { completeImpaleTarget(boss); cancel(); return; }
                if(!isImpaleTargetActive(target)) {
                    completeImpaleTarget(boss);
                    cancel();
                    return;
                }
                tick++;
                double progress = Math.min(1.0, (double) tick / TECTONIC_IMPALE_WINDUP_TICKS);
                drawDustRing(world, target.getLocation(), TECTONIC_IMPALE_SPLASH_RADIUS * 0.5 * progress);
                if(tick >= TECTONIC_IMPALE_WINDUP_TICKS) {
                    cancel();
                    boolean dodged = !isDeviant && !target.isOnGround();
                    if(dodged) {
                        BossSkillTargetUtils.sendFeedback(target, "§a§lThe spikes erupt beneath empty air!");
                        world.spawnParticle(Particle.CLOUD, target.getLocation().add(0, 0.5, 0), 15, 0.3, 0.2, 0.3, 0.02);
                        completeImpaleTarget(boss);
                        return;
                    }
                    impaleGraspTarget(boss, target);
                }
            }
        }.runTaskTimer(plugin, 1L, 1L);
    }

    /**
     * Pins the target where it stood at windup end. Every tick it is teleported back there,
     * keeping its current facing, with velocity zeroed. Slowness IV lasts 42 + 20 = 62 ticks,
     * longer than the hold itself.
     */
    private void impaleGraspTarget(Ravager boss, LivingEntity target) {
        World world = boss.getWorld();
        acquireImpaleLock(boss);
        Location anchor = target.getLocation().clone();
        int totalTicks = TECTONIC_IMPALE_HIT_COUNT * TECTONIC_IMPALE_HIT_INTERVAL_TICKS
                + TECTONIC_IMPALE_RELEASE_BUFFER_TICKS;

        target.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, totalTicks + 20, 3, true, true));
        world.playSound(anchor, Sound.BLOCK_STONE_BREAK, 1.4f, 0.6f);
        world.playSound(anchor, Sound.ENTITY_RAVAGER_ATTACK, 1.2f, 0.8f);
        BossSkillTargetUtils.sendFeedback(target, "§6§lThe spikes impale you!");
        world.spawnParticle(Particle.BLOCK, anchor.clone().add(0, 0.2, 0), 30, 0.4, 0.2, 0.4, 0.0,
                org.bukkit.Material.STONE.createBlockData());

        new BukkitRunnable() {
            int tick = 0;
            int nextHit = 0;

            @Override
            public void run() {
                if(!boss.isValid() || boss.isDead()) {
                    // If the boss dies, impaleRelease will not run, so the slowness is removed
                    // here. When the target itself is gone, only the lock and the count need
                    // undoing.
                    if(isImpaleTargetActive(target)) target.removePotionEffect(PotionEffectType.SLOWNESS);
                    releaseImpaleLock(boss);
                    completeImpaleTarget(boss);
                    cancel();
                    return;
                }
                if(!isImpaleTargetActive(target)) {
                    releaseImpaleLock(boss);
                    completeImpaleTarget(boss);
                    cancel();
                    return;
                }
                tick++;
                Location step = anchor.clone();
                step.setYaw(target.getLocation().getYaw());
                step.setPitch(target.getLocation().getPitch());
                target.teleport(step);
                target.setVelocity(new Vector(0, 0, 0));

                // Hit n (counting from 0) lands when tick equals (n + 1) * 12, giving ticks 12, 24
                // and 36. Only the first hit makes players nauseous.
                if(nextHit < TECTONIC_IMPALE_HIT_COUNT) {
                    int impactTick = (nextHit + 1) * TECTONIC_IMPALE_HIT_INTERVAL_TICKS;
                    if(tick == impactTick) {
                        resolveImpaleHit(boss, anchor.clone(), nextHit == 0);
                        nextHit++;
                    }
                }
                int releaseTick = TECTONIC_IMPALE_HIT_COUNT * TECTONIC_IMPALE_HIT_INTERVAL_TICKS;
                // Release happens 6 ticks after the last hit, at tick 42.
                if(tick >= releaseTick + TECTONIC_IMPALE_RELEASE_BUFFER_TICKS) {
                    cancel();
                    impaleRelease(boss, target);
                }
            }
        }.runTaskTimer(plugin, 1L, 1L);
    }

    /**
     * Damages every qualifying entity within 3 blocks of the anchor, not only the held target, so
     * players standing nearby are hit too.
     */
    private void resolveImpaleHit(Ravager boss, Location impact, boolean firstHit) {
        World world = impact.getWorld();
        world.playSound(impact, Sound.ENTITY_RAVAGER_ATTACK, 1.3f, 0.9f);
        world.spawnParticle(Particle.BLOCK, impact, 20, 0.4, 0.3, 0.4, 0.0,
                org.bukkit.Material.STONE.createBlockData());
        world.spawnParticle(Particle.BLOCK, impact, 15, 0.4, 0.2, 0.4, 0.0,
                org.bukkit.Material.COARSE_DIRT.createBlockData());

        double dmg = MonsterStatCalculator.getMeleeDmg(boss) * MonsterStatCalculator.territorySkillMultiplier(boss);
        for(Entity e : world.getNearbyEntities(impact, TECTONIC_IMPALE_SPLASH_RADIUS, TECTONIC_IMPALE_SPLASH_RADIUS, TECTONIC_IMPALE_SPLASH_RADIUS)) {
            if(e.equals(boss)) continue;
            if(e.getLocation().distanceSquared(impact) > TECTONIC_IMPALE_SPLASH_RADIUS * TECTONIC_IMPALE_SPLASH_RADIUS) continue;
            if(e instanceof Player p) {
                p.setNoDamageTicks(0);
                p.damage(dmg);
                if(firstHit) p.addPotionEffect(new PotionEffect(PotionEffectType.NAUSEA, 100, 1, true, true));
            } else if(e instanceof LivingEntity le && DeviantEntityListener.isDeviantEntityStatic(le)) {
                le.damage(dmg, boss);
            } else if(e instanceof Mob m && boss.equals(m.getTarget()) && !RiftDynamicMapManager.isTaggedMob(m)) {
                m.damage(dmg, boss);
            }
        }
    }

    /**
     * Visual effects and slowness removal apply only if the target is still active. The lock
     * release and target completion always run, so the boss's AI and busy state are restored.
     */
    private void impaleRelease(Ravager boss, LivingEntity target) {
        if(isImpaleTargetActive(target)) {
            target.removePotionEffect(PotionEffectType.SLOWNESS);
            target.getWorld().playSound(target.getLocation(), Sound.BLOCK_STONE_BREAK, 1.2f, 1.1f);
            target.getWorld().spawnParticle(Particle.CLOUD, target.getLocation().add(0, 1.0, 0), 20, 0.3, 0.4, 0.3, 0.02);
        }
        releaseImpaleLock(boss);
        completeImpaleTarget(boss);
    }

    /**
     * Draws max(12, radius * 10) cloud points around the circle, with coarse dirt on every third
     * point. Example: a radius of 6 gives 60 points and 20 dirt particles. A count of 0 with zero
     * offsets spawns a single still particle at each point.
     */
    private void drawDustRing(World world, Location center, double radius) {
        // Guards against a zero or negative radius, since the ring is driven by a progress
        // fraction.
        if(radius <= 0) return;
        int points = Math.max(12, (int)(radius * 10));
        for(int i = 0; i < points; i++) {
            double angle = (2 * Math.PI / points) * i;
            double x = center.getX() + radius * Math.cos(angle);
            double z = center.getZ() + radius * Math.sin(angle);

            Location point = new Location(world, x, center.getY() + 0.15, z);

            world.spawnParticle(Particle.CLOUD, point, 0, 0.0, 0.0, 0.0, 0);
            if(i % 3 == 0) {
                world.spawnParticle(Particle.BLOCK, point, 1, 0.0, 0.0, 0.0, 0,
                        org.bukkit.Material.COARSE_DIRT.createBlockData());
            }
        }
    }

    /**
     * The cloud count is half the dust count, using integer division. Example: 20 gives 10 clouds
     * and 12 gives 6.
     */
    private void spawnDust(Location loc, int count) {
        loc.getWorld().spawnParticle(Particle.BLOCK,loc,count,0.5,0.3,0.5,0, Material.COARSE_DIRT.createBlockData());
        loc.getWorld().spawnParticle(Particle.CLOUD,loc,count/2,0.5,0.2,0.5,0.01);
    }

    /**
     * Sends the action-bar message to every player in the boss's world within 40 blocks
     * horizontally. Height difference is ignored.
     */
    private void broadcastWarning(LivingEntity boss, String message) {
        Location origin = boss.getLocation().clone();
        origin.setY(0);
        for(Player p : boss.getWorld().getPlayers()) {
            Location loc = p.getLocation().clone();
            loc.setY(0);
            if(origin.distanceSquared(loc) > WARNING_RADIUS * WARNING_RADIUS) continue;
            p.sendActionBar(message);
        }
    }

    /**
     * Falls back to "Ravager" when the boss has no custom name.
     */
    private String safeName(LivingEntity boss) {
        return boss.getCustomName() != null ? boss.getCustomName() : "Ravager";
    }

    /**
     * Resets every per-skill marker the warhorn bellow sets, apart from AI, which the caller
     * restores itself.
     */
    private void cleanup(UUID id) {
        busy.remove(id);
        WorldBossSkillLock.clearBusy(id);
        reflecting.remove(id);
        frozen.remove(id);
    }

    /**
     * Both return true only during the warhorn bellow windup, between its start and either its
     * boulder throw or an abort.
     */
    public boolean isReflecting(UUID id) { return reflecting.contains(id); }
    public boolean isFrozen(UUID id) { return frozen.contains(id); }

}
