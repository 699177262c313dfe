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

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Monster;
import org.bukkit.entity.PigZombie;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;

/**
 * Handles WorldBoss-tier Zombified Piglins with five skills:
 *
 *   Golden Horde   — Summons 4 fragile clones that detonate when killed or after 10 seconds.
 *   Soul Brand     — Brands a random nearby player; unless they get 8+ blocks farther away or
 *                    break line of sight within 5 seconds, they take a fire blast.
 *   Chaos Rush     — Teleports near the target 3 times, leaving a damaging scorch ring
 *                    at each landing spot. The final landing also explodes.
 *   Feeding Frenzy — A swarm of revelers surrounds every valid target within 100 blocks,
 *                    then grapples and bites them. Killing the anchor reveler frees a player.
 *   Feral Surge    — Short Speed II and Fire Resistance burst.
 *
 * Variants are skipped.
 */
public class ZombifiedPiglinSkillManager implements Listener {

    private final JavaPlugin plugin;

    private final Map<UUID, Long> goldenHordeLastUsed   = new HashMap<>();
    private final Map<UUID, Long> soulBrandLastUsed     = new HashMap<>();
    private final Map<UUID, Long> chaosRushLastUsed     = new HashMap<>();
    private final Map<UUID, Long> feedingFrenzyLastUsed  = new HashMap<>();
    private final Map<UUID, Long> feralSurgeLastUsed     = new HashMap<>();
    private final Set<UUID>       busy                  = new HashSet<>();

    // ── Golden Horde decoy tracking ────────────────────────────────────────
    /** Metadata tag on Golden Horde clones. */
    private static final String DECOY_TAG = "zpDecoyClone";
    /** Decoys waiting to detonate — UUID → boss-tier detonation damage. */
    private final Map<UUID, Double> decoyDetonationDamage = new HashMap<>();
    /** Decoys already primed to detonate. Further damage to them is cancelled so
     *  they can't be primed twice. */
    private final Set<UUID> primedDecoys = new HashSet<>();

    // ── Feeding Frenzy taunt-AoE tracking ──────────────────────────────────
    /** Metadata tag on Feeding Frenzy revelers. Anchors also carry {@link #FRENZY_ANCHOR_TAG}. */
    private static final String FRENZY_DECOY_TAG = "zpFrenzyDecoy";
    private static final String FRENZY_ANCHOR_TAG = "zpAnchorDecoy";
    /** Target UUID (as string) stamped on the anchor at spawn time for disengage lookups. */
    private static final String FRENZY_ANCHOR_MARK_TAG = "zpAnchorMarkId";
    /** In-flight frenzies per boss — boss only leaves the busy state once this hits 0. */
    private final Map<UUID, Integer> frenzyActiveCount = new HashMap<>();
    /** Active grapples per boss; the boss's AI stays off while any grapple is held. */
    private final Map<UUID, Integer> frenzyGraspLocks = new HashMap<>();
    /** Remembers boss AI state between grapple locks. */
    private final Map<UUID, Boolean> frenzyPrevAI = new HashMap<>();
    /** Targets whose anchor reveler was killed. */
    private final Set<UUID> frenzyEscaped = new HashSet<>();

    // ── Skill timing ───────────────────────────────────────────────────────
    private static final long GOLDEN_HORDE_COOLDOWN_MS  =  55_000L;
    private static final long SOUL_BRAND_COOLDOWN_MS    =  20_000L;
    private static final long CHAOS_RUSH_COOLDOWN_MS    =  90_000L;
    private static final long FEEDING_FRENZY_COOLDOWN_MS = 85_000L;
    private static final long FERAL_SURGE_COOLDOWN_MS    =  10_000L;
    private static final int  FERAL_SURGE_DURATION_TICKS = 60;

    private static final double WARNING_RADIUS = 40.0;

    // ── Melee knockback ────────────────────────────────────────────────────
    private static final double MELEE_KNOCKBACK_RADIUS   = 5.0;
    private static final double MELEE_KNOCKBACK_STRENGTH = 1.5;

    // ── Feeding Frenzy taunt-AoE timings ───────────────────────────────────
    /** Target search radius. */
    private static final double FEEDING_FRENZY_RADIUS    = 100.0;
    /** Ticks the swarm orbits the target before the grapple. */
    private static final int    FEEDING_FRENZY_WINDUP_TICKS = 30;
    /** Bites during the grapple. */
    private static final int    FEEDING_FRENZY_HIT_COUNT = 4;
    private static final int    FEEDING_FRENZY_HIT_INTERVAL_TICKS = 8;
    /** Ticks the grapple holds after the last bite. */
    private static final int    FEEDING_FRENZY_RELEASE_BUFFER_TICKS = 6;
    /** Feeding Frenzy splash radius around the impact point for each bite. */
    private static final double FEEDING_FRENZY_SPLASH_RADIUS = 2.0;
    private static final double FRENZY_DECOY_HEALTH = 15.0;

    public ZombifiedPiglinSkillManager(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    // ══════════════════════════════════════════════════════════════════════
    //  SCAN HOOK
    // ══════════════════════════════════════════════════════════════════════

    /**
     * Scan hook. Only acts on non-variant WorldBoss-tier Zombified Piglins.
     */
    public void onScan(LivingEntity entity, long now) {
        if (!(entity instanceof PigZombie boss)) return;
        if (!MonsterStatCalculator.isWorldBossTier(boss)) return;
        if (MonsterStatCalculator.isVariant(boss)) return;

        tickBoss(boss, now);
    }

    // ══════════════════════════════════════════════════════════════════════
    //  BOSS TICK
    // ══════════════════════════════════════════════════════════════════════

    private void tickBoss(PigZombie boss, long now) {
        UUID id = boss.getUniqueId();
        // While a skill runs, the boss stays in the busy set and the shared lock until that
        // skill's own cleanup clears them. Every exit path of every skill must clear both, or the
        // boss never casts again.
        if (busy.contains(id) || WorldBossSkillLock.isBusy(id)) return;

        if (!(boss.getTarget() instanceof LivingEntity target) || target.isDead()) return;
        if (!target.getWorld().equals(boss.getWorld())) return;

        // Each cooldown is seeded at a random point in its window on first sight, so a new boss
        // can fire any skill on its first tick and several bosses seen together drift apart.
        // Example: with 90 000 ms and a random 0.4, Chaos Rush was last used 36 000 ms ago and is
        // ready 54 000 ms later.
        chaosRushLastUsed   .putIfAbsent(id, now - (long)(Math.random() * CHAOS_RUSH_COOLDOWN_MS));
        goldenHordeLastUsed .putIfAbsent(id, now - (long)(Math.random() * GOLDEN_HORDE_COOLDOWN_MS));
        soulBrandLastUsed   .putIfAbsent(id, now - (long)(Math.random() * SOUL_BRAND_COOLDOWN_MS));
        feedingFrenzyLastUsed .putIfAbsent(id, now - (long)(Math.random() * FEEDING_FRENZY_COOLDOWN_MS));
        feralSurgeLastUsed    .putIfAbsent(id, now - (long)(Math.random() * FERAL_SURGE_COOLDOWN_MS));

        // Priority: Chaos Rush, Feeding Frenzy, Golden Horde, Soul Brand, Feral Surge
        if (now - chaosRushLastUsed.get(id) >= CHAOS_RUSH_COOLDOWN_MS) {
            chaosRushLastUsed.put(id, now);
            startChaosRush(boss, target);
            return;
        }
        // Frenzy only commits its cooldown when it finds targets. With nobody valid nearby it
        // stays ready and is checked again next tick, and the skills below get their turn.
        if (now - feedingFrenzyLastUsed.get(id) >= FEEDING_FRENZY_COOLDOWN_MS) {
            // Frenzy needs victims in its AoE to work. (Note that Feeding doesn't care about the target.)
            List<LivingEntity> frenzyTargets = findFeedingFrenzyTargets(boss);
            if (!frenzyTargets.isEmpty()) {
                feedingFrenzyLastUsed.put(id, now);
                startFeedingFrenzy(boss, frenzyTargets);
                return;
            }
        }
        if (now - goldenHordeLastUsed.get(id) >= GOLDEN_HORDE_COOLDOWN_MS) {
            goldenHordeLastUsed.put(id, now);
            startGoldenHorde(boss);
            return;
        }
        if (now - soulBrandLastUsed.get(id) >= SOUL_BRAND_COOLDOWN_MS) {
            soulBrandLastUsed.put(id, now);
            startSoulBrand(boss);
            return;
        }
        if (now - feralSurgeLastUsed.get(id) >= FERAL_SURGE_COOLDOWN_MS) {
            feralSurgeLastUsed.put(id, now);
            startFeralSurge(boss);
        }
    }

    // ══════════════════════════════════════════════════════════════════════
    //  GOLDEN HORDE
    // ══════════════════════════════════════════════════════════════════════

    /**
     * Summons 4 fragile clones around the boss. A clone that takes fatal damage,
     * dies, or is still alive after 10 seconds detonates for the boss's skill damage.
     */
    private void startGoldenHorde(PigZombie boss) {
        UUID id = boss.getUniqueId();
        busy.add(id);
        WorldBossSkillLock.markBusy(id);

        World world = boss.getWorld();
        Location origin = boss.getLocation();

        broadcastWarning(boss, "§6" + safeName(boss) + " §7calls forth a §eGolden Horde§7!");
        world.playSound(origin, Sound.ENTITY_ZOMBIFIED_PIGLIN_ANGRY, 1.4f, 0.8f);
        spawnGoldDust(origin.clone().add(0, 1, 0), 30);

        // The clone's melee damage and its detonation use the same formula, so both scale with the
        // boss's damage and territory multiplier.
        double cloneDamage    = MonsterStatCalculator.getMeleeDmg(boss) * MonsterStatCalculator.territorySkillMultiplier(boss);
        double detonationDamage = MonsterStatCalculator.getMeleeDmg(boss) * MonsterStatCalculator.territorySkillMultiplier(boss);

        List<PigZombie> clones = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            // Within 2 blocks on each axis
            Location spawnLoc = origin.clone().add((Math.random() - 0.5) * 4, 0, (Math.random() - 0.5) * 4);
            PigZombie clone = (PigZombie) world.spawnEntity(spawnLoc, EntityType.ZOMBIFIED_PIGLIN);

            clone.setCustomName(safeName(boss) + " Clone");
            clone.setCustomNameVisible(true);
            clone.setPersistent(false);
            clone.setRemoveWhenFarAway(true);
            clone.setMetadata(DECOY_TAG, new FixedMetadataValue(plugin, true));

            // Fragile — 20 HP.
            AttributeInstance hpAttr = clone.getAttribute(Attribute.MAX_HEALTH);
            if (hpAttr != null) hpAttr.setBaseValue(20.0);
            // Health is set after the max-health base so it isn't clamped to the vanilla maximum.
            // If the attribute is absent, setting 20 HP relies on the default maximum being at
            // least 20.
            clone.setHealth(20.0);

            // Deal real damage if somehow the player lets it hit them
            AttributeInstance atkAttr = clone.getAttribute(Attribute.ATTACK_DAMAGE);
            if (atkAttr != null) atkAttr.setBaseValue(cloneDamage);

            // The detonation damage is stored per clone. Removing this entry is what marks a clone
            // as already detonated, and both the death handler and primeDetonation rely on that.
            decoyDetonationDamage.put(clone.getUniqueId(), detonationDamage);
            clones.add(clone);
        }

        // Skill lock clears after 1 second — the decoys are the threat, not the boss
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            busy.remove(id);
            WorldBossSkillLock.clearBusy(id);
        }, 20L);

        // Auto-detonate any remaining clones after 10 seconds (pressure mechanic)
        BukkitRunnable autoDetonate = new BukkitRunnable() {
            @Override
            public void run() {
                for (PigZombie clone : clones) {
                    // Clones that are already primed are skipped so the fuse isn't restarted and
                    // the damage isn't applied twice.
                    if (clone.isValid() && !clone.isDead() && !primedDecoys.contains(clone.getUniqueId())) {
                        primeDetonation(clone);
                    }
                }
            }
        };
        autoDetonate.runTaskLater(plugin, 200L); // 10 seconds
    }

    /**
     * When a decoy takes fatal damage — cancel it and prime a detonation instead.
     * Primed decoys ignore any further damage.
     */
    @EventHandler(priority = EventPriority.NORMAL)
    public void onDecoyDamage(EntityDamageEvent event) {
        if (!(event.getEntity() instanceof LivingEntity le)) return;
        if (!le.hasMetadata(DECOY_TAG)) return;
        UUID id = le.getUniqueId();
        // If this decoy is already primed to detonate, swallow any further damage
        // so the player can't hit it again and trigger a second detonation.
        if (primedDecoys.contains(id)) {
            event.setCancelled(true);
            return;
        }
        // Only fatal hits are intercepted. Non-lethal damage goes through normally, so a clone can
        // be worn down and then primed on the blow that would kill it.
        if (le.getHealth() - event.getFinalDamage() > 0) return;
        // Fatal damage — cancel it, detonate instead
        event.setCancelled(true);
        primeDetonation(le);
    }

    /**
     * If a decoy dies anyway, fire the detonation at its location on the next tick.
     */
    @EventHandler
    public void onDecoyDeath(EntityDeathEvent event) {
        LivingEntity le = event.getEntity();
        if (!le.hasMetadata(DECOY_TAG)) return;
        // This covers a decoy that died without passing through the cancelled-damage path. A
        // missing damage entry means primeDetonation already consumed it, and the early return
        // stops a second blast.
        primedDecoys.remove(le.getUniqueId());
        Double dmg = decoyDetonationDamage.remove(le.getUniqueId());
        if (dmg == null) return; // already detonated
        Location loc = le.getLocation();
        World world = le.getWorld();
        Monster source = le instanceof Monster m ? m : null;
        // The blast is deferred one tick, so it is not run from inside the death event.
        Bukkit.getScheduler().runTask(plugin, () -> detonateDecoy(loc, world, dmg, source));
    }

    /**
     * Marks the clone as primed right away so onDecoyDamage swallows further hits. The blast fires
     * 8 ticks later, which gives players a short warning.
     */
    private void primeDetonation(LivingEntity clone) {
        UUID id = clone.getUniqueId();
        primedDecoys.add(id);
        World world = clone.getWorld();
        world.spawnParticle(Particle.FLAME, clone.getLocation().add(0, 1, 0), 15, 0.3, 0.3, 0.3, 0.02);
        world.playSound(clone.getLocation(), Sound.ENTITY_TNT_PRIMED, 1.0f, 1.4f);

        new BukkitRunnable() {
            @Override public void run() {
                primedDecoys.remove(id);
                // The damage entry is removed before the validity check, so if the clone vanishes
                // during the fuse its stored damage is discarded and no blast fires.
                Double dmg = decoyDetonationDamage.remove(id);
                if (!clone.isValid() || clone.isDead()) return;
                Location loc = clone.getLocation();
                World w = clone.getWorld();
                Monster source = clone instanceof Monster m ? m : null;
                // The clone is removed before the blast so it isn't counted among the nearby
                // entities and primed again by its own explosion.
                clone.remove();
                detonateDecoy(loc, w, dmg != null ? dmg : 0.0, source);
            }
        }.runTaskLater(plugin, 8L);
    }

    /**
     * The blast hits every entity whose distance is within 3 blocks. The nearby-entities call
     * returns a box, so the distance check trims it to a sphere.
     */
    private void detonateDecoy(Location loc, World world, double damage, Monster source) {
        // Heavy visual feedback
        world.spawnParticle(Particle.FLAME, loc.clone().add(0, 1, 0), 30, 0.4, 0.4, 0.4, 0.05);
        world.spawnParticle(Particle.LAVA,  loc,                      15, 0.3, 0.3, 0.3, 0);
        world.playSound(loc, Sound.ENTITY_GENERIC_EXPLODE, 1.2f, 1.3f);

        // AoE damage — players AND other deviant mobs (team play)
        double radius = 3.0;
        for (Entity e : world.getNearbyEntities(loc, radius, radius, radius)) {
            if (e.getLocation().distanceSquared(loc) > radius * radius) continue;
            if (e instanceof Player p) {
                // Resetting the no-damage ticks lets the blast land even if the player was hit a
                // moment earlier. Several decoys going off in a row each deal full damage.
                p.setNoDamageTicks(0);
                p.damage(damage);
                knockAway(p, loc);
            } else if (e instanceof LivingEntity le && le.hasMetadata(DECOY_TAG)) {
                // A detonating decoy caught another decoy in its blast: prime it,
                // so the detonations chain.
                if (!primedDecoys.contains(le.getUniqueId()) && le.isValid() && !le.isDead()) {
                    primeDetonation(le);
                }
            } else if (e instanceof LivingEntity le && DeviantEntityListener.isDeviantEntityStatic(le)) {
                // Deviants take the blast too — damage only when a source is known
                if (source != null) le.damage(damage, source);
                knockAway(le, loc);
            }
        }
    }

    // ══════════════════════════════════════════════════════════════════════
    //  SOUL BRAND
    // ══════════════════════════════════════════════════════════════════════

    /**
     * Picks a random player within 25 blocks of the boss and brands them.
     * A gold particle line connects boss to the branded player.
     * After 5 seconds — if the player hasn't broken line-of-sight OR moved 8+ blocks
     * farther from the boss than where they were branded — they take a fire blast for the
     * boss's skill damage.
     */
    private void startSoulBrand(PigZombie boss) {
        UUID id = boss.getUniqueId();
        World world = boss.getWorld();

        // Pick a random player within 25 blocks
        List<Player> nearby = new ArrayList<>();
        for (Player p : world.getPlayers()) {
            // 25 * 25 compares squared distances, so the 25-block radius is spherical and includes
            // height.
            if (p.getLocation().distanceSquared(boss.getLocation()) <= 25 * 25) nearby.add(p);
        }
        // With no player in range, the method returns before taking the busy lock, and the
        // cooldown set in tickBoss is still spent.
        if (nearby.isEmpty()) return;

        Player branded = nearby.get(ThreadLocalRandom.current().nextInt(nearby.size()));
        busy.add(id);
        WorldBossSkillLock.markBusy(id);

        broadcastWarning(boss, "§6" + safeName(boss) + " §7brands §e" + branded.getName() + "§7 with the §6Soul Brand§7!");
        branded.sendActionBar("§6§lYou are branded! Get away or break line of sight!");
        world.playSound(boss.getLocation(), Sound.ENTITY_ZOMBIFIED_PIGLIN_AMBIENT, 1.3f, 0.6f);

        final int maxTicks = 100; // 5 seconds
        final double breakRange = 8.0 + branded.getLocation().distance(boss.getLocation());

        BukkitRunnable tether = new BukkitRunnable() {
            int tick = 0;
            @Override
            public void run() {
                // Any invalid boss or player, a logout, or a change of world ends the brand
                // without damage and frees the boss.
                if (!boss.isValid() || boss.isDead() || !branded.isValid() || branded.isDead() || !branded.isOnline() || !branded.getWorld().equals(boss.getWorld())) {
                    busy.remove(id);
                    WorldBossSkillLock.clearBusy(id);
                    cancel(); return;
                }

                tick++;

                // Draw the visible tether — dense "gold" particles along the line
                drawTether(boss.getEyeLocation(), branded.getEyeLocation());

                // Subtle ambient flames on the branded player
                world.spawnParticle(Particle.FLAME, branded.getLocation().add(0, 1, 0), 2, 0.3, 0.5, 0.3, 0.01);

                // The escape checks run before the timeout check, so escaping on the final tick
                // still fizzles the brand.
                boolean farEnough  = boss.getLocation().distanceSquared(branded.getLocation()) > breakRange * breakRange;
                boolean losBroken  = !boss.hasLineOfSight(branded);

                if (farEnough || losBroken) {
                    // Player escaped — brand fizzles
                    branded.sendActionBar("§a§lThe Soul Brand fizzles out.");
                    world.spawnParticle(Particle.CLOUD, branded.getLocation().add(0, 1, 0), 15, 0.3, 0.3, 0.3, 0.02);
                    busy.remove(id);
                    WorldBossSkillLock.clearBusy(id);
                    cancel(); return;
                }

                // maxTicks at 100 with a 1-tick period is about 5 seconds of tether.
                if (tick >= maxTicks) {
                    // Player stayed in range and LOS — detonate!
                    double dmg = MonsterStatCalculator.getMeleeDmg(boss) * MonsterStatCalculator.territorySkillMultiplier(boss);
                    branded.setNoDamageTicks(0);
                    branded.damage(dmg);

                    // Big visual — explode in the style of a fire charge
                    branded.getWorld().spawnParticle(Particle.FLAME,         branded.getLocation().add(0,1,0), 40, 0.4, 0.5, 0.4, 0.05);
                    branded.getWorld().playSound(branded.getLocation(), Sound.ENTITY_GENERIC_EXPLODE, 1.3f, 1.1f);

                    // Knock away from the boss with a small lift
                    Vector kb = branded.getLocation().toVector().subtract(boss.getLocation().toVector());
                    // When the boss and the player share a position the direction can't be
                    // normalized, so the push falls back to straight up.
                    if (kb.lengthSquared() < 0.0001) kb = new Vector(0, 1, 0);
                    // The horizontal push is 1.2 and the lift is fixed at 0.4, replacing the Y
                    // value of the normalized direction.
                    kb.normalize().multiply(1.2).setY(0.4);
                    branded.setVelocity(BossSkillTargetUtils.scaledKnockback(branded, kb, true, BossSkillTargetUtils.MAX_TWO_BLOCK_LAUNCH_VELOCITY));

                    busy.remove(id);
                    WorldBossSkillLock.clearBusy(id);
                    cancel();
                }
            }
        };
        tether.runTaskTimer(plugin, 1L, 1L);
    }

    /** Draws a dense line of gold dust particles from A to B. Call each tick. */
    private void drawTether(Location from, Location to) {
        org.bukkit.util.Vector step = to.toVector().subtract(from.toVector());
        double length = step.length();
        // One point every 0.75 blocks with at least one segment, so zero length doesn't divide by
        // zero. Example: a 6-block line has 8 segments and 9 points, including both ends.
        int segments = Math.max(1, (int) Math.ceil(length / 0.75)); // particle every 0.75 blocks
        for (int i = 0; i <= segments; i++) {
            Location point = from.clone().add(step.clone().multiply((double) i / segments));
            spawnGoldDust(point, 1);
        }
    }

    // ══════════════════════════════════════════════════════════════════════
    //  CHAOS RUSH
    // ══════════════════════════════════════════════════════════════════════

    /**
     * The boss teleports near the target 3 times with a 0.7s gap between hops.
     * Each landing spot gets a lingering scorch ring; the last landing also
     * explodes with knockback.
     */
    private void startChaosRush(PigZombie boss, LivingEntity target) {
        UUID id = boss.getUniqueId();
        busy.add(id);
        WorldBossSkillLock.markBusy(id);

        // Disable AI so it doesn't pathfind mid-blink
        boolean prevAI = boss.hasAI();
        boss.setAI(false);

        World world = boss.getWorld();
        broadcastWarning(boss, "§4" + safeName(boss) + " §7blurs into a §cChaos Rush§7!");
        world.playSound(boss.getLocation(), Sound.ENTITY_ZOMBIFIED_PIGLIN_ANGRY, 1.6f, 1.2f);

        final int totalBlinks = 3;

        new BukkitRunnable() {
            int blinkIndex = 0;

            @Override
            public void run() {
                // If the boss dies or unloads mid-rush, its AI is restored and the locks are cleared.
                if (!boss.isValid() || boss.isDead()) {
                    boss.setAI(prevAI);
                    busy.remove(id);
                    WorldBossSkillLock.clearBusy(id);
                    cancel(); return;
                }

                // Calculate destination — chase target's current position with offset variance
                Location dest;
                // Each landing lands within 4 blocks on X and Z of the target's live position. If
                // the target is gone, the boss hops around its own position instead.
                if (target.isValid() && !target.isDead() && target.getWorld().equals(boss.getWorld())) {
                    dest = target.getLocation().clone()
                            .add((Math.random() - 0.5) * 8, 0, (Math.random() - 0.5) * 8);
                } else {
                    // Target gone — random relocate nearby
                    dest = boss.getLocation().clone()
                            .add((Math.random() - 0.5) * 8, 0, (Math.random() - 0.5) * 8);
                }
                // If that spot is blocked, the boss stays where it is.
                if (!dest.getBlock().isPassable() || !dest.clone().add(0, 1, 0).getBlock().isPassable()) {
                    dest = boss.getLocation().clone();
                }

                // Teleport arrives — fire the scorch ring at the NEW destination
                boss.teleport(dest);
                world.spawnParticle(Particle.PORTAL, dest.clone().add(0, 1, 0), 30, 0.4, 0.5, 0.4, 0.1);
                world.playSound(dest, Sound.ENTITY_ENDERMAN_TELEPORT, 1.0f, 0.7f);

                // blinkIndex runs 0, 1, 2, so only the third landing explodes.
                boolean isFinal = (blinkIndex == totalBlinks - 1);
                spawnScorchPatch(boss, dest, isFinal);

                blinkIndex++;
                if (blinkIndex >= totalBlinks) {
                    cancel();
                    // Brief lock lingers so the final scorch ring resolves
                    Bukkit.getScheduler().runTaskLater(plugin, () -> {
                        busy.remove(id);
                        WorldBossSkillLock.clearBusy(id);
                        boss.setAI(prevAI);
                    }, 10L);
                }
            }
        }.runTaskTimer(plugin, 0L, 14L); // 0.7s between blinks
    }

    /**
     * Draws a scorch ring at the given location that damages everything inside
     * every 10 ticks for 3 seconds. The final blink also explodes immediately.
     */
    private void spawnScorchPatch(PigZombie boss, Location loc, boolean isFinal) {
        World world = loc.getWorld();
        double radius = 2.5;

        if (isFinal) {
            // Full detonation on the final blink
            world.playSound(loc, Sound.ENTITY_GENERIC_EXPLODE, 1.5f, 0.7f);
            world.spawnParticle(Particle.EXPLOSION, loc, 4, 0.6, 0.2, 0.6, 0);
            // Besides players and deviants, the blast only hurts mobs that are targeting this boss
            // and carry no rift tag.
            double dmg = MonsterStatCalculator.getMeleeDmg(boss) * MonsterStatCalculator.territorySkillMultiplier(boss);
            for (Entity e : world.getNearbyEntities(loc, radius, radius, radius)) {
                if (e.getLocation().distanceSquared(loc) > radius * radius) continue;
                if (e instanceof Player p) { p.setNoDamageTicks(0); p.damage(dmg); knockAway(p, loc); }
                else if (e instanceof LivingEntity le && DeviantEntityListener.isDeviantEntityStatic(le)) {
                    le.damage(dmg, boss); knockAway(le, loc);
                } else if (e instanceof Mob m && boss.equals(m.getTarget()) && !RiftDynamicMapManager.isTaggedMob(m)) {
                    m.damage(dmg, boss); knockAway(m, loc);
                }
            }
        }

        // Visual ring
        drawScorchRing(world, loc, radius);

        // Lingering scorch that damages for 3 more seconds
        new BukkitRunnable() {
            int t = 0;
            @Override
            public void run() {
                // The timer starts 10 ticks after landing and fires every 10 ticks. t reaches 10
                // through 60, giving six pulses, and the seventh run cancels.
                t += 10;
                if (t > 60) { cancel(); return; }
                drawScorchRing(world, loc, radius);
                // Damage is worked out again on each pulse, so it follows the boss's current
                // stats. Pulses keep running after the boss dies.
                double dmg = MonsterStatCalculator.getMeleeDmg(boss) * MonsterStatCalculator.territorySkillMultiplier(boss);
                for (Entity e : world.getNearbyEntities(loc, radius, radius, radius)) {
                    if (e.getLocation().distanceSquared(loc) > radius * radius) continue;
                    // This lingering pass has no knockback, only the explosion does.
                    if (e instanceof Player p) { p.setNoDamageTicks(0); p.damage(dmg); }
                    else if (e instanceof LivingEntity le && DeviantEntityListener.isDeviantEntityStatic(le)) { le.damage(dmg, boss); }
                    else if (e instanceof Mob m && boss.equals(m.getTarget()) && !RiftDynamicMapManager.isTaggedMob(m)) m.damage(dmg, boss);
                }
            }
        }.runTaskTimer(plugin, 10L, 10L);
    }

    /** Draws a dense ring of lava + flame particles. */
    private void drawScorchRing(World world, Location center, double radius) {
        // At least 10 points. Example: a radius of 2.5 gives 20 points, 10 of which also carry
        // lava.
        int points = Math.max(10, (int)(radius * 8));
        for (int i = 0; i < points; i++) {
            double angle = (2 * Math.PI / points) * i;
            double x = center.getX() + radius * Math.cos(angle);
            double z = center.getZ() + radius * Math.sin(angle);
            Location point = new Location(world, x, center.getY() + 0.1, z);
            // A count of 0 makes the offsets act as a direction with the last value as speed. All
            // are zero here, so each particle stays still at its point.
            world.spawnParticle(Particle.FLAME, point, 0, 0, 0, 0, 0.0);
            if (i % 2 == 0) // lava every other point — avoids wall of fire
                world.spawnParticle(Particle.LAVA, point, 0, 0, 0, 0, 0.0);
        }
    }

    // ══════════════════════════════════════════════════════════════════════
    //  FERAL SURGE
    // ══════════════════════════════════════════════════════════════════════

    // Short Speed II and Fire Resistance burst.
    private void startFeralSurge(PigZombie boss) {
        World world = boss.getWorld();
        // An amplifier of 1 is Speed II, and 0 is Fire Resistance I. Both last 60 ticks, which is
        // 3 seconds.
        boss.addPotionEffect(new PotionEffect(PotionEffectType.SPEED,           FERAL_SURGE_DURATION_TICKS, 1, true, true));
        boss.addPotionEffect(new PotionEffect(PotionEffectType.FIRE_RESISTANCE, FERAL_SURGE_DURATION_TICKS, 0, true, true));

        world.playSound(boss.getLocation(), Sound.ENTITY_ZOMBIFIED_PIGLIN_ANGRY, 1.6f, 1.5f);
        world.spawnParticle(Particle.FLAME, boss.getLocation().add(0, 0.3, 0), 12, 0.3, 0.2, 0.3, 0.02);
        GearFxUtils.lingerOnEntity(plugin, boss, Particle.SOUL_FIRE_FLAME,
                3, 0.3, 0.1, 0.3, 4L, FERAL_SURGE_DURATION_TICKS);
    }

    // ══════════════════════════════════════════════════════════════════════
    //  FEEDING FRENZY
    // ══════════════════════════════════════════════════════════════════════

    /**
     * Players, deviants and tracked threats within 100 blocks, excluding downed players.
     */
    private List<LivingEntity> findFeedingFrenzyTargets(PigZombie boss) {
        List<LivingEntity> nearby = BossSkillTargetUtils.nearbyPlayersDeviantsAndTrackedThreat(
                boss.getWorld(), boss.getLocation(), FEEDING_FRENZY_RADIUS, boss, System.currentTimeMillis());
        List<LivingEntity> valid = new ArrayList<>();
        for (LivingEntity le : nearby) {
            // Downed players are excluded so the frenzy doesn't lock onto someone who can't act.
            if (le instanceof Player p && DamageListener.isDowned(p.getUniqueId())) continue;
            valid.add(le);
        }
        return valid;
    }

    private boolean isFrenzyTargetActive(LivingEntity target) {
        if (target instanceof Player p) return p.isOnline() && p.isValid() && !p.isDead();
        return target.isValid() && !target.isDead();
    }

    /** Samples the boss's AI on the first active grapple; frenzies stack safely. */
    private void acquireFrenzyLock(PigZombie boss) {
        UUID id = boss.getUniqueId();
        // Grapple locks are counted per boss. Only the step from 0 to 1 records the AI state, so
        // overlapping grapples don't save the already-disabled state.
        if (frenzyGraspLocks.merge(id, 1, Integer::sum) == 1) {
            frenzyPrevAI.put(id, boss.hasAI());
            boss.setAI(false);
        }
    }

    /** Last released grapple restores AI. Caller always releases — even if the boss died mid-grapple. */
    private void releaseFrenzyLock(PigZombie boss) {
        UUID id = boss.getUniqueId();
        // AI is restored only when the count reaches zero. The stored state is removed at the same
        // time so the next frenzy samples it again.
        if (frenzyGraspLocks.merge(id, -1, Integer::sum) <= 0) {
            frenzyGraspLocks.remove(id);
            Boolean prevAI = frenzyPrevAI.remove(id);
            if (prevAI != null) boss.setAI(prevAI);
        }
    }

    /** One frenzy finished. When the last in-flight frenzy clears, the boss leaves the busy state. */
    private void completeFrenzyTarget(PigZombie boss) {
        UUID id = boss.getUniqueId();
        // Each target's frenzy calls this exactly once on every exit path. The count was set to
        // the number of targets when the skill started, so busy clears only after the last one.
        int remaining = frenzyActiveCount.merge(id, -1, Integer::sum);
        if (remaining <= 0) {
            frenzyActiveCount.remove(id);
            busy.remove(id);
            WorldBossSkillLock.clearBusy(id);
        }
    }

    // ── Skill start ────────────────────────────────────

    /** Warns nearby players and starts one swarm per target. */
    private void startFeedingFrenzy(PigZombie boss, List<LivingEntity> targets) {
        UUID id = boss.getUniqueId();
        busy.add(id);
        WorldBossSkillLock.markBusy(id);
        // The count must be set before any swarm starts, or an early finish could drop it to zero
        // and free the boss too soon.
        frenzyActiveCount.put(id, targets.size());

        broadcastWarning(boss, "§6" + safeName(boss) + " §7calls the horde into a §eFeeding Frenzy§7!");
        boss.getWorld().playSound(boss.getLocation(), Sound.ENTITY_ZOMBIFIED_PIGLIN_ANGRY, 1.5f, 0.7f);

        // One frenzy per target — each gets its own swarm
        for (LivingEntity target : targets) {
            markFrenzyTarget(boss, target);
        }
    }

    /** Spawns the 3-reveler swarm for one target. The first spawned is the anchor; killing it frees a player target. */
    private List<PigZombie> spawnFrenzyDecoys(PigZombie boss, LivingEntity target) {
        World world = boss.getWorld();
        List<PigZombie> decoys = new ArrayList<>();
        // The swarm spawns within 2 blocks of the boss on X and Z, then jumps to the target on its
        // first orbit tick.
        for (int i = 0; i < 3; i++) {
            Location spawnLoc = boss.getLocation().clone()
                    .add((Math.random() - 0.5) * 4, 0, (Math.random() - 0.5) * 4);
            PigZombie decoy = (PigZombie) world.spawnEntity(spawnLoc, EntityType.ZOMBIFIED_PIGLIN);

            decoy.setCustomName(safeName(boss) + " Reveler");
            decoy.setCustomNameVisible(true);
            decoy.setPersistent(false);
            decoy.setRemoveWhenFarAway(true);
            // With AI off, the revelers never attack or wander. All their movement comes from the
            // orbit and grapple teleports.
            decoy.setAI(false); // moved only by teleports
            decoy.setMetadata(FRENZY_DECOY_TAG, new FixedMetadataValue(plugin, true));

            // 15 HP — cheap to kill
            AttributeInstance hpAttr = decoy.getAttribute(Attribute.MAX_HEALTH);
            if (hpAttr != null) hpAttr.setBaseValue(FRENZY_DECOY_HEALTH);
            decoy.setHealth(FRENZY_DECOY_HEALTH);
            decoys.add(decoy);
        }
        // The first decoy is the anchor — it carries the target's UUID

        PigZombie anchor = decoys.get(0);
        anchor.setMetadata(FRENZY_ANCHOR_TAG, new FixedMetadataValue(plugin, true));
        anchor.setMetadata(FRENZY_ANCHOR_MARK_TAG, new FixedMetadataValue(plugin, target.getUniqueId().toString()));

        return decoys;
    }

    private void despawnFrenzyDecoys(List<PigZombie> decoys) {
        for (PigZombie decoy : decoys) {
            if (decoy.isValid() && !decoy.isDead()) {
                decoy.getWorld().spawnParticle(Particle.SMOKE, decoy.getLocation().add(0, 1, 0), 8, 0.2, 0.3, 0.2, 0.02);
                decoy.remove();
            }
        }
    }

    // ── Phase 1: the taunt swarm (marked target only) ─────

    /** Phase 1: the swarm spawns and orbits the target, closing in over the windup. */
    private void markFrenzyTarget(PigZombie boss, LivingEntity target) {
        World world = boss.getWorld();
        // Whether the target is a deviant is captured once at the start. Deviants ignore the
        // escape flag and are always grappled.
        boolean isDeviant = DeviantEntityListener.isDeviantEntityStatic(target);
        List<PigZombie> decoys = spawnFrenzyDecoys(boss, target);
        BossSkillTargetUtils.sendFeedback(target,
                "§6§lThe horde converges on you! Kill the marked reveler to break free!");

        BukkitRunnable orbit = new BukkitRunnable() {
            int tick = 0;

            @Override
            public void run() {
                if (!boss.isValid() || boss.isDead()) {
                    // Every exit clears this target's escape flag, so a stale kill can't free them
                    // in a later frenzy.
                    frenzyEscaped.remove(target.getUniqueId());
                    despawnFrenzyDecoys(decoys);
                    completeFrenzyTarget(boss);
                    cancel(); return;
                }
                if (!isFrenzyTargetActive(target)) {
                    frenzyEscaped.remove(target.getUniqueId());
                    despawnFrenzyDecoys(decoys);
                    completeFrenzyTarget(boss);
                    cancel(); return;
                }
                tick++;

                Location targetLoc = target.getLocation();
                // Orbit the target, tightening over the windup so the swarm converges

                for (int i = 0; i < decoys.size(); i++) {
                    PigZombie d = decoys.get(i);
                    if (!d.isValid() || d.isDead()) continue;
                    double angle = (2 * Math.PI / decoys.size()) * i + tick * 0.05;
                    // The radius shrinks linearly from 2.5 to a floor of 0.8. Example: at tick 15
                    // of 30 it is 1.25, and from tick 21 on it stays at 0.8.
                    double radius = Math.max(0.8, 2.5 * (1.0 - (double) tick / FEEDING_FRENZY_WINDUP_TICKS));
                    Location step = targetLoc.clone().add(Math.cos(angle) * radius, 0, Math.sin(angle) * radius);
                    d.teleport(step);
                }

                // Swarm aura

                world.spawnParticle(Particle.FLAME, targetLoc.clone().add(0, 1, 0), 2, 0.3, 0.4, 0.3, 0.01);

                // Only non-deviant targets escape by killing the anchor.

                if (!isDeviant && frenzyEscaped.remove(target.getUniqueId())) {
                    BossSkillTargetUtils.sendFeedback(target, "§a§lThe horde's grip breaks apart!");
                    world.spawnParticle(Particle.CLOUD, targetLoc.clone().add(0, 1, 0), 15, 0.3, 0.3, 0.3, 0.02);
                    despawnFrenzyDecoys(decoys);
                    completeFrenzyTarget(boss);
                    cancel(); return;
                }

                if (tick >= FEEDING_FRENZY_WINDUP_TICKS) {
                    cancel();
                    // A flag set during the windup is dropped here; one set during the grapple is
                    // dropped when the grapple ends, so it can't carry over.
                    frenzyEscaped.remove(target.getUniqueId()); // anchor survived — no escape

                    frenzyGraspTarget(boss, target, decoys);
                }
            }
        };
        orbit.runTaskTimer(plugin, 1L, 1L);
    }

    // ── Phase 2: the grapple ──────────────────────────────────────────────────

    /** Phase 2: the grapple. The target is held in place while the swarm circles and bites. */
    private void frenzyGraspTarget(PigZombie boss, LivingEntity target, List<PigZombie> decoys) {
        World world = boss.getWorld();
        // The lock is taken before the grapple timer starts. Each exit path of the timer releases
        // it exactly once.
        acquireFrenzyLock(boss);

        // The hold point is fixed when the grapple starts. Each tick teleports the target back to
        // it while keeping the way they look.
        Location anchor   = target.getLocation().clone();
        // Example: 4 bites 8 ticks apart put the last bite on tick 32. With a 6-tick buffer the
        // hold lasts 38 ticks, and Slowness IV (amplifier 3) runs 58 ticks.
        int      lastBiteTick = FEEDING_FRENZY_HIT_COUNT * FEEDING_FRENZY_HIT_INTERVAL_TICKS;
        int      totalTicks = lastBiteTick + FEEDING_FRENZY_RELEASE_BUFFER_TICKS;

        // Slowness IV while held

        target.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS,
                totalTicks + 20, 3, true, true));
        world.playSound(anchor, Sound.ENTITY_ZOMBIFIED_PIGLIN_ANGRY, 1.6f, 1.1f);
        BossSkillTargetUtils.sendFeedback(target, "§6§lThe horde seizes you!");

        BukkitRunnable grapple = new BukkitRunnable() {
            int tick = 0;
            int nextHit = 0;

            @Override
            public void run() {
                if (!boss.isValid() || boss.isDead()) {
                    if (isFrenzyTargetActive(target)) {
                        target.removePotionEffect(PotionEffectType.SLOWNESS);
                    }
                    frenzyEscaped.remove(target.getUniqueId());
                    despawnFrenzyDecoys(decoys);
                    releaseFrenzyLock(boss);
                    completeFrenzyTarget(boss);
                    cancel(); return;
                }
                if (!isFrenzyTargetActive(target)) {
                    // Unlike the boss-death path, Slowness is not removed here because the target
                    // is already inactive.
                    frenzyEscaped.remove(target.getUniqueId());
                    despawnFrenzyDecoys(decoys);
                    releaseFrenzyLock(boss);
                    completeFrenzyTarget(boss);
                    cancel(); return;
                }
                tick++;

                // Hard-lock: walking away yanks them right back to the anchor
                Location step = anchor.clone();
                step.setYaw(target.getLocation().getYaw());
                step.setPitch(target.getLocation().getPitch());
                target.teleport(step);
                target.setVelocity(new org.bukkit.util.Vector(0, 0, 0));

                // The whole swarm mills around the victim
                for (int i = 0; i < decoys.size(); i++) {
                    PigZombie d = decoys.get(i);
                    if (!d.isValid() || d.isDead()) continue;
                    double angle = (2 * Math.PI / decoys.size()) * i + tick * 0.2;
                    Location orbit = anchor.clone().add(Math.cos(angle) * 1.2, 0, Math.sin(angle) * 1.2);
                    d.teleport(orbit);
                }

                // One bite every interval
                if (nextHit < FEEDING_FRENZY_HIT_COUNT
                        && tick == ((nextHit + 1) * FEEDING_FRENZY_HIT_INTERVAL_TICKS)) {
                    resolveFrenzyHit(boss, anchor.clone());
                    nextHit++;
                }

                if (tick >= lastBiteTick + FEEDING_FRENZY_RELEASE_BUFFER_TICKS) {
                    cancel();
                    frenzyRelease(boss, target, decoys);
                }
            }
        };
        grapple.runTaskTimer(plugin, 1L, 1L);
    }

    /** One bite at the grapple point: damages everything within the splash radius. */
    private void resolveFrenzyHit(PigZombie boss, Location impact) {
        World world = impact.getWorld();
        world.playSound(impact, Sound.ENTITY_PLAYER_ATTACK_SWEEP, 1.2f, 1.1f);
        world.playSound(impact, Sound.ENTITY_ZOMBIFIED_PIGLIN_HURT, 1.0f, 1.3f);
        world.spawnParticle(Particle.SWEEP_ATTACK, impact.clone().add(0, 1, 0), 3, 0.3, 0.3, 0.3, 0);
        world.spawnParticle(Particle.CRIT, impact.clone().add(0, 1, 0), 15, 0.3, 0.4, 0.3, 0.1);

        // Bites deal no knockback.
        double dmg = MonsterStatCalculator.getMeleeDmg(boss) * MonsterStatCalculator.territorySkillMultiplier(boss);
        for (Entity e : world.getNearbyEntities(impact, FEEDING_FRENZY_SPLASH_RADIUS, FEEDING_FRENZY_SPLASH_RADIUS, FEEDING_FRENZY_SPLASH_RADIUS)) {
            // The boss is skipped, but revelers are not excluded. They are hurt only if they are
            // deviants or mobs targeting the boss.
            if (e.equals(boss)) continue;
            if (e.getLocation().distanceSquared(impact) > FEEDING_FRENZY_SPLASH_RADIUS * FEEDING_FRENZY_SPLASH_RADIUS) continue;
            if (e instanceof Player p) { p.setNoDamageTicks(0); p.damage(dmg); }
            else if (e instanceof LivingEntity le && DeviantEntityListener.isDeviantEntityStatic(le)) le.damage(dmg, boss);
            else if (e instanceof Mob m && boss.equals(m.getTarget()) && !RiftDynamicMapManager.isTaggedMob(m)) m.damage(dmg, boss);
        }
    }

    /** Releases the target, scatters decoys, releases the lock now that the buffer has lapsed. */
    private void frenzyRelease(PigZombie boss, LivingEntity target, List<PigZombie> decoys
    ) {
        if (isFrenzyTargetActive(target)) {
            target.removePotionEffect(PotionEffectType.SLOWNESS);
            target.getWorld().playSound(target.getLocation(), Sound.ENTITY_ZOMBIFIED_PIGLIN_AMBIENT, 1.2f, 0.8f);
            target.getWorld().spawnParticle(Particle.CLOUD, target.getLocation().add(0, 1, 0), 20, 0.3, 0.4, 0.3, 0.02);
        }

        frenzyEscaped.remove(target.getUniqueId());
        despawnFrenzyDecoys(decoys);

        // Release the lock. Unlocks the boss's AI if no other grapple is live.
        releaseFrenzyLock(boss);
        // This target's frenzy is over.
        completeFrenzyTarget(boss);
    }

    // ── Events ──────

    /**
     * Only the anchor counts: killing it marks its target as escaped.
     */
    @EventHandler
    public void onFrenzyAnchorDeath(EntityDeathEvent event) {
        LivingEntity le = event.getEntity();
        // Only anchors are checked. Killing a non-anchor reveler never frees anyone.
        if (!le.hasMetadata(FRENZY_ANCHOR_TAG)) return;
        List<MetadataValue> mark = le.getMetadata(FRENZY_ANCHOR_MARK_TAG);
        // A missing mark leaves the target held. A malformed UUID is ignored in the catch below.
        if (mark.isEmpty()) return;
        try {
            frenzyEscaped.add(UUID.fromString(mark.get(0).asString()));
        } catch (IllegalArgumentException ignored) {
            // Malformed mark — nothing to escape from
        }
    }

    /**
     * Boss melee hits knock back everything nearby.
     * Fires after vanilla damage is already applied (MONITOR).
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onMeleeHitKnockback(EntityDamageByEntityEvent event) {
        if (!(event.getDamager() instanceof PigZombie boss)) return;
        if (!MonsterStatCalculator.isWorldBossTier(boss)) return;
        // This handler also fires for variant world-boss piglins, since only the tier is checked.
        if (!(event.getEntity() instanceof LivingEntity)) return;

        Location center = event.getEntity().getLocation();
        World world = center.getWorld();

        for (Entity e : world.getNearbyEntities(center, MELEE_KNOCKBACK_RADIUS, MELEE_KNOCKBACK_RADIUS, MELEE_KNOCKBACK_RADIUS)) {
            if (e.equals(boss)) continue;
            if (e.getLocation().distanceSquared(center) > MELEE_KNOCKBACK_RADIUS * MELEE_KNOCKBACK_RADIUS) continue;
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

    /** Pushes the entity away from the hit position on the horizontal plane. */
    private void applyMeleeKnockback(LivingEntity entity, Location center) {
        Vector kb = entity.getLocation().toVector().subtract(center.toVector());
        kb.setY(0);
        // When the entity sits exactly at the centre, the push falls back to +X so normalize never
        // sees a zero vector.
        if (kb.lengthSquared() < 0.0001) kb = new Vector(1, 0, 0);
        kb.normalize().multiply(MELEE_KNOCKBACK_STRENGTH);
        entity.setVelocity(BossSkillTargetUtils.scaledKnockback(entity, kb, false, BossSkillTargetUtils.MAX_TWO_BLOCK_LAUNCH_VELOCITY));
    }

    /**
     * Cleans up cooldown maps when a WorldBoss-tier ZP dies so
     * stale UUIDs don't accumulate for the lifespan of the plugin.
     */
    @EventHandler
    public void onZombifiedPiglinDeathCleanup(EntityDeathEvent event) {
        // Busy and frenzy counters are not cleared here. They rely on the skill tasks' own
        // dead-boss exits.
        if (!(event.getEntity() instanceof PigZombie boss)) return;
        if (!MonsterStatCalculator.isWorldBossTier(boss)) return;
        UUID id = boss.getUniqueId();
        goldenHordeLastUsed  .remove(id);
        soulBrandLastUsed    .remove(id);
        chaosRushLastUsed    .remove(id);
        feedingFrenzyLastUsed.remove(id);
        feralSurgeLastUsed    .remove(id);
    }

    // ── Knockback & particle helpers

    private void knockAway(LivingEntity entity, Location center) {
        Vector kb = entity.getLocation().toVector().subtract(center.toVector());
        // The upward fallback applies when the entity stands exactly at the centre.
        if (kb.lengthSquared() < 0.0001) kb = new Vector(0, 1, 0);
        kb.normalize().multiply(1.3);
        // The vertical lift is at least 0.45 so knocked targets leave the ground.
        kb.setY(Math.max(kb.getY(), 0.45));
        entity.setVelocity(BossSkillTargetUtils.scaledKnockback(entity, kb, true, BossSkillTargetUtils.MAX_TWO_BLOCK_LAUNCH_VELOCITY));
    }

    private void spawnGoldDust(Location loc, int count) {
        Particle.DustOptions dust = new Particle.DustOptions(Color.fromRGB(255, 200, 40), 1.4f);
        loc.getWorld().spawnParticle(Particle.DUST, loc, count, 0.15, 0.15, 0.15, 0, dust);
    }

    private void broadcastWarning(LivingEntity boss, String message) {
        // Y is zeroed on both points, so the 40-block warning radius ignores height.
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
        // Falls back to a plain label when the boss has no custom name, so messages and summon
        // names never show null.
        return boss.getCustomName() != null ? boss.getCustomName() : "Zombified Piglin";
    }
}
