/*
 * Applies equipment-driven passives to one living entity per call, identified by the item ids the
 * helpers report for its helmet, chest, legs, boots and main hand. A scan first drops stale weapon
 * state and refreshes shared attribute state. For non-player wielders it also auto-casts weapon
 * skills. It then runs each armour slot's passive and the four-piece set bonuses, in that order.
 * All state lives in maps and sets keyed by the wielder's UUID: the method writes some of them and
 * only reads others (lastCombatDamageAt, combatStartedAt), which it never sets itself.
 */
package github.eremiyuh.riftforged.playerrpg;
import github.eremiyuh.riftforged.deviant.DeviantEntityListener;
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
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.attribute.Attribute;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class GearSkillListener implements Listener {

    /**
     * UUIDs whose next Reaper's Bow shot has already been paid for in health. This method only
     * adds to it, and while an id stays present the companion branch will not spend health again.
     */
    private final Set<UUID> reaperEmpowered = new HashSet<>();

    /**
     * Per-wielder stack count; this method only ever removes an entry, never adds or changes one.
     */
    private final Map<UUID, Integer> soulStacks = new HashMap<>();

    /**
     * UUIDs with an armed Murasama frenzy burst. As with reaperEmpowered, membership blocks
     * re-arming, and removal happens elsewhere.
     */
    private final Set<UUID> frenzyBurstArmed = new HashSet<>();

    /**
     * Epoch-millisecond deadline written by shadow_veil: the current time plus the Resistance
     * duration converted from ticks back to milliseconds.
     */
    private final Map<UUID, Long> stealthGraceUntil = new HashMap<>();
    /**
     * Epoch milliseconds of the wielder's last combat damage. A missing entry reads as 0, so the
     * elapsed time becomes the whole clock value and the "hit within 10 s" checks fail.
     */
    private final Map<UUID, Long> lastCombatDamageAt = new HashMap<>();
    /**
     * Epoch milliseconds when the current fight began, read only by verdant_core. A missing entry
     * reads as 0, which makes the elapsed time huge and passes that passive's 5 s minimum.
     */
    private final Map<UUID, Long> combatStartedAt = new HashMap<>();

    /**
     * Wielder UUID to marked entity UUID; one mark per wielder, overwritten by each successful
     * Tinker Set pulse.
     */
    private final Map<UUID, UUID> ellegaardMark = new HashMap<>();

    /**
     * Expiry for the ellegaardMark entry, set 10 s ahead, the same length as the pulse interval
     * that creates it.
     */
    private final Map<UUID, Long> ellegaardMarkExpiry = new HashMap<>();

    /**
     * Despite the parameter name, any LivingEntity can be passed; Player instances skip the
     * auto-cast block and the non-player-only passives, while everything else runs for both. Each
     * timed effect is gated by pulseReady with its own key and interval. Always-on effects such as
     * blood_focus or tidal_sight reapply on every scan.
     */
    private void scanArmorPassives(LivingEntity player) {
        UUID scanPid = player.getUniqueId();

        // Unequipping the frostmorne blade discards its stacks. Because the constant is the
        // receiver of equals, a null main hand also counts as "not frostmorne" and removes them.
        if (soulStacks.containsKey(scanPid) && !"frostmorne".equals(mainHand(player))) {
            soulStacks.remove(scanPid);
        }

        org.bukkit.World world = player.getWorld();
        String h = helm(player), c = chest(player), l = legs(player);
        String b = boots(player);
        double maxHealth = player.getAttribute(Attribute.MAX_HEALTH).getValue();

        // Both refreshes run before any passive, so the effects below see their result within the
        // same scan.
        resetAbsorptionCapIfDrained(player);
        refreshKnockbackResistancePassive(player);

        // Captured once, before any healing below, so a heal later in this scan does not turn off
        // other low-health passives until the next scan. Example: 40 max health means below 20.
        boolean lowHealth = player.getHealth() < maxHealth * 0.5;

        // ── Non-player wielders (companions) auto-cast their weapon skills. ──
        if (!(player instanceof Player)) {
            // Every weapon check puts the literal first, so a null main hand just fails each test.
            String mh = mainHand(player);
            if ("dark_blade".equals(mh) && !isOnCooldown(player, mh) && !isBuffActive(player, mh)) activateBuffSword(player, mh);
            // Devil Trigger auto-casts when off cooldown and not already active.
            if ("ztbow_dante".equals(mh) && !isOnCooldown(player, mh) && !isBuffActive(player, mh)) activateDevilTrigger(player, mh);
            // Reaper's Bow: above half health, spend 10% of max health to empower the next shot.
            if ("ztbow_death_bringer".equals(mh) && !isOnCooldown(player, mh) && !reaperEmpowered.contains(player.getUniqueId())
                    && player.getHealth() > maxHealth * 0.5) {
                // Example: max 40 gives a 4 health cost. The guard above requires more than 20
                // health, so the wielder keeps more than 16. The 0.5 floor in the next lines also
                // means the cost never sets health to zero.
                double spend = maxHealth * 0.1;
                // The cooldown is set before the cost, so the next scan's isOnCooldown check stops
                // an immediate second spend even after the empowered flag is cleared.
                setCooldown(player, mh, BASE_COOLDOWNS.get(mh));
                player.setHealth(Math.max(0.5, player.getHealth() - spend));
                reaperEmpowered.add(player.getUniqueId());
                world.spawnParticle(Particle.SOUL, player.getLocation().add(0, 1, 0), 20, 0.3, 0.5, 0.3, 0.02);
                world.playSound(player.getLocation(), Sound.ENTITY_WITHER_AMBIENT, 0.4f, 0.6f);
            }
            // Murasama: arms the frenzy burst when off cooldown.
            if ("murasama".equals(mh) && !isOnCooldown(player, mh)
                    && !frenzyBurstArmed.contains(player.getUniqueId())) {
                // Arming is gated both by the cooldown and by the set, so a burst that stays armed
                // is never re-armed or re-cooled.
                setCooldown(player, mh, BASE_COOLDOWNS.get(mh));
                frenzyBurstArmed.add(player.getUniqueId());
                world.spawnParticle(Particle.DUST, player.getLocation().add(0, 1, 0), 20, 0.3, 0.5, 0.3,
                        0.0, new Particle.DustOptions(Color.fromRGB(139, 0, 0), 1.3f));
                world.playSound(player.getLocation(), Sound.ENTITY_RAVAGER_ROAR, 0.5f, 1.4f);
            }
            // Bloodthirst: activates its stance when off cooldown and not already active.
            if ("ztbow_bloodthirst".equals(mh) && !isOnCooldown(player, mh) && !isBuffActive(player, mh)) {
                activateBloodthirstStance(player, mh);
            }
        }

        // Helmet — Mind Ward: chance to negate Levitation while worn
        if ("mind_ward".equals(h) && player.hasPotionEffect(PotionEffectType.LEVITATION) && Math.random() < vNegationChance(player, "mind_ward")) {
            player.removePotionEffect(PotionEffectType.LEVITATION);
            world.spawnParticle(Particle.PORTAL, player.getLocation().add(0, 1, 0), 15, 0.3, 0.5, 0.3, 0.03);
            world.playSound(player.getLocation(), Sound.ENTITY_ENDERMAN_AMBIENT, 0.3f, 1.4f);
        }

        // ── Helmet passives ──
        switch (h != null ? h : "") {
            case "tinkers_sight" -> {
                // Reveal pulse at most every 20 s by its interval argument, with a radius from
                // vBase defaulting to 8 blocks on each axis.
                if (pulseReady(player, "tinkers_sight", 20_000L)) {
                    double radius = vBase(player, "tinkers_sight", 8.0);
                    for (org.bukkit.entity.Entity e : player.getNearbyEntities(radius, radius, radius)) {
                        // Deviant entities are skipped entirely. Invisibility is stripped from any
                        // other living entity, players included, but only Monsters are made to
                        // glow.
                        if (e instanceof LivingEntity le && !DeviantEntityListener.isDeviantEntityStatic(le)) {
                            if (le.hasPotionEffect(PotionEffectType.INVISIBILITY))
                                le.removePotionEffect(PotionEffectType.INVISIBILITY);
                            if (le instanceof Monster m) {
                                m.setGlowing(true);
                                // Unglow is scheduled with 60L here against 20L for fox_sense, so
                                // the reveal keeps monsters lit three times longer.
                                scheduleUnglow(m, 60L);
                            }
                        }
                    }
                    world.spawnParticle(Particle.END_ROD, player.getLocation(), 25, 2.5, 1.0, 2.5, 0.02);
                    world.playSound(player.getLocation(), Sound.BLOCK_AMETHYST_BLOCK_RESONATE, 0.6f, 1.0f);
                }
            }
            case "fox_sense" -> {
                if (pulseReady(player, "fox_sense", 15_000L)) {
                    double radius = vBase(player, "fox_sense", 10.0);
                    for (org.bukkit.entity.Entity e : player.getNearbyEntities(radius, radius, radius)) {
                        // Unlike tinkers_sight, fox_sense only marks monsters and leaves
                        // invisibility alone.
                        if (e instanceof Monster m && !DeviantEntityListener.isDeviantEntityStatic(m)) {
                            m.setGlowing(true);
                            scheduleUnglow(m, 20L);
                        }
                    }
                    world.spawnParticle(Particle.GLOW, player.getLocation(), 20, 3.0, 1.0, 3.0, 0.02);
                    world.playSound(player.getLocation(), Sound.ENTITY_FOX_AMBIENT, 0.6f, 1.2f);
                }
            }
            case "blood_focus" -> {
                // Not pulse-gated: Strength is refreshed every scan for as long as health stays
                // under half.
                if (lowHealth) refresh(player, PotionEffectType.STRENGTH, vAmplifier(player, "blood_focus", 0));
            }
            case "shadow_veil" -> {
                // Non-player wielders only.
                if (player instanceof Player) break;
                if (pulseReady(player, "shadow_veil", 8_000L)) {
                    // Seconds to ticks at 20 per second; the default 3.0 gives 60 ticks, which the
                    // grace deadline below turns back into 3000 ms (50 ms per tick).
                    int durationTicks = (int) Math.round(vBase(player, "shadow_veil", 3.0) * 20);
                    player.addPotionEffect(new PotionEffect(PotionEffectType.RESISTANCE, durationTicks, 1));
                    stealthGraceUntil.put(player.getUniqueId(),
                            System.currentTimeMillis() + (long) durationTicks * 50L);
                    world.spawnParticle(Particle.SQUID_INK, player.getLocation(), 15, 0.3, 0.5, 0.3, 0.02);
                    world.playSound(player.getLocation(), Sound.ENTITY_ENDERMAN_AMBIENT, 0.4f, 0.7f);
                }
            }
        }

        // ── Chestplate passives ──
        switch (c != null ? c : "") {
            case "dragonhide_ward" -> {
                if (pulseReady(player, "dragonhide_ward", 20_000L)) {
                    // Absorption amount comes from vBase (default 4.0), with 200 passed as the
                    // third argument.
                    giveAbsorption(player, vBase(player, "dragonhide_ward", 4.0), 200);
                    world.spawnParticle(Particle.FLAME, player.getLocation().add(0, 1, 0), 15, 0.4, 0.6, 0.4, 0.02);
                    world.playSound(player.getLocation(), Sound.BLOCK_ANVIL_LAND, 0.4f, 1.6f);
                }
            }
            case "petravein_regen" -> {
                // Because && short-circuits, pulseReady is only consulted while health is below
                // half.
                if (lowHealth && pulseReady(player, "petravein_regen", 15_000L)) {
                    player.addPotionEffect(new PotionEffect(PotionEffectType.REGENERATION, 60,
                            vAmplifier(player, "petravein_regen", 0)));
                    world.spawnParticle(Particle.DUST, player.getLocation(), 15, 0.3, 0.5, 0.3, 0.0,
                            new Particle.DustOptions(Color.fromRGB(220, 140, 60), 1.2f));
                    world.playSound(player.getLocation(), Sound.BLOCK_STONE_PLACE, 0.5f, 1.0f);
                }
            }
            case "sanctified_core" -> {
                // Heals only while hit within the last 10 seconds.
                long sinceLastHit = System.currentTimeMillis() - lastCombatDamageAt.getOrDefault(player.getUniqueId(), 0L);
                if (sinceLastHit <= 10_000L && pulseReady(player, "sanctified_core", 10_000L)) {
                    double heal = vBase(player, "sanctified_core", 2.0);
                    // Healing is capped at maxHealth so it never sets health above the attribute
                    // value.
                    player.setHealth(Math.min(maxHealth, player.getHealth() + heal));
                    world.spawnParticle(Particle.HEART, player.getLocation().add(0, 1.5, 0), 3, 0.2, 0.2, 0.2, 0.0);
                    world.playSound(player.getLocation(), Sound.BLOCK_BEACON_AMBIENT, 0.4f, 1.2f);
                }
            }
            case "verdant_core" -> {
                long sinceCombatStart = System.currentTimeMillis() - combatStartedAt.getOrDefault(player.getUniqueId(), 0L);
                boolean recentlyHit = System.currentTimeMillis() - lastCombatDamageAt.getOrDefault(player.getUniqueId(), 0L) <= 10_000L;
                // Needs a hit within 10 s and a fight lasting at least 5 s. Example: combat began
                // 6 s ago and the last hit was 2 s ago, so Regeneration fires if the 8 s pulse is
                // ready.
                if (recentlyHit && sinceCombatStart >= 5_000L && pulseReady(player, "verdant_core", 8_000L)) {
                    player.addPotionEffect(new PotionEffect(PotionEffectType.REGENERATION, 60,
                            vAmplifier(player, "verdant_core", 0)));
                    world.spawnParticle(Particle.HAPPY_VILLAGER, player.getLocation(), 10, 0.3, 0.5, 0.3, 0.0);
                    world.playSound(player.getLocation(), Sound.BLOCK_GRASS_PLACE, 0.4f, 1.0f);
                }
            }
            case "ember_core" -> {
                if (lowHealth && pulseReady(player, "ember_core", 15_000L)) {
                    int amplifier = vAmplifier(player, "ember_core", 0);
                    // Default 8.0 seconds becomes 160 ticks.
                    int durationTicks = (int) Math.round(vBase(player, "ember_core", 8.0) * 20);
                    player.addPotionEffect(new PotionEffect(PotionEffectType.REGENERATION, durationTicks, amplifier));
                    world.spawnParticle(Particle.FLAME, player.getLocation(), 12, 0.3, 0.5, 0.3, 0.02);
                    world.spawnParticle(Particle.DUST, player.getLocation(), 15, 0.3, 0.5, 0.3, 0.0,
                            new Particle.DustOptions(Color.fromRGB(200, 60, 20), 1.2f));
                    world.playSound(player.getLocation(), Sound.ITEM_FIRECHARGE_USE, 0.5f, 1.4f);
                }
            }
            case "adamant_core" -> {
                // The top-up only happens when current absorption is below the target, so a
                // wielder already at or above it keeps their larger pool. vBase is evaluated once
                // for the test and once for the grant.
                if (pulseReady(player, "adamant_core", 10_000L) && player.getAbsorptionAmount() < vBase(player, "adamant_core", 4.0))
                    giveAbsorption(player, vBase(player, "adamant_core", 4.0), 200);
            }
        }

        // ── Legging passives ──
        switch (l != null ? l : "") {
            case "swift_steps" -> {
                if (pulseReady(player, "swift_steps", 15_000L)) {
                    // vTiered picks one of three durations, so 3, 6 or 9 seconds become 60, 120 or
                    // 180 ticks of Speed I.
                    double durationSeconds = vTiered(player, "swift_steps", 3.0, 6.0, 9.0);
                    player.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, (int) Math.round(durationSeconds * 20), 0));
                    world.spawnParticle(Particle.CLOUD, player.getLocation(), 10, 0.3, 0.2, 0.3, 0.02);
                    world.playSound(player.getLocation(), Sound.ENTITY_PLAYER_ATTACK_SWEEP, 0.4f, 1.5f);
                }
            }
            case "scarlet_legs" -> {
                // The threshold is a fraction of max health. Example: 40 max with the 0.15 tier
                // gives a 6 health threshold, and Speed is refreshed every scan below it.
                double threshold = vTiered(player, "scarlet_legs", 0.10, 0.15, 0.20);
                if (player.getHealth() < maxHealth * threshold)
                    refresh(player, PotionEffectType.SPEED, vAmplifier(player, "scarlet_legs", 0));
            }
            case "tide_legs" -> {
                // Inside this case l equals "tide_legs", so the key passed to vAmplifier matches
                // the literal used by the other cases.
                if (player.isInWater()) refresh(player, PotionEffectType.DOLPHINS_GRACE, vAmplifier(player, l, 0));
            }
            case "servo_legs" -> {
                // Non-player wielders only.
                if (player instanceof Player) break;
                if (pulseReady(player, "servo_legs", 8_000L)) {
                    double durationSeconds = vTiered(player, "servo_legs", 3.0, 5.0, 7.0);
                    player.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, (int) Math.round(durationSeconds * 20), 1));
                    world.spawnParticle(Particle.CLOUD, player.getLocation(), 10, 0.3, 0.2, 0.3, 0.02);
                    world.playSound(player.getLocation(), Sound.BLOCK_PISTON_EXTEND, 0.4f, 1.3f);
                }
            }
        }

        // ── Boot passives ──
        if ("shadow_dash".equals(b)) {
            // Non-player wielders only.
            if (!(player instanceof Player) && pulseReady(player, "shadow_dash", 6_000L)) {
                // Default 1.5 seconds rounds to 30 ticks of Speed II.
                int durationTicks = (int) Math.round(vBase(player, "shadow_dash", 1.5) * 20);
                player.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, durationTicks, 1));
                world.spawnParticle(Particle.SMOKE, player.getLocation(), 15, 0.2, 0.3, 0.2, 0.03);
                world.playSound(player.getLocation(), Sound.ENTITY_ENDERMAN_TELEPORT, 0.4f, 0.6f);
            }
        }
        // Helmet — Tidal Sight: water breathing + night vision underwater
        if ("tidal_sight".equals(h) && player.isInWater()) {
            // No pulse gate: both effects are refreshed on every scan spent in water.
            refresh(player, PotionEffectType.WATER_BREATHING, 0);
            refresh(player, PotionEffectType.NIGHT_VISION, 0);
        }

        // ── Set bonuses ──

        // Halo Set (4pc): sight + sanctified + blessed + grace | Regen + cleanse
        if (wearsSet(player, "halo_sight", "sanctified_core", "blessed_guard", "grace_step")
                && pulseReady(player, "set_halo", 20_000L)) {
            // A fixed 60 ticks; only the amplifier scales through vSetAmplifier.
            int haloRegenDuration = 60;
            player.addPotionEffect(new PotionEffect(PotionEffectType.REGENERATION, haloRegenDuration,
                    vSetAmplifier(player, 0, "halo_sight", "sanctified_core", "blessed_guard", "grace_step")));
            // Iterates a copy of the active effects, so removing an effect inside the loop does
            // not change the collection being walked.
            for (PotionEffect eff : new ArrayList<>(player.getActivePotionEffects())) {
                if (isNegative(eff.getType())) player.removePotionEffect(eff.getType());
            }
            world.spawnParticle(Particle.END_ROD, player.getLocation().add(0, 1, 0), 30, 0.5, 1.0, 0.5, 0.05);
            world.playSound(player.getLocation(), Sound.BLOCK_BEACON_ACTIVATE, 0.5f, 1.3f);
        }

        // Grimdark Netherite Set (4pc): iron_will | netherite + grim_stability + grounded | fires below 30% HP
        boolean belowGrimBulwarkThreshold = player.getHealth() < player.getAttribute(Attribute.MAX_HEALTH).getValue() * 0.30;

        if (wearsSet(player, "iron_will", "netherite_core", "grim_stability", "grounded") && belowGrimBulwarkThreshold
                && pulseReady(player, "set_grimdark_netherite", 60_000L)) {
            // The vSetBase result is used directly as ticks, with no *20, so the default 100.0
            // gives 100 ticks.
            int resistDuration = (int) Math.round(vSetBase(player, 100.0, "iron_will", "netherite_core", "grim_stability", "grounded"));
            player.addPotionEffect(new PotionEffect(PotionEffectType.RESISTANCE, resistDuration,
                    vSetAmplifier(player, 0, "iron_will", "netherite_core", "grim_stability", "grounded")));
            world.spawnParticle(Particle.SMOKE, player.getLocation(), 30, 0.4, 1.0, 0.4, 0.02);
            world.playSound(player.getLocation(), Sound.ENTITY_WITHER_SHOOT, 0.3f, 0.6f);
        }

        // Tidal Focus Aura (4pc): tidal_sight + frost_core + tide_legs + glide_step | frost nova
        if (wearsSet(player, "tidal_sight", "frost_core", "tide_legs", "glide_step") && pulseReady(player, "set_tidal_focus", 20_000L)) {
            // The radius drives both the entity search and the particle spread, which uses half
            // the radius on each horizontal axis.
            double radius = vSetBase(player, 4.0, "tidal_sight", "frost_core", "tide_legs", "glide_step");
            world.spawnParticle(Particle.SNOWFLAKE, player.getLocation(), 40, radius / 2, 1.0, radius / 2, 0.02);
            world.spawnParticle(Particle.CLOUD, player.getLocation(), 20, radius / 2, 0.5, radius / 2, 0.01);
            world.playSound(player.getLocation(), Sound.BLOCK_GLASS_BREAK, 0.5f, 1.3f);
            world.playSound(player.getLocation(), Sound.ENTITY_PLAYER_SPLASH, 0.5f, 1.0f);

            int slowAmp = vSetAmplifier(player, 1, "tidal_sight", "frost_core", "tide_legs", "glide_step");
            // Default 3.0 seconds gives 60 ticks, with a Slowness amplifier that defaults to 1.
            int slowDurationTicks = (int) Math.round(vSetBase(player, 3.0, "tidal_sight", "frost_core", "tide_legs", "glide_step") * 20);

            for (org.bukkit.entity.Entity e : player.getNearbyEntities(radius, radius, radius)) {
                // Excludes the wielder, deviant entities and anything isProtectedNeutral reports
                // for this wielder.
                if (e instanceof LivingEntity le && !le.equals(player) && !DeviantEntityListener.isDeviantEntityStatic(le)
                        && !isProtectedNeutral(player, le)) {
                    le.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, slowDurationTicks, slowAmp));
                }
            }
        }

        // ── Full Grimdark Gold Set (4pc): gilded_greed | golden_bulwark + molten_legguards + heavy_steps | Strength + Resistance pulse ──
        if (wearsSet(player, "gilded_greed", "golden_bulwark", "molten_legguards", "heavy_steps")
                && pulseReady(player, "set_grimdark_gold", 30_000L)) {
            // One duration and amplifier serve both Strength and Resistance; the duration is in
            // ticks, defaulting to 100.
            int frenzyDuration = (int) Math.round(vSetBase(player, 100.0, "gilded_greed", "golden_bulwark", "molten_legguards", "heavy_steps"));
            int frenzyAmplifier = vSetAmplifier(player, 0, "gilded_greed", "golden_bulwark", "molten_legguards", "heavy_steps");
            player.addPotionEffect(new PotionEffect(PotionEffectType.STRENGTH, frenzyDuration, frenzyAmplifier));
            player.addPotionEffect(new PotionEffect(PotionEffectType.RESISTANCE, frenzyDuration, frenzyAmplifier));
            world.spawnParticle(Particle.DUST, player.getLocation().add(0, 1, 0), 35, 0.5, 1.0, 0.5, 0,
                    new Particle.DustOptions(Color.fromRGB(255, 215, 0), 1.4f));
            world.playSound(player.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 0.5f, 1.1f);
        }

        // ── Adamant Full Set (4pc): adamant_will | adamant_core + adamant_legs + adamant_step | Resistance pulse ──
        if (wearsSet(player, "adamant_will", "adamant_core", "adamant_legs", "adamant_step")
                && pulseReady(player, "set_adamant", 25_000L)) {
            // The default 80.0 is used directly as ticks.
            int resistDuration = (int) Math.round(vSetBase(player, 80.0, "adamant_will", "adamant_core", "adamant_legs", "adamant_step"));
            player.addPotionEffect(new PotionEffect(PotionEffectType.RESISTANCE, resistDuration,
                    vSetAmplifier(player, 0, "adamant_will", "adamant_core", "adamant_legs", "adamant_step")));
            world.spawnParticle(Particle.BLOCK, player.getLocation(), 30, 0.4, 1.0, 0.4, 0,
                    org.bukkit.Material.NETHERITE_BLOCK.createBlockData());
            world.playSound(player.getLocation(), Sound.BLOCK_NETHERITE_BLOCK_PLACE, 0.6f, 1.0f);
        }

        // ── Spectral Diamond Augment Chain (4pc): mind_ward | spectral_core + arcane_legs + phase_step | absorption + regen pulse ──
        if (wearsSet(player, "mind_ward", "spectral_core", "arcane_legs", "phase_step")) {
            double regenSeconds = vSetBase(player, 10.0, "mind_ward", "spectral_core", "arcane_legs", "phase_step");
            // The interval grows with the regen length: the default 10 s gives 20 000 + 10 000 =
            // 30 000 ms, so each pulse waits out its own Regeneration before the next.
            long intervalMs = 20_000L + Math.round(regenSeconds * 1000);
            if (pulseReady(player, "set_spectral_diamond", intervalMs)) {
                // Absorption target defaults to 2.0 here, smaller than the single-piece chest
                // absorptions.
                giveAbsorption(player, vSetBase(player, 2.0, "mind_ward", "spectral_core", "arcane_legs", "phase_step"), 200);
                player.addPotionEffect(new PotionEffect(PotionEffectType.REGENERATION, (int) Math.round(regenSeconds * 20),
                        vSetAmplifier(player, 0, "mind_ward", "spectral_core", "arcane_legs", "phase_step")));
                world.spawnParticle(Particle.PORTAL, player.getLocation().add(0, 1, 0), 30, 0.5, 1.0, 0.5, 0.05);
                world.playSound(player.getLocation(), Sound.BLOCK_END_PORTAL_FRAME_FILL, 0.5f, 1.0f);
            }
        }

        // ── Tinker Set (4pc): tinkers_sight | reinforced_plating + servo_legs + piston_step | mark a random mob/enemy within 15 blocks ──
        if (wearsSet(player, "tinkers_sight", "reinforced_plating", "servo_legs", "piston_step")
                && pulseReady(player, "ellegaard_mark", 10_000L)) {
            List<org.bukkit.entity.Entity> candidates = new ArrayList<>();
            // A 15-block box per axis. Non-deviant monsters always qualify, while other players
            // qualify only when the world has PvP enabled and TeamUtils does not count them as
            // allies.
            for (org.bukkit.entity.Entity e : player.getNearbyEntities(15.0, 15.0, 15.0)) {
                if (e instanceof Monster && !DeviantEntityListener.isDeviantEntityStatic((LivingEntity) e)) {
                    candidates.add(e);
                } else if (e instanceof Player other && !other.equals(player) && WorldUtils.isPvpEnabled(world)
                        && !TeamUtils.areAllies(player, other)) {
                    candidates.add(e);
                }
            }
            // With no candidates, any previous mark and expiry are left untouched.
            if (!candidates.isEmpty()) {
                // nextInt(size) returns an index in [0, size), so every candidate is equally
                // likely.
                org.bukkit.entity.Entity marked = candidates.get(
                        java.util.concurrent.ThreadLocalRandom.current().nextInt(candidates.size()));
                // Overwrites the wielder's previous mark. With a 10 s expiry and a 10 s pulse
                // interval, at most one mark per wielder is live at a time.
                ellegaardMark.put(player.getUniqueId(), marked.getUniqueId());
                ellegaardMarkExpiry.put(player.getUniqueId(), System.currentTimeMillis() + 10_000L);
                world.spawnParticle(Particle.END_ROD, marked.getLocation().add(0, 1.5, 0), 15, 0.2, 0.3, 0.2, 0.02);
                world.playSound(marked.getLocation(), Sound.BLOCK_AMETHYST_BLOCK_CHIME, 0.5f, 1.4f);
            }
        }
    }

}
