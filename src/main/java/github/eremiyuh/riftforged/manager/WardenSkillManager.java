/*
 * Runs three Warden skills, driven by an outside scan that calls onScan with the current time in
 * milliseconds. tickWarden keeps one cooldown timestamp per skill for each Warden UUID and starts
 * a charge task, a resonant grasp or a speed buff. Resonant grasp runs in two per-target phases,
 * each on a one-tick timer: a windup in markResonantTarget, then resonantGraspTarget pins the
 * target and lands pulses until resonantRelease. Per-Warden counters track running target tasks
 * and AI suppression, and WorldBossSkillLock marks the Warden busy until every target task has
 * finished. Event handlers cancel Warden-caused darkness, restore suppressed AI on unload and drop
 * cooldown entries on death.
 */
package github.eremiyuh.riftforged.manager;

import github.eremiyuh.riftforged.deviant.DeviantEntityListener;
import github.eremiyuh.riftforged.playerrpg.BossSkillTargetUtils;
import github.eremiyuh.riftforged.playerrpg.DamageListener;
import github.eremiyuh.riftforged.playerrpg.MonsterStatCalculator;
import github.eremiyuh.riftforged.playerrpg.WorldBossSkillLock;
import github.eremiyuh.riftforged.rifttest.RiftDynamicMapManager;
import github.eremiyuh.riftforged.utils.GearFxUtils;

import java.util.ArrayList;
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
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.entity.Warden;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityPotionEffectEvent;
import org.bukkit.event.world.EntitiesUnloadEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;

/**
 * Listener only for the three event handlers at the end; skill timing depends entirely on onScan
 * being called.
 */
public class WardenSkillManager implements Listener {
    /**
     * Used to schedule every BukkitRunnable here and handed to the charge task and particle linger
     * helper.
     */
    private final JavaPlugin plugin;
    // skill 1 — charge, tracked by last-used timestamp.
    private final Map<UUID, Long> lastUsed = new HashMap<>();
    // 60 seconds
    private final long cooldown = 60_000L;
    // skill 2 — resonant_grasp. 90s cooldown. Marks nearby targets; those that
    // don't go still are pinned in place and hit by resonant pulses.
    private final Map<UUID, Long> resonantGraspLastUsed = new HashMap<>();
    /**
     * Holds a Warden while any target task of its grasp is still running; tickWarden blocks all
     * three skills while it is present.
     */
    private final Set<UUID> resonantGraspActive = new HashSet<>();
    /**
     * Number of per-target tasks still running for a grasp. Every path through a target's tasks
     * ends in exactly one completeResonantTarget call, so with 3 targets it counts 3, 2, 1 and
     * clears at 0.
     */
    private final Map<UUID, Integer> resonantActiveCount = new HashMap<>();
    /**
     * Number of targets currently in the pinned phase; AI is turned off when this goes from 0 to 1
     * and restored when it returns to 0.
     */
    private final Map<UUID, Integer> resonantGraspLocks = new HashMap<>();
    // prevAI is shared by all overlapping per-target tasks so the original AI
    // state is restored, not a state already overwritten by setAI(false).
    private final Map<UUID, Boolean> resonantPrevAI = new HashMap<>();

    private static final long RESONANT_GRASP_COOLDOWN_MS = 90_000L;
    private static final double RESONANT_GRASP_RANGE = 100.0;
    /**
     * 80 ticks is 4 seconds at 20 ticks per second.
     */
    private static final int RESONANT_GRASP_WINDUP_TICKS = 80;
    private static final int RESONANT_GRASP_HIT_COUNT = 3;
    /**
     * With 3 hits this places pulses at ticks 14, 28 and 42 of the pinned phase.
     */
    private static final int RESONANT_GRASP_HIT_INTERVAL_TICKS = 14;
    /**
     * The pinned phase ends 6 ticks after the last pulse, at tick 48.
     */
    private static final int RESONANT_GRASP_RELEASE_BUFFER_TICKS = 6;
    /**
     * Also used squared in resolveResonantPulse to trim the box query to a sphere.
     */
    private static final double RESONANT_GRASP_SPLASH_RADIUS = 3.5;

    // skill 3 — echoing_pursuit (self-buff). 10s cooldown. Fires only while
    // the Warden has a living target in its own world.
    private final Map<UUID, Long> echoingPursuitLastUsed = new HashMap<>();
    private static final long ECHOING_PURSUIT_COOLDOWN_MS = 10_000L;
    // three seconds
    private static final int ECHOING_PURSUIT_DURATION_TICKS = 60;

    public WardenSkillManager(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Other entity types and variant Wardens are ignored.
     */
    public void onScan(LivingEntity entity, long now) {
        if (!(entity instanceof Warden warden))
            return;
        if (MonsterStatCalculator.isVariant(warden))
            return;
        tickWarden(warden, now);
    }

    private void tickWarden(Warden warden, long now) {
        UUID id = warden.getUniqueId();

        // First-seen: grace period instead of firing instantly
        long last = lastUsed.getOrDefault(id, -1L);
        // -1 is the first-seen sentinel; a real timestamp is never -1.
        if (last == -1) {
            // Start at a random point in the cooldown so wardens don't fire in sync
            long randomDelay = (long) (Math.random() * 60_000L);
            // Backdating by up to 60 s means the first charge comes anywhere from the next scan to
            // a minute later; a delay of 45000 ms leaves 15 s to wait.
            lastUsed.put(id, now - randomDelay);
        } else {
            long elapsed = now - last;
            // lastUsed is not updated here but when the charge completes, so the isCharging check
            // is what stops a second charge being started on the next scan.
            if (elapsed >= cooldown && !WardenChargeTask.isCharging(id)
                    && !resonantGraspActive.contains(id)
                    && !WorldBossSkillLock.isBusy(id)) {
                new WardenChargeTask(plugin, warden, this::onChargeComplete).start();
            }
        }

        // Same random seeding as the charge, using null as the first-seen marker.
        Long grLast = resonantGraspLastUsed.get(id);
        if (grLast == null) {
            resonantGraspLastUsed.put(id, now - (long) (Math.random() * RESONANT_GRASP_COOLDOWN_MS));
        } else if (now - grLast >= RESONANT_GRASP_COOLDOWN_MS
                && !WardenChargeTask.isCharging(id) && !resonantGraspActive.contains(id)
                && !WorldBossSkillLock.isBusy(id)) {
            List<LivingEntity> targets = findResonantGraspTargets(warden);
            // The cooldown is spent only when someone can be marked; with no targets it is retried
            // on the next scan.
            if (!targets.isEmpty()) {
                resonantGraspLastUsed.put(id, now);
                startResonantGrasp(warden, targets);
            }
        }

        Long epLast = echoingPursuitLastUsed.get(id);
        if (epLast == null) {
            echoingPursuitLastUsed.put(id, now - (long) (Math.random() * ECHOING_PURSUIT_COOLDOWN_MS));
        } else if (now - epLast >= ECHOING_PURSUIT_COOLDOWN_MS
                && !WardenChargeTask.isCharging(id) && !resonantGraspActive.contains(id)
                && !WorldBossSkillLock.isBusy(id)
                && warden.getTarget() instanceof LivingEntity target
                && !target.isDead()
                && target.getWorld().equals(warden.getWorld())) {
            // Stamped before the buff so it fires at most once per 10 s.
            echoingPursuitLastUsed.put(id, now);
            triggerEchoingPursuit(warden);
        }
    }

    private void onChargeComplete(Warden warden) {
        // Slight random variance so they don't all fire at same ms
        long offset = (long) (Math.random() * 5000);
        // Sets the timestamp up to 5 s ahead of now, so the next charge waits 60 to 65 s after
        // completion; elapsed is briefly negative meanwhile.
        lastUsed.put(warden.getUniqueId(), System.currentTimeMillis() + offset);
    }

    private void triggerEchoingPursuit(Warden warden) {
        World world = warden.getWorld();
        // Amplifier 1 is Speed II and amplifier 0 is Haste I, both lasting 60 ticks.
        warden.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, ECHOING_PURSUIT_DURATION_TICKS, 1, true, true));
        warden.addPotionEffect(new PotionEffect(PotionEffectType.HASTE, ECHOING_PURSUIT_DURATION_TICKS, 0, true, true));
        world.playSound(warden.getLocation(), Sound.ENTITY_WARDEN_HEARTBEAT, 1.6f, 1.6f);
        world.spawnParticle(Particle.SCULK_SOUL, warden.getLocation().add(0, 0.2, 0), 20, 0.4, 0.1, 0.4, 0.02);
        GearFxUtils.lingerOnEntity(plugin, warden, Particle.SCULK_SOUL, 3, 0.3, 0.1, 0.3, 4L, 60L);
    }

    private List<LivingEntity> findResonantGraspTargets(Warden warden) {
        // Candidates come from a 100-block search around the Warden; the Warden itself is passed
        // in.
        List<LivingEntity> nearby = BossSkillTargetUtils.nearbyPlayersDeviantsAndTrackedThreat(
                warden.getWorld(), warden.getLocation(), RESONANT_GRASP_RANGE,
                warden, System.currentTimeMillis());
        // Downed players are skipped so the skill doesn't start with nothing to grab.
        List<LivingEntity> valid = new ArrayList<>();
        for (LivingEntity le : nearby) {
            if (le instanceof Player p && DamageListener.isDowned(p.getUniqueId())) continue;
            valid.add(le);
        }
        return valid;
    }

    /**
     * Players must also still be online; other entities only need to be valid and alive.
     */
    private boolean isResonantTargetActive(LivingEntity target) {
        if (target instanceof Player p) {
            return p.isOnline() && p.isValid() && !p.isDead();
        }
        return target.isValid() && !target.isDead();
    }

    private void acquireResonantLock(Warden warden) {
        UUID id = warden.getUniqueId();
        // merge returns the new count, so only the first grabbed target saves the AI flag and
        // disables it; later overlapping targets leave the saved value alone.
        if (resonantGraspLocks.merge(id, 1, Integer::sum) == 1) {
            resonantPrevAI.put(id, warden.hasAI());
            warden.setAI(false);
        }
    }

    private void releaseResonantLock(Warden warden) {
        UUID id = warden.getUniqueId();
        // Only the last holder restores AI. If the Warden is no longer valid the saved flag is
        // still discarded.
        if (resonantGraspLocks.merge(id, -1, Integer::sum) <= 0) {
            resonantGraspLocks.remove(id);
            Boolean prevAI = resonantPrevAI.remove(id);
            if (warden.isValid() && prevAI != null) warden.setAI(prevAI);
        }
    }

    private void completeResonantTarget(Warden warden) {
        UUID id = warden.getUniqueId();
        // On a missing key merge yields -1, which still falls into the cleanup branch.
        int remaining = resonantActiveCount.merge(id, -1, Integer::sum);
        if (remaining <= 0) {
            resonantActiveCount.remove(id);
            resonantGraspActive.remove(id);
            // Pairs with the markBusy call made when the grasp starts.
            WorldBossSkillLock.clearBusy(id);
        }
    }

    private void startResonantGrasp(Warden warden, List<LivingEntity> targets) {
        UUID id = warden.getUniqueId();
        resonantGraspActive.add(id);
        WorldBossSkillLock.markBusy(id);
        // Must equal the number of target tasks started below, since each one decrements it once.
        resonantActiveCount.put(id, targets.size());

        Location origin = warden.getLocation().clone();
        // Y is zeroed on both sides so the warning uses horizontal distance only; players far
        // above or below still get it.
        origin.setY(0);
        String warning = "§5" + warden.getName() + " §7lets out a resonant shriek — the ground itself trembles!";
        for (Player p : warden.getWorld().getPlayers()) {
            Location loc = p.getLocation().clone();
            loc.setY(0);
            // Squared comparison against 100 * 100 = 10000 avoids a square root.
            if (origin.distanceSquared(loc) <= RESONANT_GRASP_RANGE * RESONANT_GRASP_RANGE) {
                p.sendActionBar(warning);
            }
        }
        warden.getWorld().playSound(warden.getLocation(), Sound.ENTITY_WARDEN_ROAR, 2.0f, 0.6f);

        for (LivingEntity target : targets) {
            BossSkillTargetUtils.sendFeedback(target, "§5§lYou are marked! Go still or it will seize you!");
            markResonantTarget(warden, target);
        }
    }

    // If a non-deviant target crouches or is downed during the 4s windup the
    // grab fizzles with a particle burst instead of firing. Deviants can't
    // escape this way. The cooldown is not refunded.
    private void markResonantTarget(Warden warden, LivingEntity target) {
        World world = warden.getWorld();
        // Computed once when marked, so a target's deviant status is fixed for this windup.
        boolean isDeviant = DeviantEntityListener.isDeviantEntityStatic(target);

        // Starts one tick later and repeats every tick until cancelled.
        new BukkitRunnable() {
            int tick = 0;
            @Override
            public void run() {
                // No lock is taken during the windup, so leaving here only releases this target's
                // share of the active count.
                if (!warden.isValid() || warden.isDead()) {
                    completeResonantTarget(warden);
                    cancel();
                    return;
                }
                if (!isResonantTargetActive(target)) {
                    completeResonantTarget(warden);
                    cancel();
                    return;
                }
                tick++;

                world.spawnParticle(Particle.SCULK_SOUL,
                        target.getLocation().add(0, 1.0, 0), 2, 0.3, 0.4, 0.3, 0.01);

                boolean isDowned = target instanceof Player p
                        && DamageListener.isDowned(p.getUniqueId());
                // Checked every tick, so crouching at any point in the 4 s fizzles the grab.
                if (!isDeviant && (target.isSneaking() || isDowned)) {
                    BossSkillTargetUtils.sendFeedback(target, "§a§lThe reverberations fade as you go still.");
                    world.spawnParticle(Particle.CLOUD,
                            target.getLocation().add(0, 1.0, 0), 15, 0.3, 0.3, 0.3, 0.02);
                    completeResonantTarget(warden);
                    cancel();
                    return;
                }

                if (tick >= RESONANT_GRASP_WINDUP_TICKS) {
                    // Cancelled before the handoff so this windup timer never runs again once the
                    // pinned phase has started.
                    cancel();
                    resonantGraspTarget(warden, target);
                }
            }
        }.runTaskTimer(plugin, 1L, 1L);
    }

    private void resonantGraspTarget(Warden warden, LivingEntity target) {
        World world = warden.getWorld();

        // The Warden's AI is suppressed and the target is pinned to its
        // current location while the pulses land.
        acquireResonantLock(warden);
        // Pulses and teleports all use this fixed point, wherever the target tries to move.
        Location anchor = target.getLocation().clone();
        final int totalTicks = RESONANT_GRASP_HIT_COUNT * RESONANT_GRASP_HIT_INTERVAL_TICKS + RESONANT_GRASP_RELEASE_BUFFER_TICKS;
        // 48 + 20 = 68 ticks, so Slowness IV and Mining Fatigue III outlast the pinning; they are
        // removed early on release.
        target.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, totalTicks + 20, 3, true, true));
        target.addPotionEffect(new PotionEffect(PotionEffectType.MINING_FATIGUE, totalTicks + 20, 2, true, true));
        world.playSound(anchor, Sound.ENTITY_WARDEN_ROAR, 1.6f, 1.1f);
        BossSkillTargetUtils.sendFeedback(target, "§5§lSculk tendrils seize you!");
        world.spawnParticle(Particle.SCULK_SOUL, anchor.clone().add(0, 0.2, 0), 30, 0.4, 0.2, 0.4, 0.02);

        new BukkitRunnable() {
            int tick = 0;
            int nextHit = 0;
            @Override
            public void run() {
                // If the Warden is gone the effects are lifted from a still-active target, then
                // both counters are released.
                if (!warden.isValid() || warden.isDead()) {
                    if (isResonantTargetActive(target)) {
                        target.removePotionEffect(PotionEffectType.SLOWNESS);
                        target.removePotionEffect(PotionEffectType.MINING_FATIGUE);
                    }
                    releaseResonantLock(warden);
                    completeResonantTarget(warden);
                    cancel();
                    return;
                }
                // A target that left or died needs no effect removal, only the counter releases.
                if (!isResonantTargetActive(target)) {
                    releaseResonantLock(warden);
                    completeResonantTarget(warden);
                    cancel();
                    return;
                }
                tick++;

                // Hold the target on the anchor, keeping its current look direction.
                Location step = anchor.clone();
                // Yaw and pitch come from the target so a pinned player can still look around.
                step.setYaw(target.getLocation().getYaw());
                step.setPitch(target.getLocation().getPitch());
                target.teleport(step);
                // Zeroing velocity stops knockback or jumping from carrying the target off the
                // anchor between teleports.
                target.setVelocity(new Vector(0, 0, 0));

                if (nextHit < RESONANT_GRASP_HIT_COUNT) {
                    int impactTick = (nextHit + 1) * RESONANT_GRASP_HIT_INTERVAL_TICKS;
                    // Exact match: with nextHit 0, 1, 2 the pulses fire at ticks 14, 28 and 42.
                    if (tick == impactTick) {
                        resolveResonantPulse(warden, anchor.clone());
                        nextHit++;
                    }
                }

                int lastImpactTick = RESONANT_GRASP_HIT_COUNT * RESONANT_GRASP_HIT_INTERVAL_TICKS;
                // Ends at tick 42 + 6 = 48.
                if (tick >= lastImpactTick + RESONANT_GRASP_RELEASE_BUFFER_TICKS) {
                    cancel();
                    resonantRelease(warden, target);
                }
            }
        }.runTaskTimer(plugin, 1L, 1L);
    }

    /**
     * Pulses land at the anchor and hit everything nearby, not just the pinned target.
     */
    private void resolveResonantPulse(Warden warden, Location impact) {
        World world = impact.getWorld();
        world.playSound(impact, Sound.ENTITY_WARDEN_SONIC_BOOM, 1.3f, 1.0f);
        world.spawnParticle(Particle.SONIC_BOOM, impact, 1);
        world.spawnParticle(Particle.SCULK_SOUL, impact, 20, 0.4, 0.4, 0.4, 0.05);
        // Damage is the Warden's melee damage scaled by its territory skill multiplier.
        double dmg = MonsterStatCalculator.getMeleeDmg(warden)
                * MonsterStatCalculator.territorySkillMultiplier(warden);
        // Hits players, deviants, and untagged mobs that are targeting the Warden.
        for (Entity e : world.getNearbyEntities(impact,
                RESONANT_GRASP_SPLASH_RADIUS, RESONANT_GRASP_SPLASH_RADIUS, RESONANT_GRASP_SPLASH_RADIUS)) {
            if (e.equals(warden)) continue;
            // getNearbyEntities returns a box; this trims it to a sphere of radius 3.5.
            if (e.getLocation().distanceSquared(impact) > RESONANT_GRASP_SPLASH_RADIUS * RESONANT_GRASP_SPLASH_RADIUS) continue;
            if (e instanceof Player p) {
                // Resetting no-damage ticks lets each pulse land even if the player was hit
                // moments before.
                p.setNoDamageTicks(0);
                // Players are damaged with no source entity, unlike the two cases below.
                p.damage(dmg);
            } else if (e instanceof LivingEntity le
                    && DeviantEntityListener.isDeviantEntityStatic(le)) {
                le.damage(dmg, warden);
            } else if (e instanceof Mob m && warden.equals(m.getTarget())
                    && !RiftDynamicMapManager.isTaggedMob(m)) {
                // Ordinary mobs are hit only while targeting this Warden and when not tagged by
                // the rift map manager.
                m.damage(dmg, warden);
            }
        }
    }

    private void resonantRelease(Warden warden, LivingEntity target) {
        // Effects and release effects apply only if the target is still active; the counters are
        // released either way.
        if (isResonantTargetActive(target)) {
            target.removePotionEffect(PotionEffectType.SLOWNESS);
            target.removePotionEffect(PotionEffectType.MINING_FATIGUE);
            target.getWorld().playSound(target.getLocation(), Sound.ENTITY_WARDEN_AMBIENT, 1.2f, 0.8f);
            target.getWorld().spawnParticle(Particle.CLOUD,
                    target.getLocation().add(0, 1.0, 0), 20, 0.3, 0.4, 0.3, 0.02);
        }
        releaseResonantLock(warden);
        completeResonantTarget(warden);
    }

    @EventHandler
    public void onWardenDarkness(EntityPotionEffectEvent event) {
        // A null new effect means an effect is being removed, which is left alone.
        if (event.getNewEffect() == null) return;
        if (event.getNewEffect().getType() != PotionEffectType.DARKNESS) return;
        // Only darkness applied by a Warden is cancelled; darkness from other causes still
        // applies.
        if (event.getCause() != EntityPotionEffectEvent.Cause.WARDEN) return;
        event.setCancelled(true);
    }

    @EventHandler
    public void onWardenUnload(EntitiesUnloadEvent event) {
        // A Warden unloaded mid-grasp is saved with its original AI state restored.
        for (Entity e : event.getEntities()) {
            if (!(e instanceof Warden warden)) continue;
            // The saved flag is read but kept, so the running release can still restore it later.
            Boolean prevAI = resonantPrevAI.get(warden.getUniqueId());
            if (prevAI != null) warden.setAI(prevAI);
        }
    }

    @EventHandler
    public void onWardenDeathCleanup(EntityDeathEvent event) {
        if (!(event.getEntity() instanceof Warden warden)) return;
        // Every Warden has its cooldown entries removed on death.
        UUID id = warden.getUniqueId();
        // Grasp counters and locks are not touched here; the running target tasks clear them when
        // they see the Warden is dead.
        lastUsed.remove(id);
        resonantGraspLastUsed.remove(id);
        echoingPursuitLastUsed.remove(id);
    }
}
