/*
 * Runs a charge-and-release system for held gear skills and the area effects of arrows fired from
 * ranged gear. Each tickCharge call checks one player and one gear. Moving while holding that gear
 * builds progress in per-player, per-gear maps. On completion the gear id goes into chargedGear,
 * which consumeCharge reads and clears when a skill fires. Separately, dispatchRangedGearImpact
 * reads the gear id and draw force from arrow metadata, gates the shot by cooldown or minimum
 * draw, and calls a nova method that hits every living entity in a sphere around the impact.
 */
package github.eremiyuh.riftforged.playerrpg;

import github.eremiyuh.riftforged.Riftforged;
import github.eremiyuh.riftforged.deviant.DeviantEntityListener;
import github.eremiyuh.riftforged.utils.GearFxUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

/**
 * Shares its charge maps between tickCharge, which fills them, and consumeCharge, which empties
 * chargedGear. Every map is keyed first by player UUID, and all but chargedGear then by gear id.
 * So a player can build progress on several gears at once, but chargedGear stores a single id per
 * player and can hold only one ready gear at a time.
 */
public class GearSkillListener implements Listener {

    // ── Cooldown & charge infrastructure ─────────────────────────────────────

    private final Riftforged plugin;

    // ID of gear currently fully charged; absent when idle or still charging.
    private final Map<UUID, String>              chargedGear    = new HashMap<>();
    // Charge progress in ticks, per gear.
    private final Map<UUID, Map<String, Integer>> chargeTicks   = new HashMap<>();
    // Last location seen during charge — for movement detection.
    private final Map<UUID, Map<String, Location>> chargeLastLoc = new HashMap<>();
    // How many consecutive checks this player has stood still while charging this gear.
    private final Map<UUID, Map<String, Integer>> chargeStillTicks = new HashMap<>();

    // Tick counter of the charge loop.
    private long chargeLoopTick = 0L;

    // ── Charge loop ──────────────────────────────────────────────────────────

    /**
     * Advances the charge of one gear type for a player.
     *
     * <p>While the player holds the gear and keeps moving (not sneaking):</p>
     * <ol>
     *   <li>Accumulates ticks toward {@code requiredTicks}.</li>
     *   <li>Spawns a precharge particle ring as a visual cue.</li>
     *   <li>On reaching full charge: plays the completion sound/burst and
     *       moves the gear to {@link #chargedGear} (ready for skill activation).</li>
     * </ol>
     */
    private void tickCharge(Player player, String heldMainHandGearId, String gearId, long requiredTicks) {
        UUID pid = player.getUniqueId();
        // A null or different held gear id counts as not holding this gear, so switching items
        // discards this gear's progress.
        boolean holdingRightItem = gearId.equals(heldMainHandGearId);

        if (!holdingRightItem) {
            clearChargeProgress(pid, gearId);
            return;
        }
        // Stop if gear is on cooldown — nothing to charge toward.
        if (BASE_COOLDOWNS.containsKey(gearId) && isOnCooldown(player, gearId)) {
            clearChargeProgress(pid, gearId);
            return;
        }
        // Already fully charged: emit a subtle ready-state particle every 30 loop ticks so the player
        // can see the skill is ready while carrying it around.
        if (gearId.equals(chargedGear.get(pid))) {
            // The test uses the shared chargeLoopTick rather than a per-player count, so every
            // ready player pulses on the same loop ticks, not 30 ticks after their own charge
            // completed.
            if (chargeLoopTick % 30 == 0) {
                spawnIdleReadyParticle(player, gearId);
            }
            return;
        }

        // Not yet charged — manage pre-charge progress.
        if (player.isSneaking()) {
            clearChargeProgress(pid, gearId);
            return;
        }
        Location last = chargeLastLoc.getOrDefault(pid, Map.of()).get(gearId);
        Location now = player.getLocation();
        // 0.02 is a squared distance, roughly 0.14 blocks between checks. On the first check no
        // location is stored yet, so that check always counts as still.
        boolean moving = last != null && last.distanceSquared(now) > 0.02;
        // The location is stored before branching so the next check compares against this one
        // whether or not progress advances.
        chargeLastLoc.computeIfAbsent(pid, k -> new HashMap<>()).put(gearId, now);

        if (!moving) {
            // Standing still for 6 checks in a row resets pre-charge progress.
            int allowedStillTicks = 6;
            // merge returns the updated count, so the first still check yields 1.
            int stillTicks = chargeStillTicks.computeIfAbsent(pid, k -> new HashMap<>()).merge(gearId, 1, Integer::sum);
            // With a limit of 6, five still checks in a row keep the progress and the sixth
            // deletes both progress and the still counter. The next move then restarts at tick 1
            // with the start pulse, and further standing counts from 1 again.
            if (stillTicks >= allowedStillTicks) {
                Map<String, Integer> ticks = chargeTicks.get(pid);
                if (ticks != null) ticks.remove(gearId);
                Map<String, Integer> stillMap = chargeStillTicks.get(pid);
                if (stillMap != null) stillMap.remove(gearId);
            }
            return;  // short pause — existing pre-charge progress is kept
        }

        // Moved this tick — clear still-tick counter and advance pre-charge.
        Map<String, Integer> stillMap = chargeStillTicks.get(pid);
        if (stillMap != null) stillMap.remove(gearId);

        boolean weaver = gearId.equals("creation_weaver");
        // Progress grows only on moving checks, so requiredTicks counts moving checks rather than
        // elapsed time.
        int ticks = chargeTicks.computeIfAbsent(pid, k -> new HashMap<>()).merge(gearId, 1, Integer::sum);

        // This branch is tested before the completion branch, so a requiredTicks of 1 or less
        // cannot complete here. Such a charge completes on the second moving check instead.
        if (ticks == 1) {
            // First tick: small start pulse.
            if (weaver) {
                player.getWorld().spawnParticle(Particle.SPORE_BLOSSOM_AIR, player.getLocation().add(0, 0.3, 0), 4, 0.2, 0.2, 0.2, 0.01);
                player.getWorld().spawnParticle(Particle.HAPPY_VILLAGER,   player.getLocation().add(0, 0.8, 0), 3, 0.25, 0.2, 0.25, 0.0);
            } else {
                player.getWorld().spawnParticle(Particle.END_ROD, player.getLocation().add(0, 1.0, 0), 3, 0.2, 0.3, 0.2, 0.01);
                player.getWorld().spawnParticle(Particle.CRIT,    player.getLocation().add(0, 0.2, 0), 4, 0.3, 0.1, 0.3, 0.01);
            }
        } else if (ticks >= requiredTicks) {
            // Fully charged — move out of chargeTicks so a fresh charge is needed after skill fires.
            clearChargeProgress(pid, gearId);
            // Replaces any other gear id this player had ready, since only one id is kept per
            // player.
            chargedGear.put(pid, gearId);
            if (weaver) {
                // Green/nature completion burst.
                player.getWorld().playSound(player.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 0.6f, 0.6f);
                player.getWorld().playSound(player.getLocation(), Sound.BLOCK_AZALEA_LEAVES_PLACE, 0.6f, 1.0f);
                player.getWorld().playSound(player.getLocation(), Sound.BLOCK_BEACON_ACTIVATE, 0.4f, 1.5f);
                player.getWorld().spawnParticle(Particle.HAPPY_VILLAGER,    player.getLocation().add(0, 1.0, 0), 25, 0.4, 0.6, 0.4, 0.02);
                player.getWorld().spawnParticle(Particle.HEART,             player.getLocation().add(0, 1.0, 0), 12, 0.3, 0.5, 0.3, 0.0);
                player.getWorld().spawnParticle(Particle.SPORE_BLOSSOM_AIR, player.getLocation().add(0, 0.2, 0), 20, 0.3, 0.1, 0.3, 0.02);
            } else {
                player.getWorld().playSound(player.getLocation(), Sound.ENTITY_EVOKER_CAST_SPELL, 1.0f, 1.0f);
                player.getWorld().playSound(player.getLocation(), Sound.BLOCK_BEACON_ACTIVATE, 0.5f, 1.6f);
                player.getWorld().spawnParticle(Particle.END_ROD,           player.getLocation().add(0, 1.0, 0), 30, 0.4, 0.7, 0.4, 0.08);
                player.getWorld().spawnParticle(Particle.TOTEM_OF_UNDYING,  player.getLocation().add(0, 1.0, 0), 15, 0.3, 0.6, 0.3, 0.03);
            }
        } else {
            // Mid-charge particle pulse — rotating ring.
            double ringAngle = (ticks % 40) / 40.0 * Math.PI * 2;
            // The ring turns once every 40 moving checks. At ticks 10 the angle is π/2, which
            // places the particle 0.6 blocks along +Z at height 1.0.
            Location ring = player.getLocation().add(Math.cos(ringAngle) * 0.6, 1.0, Math.sin(ringAngle) * 0.6);
            if (weaver) {
                player.getWorld().spawnParticle(Particle.SPORE_BLOSSOM_AIR, ring, 1, 0, 0, 0, 0);
            } else {
                player.getWorld().spawnParticle(Particle.END_ROD, ring, 1, 0, 0, 0, 0);
            }
            if (ticks % 10 == 0) {
                if (weaver) {
                    player.getWorld().spawnParticle(Particle.HAPPY_VILLAGER, player.getLocation().add(0, 0.9, 0), 3, 0.25, 0.3, 0.25, 0.0);
                    player.getWorld().spawnParticle(Particle.SPORE_BLOSSOM_AIR, player.getLocation().add(0, 0.45, 0), 4, 0.25, 0.45, 0.25, 0.02);
                    // Pitch rises from 0.8 toward 1.2 with progress; for example, 50 of 100
                    // required ticks gives 1.0.
                    player.getWorld().playSound(player.getLocation(), Sound.BLOCK_AZALEA_LEAVES_STEP, 0.3f, 0.8f + ((float) ticks / requiredTicks) * 0.4f);
                } else {
                    player.getWorld().spawnParticle(Particle.END_ROD, player.getLocation().add(0, 1.0, 0), 4, 0.25, 0.45, 0.25, 0.03);
                    player.getWorld().spawnParticle(Particle.CRIT, player.getLocation().add(0, 0.9, 0), 3, 0.25, 0.3, 0.25, 0.02);
                    // Pitch climbs from about 1.0 toward 2.0 with progress; 50 of 100 required
                    // ticks gives 1.5.
                    player.getWorld().playSound(player.getLocation(), Sound.BLOCK_END_PORTAL_SPAWN, 0.15f, 1.0f + (float) ticks / requiredTicks);
                }
            }
        }
    }

    /**
     * Returns whether the given gear item is in the charged state. If so,
     * consumes the charge and returns true — the caller is
     * expected to fire the skill. Returns false if the gear was not charged
     * (caller should NOT fire the skill).
     *
     * <p>Always consuming on read means the gear is immediately "used" once —
     * recharging requires another full charge cycle.
     */
    private boolean consumeCharge(LivingEntity player, String gearId) {
        // Non-player entities are never tracked in chargedGear, so they skip the charge
        // requirement entirely.
        if (!(player instanceof Player)) return true;  // mobs always use skills without charge
        UUID pid = player.getUniqueId();
        // Comparing against the stored id means a charge built for one gear cannot be spent by
        // another.
        if (gearId.equals(chargedGear.get(pid))) {
            chargedGear.remove(pid);
            return true;
        }
        return false;
    }

    // ── Utilities ────────────────────────────────────────────────────────────

    private List<LivingEntity> sphereLivingEntities(Location center, double radius) {
        // Collects entities from the axis-aligned box first, then trims the corners by squared
        // distance, keeping only those whose feet location lies within radius. For example, an
        // entity at offset (r, r, r) is inside the box but r√3 away, so it is dropped. The caster
        // is included, so callers must skip it.
        World world = center.getWorld();
        double r2 = radius * radius;
        List<LivingEntity> out = new ArrayList<>();
        for (Entity e : world.getNearbyEntities(center, radius, radius, radius)) {
            if (!(e instanceof LivingEntity le)) continue;
            if (le.getLocation().distanceSquared(center) <= r2) out.add(le);
        }
        return out;
    }

    /**
     * Plays once at the impact for everyone nearby and once more at the shooter's own position, so
     * a distant player shooter still hears the hit. A player standing at the impact hears it
     * twice, and a mob shooter triggers only the world sound.
     */
    private void playImpactSound(LivingEntity shooter, Location at, Sound sound, float volume, float pitch) {
        at.getWorld().playSound(at, sound, volume, pitch);
        if (shooter instanceof Player p) {
            p.playSound(p.getLocation(), sound, volume, pitch);
        }
    }

    // ── Arrow impact skill dispatch ───────────────────────────────────────────

    /**
     * Handles post-impact area effects for shooter-specific ranged gear.
     * Does nothing when the arrow carries no {@code gear_shot_by} metadata.
     */
    private void dispatchRangedGearImpact(LivingEntity player, Arrow arrow, Location impact) {
        if (!arrow.hasMetadata("gear_shot_by")) return;
        // Only the first metadata value is read; an id that matches no case below does nothing.
        String gearId = arrow.getMetadata("gear_shot_by").get(0).asString();
        boolean isPlayerShooter = player instanceof Player;

        switch (gearId) {

            // ── Riesling Crossbow — cooldown-gated freezing nova ─────────────
            case "riesling_crossbow" -> {
                // Every shooter is gated by cooldown here and draw force is ignored. The cooldown
                // is set before the nova, so only one impact per cooldown window triggers it.
                if (isOnCooldown(player, gearId)) return;
                setCooldown(player, gearId, BASE_COOLDOWNS.get(gearId));
                applyRangedNova(player, gearId, impact);
            }

            // ── ZT Bow Daedric — orbital blast scaled by draw force ───────────
            case "ztbow_daedric" -> {
                // Player arrows are neither cooldown- nor draw-gated for this gear. The draw
                // fraction only scales the blast, and an arrow without draw metadata passes 0.
                if (isPlayerShooter) {
                    // Player arrow: orbital blast scaling with draw force.
                    applyDaedricNova(player, impact, rangedHeldFraction(arrow));
                } else {
                    // Mob arrow: fires at full force — treat as hold-to-full blast.
                    if (isOnCooldown(player, gearId)) return;
                    setCooldown(player, gearId, BASE_COOLDOWNS.get(gearId));
                    applyDaedricNova(player, impact, 1.0f);
                }
            }

            // ── Assassination Bow — nova above the minimum draw ──────────────
            case "assassination_bow" -> {
                if (isPlayerShooter) {
                    float held = rangedHeldFraction(arrow);
                    // Player shooters are gated by draw strength instead of cooldown, so every
                    // shot drawn past the minimum triggers the nova.
                    if (held < minProcFraction(gearId)) return;
                    applyAssassinationNova(player, impact);
                } else {
                    if (isOnCooldown(player, gearId)) return;
                    setCooldown(player, gearId, BASE_COOLDOWNS.get(gearId));
                    applyAssassinationNova(player, impact);
                }
            }

            // ── Composite Bow / Thundering Pulse — nova above the minimum draw;
            //    mob shooters are cooldown-gated instead ──────────────────────
            case "composite_bow", "thundering_pulse" -> {
                if (isPlayerShooter) {
                    float held = rangedHeldFraction(arrow);
                    if (held < minProcFraction(gearId)) return;
                    applyRangedNova(player, gearId, impact);
                } else {
                    if (isOnCooldown(player, gearId)) return;
                    setCooldown(player, gearId, BASE_COOLDOWNS.get(gearId));
                    applyRangedNova(player, gearId, impact);
                }
            }

            // ── Netherite Crossbow — cooldown-gated fire burst regardless of draw
            case "netherite_crossbow" -> {
                // As with the Riesling case, every shooter is cooldown-gated and draw force plays
                // no part.
                if (isOnCooldown(player, gearId)) return;
                setCooldown(player, gearId, BASE_COOLDOWNS.get(gearId));
                applyRangedNova(player, gearId, impact);
            }
        }
    }

    /** Returns the held-draw fraction from the arrow's metadata, or 0 if absent. */
    private float rangedHeldFraction(Arrow arrow) {
        // Missing metadata yields 0, which fails any positive minimum-draw check in the
        // dispatcher.
        return arrow.hasMetadata("gear_draw_force") ? arrow.getMetadata("gear_draw_force").get(0).asFloat() : 0f;
    }

    // ── Ranged AOE effect ────────────────────────────────────────────────────

    /**
     * Built-in AOE burst for shooter-specific ranged gear.
     * Each gear type has its own damage formula, radius, status effects, and FX.
     */
    private void applyRangedNova(LivingEntity player, String gearId, Location impact) {
        World world = impact.getWorld();

        switch (gearId) {

            // ── Riesling Crossbow — radius 7 freezing nova ───────────────────
            // Snowflake sphere outline; Slowness + Mining Fatigue on every target.
            case "riesling_crossbow" -> {
                // The same radius drives both the sphere outline and the target query, so the
                // visible outline matches the hit area.
                double radius = 7.0;
                // Impact burst: snowflakes + snow dust
                world.spawnParticle(Particle.SNOWFLAKE, impact.clone().add(0, 1, 0), 25, 0.4, 0.5, 0.4, 0.02);
                world.spawnParticle(Particle.CLOUD,     impact,                        10, 0.3, 0.1, 0.3, 0.01);
                playImpactSound(player, impact, Sound.BLOCK_GLASS_BREAK,   1.3f, 1.2f);
                playImpactSound(player, impact, Sound.BLOCK_POWDER_SNOW_STEP, 0.6f, 0.8f);
                playImpactSound(player, impact, Sound.BLOCK_AMETHYST_BLOCK_BREAK, 0.8f, 1.3f);
                // Lingering ground effect
                GearFxUtils.lingerAtLocation(plugin, impact.clone(), Particle.SNOWFLAKE, 12, 2.0, 0.3, 2.0, null, 6L, 40L);
                // Frost sphere outline
                GearFxUtils.sphereOutline(plugin, impact.clone(), radius, Particle.SNOWFLAKE, null,
                        GearFxUtils.sphereOutlinePointCount(radius), 24L);

                // Seconds are converted to ticks at 20 per second and rounded; a vBase result of
                // 2.0 gives 40 ticks.
                int durationTicks = (int) Math.round(vBase(player, gearId, 2.0) * 20.0); // 2 s base
                int slowAmp = vAmplifier(player, gearId, 1);
                int fatigueAmp = vAmplifier(player, gearId, 0);
                // Damage and both amplifiers pass through vBase or vAmplifier with this shooter
                // and gear, so the same nova can differ between shooters.
                double dmg = vBase(player, gearId, 15.0) * 2.0;

                for (LivingEntity le : sphereLivingEntities(impact, radius)) {
                    // Targets are filtered in order: the shooter, deviant entities, then protected
                    // neutrals. Only the remaining entities take damage and effects.
                    if (le.equals(player)) continue;
                    if (DeviantEntityListener.isDeviantEntityStatic(le)) continue;
                    if (isProtectedNeutral(player, le)) continue;
                    world.spawnParticle(Particle.SNOWFLAKE, le.getLocation().add(0, 1, 0), 12, 0.3, 0.4, 0.3, 0.05);
                    world.playSound(le.getLocation(), Sound.BLOCK_GLASS_BREAK, 0.8f, 1.6f);
                    dealSkillDamage(player, le, dmg);
                    le.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS,       durationTicks, slowAmp));
                    le.addPotionEffect(new PotionEffect(PotionEffectType.MINING_FATIGUE, durationTicks, fatigueAmp));
                    // Lingering particles stop after at most 100 ticks even if the slowness lasts
                    // longer.
                    GearFxUtils.lingerOnEntity(plugin, le, Particle.SNOWFLAKE, 3, 0.25, 0.3, 0.25, 8L, Math.min(durationTicks, 100));
                }
            }

            // ── Thundering Pulse — radius 8 ──────────────────────────────────
            // White FLASH + heavy CLOUD burst; each target is hit twice around a
            // lightning effect, rooted for 3 s and blinded.
            case "thundering_pulse" -> {
                double radius = 8.0;
                // Flash + charge effect
                world.spawnParticle(Particle.FLASH,  impact, 1,  0, 0, 0, 0, Color.WHITE);
                world.spawnParticle(Particle.CLOUD,  impact, 40, 2.5, 0.5, 2.5, 0.05);
                playImpactSound(player, impact, Sound.ENTITY_LIGHTNING_BOLT_THUNDER, 1.1f, 1.0f);
                playImpactSound(player, impact, Sound.ENTITY_LIGHTNING_BOLT_IMPACT,  0.9f, 1.0f);
                // Lingering CLOUD field
                GearFxUtils.lingerAtLocation(plugin, impact.clone(), Particle.CLOUD, 15, 2.0, 0.3, 2.0, null, 6L, 40L);
                GearFxUtils.sphereOutline(plugin, impact.clone(), radius, Particle.CLOUD, null,
                        GearFxUtils.sphereOutlinePointCount(radius), 24L);

                // This is damage per hit, and each target is hit twice; a vBase result of 15 gives
                // 45 per hit and 90 across both.
                double dmg = vBase(player, gearId, 15.0) * 3.0;
                for (LivingEntity le : sphereLivingEntities(impact, radius)) {
                    if (le.equals(player)) continue;
                    if (DeviantEntityListener.isDeviantEntityStatic(le)) continue;
                    if (isProtectedNeutral(player, le)) continue;
                    // Visual-only lightning between the two hits
                    dealSkillDamage(player, le, dmg);
                    world.strikeLightningEffect(le.getLocation());
                    dealSkillDamage(player, le, dmg);
                    // The root uses the same 60 ticks as the blindness below, so both effects end
                    // together.
                    rootFor(le, 60);  // 3 s root
                    le.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, 60, 0));
                    GearFxUtils.lingerOnEntity(plugin, le, Particle.CLOUD, 3, 0.2, 0.3, 0.2, 8L, 70L);
                }
            }

            // ── Composite Bow — radius 5 ─────────────────────────────────────
            // Heavy CRIT burst + lingering CRIT field; damage plus bleed on every target.
            case "composite_bow" -> {
                double radius = 5.0;
                double dmg = vBase(player, gearId, 6.0) * 2.0;
                // Half the tiered value is passed to the bleed; for example, a vTiered result of
                // 4.5 gives 2.25.
                double bleedTickDmg = vTiered(player, gearId, 3.0, 4.5, 7.5) / 2.0;
                // Thud + subtle riptide burst
                playImpactSound(player, impact, Sound.ENTITY_ARROW_HIT, 1.3f, 1.0f);
                playImpactSound(player, impact, Sound.ITEM_TRIDENT_RIPTIDE_1, 0.9f, 1.5f);
                playImpactSound(player, impact, Sound.ENTITY_PLAYER_ATTACK_CRIT, 0.9f, 1.2f);
                // Heavy CRIT burst
                world.spawnParticle(Particle.CRIT, impact, 25, 0.5, 0.4, 0.5, 0.2);
                // Lingering CRIT field
                GearFxUtils.lingerAtLocation(plugin, impact.clone(), Particle.CRIT, 12, 1.5, 0.3, 1.5, null, 5L, 30L);
                GearFxUtils.sphereOutline(plugin, impact.clone(), radius, Particle.CRIT, null,
                        GearFxUtils.sphereOutlinePointCount(radius), 24L);
                for (LivingEntity le : sphereLivingEntities(impact, radius)) {
                    if (le.equals(player)) continue;
                    if (DeviantEntityListener.isDeviantEntityStatic(le)) continue;
                    if (isProtectedNeutral(player, le)) continue;
                    world.spawnParticle(Particle.CRIT, le.getLocation(), 10, 0.3, 0.4, 0.3, 0.1);
                    world.playSound(le.getLocation(), Sound.ENTITY_ARROW_HIT, 1.0f, 1.0f);
                    dealSkillDamage(player, le, dmg);
                    applyCompositeBleed(player, le, bleedTickDmg);
                    GearFxUtils.lingerOnEntity(plugin, le, Particle.CRIT, 4, 0.25, 0.3, 0.25, 8L, 70L);
                }
            }

            // ── Netherite Crossbow — radius 6 fire burst ─────────────────────
            // FLAME + LAVA + EXPLOSION sprites.
            // Knockback applied to all nearby except the player; damage and fire
            // only to valid targets.
            case "netherite_crossbow" -> {
                double radius = 6.0;
                double dmg = vBase(player, gearId, 9.0) * 2.0;
                world.spawnParticle(Particle.FLAME,     impact, 30, 1.0, 0.3, 1.0, 0.05);
                world.spawnParticle(Particle.LAVA,      impact, 8,  0.8, 0.3, 0.8, 0.0);
                world.spawnParticle(Particle.EXPLOSION, impact, 3,  0.4, 0.2, 0.4, 0.0);
                playImpactSound(player, impact, Sound.ENTITY_GENERIC_EXPLODE, 1.3f, 1.1f);
                playImpactSound(player, impact, Sound.BLOCK_FIRE_AMBIENT,          0.6f, 1.0f);
                playImpactSound(player, impact, Sound.ENTITY_BLAZE_SHOOT,          0.6f, 0.7f);
                // Lingering FLAME field
                GearFxUtils.lingerAtLocation(plugin, impact.clone(), Particle.FLAME, 10, 1.5, 0.2, 1.5, null, 5L, 30L);
                GearFxUtils.sphereOutline(plugin, impact.clone(), radius, Particle.FLAME, null,
                        GearFxUtils.sphereOutlinePointCount(radius), 24L);
                for (LivingEntity le : sphereLivingEntities(impact, radius)) {
                    if (le.equals(player)) continue;
                    // Knockback: push along direction away from impact
                    Vector push = le.getLocation().toVector().subtract(impact.toVector());
                    // Normalizing a zero-length vector gives NaN components, so an entity exactly
                    // at the impact gets a small fixed push along +Z instead.
                    if (push.lengthSquared() < 0.0001) push = new Vector(0, 0, 0.1);
                    // The direction is scaled to length 0.6 and then its Y is overwritten with
                    // 0.35. Any vertical part of the direction is therefore discarded, and the
                    // horizontal push shrinks when the target sits well above or below the impact.
                    BossSkillTargetUtils.applyAbsoluteKnockback(le, push.normalize().multiply(0.6).setY(0.35), true);
                    // Knockback runs before these checks, so deviant entities and protected
                    // neutrals are still pushed but take no damage or fire.
                    if (DeviantEntityListener.isDeviantEntityStatic(le)) continue;
                    if (isProtectedNeutral(player, le)) continue;
                    dealSkillDamage(player, le, dmg);
                    // max keeps a longer existing burn rather than shortening it.
                    le.setFireTicks(Math.max(le.getFireTicks(), 200));  // at least 10 s of fire
                    GearFxUtils.lingerOnEntity(plugin, le, Particle.FLAME, 3, 0.2, 0.3, 0.2, 8L, 70L);
                }
            }

        }
    }

}
