/*
 * Runs the timed skills of a Zombified Piglin that is both world-boss tier and a variant, and adds
 * area knockback to its melee hits. An outside scan calls onScan with a millisecond timestamp.
 * tickBoss gives each boss random starting cooldowns, then starts at most one skill per call, in a
 * fixed priority order. Channelled skills mark the boss busy in the local set and in
 * WorldBossSkillLock, and often turn its AI off. Their BukkitRunnable timers restore the AI and
 * release both locks when the skill resolves or the boss becomes invalid. Event handlers poison
 * the area around dying Rotling adds, drop cooldown entries when the boss dies, and push nearby
 * entities away on each melee hit.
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
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.PigZombie;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;

/**
 * Skillset for the world-boss Zombified Piglin variant:
 * Grave Contract, Chain of Greed, Rotting Legion, Plague Volley and Withering Aura,
 * plus an area knockback around whatever the boss hits in melee.
 */
public class ZombifiedPiglinVariantSkillManager implements Listener {

    private final JavaPlugin plugin;
    /**
     * Each cooldown map holds, per boss UUID, the time of the last cast on the same millisecond
     * scale as the now passed to onScan; a cooldown is ready once now minus this value reaches its
     * constant.
     */
    private final Map<UUID, Long> graveContractLastUsed = new HashMap<>();
    private final Map<UUID, Long> chainOfGreedLastUsed = new HashMap<>();
    private final Map<UUID, Long> rottingLegionLastUsed = new HashMap<>();
    private final Map<UUID, Long> plagueVolleyLastUsed = new HashMap<>();
    private final Map<UUID, Long> witheringAuraLastUsed = new HashMap<>();
    /**
     * UUIDs of bosses in the middle of a skill from this class; it is always added and removed
     * together with WorldBossSkillLock.
     */
    private final Set<UUID> busy = new HashSet<>();
    /**
     * Metadata key set on Rotling adds, so onRottingAddDeath can tell them apart from ordinary
     * zombies.
     */
    private static final String ROTTING_ADD_TAG = "zpvRottingAdd";

    /**
     * Cooldowns in milliseconds, compared against differences of now, so now must be in
     * milliseconds for these spans to hold.
     */
    private static final long GRAVE_CONTRACT_COOLDOWN_MS = 90000;   // 90s
    private static final long CHAIN_OF_GREED_COOLDOWN_MS = 55000;   // 55s
    private static final long ROTTING_LEGION_COOLDOWN_MS = 20000;   // 20s
    private static final long PLAGUE_VOLLEY_COOLDOWN_MS = 18000;    // 18s
    private static final long WITHERING_AURA_COOLDOWN_MS = 10000;   // 10s
    /**
     * Horizontal-only distance within which players see a skill warning on the action bar.
     */
    private static final double WARNING_RADIUS = 40;
    /**
     * Used twice: to pick Grave Contract targets, and again at resolve, where marked targets
     * beyond this range take no damage.
     */
    private static final double MARK_RADIUS = 30;
    /**
     * Radius for picking Chain of Greed targets; it is wider than MARK_RADIUS.
     */
    private static final double CHAIN_RANGE = 40;

    public ZombifiedPiglinVariantSkillManager(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Returns silently for anything that is not a world-boss-tier variant PigZombie, so the scan
     * can pass every living entity here.
     */
    public void onScan(LivingEntity entity, long now) {
        if (!(entity instanceof PigZombie boss)) return;
        if (!MonsterStatCalculator.isWorldBossTier(boss)) return;
        if (!MonsterStatCalculator.isVariant(boss)) return;
        tickBoss(boss, now);
    }

    private void tickBoss(PigZombie boss, long now) {
        UUID id = boss.getUniqueId();
        // Returns while this boss runs any skill, here or through the shared lock, so skills never
        // overlap.
        if (busy.contains(id) || WorldBossSkillLock.isBusy(id)) return;
        // A skill needs a living target that the boss is currently aiming at; otherwise nothing
        // ticks.
        if (!(boss.getTarget() instanceof LivingEntity target) || target.isDead()) return;
        if (!target.getWorld().equals(boss.getWorld())) return;

        // The first time a boss is seen, each last-used time is seeded up to one full cooldown in
        // the past. First casts therefore come after a random share of the cooldown. Example: a
        // random value of 0.25 seeds Grave Contract 22500 ms back, so it first becomes ready 67500
        // ms later.
        graveContractLastUsed.putIfAbsent(id, now - (long) (Math.random() * GRAVE_CONTRACT_COOLDOWN_MS));
        chainOfGreedLastUsed.putIfAbsent(id, now - (long) (Math.random() * CHAIN_OF_GREED_COOLDOWN_MS));
        rottingLegionLastUsed.putIfAbsent(id, now - (long) (Math.random() * ROTTING_LEGION_COOLDOWN_MS));
        plagueVolleyLastUsed.putIfAbsent(id, now - (long) (Math.random() * PLAGUE_VOLLEY_COOLDOWN_MS));
        witheringAuraLastUsed.putIfAbsent(id, now - (long) (Math.random() * WITHERING_AURA_COOLDOWN_MS));

        // Priority order is Grave Contract, Chain of Greed, Rotting Legion, Plague Volley, then
        // Withering Aura, and each cast returns. Grave Contract and Chain of Greed only use up
        // their cooldown when someone is in range; otherwise they fall through and retry on the
        // next scan.
        if (now - graveContractLastUsed.get(id) >= GRAVE_CONTRACT_COOLDOWN_MS) {
            List<LivingEntity> nearby = BossSkillTargetUtils.nearbyPlayersAndDeviants(boss.getWorld(), boss.getLocation(), MARK_RADIUS);
            if (!nearby.isEmpty()) {
                graveContractLastUsed.put(id, now);
                startGraveContract(boss, nearby);
                return;
            }
        }
        if (now - chainOfGreedLastUsed.get(id) >= CHAIN_OF_GREED_COOLDOWN_MS) {
            List<LivingEntity> nearby = BossSkillTargetUtils.nearbyPlayersAndDeviants(boss.getWorld(), boss.getLocation(), CHAIN_RANGE);
            if (!nearby.isEmpty()) {
                chainOfGreedLastUsed.put(id, now);
                startChainOfGreed(boss, nearby);
                return;
            }
        }
        // Rotting Legion and Plague Volley need nothing beyond the target checked above, so a
        // ready cooldown always casts.
        if (now - rottingLegionLastUsed.get(id) >= ROTTING_LEGION_COOLDOWN_MS) {
            rottingLegionLastUsed.put(id, now);
            startRottingLegion(boss);
            return;
        }
        if (now - plagueVolleyLastUsed.get(id) >= PLAGUE_VOLLEY_COOLDOWN_MS) {
            plagueVolleyLastUsed.put(id, now);
            startPlagueVolley(boss, target);
            return;
        }
        // The aura is a single pulse with no lock and no timer, and it is last in the order, so no
        // return is needed.
        if (now - witheringAuraLastUsed.get(id) >= WITHERING_AURA_COOLDOWN_MS) {
            witheringAuraLastUsed.put(id, now);
            tickWitheringAura(boss);
        }
    }

    // ── Skill 1: Grave Contract ─────────────────────────────────────────────────
    private void startGraveContract(PigZombie boss, List<LivingEntity> pool) {
        // Marks up to three random targets, freezes the boss for 80 ticks while souls rise from
        // each mark, then hits each mark that is still active and within MARK_RADIUS.
        UUID id = boss.getUniqueId();
        busy.add(id);
        WorldBossSkillLock.markBusy(id);
        // The earlier AI state is saved so finish puts back whatever it was, instead of forcing AI
        // on.
        boolean prevAI = boss.hasAI();
        boss.setAI(false);
        World world = boss.getWorld();

        List<LivingEntity> shuffled = new ArrayList<>(pool);
        Collections.shuffle(shuffled);
        // The pool is copied, shuffled and cut to at most three: a pool of 5 marks 3, a pool of 2
        // marks both.
        List<LivingEntity> marked = shuffled.subList(0, Math.min(3, shuffled.size()));

        broadcastWarning(boss, "§2" + safeName(boss) + " §7draws up a §2Grave Contract§7!");
        world.playSound(boss.getLocation(), Sound.ENTITY_ZOMBIFIED_PIGLIN_ANGRY, 1.6f, 0.5f);
        for (LivingEntity le : marked) {
            BossSkillTargetUtils.sendFeedback(le, "§2§lYour name is written into the contract...");
        }

        int channelTicks = 80; // 4s
        // Starts one tick later and repeats every tick; tick counts up to channelTicks, so the
        // channel lasts about 4 s.
        new BukkitRunnable() {
            int tick = 0;
            @Override
            public void run() {
                // If the boss dies or unloads mid-channel, finish restores AI and releases the
                // locks, and no damage is dealt.
                if (!boss.isValid() || boss.isDead()) { finish(); cancel(); return; }
                tick++;
                for (LivingEntity le : marked) {
                    if (isTargetActive(le)) {
                        world.spawnParticle(Particle.SOUL, le.getLocation().add(0, 1, 0), 2, 0.2, 0.4, 0.2, 0.01);
                    }
                }
                if (tick >= channelTicks) {
                    cancel();
                    resolve();
                }
            }

            private void resolve() {
                // Skill damage is melee damage times the territory skill multiplier, read at
                // resolve time so it reflects the boss's stats at that moment.
                double dmg = MonsterStatCalculator.getMeleeDmg(boss) * MonsterStatCalculator.territorySkillMultiplier(boss);
                for (LivingEntity le : marked) {
                    if (!isTargetActive(le) || !le.getWorld().equals(boss.getWorld())) continue;
                    if (le.getLocation().distanceSquared(boss.getLocation()) > MARK_RADIUS * MARK_RADIUS) continue;
                    if (le instanceof Player p) {
                        // Players get their no-damage ticks reset so the hit lands even right
                        // after other damage, and they are damaged with no source. Other entities
                        // are damaged with the boss as source.
                        p.setNoDamageTicks(0);
                        p.damage(dmg);
                    } else {
                        le.damage(dmg, boss);
                    }
                    // Amplifier 1 means Wither II for 60 ticks (3 s), with ambient and particle
                    // flags on.
                    le.addPotionEffect(new PotionEffect(PotionEffectType.WITHER, 60, 1, true, true));
                    world.playSound(le.getLocation(), Sound.ENTITY_GENERIC_EXPLODE, 1.2f, 0.6f);
                    world.spawnParticle(Particle.SOUL, le.getLocation().add(0, 1, 0), 25, 0.4, 0.4, 0.4, 0.02);
                }
                finish();
            }

            // Both exit paths, resolve and the boss becoming invalid, go through finish, so AI and
            // locks are always restored.
            private void finish() {
                boss.setAI(prevAI);
                busy.remove(id);
                WorldBossSkillLock.clearBusy(id);
            }
        }.runTaskTimer(plugin, 1L, 1L);
    }

    // ── Skill 2: Chain of Greed ──────────────────────────────────────────────────
    private void startChainOfGreed(PigZombie boss, List<LivingEntity> pool) {
        // Picks up to three targets, freezes the boss for a 20-tick windup, then pulls each active
        // target into a ring around the cast point. A blast there 10 ticks later hits everything
        // close by.
        UUID id = boss.getUniqueId();
        busy.add(id);
        WorldBossSkillLock.markBusy(id);
        boolean prevAI = boss.hasAI();
        boss.setAI(false);
        World world = boss.getWorld();

        List<LivingEntity> shuffled = new ArrayList<>(pool);
        Collections.shuffle(shuffled);
        List<LivingEntity> selected = shuffled.subList(0, Math.min(3, shuffled.size()));
        // Cloned at cast, so the ring and the blast stay where the boss stood even if it moves
        // afterward.
        Location center = boss.getLocation().clone();

        broadcastWarning(boss, "§6" + safeName(boss) + " §7lashes out with golden §6Chains of Greed§7!");
        world.playSound(boss.getLocation(), Sound.ENTITY_ZOMBIFIED_PIGLIN_ANGRY, 1.4f, 0.5f);
        for (LivingEntity le : selected) {
            BossSkillTargetUtils.sendFeedback(le, "§6§lGolden chains snare you!");
        }

        int windupTicks = 20; // 1s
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
                for (LivingEntity le : selected) {
                    if (isTargetActive(le)) {
                        world.spawnParticle(Particle.CRIT, le.getLocation().add(0, 1, 0), 2, 0.2, 0.4, 0.2, 0.0);
                    }
                }
                if (tick >= windupTicks) {
                    cancel();
                    // AI comes back at the end of the windup, but the locks stay held until the
                    // delayed blast, so no other skill starts in between.
                    boss.setAI(prevAI);
                    resolve();
                }
            }

            private void resolve() {
                int active = 0;
                for (int i = 0; i < selected.size(); i++) {
                    LivingEntity le = selected.get(i);
                    if (!isTargetActive(le) || !le.getWorld().equals(boss.getWorld())) continue;
                    active++;
                    // Ring slots are spaced by the full selection count, inactive targets
                    // included. With 3 selected, angles are 0, 120 and 240 degrees, giving offsets
                    // (2.5, 0), (-1.25, 2.17) and (-1.25, -2.17). Math.max guards against dividing
                    // by zero.
                    double angle = (2 * Math.PI / Math.max(1, selected.size())) * i;
                    Location dest = center.clone().add(2.5 * Math.cos(angle), 0, 2.5 * Math.sin(angle));
                    // Each pulled target keeps its own yaw and pitch, so only its position
                    // changes.
                    dest.setYaw(le.getLocation().getYaw());
                    dest.setPitch(le.getLocation().getPitch());
                    le.teleport(dest);
                    world.spawnParticle(Particle.CLOUD, dest.clone().add(0, 1, 0), 15, 0.3, 0.3, 0.3, 0.02);
                }
                // If nobody could be pulled, the blast is skipped and the locks are released at
                // once.
                if (active == 0) {
                    busy.remove(id);
                    WorldBossSkillLock.clearBusy(id);
                    return;
                }
                Bukkit.getScheduler().runTaskLater(plugin, () -> {
                    world.playSound(center, Sound.ENTITY_GENERIC_EXPLODE, 1.4f, 0.7f);
                    world.spawnParticle(Particle.EXPLOSION, center, 4, 1.0, 0.3, 1.0, 0.0);
                    double dmg = MonsterStatCalculator.getMeleeDmg(boss) * MonsterStatCalculator.territorySkillMultiplier(boss);
                    // The 4-block box query is narrowed to a 4-block sphere by the distanceSquared
                    // check against 16. Three kinds are hit: players, deviants, and mobs that
                    // target this boss and are not tagged by RiftDynamicMapManager.
                    for (Entity e : world.getNearbyEntities(center, 4, 4, 4)) {
                        if (e.equals(boss) || e.getLocation().distanceSquared(center) > 16) continue;
                        if (e instanceof Player p) {
                            p.setNoDamageTicks(0);
                            p.damage(dmg);
                        } else if (e instanceof LivingEntity living && DeviantEntityListener.isDeviantEntityStatic(living)) {
                            living.damage(dmg, boss);
                        } else if (e instanceof Mob m && boss.equals(m.getTarget()) && !RiftDynamicMapManager.isTaggedMob(m)) {
                            m.damage(dmg, boss);
                        }
                    }
                    busy.remove(id);
                    WorldBossSkillLock.clearBusy(id);
                }, 10L);
            }
        }.runTaskTimer(plugin, 1L, 1L);
    }

    // ── Skill 3: Rotting Legion ──────────────────────────────────────────────────
    private void startRottingLegion(PigZombie boss) {
        // Spawns three zombie adds around the boss. The boss keeps its AI, and the lock lasts only
        // 20 ticks. Adds still alive after 160 ticks are removed.
        UUID id = boss.getUniqueId();
        busy.add(id);
        WorldBossSkillLock.markBusy(id);
        World world = boss.getWorld();
        Location origin = boss.getLocation();

        broadcastWarning(boss, "§2" + safeName(boss) + " §7raises a §2Rotting Legion§7!");
        world.playSound(origin, Sound.ENTITY_ZOMBIFIED_PIGLIN_AMBIENT, 1.4f, 0.6f);
        world.spawnParticle(Particle.SOUL, origin.clone().add(0, 1, 0), 30, 0.5, 0.3, 0.5, 0.02);

        // Adds hit for 40 percent of skill damage: melee 10 with a multiplier of 1.5 gives 6
        // attack damage.
        double addDamage = MonsterStatCalculator.getMeleeDmg(boss) * MonsterStatCalculator.territorySkillMultiplier(boss) * 0.4;
        List<LivingEntity> adds = new ArrayList<>();
        // The boss target is read once at cast and handed to every add.
        LivingEntity bossTarget = boss.getTarget() instanceof LivingEntity le ? le : null;

        for (int i = 0; i < 3; i++) {
            // (random - 0.5) * 4 places each add from -2 to +2 blocks from the boss on X and Z, at
            // the boss's height.
            Location spawnLoc = origin.clone().add((Math.random() - 0.5) * 4, 0, (Math.random() - 0.5) * 4);
            Mob addMob = (Mob) world.spawnEntity(spawnLoc, EntityType.ZOMBIE);
            addMob.setCustomName(safeName(boss) + " Rotling");
            addMob.setCustomNameVisible(true);
            // Non-persistent and removable when far away, so adds do not stay in the world if the
            // area empties.
            addMob.setPersistent(false);
            addMob.setRemoveWhenFarAway(true);
            // Tagged so its death triggers the poison burst
            addMob.setMetadata(ROTTING_ADD_TAG, new FixedMetadataValue(plugin, true));
            AttributeInstance hpAttr = addMob.getAttribute(Attribute.MAX_HEALTH);
            // Max health is set to 16 before current health, so setHealth(16) stays within the
            // maximum.
            if (hpAttr != null) hpAttr.setBaseValue(16);
            addMob.setHealth(16);
            AttributeInstance atkAttr = addMob.getAttribute(Attribute.ATTACK_DAMAGE);
            if (atkAttr != null) atkAttr.setBaseValue(addDamage);
            if (bossTarget != null) addMob.setTarget(bossTarget);
            adds.add(addMob);
        }

        // The lock is released after 1 s whether or not the adds are still alive.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            busy.remove(id);
            WorldBossSkillLock.clearBusy(id);
        }, 20L);
        new BukkitRunnable() {
            @Override
            public void run() {
                for (LivingEntity add : adds) {
                    // Only adds that are still valid and alive are removed at 8 s; dead ones are
                    // skipped.
                    if (add.isValid() && !add.isDead()) add.remove();
                }
            }
        }.runTaskLater(plugin, 160L);
    }

    @EventHandler
    public void onRottingAddDeath(EntityDeathEvent event) {
        LivingEntity le = event.getEntity();
        if (!le.hasMetadata(ROTTING_ADD_TAG)) return;
        Location loc = le.getLocation();
        World world = le.getWorld();
        world.spawnParticle(Particle.SOUL, loc.clone().add(0, 0.5, 0), 20, 0.3, 0.3, 0.3, 0.02);
        world.playSound(loc, Sound.ENTITY_GENERIC_EXPLODE, 1.0f, 1.4f);
        double burstRadius = 2.5;
        for (Entity e : world.getNearbyEntities(loc, burstRadius, burstRadius, burstRadius)) {
            if (e.getLocation().distanceSquared(loc) > burstRadius * burstRadius) continue;
            if (e instanceof Player p) {
                p.addPotionEffect(new PotionEffect(PotionEffectType.POISON, 60, 0, true, true));
            } else if (e instanceof LivingEntity other && DeviantEntityListener.isDeviantEntityStatic(other)) {
                other.addPotionEffect(new PotionEffect(PotionEffectType.POISON, 60, 0, true, true));
            }
        }
    }

    // ── Skill 4: Plague Volley ───────────────────────────────────────────────────
    private void startPlagueVolley(PigZombie boss, LivingEntity target) {
        // Locks the boss, freezes it, and marks three impact points. Each point gets a ring of
        // particles for 20 ticks, then resolveVolley strikes them all.
        if (!target.getWorld().equals(boss.getWorld())) return;
        UUID id = boss.getUniqueId();
        busy.add(id);
        WorldBossSkillLock.markBusy(id);
        boolean prevAI = boss.hasAI();
        boss.setAI(false);
        World world = boss.getWorld();

        broadcastWarning(boss, "§6" + safeName(boss) + " §7hurls a §2Plague Volley§7!");
        world.playSound(boss.getLocation(), Sound.ENTITY_ZOMBIFIED_PIGLIN_ANGRY, 1.3f, 0.8f);

        // Three impact points: the target's position plus two scattered around it
        List<Location> impacts = new ArrayList<>();
        // Cloned at cast, so the strike lands where the target stood, not where it moves
        // afterward.
        Location primary = target.getLocation().clone();
        impacts.add(primary);
        for (int i = 0; i < 2; i++) {
            // The two scattered points are each offset from -2.5 to +2.5 blocks on X and Z from
            // the primary point.
            impacts.add(primary.clone().add((Math.random() - 0.5) * 5, 0, (Math.random() - 0.5) * 5));
        }

        int telegraphTicks = 20; // 1s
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
                for (Location impact : impacts) {
                    drawRing(world, impact, 1.5);
                }
                if (tick >= telegraphTicks) {
                    cancel();
                    boss.setAI(prevAI);
                    // AI and locks are released before the strike, so resolveVolley runs with the
                    // boss already free.
                    busy.remove(id);
                    WorldBossSkillLock.clearBusy(id);
                    resolveVolley(boss, impacts);
                }
            }
        }.runTaskTimer(plugin, 1L, 1L);
    }

    private void resolveVolley(PigZombie boss, List<Location> impacts) {
        World world = boss.getWorld();
        double dmg = MonsterStatCalculator.getMeleeDmg(boss) * MonsterStatCalculator.territorySkillMultiplier(boss);
        for (Location impact : impacts) {
            world.playSound(impact, Sound.ENTITY_GENERIC_EXPLODE, 1.1f, 1.1f);
            world.spawnParticle(Particle.SOUL, impact.clone().add(0, 0.3, 0), 25, 0.5, 0.3, 0.5, 0.02);
            for (Entity e : world.getNearbyEntities(impact, 2.2, 2.2, 2.2)) {
                // The 2.2 box query is narrowed to a sphere, and the boss is excluded.
                if (e.equals(boss) || e.getLocation().distanceSquared(impact) > 2.2 * 2.2) continue;
                if (e instanceof Player p) {
                    p.setNoDamageTicks(0);
                    p.damage(dmg);
                    p.addPotionEffect(new PotionEffect(PotionEffectType.POISON, 80, 0, true, true));
                } else if (e instanceof LivingEntity le && DeviantEntityListener.isDeviantEntityStatic(le)) {
                    le.damage(dmg, boss);
                    le.addPotionEffect(new PotionEffect(PotionEffectType.POISON, 80, 0, true, true));
                } else if (e instanceof Mob m && boss.equals(m.getTarget()) && !RiftDynamicMapManager.isTaggedMob(m)) {
                    m.damage(dmg, boss);
                    m.addPotionEffect(new PotionEffect(PotionEffectType.POISON, 80, 0, true, true));
                }
            }
        }
    }

    // ── Skill 5: Withering Aura ──────────────────────────────────────────────────
    private void tickWitheringAura(PigZombie boss) {
        World world = boss.getWorld();
        Location center = boss.getLocation();
        boolean any = false;
        for (Entity e : world.getNearbyEntities(center, 4, 4, 4)) {
            if (e.equals(boss) || e.getLocation().distanceSquared(center) > 4 * 4) continue;
            if (e instanceof Player p) {
                p.addPotionEffect(new PotionEffect(PotionEffectType.WITHER, 40, 0, true, true));
                any = true;
            } else if (e instanceof LivingEntity le && DeviantEntityListener.isDeviantEntityStatic(le)) {
                le.addPotionEffect(new PotionEffect(PotionEffectType.WITHER, 40, 0, true, true));
                any = true;
            } else if (e instanceof Mob m && boss.equals(m.getTarget()) && !RiftDynamicMapManager.isTaggedMob(m)) {
                m.addPotionEffect(new PotionEffect(PotionEffectType.WITHER, 40, 0, true, true));
                any = true;
            }
        }
        // Particles show only when at least one entity was affected.
        if (any) {
            world.spawnParticle(Particle.SOUL, center.add(0, 1, 0), 10, 1.2, 0.4, 1.2, 0.01);
        }
    }

    // ── Cleanup + Death ──────────────────────────────────────────────────────────
    @EventHandler
    public void onVariantDeathCleanup(EntityDeathEvent event) {
        // Drops all five cooldown entries of a dying world-boss variant, so the maps do not keep
        // dead UUIDs; running skill timers release busy state themselves.
        if (!(event.getEntity() instanceof PigZombie boss)) return;
        if (!MonsterStatCalculator.isWorldBossTier(boss)) return;
        if (!MonsterStatCalculator.isVariant(boss)) return;
        UUID id = boss.getUniqueId();
        graveContractLastUsed.remove(id);
        chainOfGreedLastUsed.remove(id);
        rottingLegionLastUsed.remove(id);
        plagueVolleyLastUsed.remove(id);
        witheringAuraLastUsed.remove(id);
    }

    // ── On-hit area knockback ───────────────────────────────────────────────────
    private static final double MELEE_KNOCKBACK_RADIUS = 5;
    private static final double MELEE_KNOCKBACK_STRENGTH = 1.5;

    /**
     * MONITOR priority with ignoreCancelled runs after other handlers, and only when the hit
     * actually went through.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onMeleeHitKnockback(EntityDamageByEntityEvent event) {
        if (!(event.getDamager() instanceof PigZombie boss)) return;
        if (!MonsterStatCalculator.isWorldBossTier(boss)) return;
        if (!MonsterStatCalculator.isVariant(boss)) return;
        if (!(event.getEntity() instanceof LivingEntity)) return;

        Location center = event.getEntity().getLocation();
        for (Entity e : center.getWorld().getNearbyEntities(center, MELEE_KNOCKBACK_RADIUS, MELEE_KNOCKBACK_RADIUS, MELEE_KNOCKBACK_RADIUS)) {
            if (e.equals(boss) || e.getLocation().distanceSquared(center) > MELEE_KNOCKBACK_RADIUS * MELEE_KNOCKBACK_RADIUS) continue;
            // The struck entity is pushed away from the boss; everything else in range is pushed
            // away from the struck entity.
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
        // Knockback takes only the horizontal direction, scales it to 1.5, and passes it through
        // scaledKnockback, capped at MAX_TWO_BLOCK_LAUNCH_VELOCITY.
        Vector kb = entity.getLocation().toVector().subtract(center.toVector());
        kb.setY(0);
        // An entity standing exactly on the center would give a zero vector, which cannot be
        // normalized, so a fixed +X push is used instead.
        if (kb.lengthSquared() < 0.0001) kb = new Vector(1, 0, 0);
        kb.normalize().multiply(MELEE_KNOCKBACK_STRENGTH);
        entity.setVelocity(BossSkillTargetUtils.scaledKnockback(entity, kb, false, BossSkillTargetUtils.MAX_TWO_BLOCK_LAUNCH_VELOCITY));
    }

    // ── Helpers ──────────────────────────────────────────────────────────────────
    private boolean isTargetActive(LivingEntity target) {
        // Players must also still be online; other entities only need to be valid and alive.
        if (target instanceof Player p) {
            return p.isOnline() && p.isValid() && !p.isDead();
        }
        return target.isValid() && !target.isDead();
    }

    private void drawRing(World world, Location center, double radius) {
        if (radius <= 0) return;
        // At least 10 points, or ten per block of radius: radius 1.5 gives 15 points, 24 degrees
        // apart, drawn 0.15 above the center.
        int points = Math.max(10, (int) (radius * 10));
        for (int i = 0; i < points; i++) {
            double angle = (2 * Math.PI / points) * i;
            double x = center.getX() + radius * Math.cos(angle);
            double z = center.getZ() + radius * Math.sin(angle);
            Location point = new Location(world, x, center.getY() + 0.15, z);
            // A count of 0 spawns one particle with the offsets as its motion, and all-zero
            // offsets keep it still.
            world.spawnParticle(Particle.SOUL, point, 0, 0.0, 0.0, 0.0, 0.0);
        }
    }

    /**
     * Y is zeroed on both sides, so the 40-block check is horizontal and players at any height in
     * the same world qualify.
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
        // Falls back to a fixed label when the boss has no custom name.
        return boss.getCustomName() != null ? boss.getCustomName() : "Zombified Piglin";
    }
}
