/*
 * Runs the scripted effects of weapon skills: area fields that pulse once a second, a wall-checked
 * teleporting dash that picks its victims before it moves the wielder, a root-then-slash combo,
 * and a per-player stillness charge for a bow. Timed effects are BukkitRunnables scheduled on
 * plugin that count their own progress and cancel themselves when done or when their world or
 * target is gone. Every hit goes through dealSkillDamage, after targets are filtered with the
 * deviant check and isProtectedNeutral. The stillness charge keeps its state in three per-player
 * collections and expects to be called repeatedly with the gear id currently in the main hand.
 */
package github.eremiyuh.riftforged.playerrpg;

import github.eremiyuh.riftforged.Riftforged;
import github.eremiyuh.riftforged.deviant.DeviantEntityListener;
import github.eremiyuh.riftforged.utils.GearFxUtils;
import github.eremiyuh.riftforged.utils.TeamUtils;
import github.eremiyuh.riftforged.utils.WorldUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;

/**
 * Per-player state is keyed by UUID, and the three stillness collections are always cleared
 * together when the bow leaves the main hand.
 */
public class GearSkillListener implements Listener {

    private final Riftforged plugin;
    /**
     * Current stillness charge per player, from 0 to 100; movement resets it to 0 rather than
     * removing the entry.
     */
    private final Map<UUID, Integer> stillnessTicks = new HashMap<>();
    /**
     * Location seen on the previous stillness call; the next call compares against it to decide
     * whether the player moved.
     */
    private final Map<UUID, Location> stillnessLastLoc = new HashMap<>();
    /**
     * Players whose full-charge cue has already played during the current still stretch, so the
     * cue fires once until they move.
     */
    private final Set<UUID> stillnessAnnounced = new HashSet<>();
    /**
     * Read only as a multiple-of-30 check that spaces out the idle ready pulse at full charge.
     */
    private long chargeLoopTick = 0L;
    /**
     * Root expiry per player in System.currentTimeMillis() milliseconds; written only for Player
     * targets.
     */
    private final Map<UUID, Long> rootedUntil = new HashMap<>();

    // ---------------------------------------------------------------------
    // TOXIC LONG SWORD — Toxic Cloud
    // ---------------------------------------------------------------------

    /**
     * Scripted 10-second toxic cloud at {@code center}: an opening burst of
     * green dust, then every second ambient particles are re-emitted and
     * every hostile entity in range takes damage. DEVIANTS are never damaged.
     *
     * @param caster the entity that triggered the skill
     */
    private void spawnToxicCloud(LivingEntity caster, Location center) {
        // The cloud is anchored to a fixed Location, not to the caster, so it stays put when the
        // caster moves; a location without a world aborts before any effect.
        World world = center.getWorld();
        if (world == null) return;

        // Opener — spider hiss + green puff.
        world.playSound(center, Sound.ENTITY_SPIDER_HURT, 1.0f, 0.8f);
        world.playSound(center, Sound.BLOCK_SLIME_BLOCK_STEP, 0.6f, 0.6f);
        world.playSound(center, Sound.ENTITY_WITCH_THROW, 0.7f, 1.1f);

        final Particle.DustOptions venomDust = new Particle.DustOptions(Color.fromRGB(60, 180, 60), 1.8f);
        // It is the half-size passed to getNearbyEntities, so the damage area is a 30 × 30 × 30
        // cube around center, not a sphere; particle spreads use fractions of it, e.g. 0.8 × 15 =
        // 12 blocks.
        final double radius = 15.0;   // shared between damage check and particle visuals
        // Opening burst — wide dome of toxic particles.
        world.spawnParticle(Particle.DUST, center, 80,
                radius * 0.8, 1.0, radius * 0.8, 0, venomDust);
        world.spawnParticle(Particle.SNEEZE, center, 25,
                radius * 0.66, 0.5, radius * 0.66, 0.02);
        world.spawnParticle(Particle.WITCH, center, 20,
                radius * 0.66, 0.4, radius * 0.66, 0.02);

        // Per-second damage is read once at cast time, so later changes to the caster do not alter
        // a running cloud.
        final double dmgPerTick = vBase(caster, "toxic_long_sword", 4.0);
        // elapsed grows by 20 per run, so the task pulses at elapsed 0, 20, …, 180 (ten pulses)
        // and cancels on the eleventh run when elapsed reaches 200.
        final int totalTicks = 200;   // 10 seconds at 1 Hz

        // The first pulse waits 20 ticks, so the opening burst and the first damage land a second
        // apart.
        new BukkitRunnable() {
            int elapsed = 0;

            @Override
            public void run() {
                if (elapsed >= totalTicks) { cancel(); return; }

                // Re-read each run so the task stops itself if the world is gone instead of
                // spawning into it.
                World w = center.getWorld();
                if (w == null) { cancel(); return; }

                // Ambient cloud drift.
                w.spawnParticle(Particle.DUST, center, 60,
                        radius * 0.8, 0.2, radius * 0.8, 0, venomDust);
                w.spawnParticle(Particle.SNEEZE, center, 15,
                        radius * 0.53, 0.2, radius * 0.53, 0.01);

                // Damage. Players are included only in PvP-enabled
                // worlds. Allies are always exempt.
                for (Entity e : w.getNearbyEntities(center, radius, radius, radius)) {
                    // Computed before the LivingEntity check; the cast cannot fail because every
                    // Player is a LivingEntity, and the && chain reaches areAllies only when PvP
                    // is on.
                    boolean hostile = e instanceof Monster
                            || (e instanceof Player && WorldUtils.isPvpEnabled(w)
                                    && !TeamUtils.areAllies(caster, (LivingEntity) e));
                    if (!(e instanceof LivingEntity le) || !hostile) continue;
                    // The caster is skipped even if it is a Monster, and deviant entities and
                    // those isProtectedNeutral accepts are skipped before any damage.
                    if (le.equals(caster)) continue;
                    if (DeviantEntityListener.isDeviantEntityStatic(le)) continue;
                    if (isProtectedNeutral(caster, le)) continue;
                    dealSkillDamage(caster, le, dmgPerTick);
                    // A small puff on each victim makes individual hits visible inside the wider
                    // cloud.
                    w.spawnParticle(Particle.DUST, le.getLocation().add(0, 1, 0), 6,
                            0.25, 0.3, 0.25, 0, venomDust);
                }
                elapsed += 20;
            }
        }.runTaskTimer(plugin, 20L, 20L);
    }

    // ---------------------------------------------------------------------
    // WINTER'S EMBRACE — frost field
    // ---------------------------------------------------------------------

    /**
     * Spawns a 10-second frosty AoE at {@code center}. Every second it
     * pulses: damages and slows hostile players and monsters nearby (never
     * DEVIANTS), gives regeneration to the caster if they're inside the
     * field, and to every other non-hostile entity in it.
     */
    private void castWintersEmbrace(LivingEntity caster, Location center) {
        // Like the toxic cloud, the field is anchored to a fixed location; without a world nothing
        // happens.
        World world = center.getWorld();
        if (world == null) return;

        world.playSound(center, Sound.BLOCK_GLASS_BREAK, 0.8f, 0.7f);
        world.playSound(center, Sound.ENTITY_PLAYER_HURT_FREEZE, 0.6f, 0.8f);
        world.playSound(center, Sound.BLOCK_CONDUIT_ACTIVATE, 0.4f, 1.6f);

        final Particle.DustOptions frostDust = new Particle.DustOptions(Color.fromRGB(140, 210, 255), 1.6f);
        final double radius = 10.0;
        final int totalTicks = 200;   // 10 seconds at 1 Hz
        // Flat damage, unlike the toxic cloud's vBase value, so it does not depend on the caster.
        final double dmgPerTick = 4.0;

        // Opening burst — wide dome of frost.
        world.spawnParticle(Particle.DUST, center, 80, radius * 0.8, 0.3, radius * 0.8, 0, frostDust);
        world.spawnParticle(Particle.SNOWFLAKE, center, 40, radius * 0.66, 0.4, radius * 0.66, 0.02);
        world.spawnParticle(Particle.CLOUD, center, 20, radius * 0.5, 0.2, radius * 0.5, 0.01);

        // Same timing as the toxic cloud: first pulse after one second, ten pulses at elapsed 0 to
        // 180, cancel when elapsed reaches 200.
        new BukkitRunnable() {
            int elapsed = 0;

            @Override
            public void run() {
                if (elapsed >= totalTicks) { cancel(); return; }
                World w = center.getWorld();
                if (w == null) { cancel(); return; }

                // Ambient frost drift.
                w.spawnParticle(Particle.DUST, center, 50, radius * 0.8, 0.2, radius * 0.8, 0, frostDust);
                w.spawnParticle(Particle.SNOWFLAKE, center, 15, radius * 0.53, 0.2, radius * 0.53, 0.01);

                // Heal the caster while they're inside the embrace.
                if (caster.isValid() && !caster.isDead()) {
                    if (caster.getLocation().distanceSquared(center) <= radius * radius) {
                        // Duration shrinks with elapsed so regeneration fades out with the field:
                        // 200 ticks on the first pulse, 20 on the last; re-adding it each second
                        // refreshes it.
                        caster.addPotionEffect(new PotionEffect(PotionEffectType.REGENERATION, totalTicks - elapsed, 1));
                        w.spawnParticle(Particle.HEART, caster.getLocation().add(0, 1, 0), 4, 0.25, 0.3, 0.25, 0.01);
                    }
                }

                // The caster is skipped in this loop because its healing is handled above.
                for (Entity e : w.getNearbyEntities(center, radius, radius, radius)) {
                    if (!(e instanceof LivingEntity le)) continue;
                    if (le.equals(caster)) continue;
                    if (DeviantEntityListener.isDeviantEntityStatic(le)) continue;
                    if (isProtectedNeutral(caster, le)) continue;

                    // Anything that is neither a Monster nor a non-allied Player in a PvP world
                    // takes the healing branch, including animals and allied players.
                    boolean hostile = le instanceof Monster
                            || (le instanceof Player && WorldUtils.isPvpEnabled(w) && !TeamUtils.areAllies(caster, le));
                    if (hostile) {
                        dealSkillDamage(caster, le, dmgPerTick);
                        w.spawnParticle(Particle.SNOWFLAKE, le.getLocation().add(0, 1, 0), 8, 0.25, 0.3, 0.25, 0.01);
                        // Slowness (amplifier 1, 40 ticks) is added only when the entity has no
                        // Slowness at all, so an existing stronger or longer Slowness is left
                        // untouched.
                        if (!le.hasPotionEffect(PotionEffectType.SLOWNESS)) {
                            le.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 40, 1));
                        }
                    } else {
                        // Non-hostile entities inside the field get regeneration.
                        le.addPotionEffect(new PotionEffect(PotionEffectType.REGENERATION, totalTicks - elapsed, 1));
                        w.spawnParticle(Particle.HEART, le.getLocation().add(0, 1, 0), 4, 0.25, 0.3, 0.25, 0.01);
                    }
                }
                elapsed += 20;
            }
        }.runTaskTimer(plugin, 20L, 20L);
    }

    // ---------------------------------------------------------------------
    // CYBER KATANA — Dash Slash + Energy Trail
    // ---------------------------------------------------------------------

    /**
     * Teleports the wielder forward up to 10 blocks along their look
     * direction (or toward {@code aimTarget}, if any), hitting everything
     * along the path and leaving a neon trail behind.
     */
    private void performDashSlash(LivingEntity wielder, LivingEntity aimTarget) {
        // direction is flattened to the horizontal plane so the dash never changes height.
        World world = wielder.getWorld();
        Vector direction;
        if (aimTarget != null) {
            direction = aimTarget.getLocation().toVector()
                    .subtract(wielder.getLocation().toVector())
                    .setY(0);
        } else {
            direction = wielder.getLocation().getDirection().clone().setY(0);
        }
        // A zero horizontal direction, e.g. a target straight above or a wielder looking straight
        // up or down, cannot be normalized, so it falls back to +X.
        if (direction.lengthSquared() < 0.0001) {
            direction = new Vector(1, 0, 0);
        }
        direction = direction.normalize();

        // start is captured before the teleport and shared by the wall check, the hit test and the
        // trail.
        Location start = wielder.getLocation();
        // --- Wall check: shorten the dash if a solid block intersects the
        // forward line. We sample the path in 0.5-block steps; if any
        // sample is a solid (non-passable) block, the dash terminates
        // just before that step. Minimum dash distance is 0.5 blocks.
        double dashDistance = 10.0;
        double stepSize = 0.5;
        // 10 / 0.5 = 20 samples at distances 0.5, 1.0, …, 10.0.
        int maxSteps = (int) Math.round(dashDistance / stepSize);
        for (int i = 1; i <= maxSteps; i++) {
            double dist = i * stepSize;
            Location point = start.clone().add(direction.clone().multiply(dist));
            // We check the blocks at foot (y+0.1) and head (y+1.4) height.
            boolean blocked = !point.clone().add(0, 0.1, 0).getBlock().isPassable()
                    || !point.clone().add(0, 1.4, 0).getBlock().isPassable();
            // Example: a wall first found at sample 7 (3.5 blocks) gives a 3.0-block dash; a wall
            // at the first sample still gives 0.5 because of the max.
            if (blocked) {
                // Stop one step before the wall.
                dashDistance = Math.max(0.5, dist - stepSize);
                break;
            }
        }

        // Launch sounds and particles at the starting point.
        world.playSound(start, Sound.ENTITY_GUARDIAN_ATTACK, 1.0f, 1.4f);
        world.playSound(start, Sound.BLOCK_RESPAWN_ANCHOR_CHARGE, 0.6f, 1.6f);
        world.playSound(start, Sound.BLOCK_BEACON_ACTIVATE, 0.3f, 1.8f);
        final Particle.DustOptions neonDust = new Particle.DustOptions(Color.fromRGB(0, 220, 255), 1.4f);
        world.spawnParticle(Particle.ELECTRIC_SPARK, start.clone().add(0, 1, 0), 20, 0.3, 0.4, 0.3, 0.06);
        world.spawnParticle(Particle.DUST, start.clone().add(0, 1, 0), 15, 0.3, 0.4, 0.3, 0, neonDust);

        // Compute the dash path now to find who we'll hit
        // (line-vs-point with radius).
        Location end = start.clone().add(direction.clone().multiply(dashDistance));
        // direction has no Y, so end already shares start's height; setting it keeps the teleport
        // level.
        end.setY(start.getY());
        // hitIds stops the same entity being added twice; hitEntities keeps discovery order, which
        // decides who gets the loud first-hit sounds.
        java.util.Set<UUID> hitIds = new java.util.HashSet<>();
        List<LivingEntity> hitEntities = new ArrayList<>();
        double hitRadius = 1.2;       // horizontal reach from the dash line
        double hitHeight = 1.5;       // vertical band around the start height
        // The search box is the axis-aligned box around the dash line widened by hitRadius: for a
        // 10-block +X dash the center is 5 ahead with half-sizes 6.2 × 1.5 × 1.2; for a 45° dash
        // both horizontal half-sizes are about 3.54 + 1.2 = 4.74.
        Location boxCenter = start.clone().add(direction.clone().multiply(dashDistance / 2.0));
        double boxHalfX = Math.abs(direction.getX()) * (dashDistance / 2.0) + hitRadius;
        double boxHalfZ = Math.abs(direction.getZ()) * (dashDistance / 2.0) + hitRadius;
        double boxHalfY = hitHeight;
        // Victims are chosen from their positions before the wielder moves, so the hit set follows
        // the path, not the arrival spot.
        for (Entity e : world.getNearbyEntities(boxCenter, boxHalfX, boxHalfY, boxHalfZ)) {
            if (!(e instanceof LivingEntity le)) continue;
            if (le.equals(wielder)) continue;
            if (DeviantEntityListener.isDeviantEntityStatic(le)) continue;
            if (isProtectedNeutral(wielder, le)) continue;
            Location leLoc = le.getLocation();
            // Y-band gate: skip targets outside the hit window.
            if (Math.abs(leLoc.getY() - start.getY()) > hitHeight) continue;
            // Project this target onto the dash line.
            double t = leLoc.toVector().subtract(start.toVector()).dot(direction);
            t = Math.max(0, Math.min(dashDistance, t));
            Location closest = start.clone().add(direction.clone().multiply(t));
            double dx = leLoc.getX() - closest.getX();
            double dz = leLoc.getZ() - closest.getZ();
            if (dx * dx + dz * dz > hitRadius * hitRadius) continue;
            if (!hitIds.add(le.getUniqueId())) continue;
            hitEntities.add(le);
        }

        // --- Visual: two-layer beam ---
        // Layer 1 (electric): spark streak along the dash.
        // Layer 2 (neon dust): cyan streak along the same line.
        GearFxUtils.slashConnector(start.clone().add(0, 1, 0), end.clone().add(0, 1, 0),
                Particle.ELECTRIC_SPARK, 20);
        GearFxUtils.slashConnector(start.clone().add(0, 1, 0), end.clone().add(0, 1, 0),
                Particle.DUST, 12, neonDust);

        // Teleport the wielder.
        wielder.teleport(end);

        // Damage everything caught in the trail.
        double dmg = safeAttackDamage(wielder) + vBase(wielder, "cyber_katana", 12.0);
        boolean first = true;
        for (LivingEntity le : hitEntities) {
            // Multi-particle impact: sweep + spark burst + crits.
            world.spawnParticle(Particle.SWEEP_ATTACK, le.getLocation().add(0, 1, 0), 3, 0.2, 0.2, 0.2, 0);
            world.spawnParticle(Particle.ELECTRIC_SPARK, le.getLocation().add(0, 1, 0), 20,
                    0.3, 0.4, 0.3, 0.05);
            world.spawnParticle(Particle.CRIT, le.getLocation().add(0, 1, 0), 15,
                    0.3, 0.4, 0.3, 0.1);
            // Only the first victim plays the full impact sounds; the
            // rest get a quieter chime.
            if (first) {
                world.playSound(le.getLocation(), Sound.ENTITY_PLAYER_ATTACK_SWEEP, 1.0f, 1.5f);
                world.playSound(le.getLocation(), Sound.ENTITY_PLAYER_ATTACK_STRONG, 0.8f, 1.3f);
                first = false;
            } else {
                world.playSound(le.getLocation(), Sound.BLOCK_RESPAWN_ANCHOR_CHARGE, 0.3f, 1.8f);
            }
            // Damage follows the effects for each victim, in discovery order.
            dealSkillDamage(wielder, le, dmg);
        }

        // Arrival puff at the teleport destination — neon dust +
        // end-rod sparkles.
        world.spawnParticle(Particle.END_ROD, end.clone().add(0, 1, 0), 15, 0.3, 0.5, 0.3, 0.02);
        world.spawnParticle(Particle.DUST, end.clone().add(0, 1, 0), 10, 0.3, 0.5, 0.3, 0, neonDust);
        world.playSound(end, Sound.ENTITY_ENDERMAN_TELEPORT, 0.5f, 1.2f);
    }

    // ---------------------------------------------------------------------
    // FLAMATIC KATANA — Absorption + Combo
    // ---------------------------------------------------------------------

    /** Absorption shield amount the Flamatic Katana grants. */
    private double flamaticAbsorptionAmount(LivingEntity wielder) {
        // Forwards to vBase under the flamatic_katana key, passing 2.0 as its third argument.
        return vBase(wielder, "flamatic_katana", 2.0);
    }

    private void grantFlamaticAbsorption(LivingEntity wielder) {
        World world = wielder.getWorld();
        // The amount is re-read on every grant; 100 is passed to giveAbsorption as its third
        // argument.
        giveAbsorption(wielder, flamaticAbsorptionAmount(wielder), 100);
        // Orange dust burst cue.
        world.spawnParticle(Particle.DUST, wielder.getLocation().add(0, 1.5, 0), 10,
                0.3, 0.3, 0.3, 0, new Particle.DustOptions(Color.fromRGB(255, 140, 0), 1.3f));
        world.playSound(wielder.getLocation(), Sound.ITEM_TOTEM_USE, 0.3f, 1.6f);
    }

    /** Four rings of sculk-soul and portal particles from the target's feet up to its head. */
    private void spawnCorruptionShroud(World world, LivingEntity target) {
        // Height and width come from the entity itself, so the rings scale with its size. Example:
        // height 1.8 and width 0.6 put rings at y 0, 0.6, 1.2 and 1.8 with a 0.5 spread.
        double height = target.getHeight();
        double radius = target.getWidth() / 2.0 + 0.2;
        for (int ring = 0; ring < 4; ring++) {
            // With ring running 0 to 3, dividing by 3 places the last ring exactly at the top.
            double y = height * ring / 3.0;
            Location ringPoint = target.getLocation().add(0, y, 0);
            world.spawnParticle(Particle.SCULK_SOUL, ringPoint, 4, radius, 0.05, radius, 0.01);
            world.spawnParticle(Particle.PORTAL, ringPoint, 4, radius, 0.05, radius, 0.05);
        }
    }

    /**
     * Small CRIT + LAVA burst at ground level, a single-frame puff that
     * reads as a quick shockwave.
     */
    private void spawnRootShockwave(Location origin) {
        // A location without a world produces nothing.
        World world = origin.getWorld();
        if (world == null) return;
        world.spawnParticle(Particle.CRIT, origin.clone().add(0, 0.1, 0),
                25, 0.6, 0.1, 0.6, 0.05);
        world.spawnParticle(Particle.LAVA, origin.clone().add(0, 0.1, 0),
                6, 0.4, 0.05, 0.4, 0.0);
    }

    /**
     * Applies Slowness with amplifier 200 (ambient, no particles) for
     * {@code durationTicks} and, for players, records the root expiry in
     * {@link #rootedUntil}.
     */
    private void applyRoot(LivingEntity target, long until, int durationTicks) {
        // Amplifier 200 is far beyond normal Slowness levels; ambient true and particles false
        // keep the effect visually quiet.
        target.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS,
                durationTicks, 200, true, false));
        // Only players get an expiry entry; other entities carry the potion effect alone.
        if (target instanceof Player p) {
            rootedUntil.put(p.getUniqueId(), until);
        }
    }

    /**
     * Roots both attacker and target for {@code durationMs}, identically.
     * Used by {@link #triggerFlamaticCombo} at the start of the combo.
     */
    private void rootBoth(LivingEntity attacker, LivingEntity target, long durationMs) {
        // Converts milliseconds to ticks at 50 ms per tick (3000 ms → 60 ticks), dropping any
        // remainder; both entities share one expiry timestamp.
        int durationTicks = (int) (durationMs / 50L);
        long until = System.currentTimeMillis() + durationMs;
        applyRoot(attacker, until, durationTicks);
        applyRoot(target, until, durationTicks);
    }

    /**
     * Roots both attacker and target for 3 seconds, then runs up to
     * 10 damage slashes on the target, one every 6 ticks. Every 3rd
     * slash is heavy; the final slash adds a white flash and an
     * explosion sound. Stops early if the target dies or becomes invalid.
     */
    private void triggerFlamaticCombo(LivingEntity attacker, LivingEntity target) {
        World world = attacker.getWorld();
        // Root both for the full combo.
        long totalDurationMs = 3000L;       // 3-second cast
        // The 60-tick root outlasts the last slash, which lands at tick 54.
        long rootMs = totalDurationMs;      // root matches the cast
        rootBoth(attacker, target, rootMs);

        // Anvil + chain + explosion rumble at wind-up.
        world.playSound(attacker.getLocation(), Sound.BLOCK_ANVIL_LAND, 0.5f, 1.4f);
        world.playSound(attacker.getLocation(), Sound.BLOCK_CHAIN_PLACE, 0.6f, 0.8f);
        world.playSound(attacker.getLocation(), Sound.ENTITY_GENERIC_EXPLODE, 0.4f, 1.6f);
        // Shockwaves mark both rooted entities at their current positions.
        spawnRootShockwave(attacker.getLocation());
        spawnRootShockwave(target.getLocation());

        // Per-slash damage is the attacker's attack damage.
        double dmg = safeAttackDamage(attacker);
        final int totalSlashes = 10;

        // The 10 slashes land on a 6-tick cadence (300 ms per hit) across
        // the 3-second combo, each sweep rotated around the target.
        new BukkitRunnable() {
            // Zero initial delay and a 6-tick period put slashes at ticks 0, 6, …, 54; the run at
            // tick 60 cancels.
            int slashesLanded = 0;
            @Override
            public void run() {
                // Checked before each slash, so the combo stops once the target dies or becomes
                // invalid; the attacker's state is not checked and the root is not lifted early.
                if (slashesLanded >= totalSlashes
                        || target.isDead() || !target.isValid()) {
                    cancel();
                    return;
                }
                World w = target.getWorld();
                int i = slashesLanded;
                boolean isLast = i == totalSlashes - 1;
                // Indices 2, 5 and 8 are heavy; index 9 is the final slash and is not heavy.
                boolean heavy = i % 3 == 2;          // every 3rd swing is heavy

                // Sweep position circles the target's chest.
                double angle = i * (Math.PI / 5.0);   // 36 degrees per slash
                Location sweepAt = target.getLocation().add(0, 1.0, 0);
                Location offset = sweepAt.clone().add(
                        Math.cos(angle) * 0.3, 0, Math.sin(angle) * 0.3);
                w.spawnParticle(Particle.SWEEP_ATTACK, offset,
                        isLast ? 6 : 3, 0.2, 0.2, 0.2, 0);
                // Flame burst grows with each slash.
                w.spawnParticle(Particle.FLAME, sweepAt, 6 + i, 0.25, 0.3, 0.25, 0.02);
                Sound slashSound = heavy
                        ? Sound.ENTITY_PLAYER_ATTACK_SWEEP
                        : Sound.ENTITY_PLAYER_ATTACK_CRIT;
                // Pitch climbs from 0.9 on the first slash to 0.9 + 9 × 0.045 = 1.305 on the last.
                float pitch = 0.9f + (i * 0.045f);
                w.playSound(target.getLocation(), slashSound, heavy ? 0.9f : 0.65f, pitch);
                w.playSound(target.getLocation(), Sound.ITEM_FIRECHARGE_USE, 0.2f,
                        1.3f + (i * 0.02f));

                if (isLast) {
                    // Final burst — white flash + explosion thump + sweep.
                    w.spawnParticle(Particle.FLASH, sweepAt,
                            1, 0, 0, 0, 0, Color.WHITE);
                    w.playSound(target.getLocation(), Sound.ENTITY_GENERIC_EXPLODE, 0.5f, 1.3f);
                    w.playSound(target.getLocation(), Sound.ENTITY_PLAYER_ATTACK_SWEEP, 1.0f, 1.1f);
                }

                // Apply the slash damage.
                dealSkillDamage(attacker, target, dmg);

                // Incremented after the damage so the index above runs 0 to 9; the following run
                // cancels.
                slashesLanded++;
            }
        }.runTaskTimer(plugin, 0L, 6L);
    }

    // ---------------------------------------------------------------------
    // YAMATO BOW — Stillness Charge
    // ---------------------------------------------------------------------

    /**
     * Builds (or clears) the player's stillness charge. Charge increments by
     * 1 every call while they remain stationary, up to 100; on the first
     * movement it resets to 0. While charging or charged, the player is
     * knockback-immune.
     *
     * The "stationary" check uses position only — looking around doesn't
     * break the charge (we compare positions with a small tolerance).
     */
    private void tickStillnessCharge(Player player, String heldMainHandGearId) {
        final UUID pid = player.getUniqueId();
        final String GEAR_ID = "ztbow_yamato";
        // Any other gear id, or null, clears all stillness state for the player.
        boolean holding = heldMainHandGearId != null && GEAR_ID.equals(heldMainHandGearId);
        if (!holding) {
            // Wiped on un-equip so the next pick-up always starts fresh,
            // and knockback immunity is dropped.
            stillnessTicks.remove(pid);
            stillnessLastLoc.remove(pid);
            stillnessAnnounced.remove(pid);
            setYamatoKbImmune(player, false);
            return;
        }
        Location last = stillnessLastLoc.get(pid);
        Location now = player.getLocation();
        // The location is stored before the movement test, so each call compares against the
        // previous call, not against where the stillness began.
        stillnessLastLoc.put(pid, now);
        // A squared threshold of 0.02 is about 0.14 blocks; only position enters distanceSquared,
        // so turning the head does not count.
        boolean moved = last != null && last.distanceSquared(now) > 0.02;
        // The first call after equipping has no previous location, so it only records a baseline
        // and charges nothing.
        if (moved || last == null) {
            int prevTicks = stillnessTicks.getOrDefault(pid, 0);
            stillnessTicks.put(pid, 0);
            stillnessAnnounced.remove(pid);
            // Movement breaks the charge and drops the knockback shield.
            if (prevTicks > 0) setYamatoKbImmune(player, false);
            return;
        }

        // Ramp the charge. Knockback immunity applies from the very first
        // tick of stillness.
        int ticks = Math.min(100,
                stillnessTicks.getOrDefault(pid, 0) + 1);
        // Capped at 100, so the value stays at 100 while the player stays still.
        stillnessTicks.put(pid, ticks);
        // Called on every still tick, including after the cap is reached.
        setYamatoKbImmune(player, true);
        World world = player.getWorld();

        // At full charge the buildup motes and charge sounds below are skipped.
        if (ticks >= 100) {
            // Fire the full-charge particles and sound only once per
            // stillness block; the set is cleared on movement.
            if (stillnessAnnounced.add(pid)) {
                world.spawnParticle(Particle.DUST, player.getLocation().add(0, 1, 0),
                        20, 0.3, 0.5, 0.3, 0, new Particle.DustOptions(Color.fromRGB(200, 200, 210), 1.2f));
                world.playSound(player.getLocation(), Sound.BLOCK_GRINDSTONE_USE, 0.6f, 0.8f);
            } else if (chargeLoopTick % 30L == 0L) {
                // Gentle idle pulse so the player remembers the weapon is
                // ready.
                spawnIdleReadyParticle(player, GEAR_ID);
            }
            return;
        }
        // Charge buildup: dust motes around the player's feet grow in
        // count and size as the charge climbs.
        double progress = (double) ticks / 100.0;
        int count = 1 + (int) Math.round(progress * 4);
        world.spawnParticle(Particle.DUST, player.getLocation().add(0, 0.1, 0), count,
                0.25, 0.05, 0.25, 0, new Particle.DustOptions(Color.fromRGB(200, 200, 210), 0.6f + (float) progress * 0.6f));
        // The sound plays at charge 20, 40, 60 and 80; 100 takes the full-charge branch instead.
        if (ticks % 20 == 0) {
            world.playSound(player.getLocation(), Sound.BLOCK_GRINDSTONE_USE, 0.2f, 0.6f + (float) progress * 0.6f);
        }
    }

}
