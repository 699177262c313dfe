/*
 * Runs the per-gear melee on-hit skills for a Bukkit plugin. All cross-hit state is kept in
 * UUID-keyed maps and sets: cooldowns, buffs, marks, stacks and counters for either the wielder or
 * the target. handleMeleeOnHit first applies any pending exposed bonus to the damage event. It
 * then switches on the gear id and either changes the event's damage, applies potion effects and
 * health changes, or schedules BukkitRunnables that read and write the same maps on later server
 * ticks. The wielder is any LivingEntity, and many branches behave differently for a Player than
 * for a mob. Expiries are epoch milliseconds compared with System.currentTimeMillis(), while
 * scheduled delays and potion durations are in server ticks (20 per second).
 */
package github.eremiyuh.riftforged.playerrpg;

import github.eremiyuh.riftforged.Riftforged;
import github.eremiyuh.riftforged.deviant.DeviantEntityListener;
import github.eremiyuh.riftforged.utils.GearFxUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;

/**
 * Every map and set here is a plain HashMap or HashSet with no locking. They are shared between
 * the hit handler and the BukkitRunnables it schedules through runTaskTimer and runTaskLater,
 * which Bukkit runs on the main server thread. Entries are keyed by entity UUID, so one entity's
 * stacks, marks and counters carry across every target it hits or every wielder that hits it. Most
 * entries are overwritten or removed in place rather than swept.
 */
public class GearSkillListener implements Listener {

    /**
     * Owner of every task scheduled in this listener and of the rpgCrit FixedMetadataValue. Each
     * delayed effect (bleeds, echoes, burn zones, roots, curse timers) is registered against it.
     */
    private final Riftforged plugin;

    /* Per-entity cooldown store: playerUUID → (gearId → expiry epoch ms). */
    private final Map<UUID, Map<String, Long>> cooldowns = new HashMap<>();

    /* ztbow_bloodvein: per-target bleed-stack state and per-target ticker guard. */
    private final Map<UUID, Integer> ruptureStacks     = new HashMap<>();
    /**
     * Remaining ticker runs for a target's bloodvein bleed. Every hit resets it to 4 and the
     * ticker lowers it by one per damaging run, so the bleed always lasts four more ticks after
     * the latest hit, whatever the stack count.
     */
    private final Map<UUID, Integer> ruptureTicksLeft  = new HashMap<>();
    /**
     * Guards against a second ticker. Set.add returns true only when no ticker is running for this
     * target. The ticker removes the entry when it stops, so the next hit after that starts a
     * fresh ticker.
     */
    private final Set<UUID>          ruptureActive     = new HashSet<>();

    /* ztbow_dante: player UUID → hits banked while the buff is active. */
    private final Map<UUID, Integer> devilTriggerBanked = new HashMap<>();
    /* ztbow_dante: player UUID → summed damage of the banked hits. */
    private final Map<UUID, Double>  devilTriggerBankedDamage = new HashMap<>();

    /* ztbow_danteawk: player UUID → hit counter. Every 4th hit lands a
     * phantom copy of that hit's damage on the target a beat later. */
    private final Map<UUID, Integer> rebellionHitCount = new HashMap<>();

    /* ztbow_death_bringer: player UUIDs whose next full-charge strike gets bonus
     * damage; cleared when it fires. */
    private final Set<UUID> reaperEmpowered = new HashSet<>();

    /* ztbow_grim: target UUID → wielder who marked it + mark expiry
     * (epoch ms). The wielder's next hit inside the window shatters the mark. */
    private final Map<UUID, UUID> grimMarkedBy  = new HashMap<>();
    /**
     * Read together with grimMarkedBy. A missing entry defaults to 0 in the check, so a target
     * with no expiry never counts as marked. Both entries are removed together when the mark
     * shatters. An expired entry simply stays until a later proc overwrites it.
     */
    private final Map<UUID, Long> grimMarkExpiry = new HashMap<>();

    /* ztbow_holy_greatsword: wielder UUID → expiry epoch ms per active
     * absorption stack (max 3). */
    private final Map<UUID, List<Long>> aegisShieldExpiry = new HashMap<>();

    /* ztbow_holy_sword: wielder UUID → expiry epoch ms per active
     * stack; the 5th stack detonates them and resets the count. */
    private final Map<UUID, List<Long>> radiantFocusStacks = new HashMap<>();

    /* ztbow_royal_slash: target UUID → expiry epoch ms while exposed. */
    private final Map<UUID, Long> exposedUntil = new HashMap<>();

    /* ztbow_wolfblade: wielder UUID → current stack count
     * (0..3) plus the expiry of the active buff (epoch ms). */
    private final Map<UUID, Integer> packAlphaStacks = new HashMap<>();
    /**
     * Written on every wolfblade hit as now plus the tiered duration in milliseconds. Within this
     * method the stack count beside it is only ever raised, capped at 3.
     */
    private final Map<UUID, Long>    packAlphaExpiry = new HashMap<>();

    /* ztbow_yamato: player UUID → accrued stationary ticks. */
    private final Map<UUID, Integer> stillnessTicks = new HashMap<>();

    /* ztbow_lumberjack: target UUID → expiry epoch ms per active mark,
     * plus the bonus percent per stack applied to that target. */
    private final Map<UUID, List<Long>> sunderStacks = new HashMap<>();
    /**
     * Holds one value per target, replaced by whichever lumberjack wielder hit it last. Two
     * wielders on different tiers therefore share the most recent percent for all marks on that
     * target.
     */
    private final Map<UUID, Double> sunderPercentPerStack = new HashMap<>();

    /* Frostmorne: player UUID → collected soul count (0–15). */
    private final Map<UUID, Integer> soulStacks = new HashMap<>();

    /* Murasama: player UUID → current frenzy stack count (0–5). */
    private final Map<UUID, Integer> frenzyStacks = new HashMap<>();

    /* Murasama: player UUID → epoch ms at which the current frenzy stack expires.
     * Each hit pushes this forward 2 s; if a hit lands after it has already passed,
     * the stack count resets to 1 instead of accumulating. */
    private final Map<UUID, Long> frenzyStackExpiry = new HashMap<>();

    /* Murasama: wielders whose next hit releases the burst; consumed on a
     * non-player wielder's hit. */
    private final Set<UUID> frenzyBurstArmed = new HashSet<>();

    /* Awakened Lichblade: target UUID → epoch ms at which the max-HP debuff
     * expires. The AttributeModifier itself is keyed under lichbladeCurseKey so it
     * can be located and removed. */
    private final Map<UUID, Long> lichbladeCurseExpiry = new HashMap<>();
    /**
     * A single key for the whole listener. A target can carry at most one lichblade max-health
     * modifier, because each new curse first removes the one filed under this key and then adds
     * its own.
     */
    private final NamespacedKey   lichbladeCurseKey;

    /* Brimstone Claymore: player UUID → hit counter (every 3rd strike spawns the burn zone). */
    private final Map<UUID, Integer> claymoreHitCount = new HashMap<>();

    /* Emberblade: player UUID → stored ember stack count (0–5). */
    private final Map<UUID, Integer> emberStacks = new HashMap<>();

    /* Soulrender: target UUID → list of per-stack expiry timestamps (epoch ms). */
    private final Map<UUID, List<Long>> soulRendStacks = new HashMap<>();

    /* Soulstealer: wielders armed by a killing blow — their NEXT strike detonates. */
    private final Set<UUID> soulStealerArmed = new HashSet<>();

    /* Storms_edge: player UUID -> position at the last hit, feeding the
     * 0-10 block distance ramp. The first hit has no baseline and gets no bonus. */
    private final Map<UUID, Location> stormsEdgeLastHitLoc = new HashMap<>();

    /* Thunderbrand: target UUID -> mark expiry (epoch ms). */
    private final Map<UUID, Long> thunderbrandExpiry = new HashMap<>();

    /* Thunderbringer: wielder UUID -> overcharge stack count (0-5). The 5th hit
     * releases an AoE, then clears the pool. */
    private final Map<UUID, Integer> overchargeStacks = new HashMap<>();

    /* Waxweaver: target UUID -> stack expiry timestamps (epoch ms). */
    private final Map<UUID, List<Long>> waxweaverStacks = new HashMap<>();

    /* ── Entity types that count as undead for excalibur ── */
    private static final Set<EntityType> UNDEAD_TYPES;

    // ── Buff state store: playerUUID → (gearId → expiry epoch ms) ────────

    private final Map<UUID, Map<String, Long>> buffActiveUntil = new HashMap<>();

    /**
     * Flamatic Katana: UUID set of players with an active Flame Charge.
     */
    private final Set<UUID> flamaticCharged = new HashSet<>();

    // ── onHitSkills ─────────────────────────────────────────────────────────

    private void handleMeleeOnHit(LivingEntity player, LivingEntity target, String gearId,
                                  double hitDamage, EntityDamageByEntityEvent event) {

        // The world comes from the wielder and is reused for every particle and sound in the
        // branches, including those placed at the target's location. The method changes the passed
        // event's damage in place, and every branch exits through break or return with nothing
        // after the switch. A gear id that matches no case gets only the exposed check.
        World world = player.getWorld();
        /*An exposed target (from ztbow_royal_slash) takes +50% from this hit — applied first so every per-gear branch below sees the amplified hit.*/
        {
            // Removing the entry consumes the exposure on the first hit routed here, whatever the
            // gear id. An entry that has already expired is dropped too, without granting the
            // bonus.
            Long exposedExpiry = exposedUntil.remove(target.getUniqueId());
            if (exposedExpiry != null && exposedExpiry > System.currentTimeMillis()) {
                // Multiplies the damage as it stands before any per-gear flat bonus, so later flat
                // additions are not amplified. For example, a 20 hit on an exposed target becomes
                // 30, and a dark_blade +16 then makes it 46 rather than 54.
                event.setDamage(event.getDamage() * 1.50);
                world.spawnParticle(Particle.FIREWORK, target.getLocation().add(0, 1.0, 0), 10, 0.2, 0.3, 0.2, 0.03);
            }
        }

        /*Hit damage after the exposed bonus — the base for the percent-of-damage skills and kill checks below.*/
        double effectiveHitDamage = event.getDamage();

        // Unknown gear ids fall out of the switch with no effect. Inside a case, return and break
        // end the method the same way, because nothing runs after the switch.
        switch (gearId) {

            // ── dark_blade ────────────────────────────────────────────────────
            // While the buff is active, each full-charge hit adds a scaled +16
            // flat bonus plus blindness + slowness and smoke/ink particles.
            case "dark_blade": {
                // The buff check comes first. The charge check applies only when the wielder is a
                // Player, so a mob wielder with the buff active counts every hit as a full-charge
                // hit.
                if (!isBuffActive(player, gearId)) return;
                if (player instanceof Player p
                        && !DamageListener.isSwingFullyCharged(p.getUniqueId())) return;

                // The bonus is added to the already-adjusted event damage, after any exposed
                // multiplier.
                double bonus = vBase(player, gearId, 16.0);
                event.setDamage(event.getDamage() + bonus);

                // The blindness length is a tick count rounded from vBase's result. At an unscaled
                // 40 it gives 40 ticks, which is 2 seconds.
                int blindnessTicks = (int) Math.round(vBase(player, gearId, 40.0));
                target.addPotionEffect(new PotionEffect(
                        PotionEffectType.BLINDNESS, blindnessTicks, 0));
                // Slowness lasts 20 ticks (1 s), and its level comes from vAmplifier seeded with
                // 5.
                target.addPotionEffect(new PotionEffect(
                        PotionEffectType.SLOWNESS, 20, vAmplifier(player, gearId, 5)));

                world.spawnParticle(Particle.SMOKE,
                        target.getLocation().add(0, 1.0, 0), 10, 0.3, 0.4, 0.3, 0.03);
                world.spawnParticle(Particle.SQUID_INK,
                        target.getLocation().add(0, 1.0, 0), 8, 0.25, 0.4, 0.25, 0.02);
                world.playSound(target.getLocation(),
                        Sound.ENTITY_WITHER_HURT, 0.6f, 0.7f);
                break;
            }

            // ── dragon_slaying_blade / creation_splitter / toxic_long_sword ──────
            // Non-player wielders only: cast the gear's skill on its base cooldown.
            case "dragon_slaying_blade":
                // Player wielders break out at once. This automatic cast exists only for
                // non-player wielders.
                if (player instanceof Player) break;
                if (isOnCooldown(player, gearId)) break;
                // The cooldown is written before the cast, so the next hit inside the window skips
                // the cast whatever the cast itself does.
                setCooldown(player, gearId, BASE_COOLDOWNS.get(gearId));
                castDragonSlash(player);
                break;

            // Same mob-only, cooldown-then-cast pattern as dragon_slaying_blade, using
            // creation_splitter's entry in BASE_COOLDOWNS.
            case "creation_splitter":
                if (player instanceof Player) break;
                if (isOnCooldown(player, gearId)) break;
                setCooldown(player, gearId, BASE_COOLDOWNS.get(gearId));
                castCreationSplitterSlash(player);
                break;

            // Same mob-only cooldown gate, keyed by toxic_long_sword.
            case "toxic_long_sword":
                if (player instanceof Player) break;
                if (isOnCooldown(player, gearId)) break;
                setCooldown(player, gearId, BASE_COOLDOWNS.get(gearId));
                // The cloud is centred on the wielder's location, not on the target.
                spawnToxicCloud(player, player.getLocation());
                break;

            // ── mythic_blade ──────────────────────────────────────────────────
            // Each hit consumes one charge for at least +30 damage and a knockback
            // away from the wielder.
            case "mythic_blade": {
                // Without a charge to spend, return ends the handler, and neither particles nor
                // damage are added.
                if (!consumeCharge(player, gearId)) return;

                world.spawnParticle(Particle.END_ROD, target.getLocation(), 25, 0.4, 0.6, 0.4, 0.05);
                world.playSound(target.getLocation(), Sound.ENTITY_EVOKER_CAST_SPELL, 1.0f, 1.2f);
                // Math.max sets a floor of 30 on the bonus. A vBase result of 24 still adds 30,
                // while 42 adds 42.
                double dmg = Math.max(30.0, vBase(player, gearId, 20.0));
                event.setDamage(event.getDamage() + dmg);
                // The push direction is the flattened vector from wielder to target scaled to 0.8,
                // with the vertical part then overwritten to a fixed 0.3 lift. A target due east
                // gets roughly (0.8, 0.3, 0).
                BossSkillTargetUtils.applyAbsoluteKnockback(target,
                        target.getLocation().subtract(player.getLocation()).toVector().normalize().multiply(0.8)
                                .setY(0.3), false);
                break;
            }

            // ── creation_weaver ───────────────────────────────────────────────
            // Each hit consumes one charge for at least +30 damage and gives the
            // wielder Regeneration I for 10 s.
            case "creation_weaver": {
                if (!consumeCharge(player, gearId)) return;

                // The same floor of 30 applies here, even though vBase is seeded lower at 8.
                double bonus = Math.max(30.0, vBase(player, gearId, 8.0));
                event.setDamage(event.getDamage() + bonus);
                // The regeneration goes on the wielder, not the target, and only when a charge was
                // actually spent.
                player.addPotionEffect(new PotionEffect(PotionEffectType.REGENERATION, 200, 0));

                world.spawnParticle(Particle.HEART,
                        player.getLocation().add(0, 1.5, 0), 10, 0.3, 0.3, 0.3, 0);
                world.spawnParticle(Particle.HAPPY_VILLAGER,
                        target.getLocation().add(0, 1.0, 0), 10, 0.3, 0.4, 0.3, 0);
                world.playSound(player.getLocation(), Sound.ENTITY_GENERIC_DRINK, 0.8f, 1.0f);
                world.playSound(player.getLocation(), Sound.BLOCK_GRASS_PLACE, 0.4f, 1.0f);
                break;
            }

            // ── cyber_katana ──────────────────────────────────────────────────
            // Non-player wielders only: dash slash on the base cooldown.
            case "cyber_katana":
                // Players break out. Mobs dash-slash on the base cooldown, with the cooldown
                // written before the dash runs.
                if (player instanceof Player) break;
                if (isOnCooldown(player, gearId)) break;
                setCooldown(player, gearId, BASE_COOLDOWNS.get(gearId));
                performDashSlash(player, target);
                break;

            // ── flamatic_katana ───────────────────────────────────────────────
            // Every hit grants flame absorption. Players fire the combo when a
            // Flame Charge is held; other wielders fire it on a 15 s pulse.
            case "flamatic_katana":
                // Absorption is granted on every hit, before either combo check and for both
                // Player and mob wielders.
                grantFlamaticAbsorption(player);
                if (player instanceof Player) {
                    // Set.remove both tests for and consumes the Flame Charge, so each stored
                    // charge fires exactly one combo.
                    if (flamaticCharged.remove(player.getUniqueId())) {
                        triggerFlamaticCombo(player, target);
                    }
                } else {
                    // The pulse uses its own key, flamatic_katana_auto, separate from the gear
                    // id's cooldown. A mob wielder therefore fires at most one combo per 15 000
                    // ms, however often it hits.
                    if (pulseReady(player, "flamatic_katana_auto", 15_000L)) {
                        triggerFlamaticCombo(player, target);
                    }
                }
                break;

            // ── ztbow_bloodthirst ─────────────────────────────────────────────
            // While the buff is active, a full-charge hit applies a bleed worth a
            // tiered percentage of the hit, split over 10 ticks.
            case "ztbow_bloodthirst": {
                // The charge check runs before the buff check. Mob wielders skip it entirely.
                if (player instanceof Player p
                        && !DamageListener.isSwingFullyCharged(p.getUniqueId())) break;
                if (!isBuffActive(player, gearId)) break;

                double bleedPercent = vTiered(player, gearId, 10.0, 20.0, 30.0);
                // The bleed total is a percent of the hit after the exposed bonus, split into ten
                // equal ticks. A 100-damage hit at 20% gives 100 × 0.2 / 10 = 2 per tick.
                double tickDamage = effectiveHitDamage * (bleedPercent / 100.0) / 10.0;
                // applyBloodthirstBleed receives the per-tick amount already divided, not the
                // total.
                applyBloodthirstBleed(player, target, tickDamage);
                world.spawnParticle(Particle.DUST, target.getLocation().add(0, 1.0, 0), 8, 0.3, 0.4, 0.3, 0,
                        new Particle.DustOptions(Color.fromRGB(150, 0, 40), 1.1f));
                world.playSound(player.getLocation(), Sound.ENTITY_WOLF_HURT, 0.35f, 0.9f);
                break;
            }

            // ── ztbow_bloodvein ───────────────────────────────────────────────
            // Each hit adds a bleed stack on the target (cap 4) and refreshes
            // the duration. One ticker runs per target.
            case "ztbow_bloodvein": {
                // Stacks are keyed by target, so hits from different bloodvein wielders feed the
                // same pool.
                UUID tid = target.getUniqueId();
                // Capped at 4. A fifth hit leaves the count at 4 but still refreshes the duration
                // on the next line.
                ruptureStacks.put(tid, Math.min(4, ruptureStacks.getOrDefault(tid, 0) + 1));
                ruptureTicksLeft.put(tid, 4);

                world.spawnParticle(Particle.DUST,
                        target.getLocation().add(0, 1.0, 0),
                        10, 0.3, 0.3, 0.3, 0, new Particle.DustOptions(Color.fromRGB(120, 15, 15), 1.0f));
                world.playSound(target.getLocation(), Sound.ENTITY_ZOMBIE_INFECT, 0.5f, 0.8f);

                // A ticker is scheduled only when none is running for this target. Later hits just
                // raise the stacks and reset the tick budget that the running ticker reads.
                if (ruptureActive.add(tid)) {
                    final UUID    bleedUuid  = tid;
                    final LivingEntity wielder  = player;
                    final LivingEntity bleeding = target;
                    // The runnable looks up stacks and ticks from the maps on each run rather than
                    // capturing them, so stacks added mid-bleed raise the next tick's damage.
                    new BukkitRunnable() {
                        @Override public void run() {
                            int ticksLeft   = ruptureTicksLeft.getOrDefault(bleedUuid, 0);
                            int currentStacks = ruptureStacks.getOrDefault(bleedUuid, 0);
                            // Stops when the tick budget or stacks are spent, or the target is
                            // gone or dead. It clears all three structures so the next hit on this
                            // target starts a fresh ticker.
                            if (ticksLeft <= 0 || currentStacks <= 0
                                    || !bleeding.isValid() || bleeding.isDead()) {
                                ruptureStacks.remove(bleedUuid);
                                ruptureTicksLeft.remove(bleedUuid);
                                ruptureActive.remove(bleedUuid);
                                cancel(); return;
                            }
                            // The damage per tick is recomputed each run from the wielder and the
                            // current stack count. With 3 stacks and an unscaled vBase, each tick
                            // deals 3 × 3 = 9.
                            double tickDamage = vBase(wielder, "ztbow_bloodvein", 3.0) * currentStacks;
                            dealSkillDamage(wielder, bleeding, tickDamage);
                            bleeding.getWorld().spawnParticle(Particle.DUST,
                                    bleeding.getLocation().add(0, 1.0, 0),
                                    4, 0.2, 0.2, 0.2, 0,
                                    new Particle.DustOptions(Color.fromRGB(120, 15, 15), 0.8f));
                            // The budget drops after damage is dealt. From 4, the ticker deals
                            // damage on runs one through four (1 s to 4 s after scheduling) and
                            // cleans up on the fifth.
                            ruptureTicksLeft.put(bleedUuid, ticksLeft - 1);
                        }
                    }.runTaskTimer(plugin, 20L, 20L);
                }
                break;
            }

            // ── ztbow_blue_rose ───────────────────────────────────────────────
            // Non-player wielders only: Winter's Embrace on a tiered cooldown.
            case "ztbow_blue_rose":
                // Player wielders break out. Mobs cast Winter's Embrace on a cooldown chosen by
                // vTiered from 30, 20 and 10, so the higher tier gets the shorter wait.
                if (player instanceof Player) break;
                if (isOnCooldown(player, gearId)) break;
                setCooldown(player, gearId, vTiered(player, gearId, 30, 20, 10));
                // The cast is centred on the wielder's own location.
                castWintersEmbrace(player, player.getLocation());
                break;

            // ── ztbow_corrupted_greatsword ────────────────────────────────────
            // Bonus up to a scaled 12, tapering linearly from full at 100% target
            // HP down to nothing at 30%.
            case "ztbow_corrupted_greatsword": {
                // Percent of max health left on the target, taken before this hit's damage lands.
                double targetMaxHealth = target.getAttribute(Attribute.MAX_HEALTH).getValue();
                double targetHpPercent = 100.0 * target.getHealth() / targetMaxHealth;
                // At or below 30% the branch adds nothing, including no shroud and no sound.
                if (targetHpPercent <= 30.0) break;
                // The taper is linear between 30% and 100%. A target at 65% gives (65 − 30) / 70 =
                // 0.5, so half of the cap is added, and a full-health target gets the whole cap.
                double taperFraction = (targetHpPercent - 30.0) / 70.0;
                double cap = vBase(player, gearId, 12.0);
                event.setDamage(event.getDamage() + cap * taperFraction);
                // The shroud only plays when some bonus was added.
                spawnCorruptionShroud(world, target);
                world.playSound(target.getLocation(), Sound.BLOCK_SCULK_CATALYST_BLOOM, 0.35f, 0.6f);
                break;
            }

            // ── ztbow_dagger ──────────────────────────────────────────────────
            // Every hit grants a short Speed III. If the wielder is not in front
            // of the target, +10 scaled bonus damage + Slowness II (1 s).
            case "ztbow_dagger": {
                // Amplifier 2 is Speed III for 30 ticks (1.5 s), granted on every hit before the
                // positional test.
                player.addPotionEffect(
                        new PotionEffect(PotionEffectType.SPEED, 30, 2, true, true));
                world.spawnParticle(Particle.CLOUD,
                        player.getLocation().add(0, 0.1, 0),
                        4, 0.2, 0.05, 0.2, 0.01);
                world.playSound(player.getLocation(),
                        Sound.ITEM_ARMOR_EQUIP_LEATHER, 0.3f, 1.8f);

                // Both vectors are flattened to the horizontal plane, so height difference and the
                // target's pitch do not affect the positional test.
                Vector toWielder = player.getLocation().toVector()
                        .subtract(target.getLocation().toVector()).setY(0);
                Vector targetFacing = target.getLocation().getDirection().setY(0);
                // If the wielder stands on the target's spot, or the target looks straight up or
                // down (zero horizontal facing), no bonus is given.
                if (toWielder.lengthSquared() < 0.0001 || targetFacing.lengthSquared() < 0.0001) break;
                double dot = toWielder.normalize().dot(targetFacing.normalize());
                // A dot above 0.2 means the wielder is within about 78° of where the target faces.
                // Directly behind (−1) and directly beside (0) both pass and get the bonus.
                if (dot > 0.2) break;
                double bonus = vBase(player, gearId, 10.0);
                event.setDamage(event.getDamage() + bonus);
                // Slowness amplifier 1 for 20 ticks, only on the positional bonus path.
                target.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 20, 1));
                world.spawnParticle(Particle.CRIT,
                        target.getLocation(), 12, 0.3, 0.4, 0.3, 0.1);
                world.playSound(target.getLocation(),
                        Sound.BLOCK_TRIPWIRE_CLICK_ON, 0.6f, 1.4f);
                break;
            }

            // ── ztbow_dante ───────────────────────────────────────────────────
            // While the buff is active, each full-charge hit banks one hit and
            // its damage.
            case "ztbow_dante": {
                // The buff check comes first. Only a Player wielder is held to the full-charge
                // check.
                if (!isBuffActive(player, gearId)) break;
                if (player instanceof Player p
                        && !DamageListener.isSwingFullyCharged(p.getUniqueId())) break;
                UUID pid = player.getUniqueId();
                // Banking uses hitDamage, the value passed in, so the exposed multiplier applied
                // above is not part of the banked total.
                int banked = devilTriggerBanked.getOrDefault(pid, 0) + 1;
                devilTriggerBanked.put(pid, banked);
                devilTriggerBankedDamage.put(pid, devilTriggerBankedDamage.getOrDefault(pid, 0D) + hitDamage);

                world.spawnParticle(Particle.SOUL_FIRE_FLAME, target.getLocation(), 40, 0.4, 0.6, 0.4, 0.06);
                world.spawnParticle(Particle.DUST, target.getLocation().add(0, 1.0, 0), 25, 0.35, 0.5, 0.35, 0,
                        new Particle.DustOptions(Color.fromRGB(120, 0, 0), 1.3f));
                world.spawnParticle(Particle.CRIT, target.getLocation(), 20, 0.3, 0.4, 0.3, 0.05);
                /*Rising pitch per banked hit.*/
                world.playSound(target.getLocation(), Sound.BLOCK_SOUL_SAND_BREAK, 0.5f, 1.2f + banked * 0.1f);
                break;
            }

            // ── ztbow_danteawk ────────────────────────────────────────────────
            // Every 4th hit, a phantom copy of this hit's damage (scaled by a
            // tiered ratio) lands on the target ~0.5 s later.
            case "ztbow_danteawk": {
                UUID pid = player.getUniqueId();
                // merge returns the new running total, which is counted per wielder across all
                // targets. The phantom fires at totals 4, 8, 12 and so on.
                int count = rebellionHitCount.merge(pid, 1, Integer::sum);
                if (count % 4 != 0) break;

                world.spawnParticle(Particle.SOUL_FIRE_FLAME, target.getLocation().add(0, 1.0, 0), 8, 0.25, 0.35, 0.25, 0.02);
                world.playSound(target.getLocation(), Sound.BLOCK_SOUL_SAND_BREAK, 0.4f, 1.5f);

                // The tiered percent becomes a ratio: 120 gives 1.2, so a 25-damage hit produces a
                // 30-damage phantom.
                double ratio = vTiered(player, gearId, 100.0, 120.0, 140.0) / 100.0;
                double phantomDmg = hitDamage * ratio;
                final LivingEntity wielder = player;
                final LivingEntity phantomTarget = target;
                // The runnable fires once, 10 ticks later, with the amount fixed at hit time. It
                // does nothing if the target is no longer valid or is dead.
                new BukkitRunnable() {
                    @Override
                    public void run() {
                        if (!phantomTarget.isValid() || phantomTarget.isDead()) return;
                        dealSkillDamage(wielder, phantomTarget, phantomDmg);
                        phantomTarget.getWorld().spawnParticle(Particle.CLOUD,
                                phantomTarget.getLocation().add(0, 1.0, 0), 10, 0.3, 0.4, 0.3, 0.02);
                        phantomTarget.getWorld().playSound(phantomTarget.getLocation(),
                                Sound.ENTITY_PHANTOM_FLAP, 0.5f, 1.3f);
                    }
                }.runTaskLater(plugin, 10L); // ~0.5s
                break;
            }

            // ── ztbow_death_bringer ───────────────────────────────────────────
            // An empowered wielder's next full-charge hit gets a tiered flat
            // bonus and clears the empowerment.
            case "ztbow_death_bringer": {
                // && binds tighter than ||, so the branch breaks when the wielder is not
                // empowered, or when it is a Player whose swing was not fully charged.
                if (!reaperEmpowered.contains(player.getUniqueId())
                        || player instanceof Player p
                        && !DamageListener.isSwingFullyCharged(p.getUniqueId())) break;
                // The empowerment is cleared only here, when the bonus actually fires. An
                // uncharged Player swing leaves it in place for a later hit.
                reaperEmpowered.remove(player.getUniqueId());
                double bonus = vTiered(player, gearId, 32.0, 38.4, 51.2);
                event.setDamage(event.getDamage() + bonus);
                world.spawnParticle(Particle.SOUL_FIRE_FLAME, target.getLocation(), 20, 0.3, 0.4, 0.3, 0.03);
                world.playSound(target.getLocation(), Sound.ENTITY_WITHER_HURT, 0.5f, 0.7f);
                break;
            }

            // ── ztbow_demonic_greatsword ──────────────────────────────────────
            // Bonus scales with the wielder's missing HP percent, capped at 75%.
            case "ztbow_demonic_greatsword": {
                // Percent of the wielder's own max health that is missing, capped at 75. A wielder
                // at 40 of 100 is missing 60%, and one at 10 of 100 still counts as 75%.
                double wielderMaxHealth = player.getAttribute(Attribute.MAX_HEALTH).getValue();
                double missingPercent = Math.min(75.0, 100.0 * (wielderMaxHealth - player.getHealth()) / wielderMaxHealth);
                // Each missing percent adds vBase's result. At an unscaled 0.6, a wielder missing
                // 60% adds 36, and at full health the bonus is 0.
                double bonus = missingPercent * vBase(player, gearId, 0.6);
                event.setDamage(event.getDamage() + bonus);
                // Smoke plays whenever the wielder is hurt at all, and the wither sound only from
                // 50% missing upwards.
                if (missingPercent > 0.0) {
                    world.spawnParticle(Particle.SMOKE,
                            target.getLocation().add(0, 1.0, 0), 4, 0.2, 0.3, 0.2, 0.01);
                    if (missingPercent >= 50.0)
                        world.playSound(player.getLocation(), Sound.ENTITY_WITHER_HURT, 0.3f, 0.6f);
                }
                break;
            }

            // ── ztbow_demonic_sword ───────────────────────────────────────────
            // 15% proc: tiered bonus damage, Blindness I (5 s) on the target and
            // a tiered heal capped at max HP.
            case "ztbow_demonic_sword": {
                // The branch continues only when procRoll returns a value below 0.15.
                if (procRoll(player) >= 0.15) break;
                double bonusDamage = vTiered(player, gearId, 4.0, 6.0, 8.0);
                double healAmount = vTiered(player, gearId, 1.0, 2.0, 3.0);
                event.setDamage(event.getDamage() + bonusDamage);
                target.addPotionEffect(new PotionEffect(
                        PotionEffectType.BLINDNESS, 100, 0));
                double maxHealth = player.getAttribute(Attribute.MAX_HEALTH).getValue();
                // The heal goes to the wielder and is capped at the wielder's max health, so
                // overflow is lost.
                player.setHealth(Math.min(maxHealth, player.getHealth() + healAmount));
                world.spawnParticle(Particle.SMOKE,
                        target.getLocation().add(0, 1.0, 0), 10, 0.3, 0.4, 0.3, 0.03);
                world.spawnParticle(Particle.SQUID_INK,
                        target.getLocation().add(0, 1.0, 0), 8, 0.25, 0.4, 0.25, 0.02);
                world.playSound(target.getLocation(),
                        Sound.ENTITY_WITHER_HURT, 0.6f, 0.7f);
                break;
            }

            // ── ztbow_ender_blade ─────────────────────────────────────────────
            // 12% proc: Slowness VI, Wither, Blindness and Weakness II for a
            // tiered duration.
            case "ztbow_ender_blade": {
                if (procRoll(player) >= 0.12) break;
                // The duration in seconds is converted to ticks, so 12.5 s becomes 250 ticks. All
                // four effects share that length.
                double durationSeconds = vTiered(player, gearId, 10.0, 12.5, 15.0);
                int durationTicks = (int) Math.round(durationSeconds * 20);
                // Amplifier 5 is Slowness VI. Weakness amplifier 1 below is Weakness II.
                target.addPotionEffect(new PotionEffect(
                        PotionEffectType.SLOWNESS, durationTicks, 5));
                target.addPotionEffect(new PotionEffect(
                        PotionEffectType.WITHER, durationTicks, 0));
                target.addPotionEffect(new PotionEffect(
                        PotionEffectType.BLINDNESS, durationTicks, 0));
                target.addPotionEffect(new PotionEffect(
                        PotionEffectType.WEAKNESS, durationTicks, 1));
                spawnCorruptionShroud(world, target);
                world.playSound(target.getLocation(),
                        Sound.ENTITY_ENDERMAN_TELEPORT, 0.5f, 1.1f);
                break;
            }

            // ── ztbow_golden_splitter ─────────────────────────────────────────
            // On a killing hit, a tiered share of the hit chains to the nearest
            // other living entity.
            case "ztbow_golden_splitter": {
                // The kill test compares the hit after the exposed bonus with the target's current
                // health, before armour and before any other effect this branch could add.
                if (effectiveHitDamage < target.getHealth()) break;
                Location killLoc = target.getLocation().add(0, 1.0, 0);
                world.spawnParticle(Particle.ENCHANT, killLoc, 24, 0.35, 0.5, 0.35, 0.05);
                world.spawnParticle(Particle.TOTEM_OF_UNDYING, killLoc, 6, 0.3, 0.4, 0.3, 0.02);
                world.playSound(target.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 0.7f, 1.3f);

                // The tiered percent becomes a ratio, so 110 gives 1.1. A 20-damage killing hit
                // chains 22.
                double ratio = vTiered(player, gearId, 80.0, 110.0, 140.0) / 100.0;
                double chainDmg = effectiveHitDamage * ratio;
                LivingEntity nearest = null;
                double best = Double.MAX_VALUE;
                // Searches a 5 × 3 × 5 box around the dying target and keeps the candidate with
                // the smallest squared distance to it.
                for (Entity e : target.getNearbyEntities(5, 3, 5)) {
                    if (!(e instanceof LivingEntity le)) continue;
                    if (le.equals(player) || le.equals(target)) continue;
                    // Deviant entities and, through isProtectedNeutral, protected neutrals for
                    // this wielder are never chosen, even if nearest.
                    if (DeviantEntityListener.isDeviantEntityStatic(le)) continue;
                    if (isProtectedNeutral(player, le)) continue;
                    double d = le.getLocation().distanceSquared(target.getLocation());
                    if (d < best) { best = d; nearest = le; }
                }
                // With no valid neighbour, only the kill effects play and no chain damage is
                // dealt.
                if (nearest != null) {
                    dealSkillDamage(player, nearest, chainDmg);
                    Location chainLoc = nearest.getLocation().add(0, 1.0, 0);
                    // Draws an enchant-particle line from the kill point to the chained entity's
                    // chest height.
                    GearFxUtils.slashConnector(killLoc, chainLoc, Particle.ENCHANT, 12);
                    nearest.getWorld().spawnParticle(Particle.ENCHANT, chainLoc, 20, 0.3, 0.5, 0.3, 0.05);
                    nearest.getWorld().playSound(chainLoc, Sound.ENTITY_PLAYER_LEVELUP, 0.6f, 1.6f);
                }
                break;
            }

            // ── ztbow_grim ────────────────────────────────────────────────────
            // 20% proc marks the target for a tiered window. The marking
            // wielder's next hit inside the window shatters the mark for +50%.
            case "ztbow_grim": {
                UUID tid = target.getUniqueId();
                // The bonus needs both the same marker and an unexpired window. A mark placed by
                // another wielder, or a stale one, falls through to the proc roll instead.
                boolean markedByThisPlayer = player.getUniqueId().equals(grimMarkedBy.get(tid))
                        && grimMarkExpiry.getOrDefault(tid, 0L) > System.currentTimeMillis();
                // A shattering hit breaks before the proc roll, so it can never re-mark the target
                // on the same hit.
                if (markedByThisPlayer) {
                    grimMarkedBy.remove(tid);
                    grimMarkExpiry.remove(tid);
                    // Multiplies the damage as it stands, including any exposed bonus. A 20 hit
                    // that is both exposed and shattering becomes 20 × 1.5 × 1.5 = 45.
                    event.setDamage(event.getDamage() * 1.5);
                    world.spawnParticle(Particle.SCRAPE, target.getLocation(), 15, 0.3, 0.4, 0.3, 0.02);
                    world.playSound(target.getLocation(), Sound.BLOCK_SOUL_SAND_BREAK, 0.6f, 1.3f);
                    break;
                }
                // The mark is placed only when procRoll returns below 0.20.
                if (procRoll(player) >= 0.20) break;
                double windowSeconds = vTiered(player, gearId, 3.0, 4.0, 5.0);
                // Overwrites any existing marker for this target, including another wielder's, so
                // each target has at most one live mark.
                grimMarkedBy.put(tid, player.getUniqueId());
                // A 4 s tier value stores now plus 4000 ms.
                grimMarkExpiry.put(tid, System.currentTimeMillis() + Math.round(windowSeconds * 1000));
                world.spawnParticle(Particle.SCRAPE, target.getLocation().add(0, 1.0, 0), 10, 0.25, 0.3, 0.25, 0.01);
                world.playSound(target.getLocation(), Sound.BLOCK_SOUL_SAND_BREAK, 0.4f, 0.8f);
                break;
            }

            // ── ztbow_holy_greatsword ──────────────────────────────────────────
            // Each hit banks an absorption stack on the wielder (4 s each, max 3,
            // tiered absorption per stack). The 3rd stack starts a 25 s cooldown.
            case "ztbow_holy_greatsword": {
                // While this gear is on cooldown, hits neither add nor refresh absorption stacks.
                if (isOnCooldown(player, gearId)) break;
                UUID pid = player.getUniqueId();
                List<Long> stacks = aegisShieldExpiry.computeIfAbsent(pid, k -> new ArrayList<>());
                long now = System.currentTimeMillis();
                // Expired stack timestamps are dropped first, so the size reflects only live
                // stacks.
                stacks.removeIf(exp -> exp <= now);
                double perStack = vTiered(player, gearId, 3.0, 5.0, 7.0);
                if (stacks.size() < 3) {
                    stacks.add(now + 4000L);
                    // Below the cap, each new stack raises both the MAX_ABSORPTION base value and
                    // the current absorption by the tiered amount. The null check only guards the
                    // attribute update.
                    AttributeInstance absorptionAttr = player.getAttribute(Attribute.MAX_ABSORPTION);
                    if (absorptionAttr != null)
                        absorptionAttr.setBaseValue(absorptionAttr.getBaseValue() + perStack);
                    player.setAbsorptionAmount(player.getAbsorptionAmount() + perStack);
                } else {
                    stacks.set(0, now + 4000L); // at cap, refresh the first stack only
                }

                world.spawnParticle(Particle.GLOW, player.getLocation().add(0, 1.0, 0), 12, 0.3, 0.4, 0.3, 0.02);
                world.playSound(player.getLocation(), Sound.ITEM_ARMOR_EQUIP_GOLD, 0.5f, 1.2f);
                // Checked after this hit's stack is added. The third live stack, or any hit while
                // already at three, starts the 25 cooldown.
                if (stacks.size() >= 3) {
                    setCooldown(player, gearId, 25.0);
                    world.spawnParticle(Particle.DUST, player.getLocation().add(0, 1.0, 0), 15, 0.3, 0.4, 0.3, 0,
                            new Particle.DustOptions(Color.fromRGB(80, 0, 0), 1.3f));
                    world.playSound(player.getLocation(), Sound.BLOCK_BEACON_DEACTIVATE, 0.5f, 0.7f);
                }
                break;
            }

            // ── ztbow_holy_sword ───────────────────────────────────────────────
            // Hits 1-4 add a tiered flat bonus per stack; the 5th stack multiplies
            // the hit (3.6x/4.0x/4.4x) and heals a tiered share of it. Stacks
            // last 6 s.
            case "ztbow_holy_sword": {
                UUID pid = player.getUniqueId();
                // Stacks belong to the wielder, so they build across different targets.
                List<Long> stacks = radiantFocusStacks.computeIfAbsent(pid, k -> new ArrayList<>());
                long now = System.currentTimeMillis();
                stacks.removeIf(exp -> exp <= now);
                // Below five, a new 6 s stack is appended. Otherwise only the first entry is
                // refreshed.
                if (stacks.size() < 5) {
                    stacks.add(now + 6000L);
                } else {
                    stacks.set(0, now + 6000L);
                }
                // The count is taken after this hit's stack is added, so the fifth consecutive
                // live hit is the one that detonates.
                int count = stacks.size();
                if (count >= 5) {
                    double multiplier = vTiered(player, gearId, 3.6, 4.0, 4.4);
                    // The multiplier applies to the whole current damage. A 20-damage hit at 4.0
                    // becomes 80.
                    double totalDamage = event.getDamage() * multiplier;
                    event.setDamage(totalDamage);
                    // Tags the target with rpgCrit metadata owned by this plugin on the detonating
                    // hit.
                    target.setMetadata("rpgCrit", new FixedMetadataValue(plugin, true));
                    /*Heal keys off the post-multiplier total.*/
                    double healPercent = vTiered(player, gearId, 15.0, 20.0, 25.0);
                    // With the example's 80 total and a 20% tier value, the wielder heals 16,
                    // capped at max health.
                    double heal = totalDamage * (healPercent / 100.0);
                    double maxHealth = player.getAttribute(Attribute.MAX_HEALTH).getValue();
                    player.setHealth(Math.min(maxHealth, player.getHealth() + heal));
                    world.spawnParticle(Particle.END_ROD, target.getLocation().add(0, 1.0, 0), 25, 0.4, 0.5, 0.4, 0.05);
                    world.spawnParticle(Particle.WAX_ON, target.getLocation(), 15, 0.3, 0.4, 0.3, 0.02);
                    world.playSound(target.getLocation(), Sound.BLOCK_AMETHYST_BLOCK_RESONATE, 0.6f, 1.4f);
                    world.playSound(target.getLocation(), Sound.ENTITY_PLAYER_ATTACK_CRIT, 1.0f, 1.0f);
                    // Clearing the list after detonation means the next hit starts again at one
                    // stack.
                    stacks.clear();
                } else {
                    // Hits one to four add the per-stack value times the live count. At 4 per
                    // stack, the third stack adds 12.
                    double bonus = vTiered(player, gearId, 2.0, 4.0, 6.0) * count;
                    event.setDamage(event.getDamage() + bonus);
                    world.spawnParticle(Particle.END_ROD, player.getLocation().add(0, 1.0, 0), 3, 0.15, 0.2, 0.15, 0.01);
                    // The chime pitch rises by 0.15 per stack.
                    world.playSound(player.getLocation(), Sound.BLOCK_AMETHYST_BLOCK_CHIME, 0.2f, 0.8f + count * 0.15f);
                }
                break;
            }

            // ── ztbow_infinity ─────────────────────────────────────────────────
            // Each hit shaves a tiered chunk off all of the wielder's active
            // cooldowns except this gear's own.
            case "ztbow_infinity": {
                // Reads the wielder's cooldown entries directly. A wielder with none recorded gets
                // no effect and no particles.
                Map<String, Long> m = cooldowns.get(player.getUniqueId());
                if (m == null || m.isEmpty()) break;
                // The tiered amount is used as milliseconds, rounded to a long.
                long shaveMs = Math.round(vTiered(player, gearId, 300.0, 500.0, 800.0));
                long now = System.currentTimeMillis();
                for (Map.Entry<String, Long> entry : m.entrySet()) {
                    // This gear's own cooldown entry is never shortened.
                    if (entry.getKey().equals(gearId)) continue;
                    // Expiries are pulled earlier but never below now. With 3000 ms left and a 500
                    // ms shave, 2500 ms remain, and an entry with 200 ms left ends immediately.
                    entry.setValue(Math.max(now, entry.getValue() - shaveMs));
                }
                world.spawnParticle(Particle.ENCHANTED_HIT, player.getLocation().add(0, 1.0, 0), 6, 0.2, 0.3, 0.2, 0.02);
                world.playSound(player.getLocation(), Sound.BLOCK_CONDUIT_AMBIENT, 0.3f, 1.3f);
                break;
            }

            // ── ztbow_royal_slash ──────────────────────────────────────────────
            // 12% proc: the target is exposed for a tiered 3-5 s; the next hit
            // handled here takes +50% (see the exposedUntil check above).
            case "ztbow_royal_slash": {
                // The exposure is set only when procRoll returns below 0.12.
                if (procRoll(player) >= 0.12) break;
                double durationSeconds = vTiered(player, gearId, 3.0, 4.0, 5.0);
                // Stored per target and overwrites any earlier exposure. It is consumed by the
                // next hit from any gear that passes through the check at the top.
                exposedUntil.put(target.getUniqueId(), System.currentTimeMillis() + Math.round(durationSeconds * 1000));
                world.spawnParticle(Particle.FIREWORK, target.getLocation().add(0, 1.5, 0), 15, 0.3, 0.4, 0.3, 0.05);
                world.playSound(target.getLocation(), Sound.UI_TOAST_CHALLENGE_COMPLETE, 0.4f, 1.2f);
                break;
            }

            // ── ztbow_wolfblade ────────────────────────────────────────────────
            // Each hit adds a stack (cap 3) and grants Speed with amplifier
            // stacks - 1 for a tiered duration.
            case "ztbow_wolfblade": {
                UUID pid = player.getUniqueId();
                // Stacks grow by one per hit up to 3.
                int stacks = Math.min(3, packAlphaStacks.getOrDefault(pid, 0) + 1);
                packAlphaStacks.put(pid, stacks);
                // vTiered is given 4, 5 and 5, so the two upper tiers share a 5 s window.
                double durationSeconds = vTiered(player, gearId, 4.0, 5.0, 5.0);
                packAlphaExpiry.put(pid, System.currentTimeMillis() + Math.round(durationSeconds * 1000));
                // The amplifier is 0-based, so three stacks give amplifier 2, which is Speed III,
                // for the tiered duration converted to ticks (5 s gives 100).
                int amplifier = stacks - 1;
                player.addPotionEffect(new PotionEffect(
                        PotionEffectType.SPEED, (int) Math.round(durationSeconds * 20.0), amplifier, true, true));
                world.spawnParticle(Particle.SWEEP_ATTACK, player.getLocation(), 6, 0.2, 0.2, 0.2, 0);
                world.playSound(player.getLocation(), Sound.ENTITY_WOLF_AMBIENT, 0.3f, 1.3f);
                break;
            }

            // ── ztbow_yamato ───────────────────────────────────────────────────
            // Players spend their accrued stillness (up to 100 ticks) for a
            // proportional share of a tiered bonus. Other wielders get the full
            // bonus on the base cooldown.
            case "ztbow_yamato": {
                UUID pid = player.getUniqueId();
                int ticks;
                if (player instanceof Player) {
                    // A Player's stillness is capped at 100 ticks and then reset to 0 on every
                    // hit, even when nothing had accrued.
                    ticks = Math.min(100, stillnessTicks.getOrDefault(pid, 0));
                    stillnessTicks.put(pid, 0); // reset the accrued stillness
                    // A hit with no accrued stillness only resets the counter.
                    if (ticks <= 0) break;
                } else {
                    if (isOnCooldown(player, gearId)) break;
                    // Mob wielders skip the stillness counter entirely and get the full 100-tick
                    // bonus, gated by the base cooldown.
                    setCooldown(player, gearId, BASE_COOLDOWNS.get(gearId));
                    ticks = 100;
                }
                // The bonus scales linearly with the ticks spent. 50 ticks against a 160 cap adds
                // 80, and 100 or more ticks add the whole cap.
                double progress = ticks / 100.0;
                double cap = vTiered(player, gearId, 100.0, 160.0, 220.0);
                double bonus = cap * progress;
                event.setDamage(event.getDamage() + bonus);
                world.spawnParticle(Particle.DUST, target.getLocation(), 10, 0.25, 0.3, 0.25, 0,
                        new Particle.DustOptions(Color.fromRGB(200, 200, 210), 1.0f));
                world.playSound(target.getLocation(), Sound.BLOCK_GRINDSTONE_USE, 0.4f, 1.3f);
                break;
            }

            // ── ztbow_lumberjack ───────────────────────────────────────────────
            // Each hit adds a sunder mark on the target (cap 3, 5 s each) and
            // records the tiered percent per stack.
            case "ztbow_lumberjack": {
                UUID tid = target.getUniqueId();
                // Marks are keyed by target, so hits from any lumberjack wielder share the same
                // three slots.
                List<Long> stacks = sunderStacks.computeIfAbsent(tid, k -> new ArrayList<>());
                long now = System.currentTimeMillis();
                // Expired marks are dropped before counting. Below three a new 5 s mark is
                // appended, and otherwise only the first entry is refreshed.
                stacks.removeIf(exp -> exp <= now);
                if (stacks.size() < 3) {
                    stacks.add(now + 5000L); // 5s decay window
                } else {
                    stacks.set(0, now + 5000L); // at cap, refresh-only
                }
                // This hit adds no damage itself. It only records the marks and the tiered percent
                // per stack for the target.
                sunderPercentPerStack.put(tid, vTiered(player, gearId, 8.0, 10.0, 12.0));

                world.spawnParticle(Particle.DUST, target.getLocation().add(0, 1.0, 0), 12, 0.3, 0.4, 0.3, 0,
                        new Particle.DustOptions(Color.fromRGB(160, 90, 20), 1.1f));
                world.playSound(target.getLocation(), Sound.ITEM_AXE_STRIP, 0.6f, 1.0f);
                break;
            }

            // ── frostmorne ────────────────────────────────────────────────────
            // Each collected soul adds a scaled flat bonus. At 15 souls, a frost
            // aura slows nearby entities every 2 s. Killing hits collect souls.
            case "frostmorne": {
                UUID pid = player.getUniqueId();
                // The soul count is read before this hit's possible kill, so the soul gained by a
                // killing blow only boosts later hits.
                int stacks = soulStacks.getOrDefault(pid, 0);
                if (stacks > 0) {
                    // Each soul adds vBase's result. At an unscaled 3, ten souls add 30.
                    double bonus = stacks * vBase(player, gearId, 3.0);
                    event.setDamage(event.getDamage() + bonus);
                    world.spawnParticle(Particle.SOUL, target.getLocation().add(0, 1.0, 0), 6, 0.25, 0.4, 0.25, 0.01);
                    world.playSound(target.getLocation(), Sound.ENTITY_PLAYER_ATTACK_CRIT, 0.4f, 0.7f);

                    // The frost aura needs the full 15 souls and a separate 2000 ms pulse keyed
                    // frostmorne_frost_aura, so frequent hits still slow the area at most once
                    // every 2 s.
                    if (stacks >= 15 && pulseReady(player, "frostmorne_frost_aura", 2_000L)) {
                        // Searches a 3-block box around the wielder, not the target. It hits every
                        // living entity except the wielder and deviants, including the struck
                        // target and any nearby players.
                        for (Entity e : player.getNearbyEntities(3.0, 3.0, 3.0)) {
                            if (e instanceof LivingEntity le && !le.equals(player)
                                    && !DeviantEntityListener.isDeviantEntityStatic(le)) {
                                le.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 60, 1));
                            }
                        }
                        world.spawnParticle(Particle.SNOWFLAKE, player.getLocation().add(0, 1.0, 0), 25, 3.0, 1.0, 3.0, 0.02);
                        world.playSound(player.getLocation(), Sound.BLOCK_POWDER_SNOW_BREAK, 0.6f, 0.8f);
                    }
                }

                /*A lethal blow collects a soul, up to 15.*/
                if (effectiveHitDamage >= target.getHealth() && stacks < 15) {
                    // The soul is added only when the hit after the exposed bonus (before this
                    // branch's bonus) is at least the target's current health, and only while
                    // below 15.
                    soulStacks.put(pid, stacks + 1);
                    world.spawnParticle(Particle.SOUL_FIRE_FLAME, target.getLocation().add(0, 1.0, 0), 15, 0.3, 0.5, 0.3, 0.02);
                    world.playSound(player.getLocation(), Sound.ENTITY_WITHER_AMBIENT, 0.3f, 1.6f);
                }
                break;
            }

            // ── murasama ──────────────────────────────────────────────────────
            // Non-player wielders release an armed burst. Players with the buff
            // pay 3% of current HP per hit and build frenzy stacks (cap 5, reset
            // after a 2 s lull); full-charge hits add a bonus per stack.
            case "murasama": {
                UUID pid = player.getUniqueId();
                /* ── Armed burst ── */
                if (!(player instanceof Player)) {
                    // Set.remove consumes the armed flag, so a mob releases one burst per arming
                    // and plain hits do nothing.
                    if (!frenzyBurstArmed.remove(pid)) break;
                    // Takes 3% of current health and never goes below 1. A mob at 20 drops to
                    // 19.4.
                    player.setHealth(Math.max(1.0, player.getHealth() - player.getHealth() * 0.03));
                    // The burst equals five frenzy stacks' worth of bonus, without any charge
                    // check.
                    double burstBonus = 5 * vBase(player, gearId, 15.0);
                    event.setDamage(event.getDamage() + burstBonus);
                    world.spawnParticle(Particle.SWEEP_ATTACK, target.getLocation(), 10, 0.2, 0.2, 0.2, 0);
                    world.playSound(target.getLocation(), Sound.ENTITY_PLAYER_ATTACK_SWEEP, 0.8f, 0.9f);
                    break;
                }
                if (!isBuffActive(player, gearId)) break;

                // The Player pays the same 3% of current health on every buffed hit, charged or
                // not. At 10 health that is 0.3, and health never drops below 1.
                player.setHealth(Math.max(1.0, player.getHealth() - player.getHealth() * 0.03));

                long now = System.currentTimeMillis();
                // If the previous stack expired (or none exists), the count restarts at 1.
                // Otherwise it grows by one up to 5, and every hit pushes the expiry 2 s forward.
                int stacks = frenzyStackExpiry.getOrDefault(pid, 0L) < now
                        ? 1
                        : Math.min(5, frenzyStacks.getOrDefault(pid, 0) + 1);
                frenzyStacks.put(pid, stacks);
                frenzyStackExpiry.put(pid, now + 2_000L);

                world.spawnParticle(Particle.DUST, player.getLocation().add(0, 1.0, 0), 6, 0.2, 0.3, 0.2, 0,
                        new Particle.DustOptions(Color.fromRGB(139, 0, 0), 1.0f));
                world.playSound(player.getLocation(), Sound.ENTITY_PLAYER_HURT, 0.4f, 1.2f);

                // Uncharged swings still build stacks and pay health, but get no damage bonus.
                if (!DamageListener.isSwingFullyCharged(player.getUniqueId())) break;

               // At four stacks and an unscaled 15, the charged hit adds 60.
               double bonus = stacks * vBase(player, gearId, 15.0);
                event.setDamage(event.getDamage() + bonus);
                world.spawnParticle(Particle.SWEEP_ATTACK, target.getLocation(), 6, 0.2, 0.2, 0.2, 0);
                world.playSound(target.getLocation(), Sound.ENTITY_PLAYER_ATTACK_SWEEP, 0.6f, 1.1f);
                break;
            }

            // ── bow2_yamato ───────────────────────────────────────────────────
            // Tiered 20-30% proc, always on during a thunderstorm. Thunder:
            // ×1.5 bonus, and half of it forks to the nearest entity in 4 blocks.
            case "bow2_yamato": {
                if (player instanceof Player p
                        && !DamageListener.isSwingFullyCharged(p.getUniqueId())) break;
                // Storming is read from the target's world. During a thunderstorm the proc roll is
                // skipped entirely.
                boolean storming = target.getWorld().isThundering();
                // The tiered chance is passed directly as a fraction (0.20 to 0.30) and compared
                // against procRoll.
                double chance = vTiered(player, gearId, 0.20, 0.25, 0.30);
                if (!storming && procRoll(player) >= chance) break;
                double bonus = vBase(player, gearId, 15.0);
                // During a storm the bonus is multiplied by 1.5. An unscaled 15 becomes 22.5.
                if (storming) bonus *= 1.5;
                event.setDamage(event.getDamage() + bonus);
                target.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 40, 1));
                world.spawnParticle(Particle.ELECTRIC_SPARK, target.getLocation().add(0, 1.2, 0),
                        25, 0.3, 0.5, 0.3, 0.08);
                world.playSound(target.getLocation(), Sound.ENTITY_LIGHTNING_BOLT_IMPACT, 0.8f, 1.2f);
                if (storming) {
                    /*Secondary impact — nearest entity within 4 blocks of the primary.*/
                    LivingEntity chainTarget = null;
                    // 16 is 4 squared, so although the search box is 4 × 4 × 4, only entities
                    // within a 4-block sphere of the target can be chosen.
                    double bestDistSq = 16;
                    for (Entity e : target.getNearbyEntities(4, 4, 4)) {
                        if (!(e instanceof LivingEntity le)) continue;
                        if (le.equals(player) || le.equals(target)) continue;
                        if (DeviantEntityListener.isDeviantEntityStatic(le)) continue;
                        if (isProtectedNeutral(player, le)) continue;
                        double d = le.getLocation().distanceSquared(target.getLocation());
                        if (d < bestDistSq) { bestDistSq = d; chainTarget = le; }
                    }
                    if (chainTarget != null) {
                        // The fork deals half of the storm-boosted bonus, not half of the whole
                        // hit. From 22.5 that is 11.25.
                        dealSkillDamage(player, chainTarget, bonus * 0.5);
                        world.spawnParticle(Particle.ELECTRIC_SPARK,
                                chainTarget.getLocation().add(0, 1.2, 0), 15, 0.25, 0.4, 0.25, 0.06);
                        world.playSound(chainTarget.getLocation(), Sound.ENTITY_LIGHTNING_BOLT_IMPACT, 0.6f, 1.4f);
                    }
                }
                break;
            }

            // ── arcanethyst ───────────────────────────────────────────────────
            // Tiered 20-30% proc: speed for the wielder, heavy slow on the target,
            // and an echo of half the hit 0.75 s later.
            case "arcanethyst": {
                if (player instanceof Player p
                        && !DamageListener.isSwingFullyCharged(p.getUniqueId())) break;
                double chance = vTiered(player, gearId, 0.20, 0.25, 0.30);
                // The branch continues only when procRoll returns below the tiered chance.
                if (procRoll(player) >= chance) break;

                // The echo is half the hit after the exposed bonus, fixed at hit time.
                double echoDamage = effectiveHitDamage * 0.5;
                final LivingEntity echoTarget = target;
                final LivingEntity wielder = player;
                final World echoWorld = world;
                player.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 60, 1));
                // Amplifier 9 is Slowness X for 3 s, with Speed II for 3 s on the wielder.
                target.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 60, 9));
                world.spawnParticle(Particle.PORTAL, target.getLocation().add(0, 1.0, 0), 12, 0.3, 0.4, 0.3, 0.4);
                world.playSound(target.getLocation(), Sound.BLOCK_AMETHYST_BLOCK_HIT, 0.5f, 1.4f);
                // Fires once after 15 ticks (0.75 s), and only if the wielder is still valid and
                // the target is valid and alive.
                new BukkitRunnable() {
                    @Override public void run() {
                        if (!wielder.isValid() || !echoTarget.isValid() || echoTarget.isDead()) return;
                        dealSkillDamage(wielder, echoTarget, echoDamage);
                        echoWorld.spawnParticle(Particle.PORTAL, echoTarget.getLocation().add(0, 1.0, 0), 20, 0.3, 0.5, 0.3, 0.6);
                        echoWorld.playSound(echoTarget.getLocation(), Sound.ENTITY_ENDERMAN_TELEPORT, 0.5f, 1.1f);
                    }
                }.runTaskLater(plugin, 15L);
                break;
            }

            // ── awakened_lichblade ─────────────────────────────────────────────
            case "awakened_lichblade": {
                // The cooldown gates the entire curse, including the refresh. While it runs, hits
                // neither extend nor reapply the modifier.
                if (isOnCooldown(player, gearId)) break;
                setCooldown(player, gearId, BASE_COOLDOWNS.get(gearId));

                UUID tid = target.getUniqueId();
                long now = System.currentTimeMillis();
                // Records whether an unexpired curse was already running, before the expiry is
                // pushed to now plus 4000 ms.
                boolean alreadyCursed = lichbladeCurseExpiry.getOrDefault(tid, 0L) > now;
                lichbladeCurseExpiry.put(tid, now + 4_000L);

                double percent = vTiered(player, gearId, 8.0, 12.0, 16.0);
                AttributeInstance maxHpAttr = target.getAttribute(Attribute.MAX_HEALTH);
                if (maxHpAttr != null) {
                    // Any modifier already filed under the curse key is removed first, so the new
                    // percent replaces the old one instead of adding a second modifier with the
                    // same key.
                    maxHpAttr.getModifiers().stream()
                            .filter(m -> m.getKey().equals(lichbladeCurseKey))
                            .findFirst().ifPresent(maxHpAttr::removeModifier);
                    // ADD_SCALAR adds amount × base to the value. A 20 base with a 12% tier gives
                    // 20 − 2.4 = 17.6.
                    maxHpAttr.addModifier(new AttributeModifier(lichbladeCurseKey,
                            -percent / 100.0, AttributeModifier.Operation.ADD_SCALAR));
                    // Current health is clamped down to the reduced maximum so it never sits above
                    // the new cap.
                    if (target.getHealth() > maxHpAttr.getValue()) {
                        target.setHealth(maxHpAttr.getValue());
                    }
                }
                world.spawnParticle(Particle.SQUID_INK, target.getLocation().add(0, 1.0, 0), 10, 0.3, 0.4, 0.3, 0.02);
                world.playSound(target.getLocation(), Sound.ENTITY_ZOMBIE_AMBIENT, 0.4f, 0.6f);
                // A timer starts only for a fresh curse. A refreshed curse relies on the timer
                // already running, which reads the extended expiry from the map.
                if (!alreadyCursed) {
                    final UUID cursedUuid = tid;
                    final LivingEntity cursedTarget = target;
                    new BukkitRunnable() {
                        @Override public void run() {
                            // Polls once per second. When the expiry is gone or passed, it passes
                            // the target to clearLichbladeCurseIfPresent and stops.
                            Long expiry = lichbladeCurseExpiry.get(cursedUuid);
                            if (expiry == null || expiry <= System.currentTimeMillis()) {
                                clearLichbladeCurseIfPresent(cursedTarget);
                                cancel();
                            }
                        }
                    }.runTaskTimer(plugin, 20L, 20L);
                }
                break;
            }

            // ── bloodydeath ────────────────────────────────────────────────────
            // On a kill, drains a tiered percent of current HP from each living
            // entity within 5 blocks and heals the wielder by the total, capped
            // at max HP.
            case "bloodydeath": {
                // Fires only when the hit after the exposed bonus is at least the target's current
                // health.
                if (effectiveHitDamage < target.getHealth()) break;
                double percent = vTiered(player, gearId, 15.0, 20.0, 25.0) / 100.0;
                double totalDrained = 0.0;
                // Every living entity in a 5-block box around the dying target is drained, apart
                // from the wielder, the target, deviants and protected neutrals, with no cap on
                // count.
                for (Entity e : target.getNearbyEntities(5, 5, 5)) {
                    if (!(e instanceof LivingEntity le)) continue;
                    if (le.equals(player) || le.equals(target)) continue;
                    if (DeviantEntityListener.isDeviantEntityStatic(le)) continue;
                    if (isProtectedNeutral(player, le)) continue;
                    // The drain is a share of each entity's current health. At 20%, entities at 30
                    // and 10 health lose 6 and 2.
                    double drained = Math.min(le.getHealth(), le.getHealth() * percent);
                    dealSkillDamage(player, le, drained);
                    totalDrained += drained;
                    world.spawnParticle(Particle.SOUL,
                            le.getLocation().add(0, 1.0, 0), 10, 0.25, 0.4, 0.25, 0.02);
                }
                // The wielder heals by the sum requested from dealSkillDamage (8 in the example),
                // capped at max health.
                if (totalDrained > 0.0) {
                    double maxHealth = player.getAttribute(Attribute.MAX_HEALTH).getValue();
                    player.setHealth(Math.min(maxHealth, player.getHealth() + totalDrained));
                    world.playSound(target.getLocation(), Sound.ENTITY_GENERIC_DRINK, 0.5f, 0.8f);
                }
                break;
            }

            // ── brimstone_claymore ─────────────────────────────────────────────
            // Every 3rd hit leaves a burn zone at the target that deals tiered
            // damage once per second for 4 seconds.
            case "brimstone_claymore": {
                UUID pid = player.getUniqueId();
                // merge returns the wielder's running total across all targets, so the zone spawns
                // on totals 3, 6, 9 and so on.
                int count = claymoreHitCount.merge(pid, 1, Integer::sum);
                if (count % 3 != 0) break;
                double tickDamage = vTiered(player, gearId, 8.0, 12.0, 16.0);
                // The zone centre is copied from the target's position at the time of the hit and
                // does not follow the target.
                final Location zoneCenter = target.getLocation();
                final World zoneWorld = zoneCenter.getWorld();
                final LivingEntity wielder = player;
                zoneWorld.spawnParticle(Particle.FLAME, zoneCenter, 25, 1.0, 0.2, 1.0, 0.03);
                zoneWorld.playSound(zoneCenter, Sound.ITEM_ARMOR_EQUIP_LEATHER, 0.5f, 0.5f);
                new BukkitRunnable() {
                    int ticks = 0;
                    @Override public void run() {
                        // Runs four damaging pulses, one per second starting 1 s after the hit,
                        // and stops early if the wielder becomes invalid.
                        if (ticks >= 4 || !wielder.isValid()) { cancel(); return; }
                        // Each pulse hits every living entity in a 2-block box around the fixed
                        // centre, the original target included, except the wielder, deviants and
                        // protected neutrals.
                        for (Entity e : zoneWorld.getNearbyEntities(zoneCenter, 2, 2, 2)) {
                            if (!(e instanceof LivingEntity le)) continue;
                            if (le.equals(wielder)) continue;
                            if (DeviantEntityListener.isDeviantEntityStatic(le)) continue;
                            if (isProtectedNeutral(wielder, le)) continue;
                            dealSkillDamage(wielder, le, tickDamage);
                        }
                        zoneWorld.spawnParticle(Particle.FLAME, zoneCenter, 15, 1.0, 0.2, 1.0, 0.02);
                        ticks++;
                    }
                }.runTaskTimer(plugin, 20L, 20L);
                break;
            }

            // ── demigodsunholyblade ───────────────────────────────────────────
            // Below 50% target HP, a tiered bonus ramps up to full at <=20%.
            case "demigodsunholyblade": {
                double targetMaxHealth = target.getAttribute(Attribute.MAX_HEALTH).getValue();
                double targetHpPercent = 100.0 * target.getHealth() / targetMaxHealth;
                // Above 50% target health there is no bonus.
                if (targetHpPercent > 50.0) break;
                // The scale rises linearly from 0 at 50% to 1 at 30 points lower. A target at 35%
                // gives (50 − 35) / 30 = 0.5, and anything at or below 20% gets the full bonus.
                double scaleFraction = targetHpPercent <= 20.0 ? 1.0 : (50.0 - targetHpPercent) / 30.0;
                double bonus = scaleFraction * vTiered(player, gearId, 17.0, 24.0, 30.0);
                event.setDamage(event.getDamage() + bonus);
                world.spawnParticle(Particle.SOUL_FIRE_FLAME, target.getLocation().add(0, 1.0, 0), 12, 0.3, 0.4, 0.3, 0.02);
                world.playSound(target.getLocation(), Sound.ENTITY_WITHER_HURT, 0.5f, 0.6f);
                break;
            }

            // ── demigodsunholyhalberd ─────────────────────────────────────────
            // A tiered share of the hit carries to the entity behind the target
            // that lies closest to the swing direction (within 3 blocks).
            case "demigodsunholyhalberd": {
                // The swing direction is the flattened vector from wielder to target. It breaks
                // when the two stand on the same spot.
                Vector swingDir = target.getLocation().toVector().subtract(player.getLocation().toVector()).setY(0);
                if (swingDir.lengthSquared() < 0.0001) break;
                swingDir.normalize();
                LivingEntity second = null;
                // Starting at 0.85 means only entities within about 32° of the swing line, seen
                // from the target, qualify. The one with the highest dot is chosen, not the
                // nearest.
                double bestDot = 0.85;
                for (Entity e : target.getNearbyEntities(3, 3, 3)) {
                    if (e.equals(player) || e.equals(target)) continue;
                    if (!(e instanceof LivingEntity le)) continue;
                    if (DeviantEntityListener.isDeviantEntityStatic(le)) continue;
                    if (isProtectedNeutral(player, le)) continue;
                    Vector toE = le.getLocation().toVector().subtract(target.getLocation().toVector()).setY(0);
                    if (toE.lengthSquared() < 0.0001) continue;
                    double dot = toE.normalize().dot(swingDir);
                    if (dot > bestDot) { bestDot = dot; second = le; }
                }
                if (second != null) {
                    // The carried damage is a tiered fraction of the hit after the exposed bonus.
                    // A 40-damage hit at 0.70 carries 28.
                    double secondaryBonus = effectiveHitDamage * vTiered(player, gearId, 0.60, 0.70, 0.80);
                    dealSkillDamage(player, second, secondaryBonus);
                    world.spawnParticle(Particle.SWEEP_ATTACK, second.getLocation(), 8, 0.2, 0.2, 0.2, 0);
                    world.playSound(second.getLocation(), Sound.ENTITY_PLAYER_ATTACK_SWEEP, 0.5f, 0.9f);
                }
                break;
            }

            // ── edgeoftheastralplane ──────────────────────────────────────────
            // Tiered 20-30% proc on full-charge hits applies a void bleed.
            case "edgeoftheastralplane": {
                if (player instanceof Player p
                        && !DamageListener.isSwingFullyCharged(p.getUniqueId())) break;
                double chance = vTiered(player, gearId, 0.20, 0.25, 0.30);
                // The bleed proc uses the tiered chance directly as a fraction against procRoll.
                if (procRoll(player) >= chance) break;

                // The tiered total is halved before it is handed over. A 9 tier value becomes 4.5
                // for applyVoidRendBleed.
                double tickDamage = vTiered(player, gearId, 6.0, 9.0, 12.0) / 2.0;
                applyVoidRendBleed(player, target, tickDamage);
                world.spawnParticle(Particle.SMOKE, target.getLocation().add(0, 1.0, 0), 12, 0.3, 0.4, 0.3, 0.02);
                world.playSound(target.getLocation(), Sound.ENTITY_ENDERMAN_AMBIENT, 0.4f, 0.7f);
                break;
            }

            // ── emberblade ─────────────────────────────────────────────────────
            // Each hit adds an ember stack (cap 5), a scaled bonus per stack, and
            // sets the target alight briefly.
            case "emberblade": {
                UUID pid = player.getUniqueId();
                // Ember stacks belong to the wielder. In this branch they only ever grow, capped
                // at 5.
                int stacks = Math.min(5, emberStacks.getOrDefault(pid, 0) + 1);
                emberStacks.put(pid, stacks);
                // At three stacks and an unscaled 10, the hit adds 30. The first hit already
                // counts as one stack.
                double bonus = stacks * vBase(player, gearId, 10.0);
                event.setDamage(event.getDamage() + bonus);
                // Taking the larger value means an existing longer burn is never shortened to 20
                // ticks.
                target.setFireTicks(Math.max(target.getFireTicks(), 20));
                world.spawnParticle(Particle.FLAME, target.getLocation().add(0, 1.0, 0), 6 + stacks * 2, 0.25, 0.4, 0.25, 0.01);
                world.playSound(target.getLocation(), Sound.ENTITY_BLAZE_SHOOT, 0.3f, 1.3f);
                break;
            }

            // ── excalibur ──────────────────────────────────────────────────────
            // Flat tiered bonus against undead targets.
            case "excalibur": {
                // Only entity types in UNDEAD_TYPES qualify. Every other target gets nothing from
                // this gear.
                if (!UNDEAD_TYPES.contains(target.getType())) break;
                double bonus = vTiered(player, gearId, 40.0, 60.0, 80.0);
                event.setDamage(event.getDamage() + bonus);
                world.spawnParticle(Particle.END_ROD, target.getLocation().add(0, 1.0, 0), 15, 0.3, 0.4, 0.3, 0.03);
                world.playSound(target.getLocation(), Sound.ITEM_ARMOR_EQUIP_GOLD, 0.5f, 1.4f);
                break;
            }

            // ── fallengodspear ─────────────────────────────────────────────────
            // Tiered 20-30% proc: scaled bonus and the target is pinned in place
            // for 30 ticks.
            case "fallengodspear": {
                if (player instanceof Player p
                        && !DamageListener.isSwingFullyCharged(p.getUniqueId())) break;
                double chance = vTiered(player, gearId, 0.20, 0.25, 0.30);
                // Continues only when procRoll returns below the tiered chance.
                if (procRoll(player) >= chance) break;
                double bonus = vBase(player, gearId, 20.0);
                event.setDamage(event.getDamage() + bonus);
                final LivingEntity rooted = target;
                world.spawnParticle(Particle.CRIT, rooted.getLocation().add(0, 0.2, 0), 20, 0.3, 0.1, 0.3, 0.2);
                world.playSound(rooted.getLocation(), Sound.BLOCK_ANVIL_LAND, 0.5f, 0.8f);
                // Runs every tick starting immediately, for 30 runs (1.5 s), stopping early if the
                // target becomes invalid or dies.
                new BukkitRunnable() {
                    int ticks = 0;
                    @Override public void run() {
                        if (ticks >= 30 || !rooted.isValid() || rooted.isDead()) { cancel(); return; }
                        /*Cancel horizontal motion every tick and keep the target heavily slowed.*/
                        rooted.setVelocity(new Vector(0, rooted.getVelocity().getY(), 0));
                        // Short Slowness VI is reapplied every tick, so the slow ends soon after
                        // the root does.
                        rooted.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 10, 5));
                        ticks++;
                    }
                }.runTaskTimer(plugin, 0L, 1L);
                break;
            }

            // ── herosword ──────────────────────────────────────────────────────
            // While buffed, a tiered flat bonus; a killing blow (re)starts the
            // 8 s buff.
            case "herosword": {
                UUID pid = player.getUniqueId();
                // The buff bonus is checked before the kill test, so a killing blow that starts
                // the buff does not get the bonus itself unless the buff was already active.
                if (isBuffActive(player, gearId)) {
                    double bonus = vTiered(player, gearId, 20.0, 30.0, 40.0);
                    event.setDamage(event.getDamage() + bonus);
                    world.spawnParticle(Particle.CRIT, target.getLocation(), 8, 0.2, 0.3, 0.2, 0.1);
                }
                if (effectiveHitDamage >= target.getHealth()) {
                    // Writes the buff expiry straight into buffActiveUntil as now plus 8000 ms.
                    // Each kill restarts the 8 s from that moment rather than adding to it.
                    buffActiveUntil.computeIfAbsent(pid, k -> new HashMap<>()).put(gearId, System.currentTimeMillis() + 8_000L);
                    world.spawnParticle(Particle.FIREWORK, player.getLocation().add(0, 1.0, 0), 20, 0.3, 0.5, 0.3, 0.05);
                    world.playSound(player.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 0.5f, 1.2f);
                }
                break;
            }

            // ── holymoonlightsword ─────────────────────────────────────────────
            // Tiered flat bonus at night (world time 13000-23000).
            case "holymoonlightsword": {
                // World time runs 0 to 23999 per day. The inclusive 13000 to 23000 range is taken
                // from the target's world.
                long time = target.getWorld().getTime();
                if (time >= 13_000L && time <= 23_000L) {
                    double bonus = vTiered(player, gearId, 20.0, 30.0, 40.0);
                    event.setDamage(event.getDamage() + bonus);
                    world.spawnParticle(Particle.END_ROD, target.getLocation().add(0, 1.0, 0), 10, 0.25, 0.4, 0.25, 0.02);
                    world.playSound(target.getLocation(), Sound.BLOCK_AMETHYST_BLOCK_CHIME, 0.4f, 0.7f);
                }
                break;
            }

            // ── icewhisper ─────────────────────────────────────────────────────
            // Weakness V on the target for 3 s.
            case "icewhisper":
                // Applied on every hit with no proc or charge check, each time lasting 60 ticks.
                target.addPotionEffect(new PotionEffect(PotionEffectType.WEAKNESS, 60, 4));
                world.spawnParticle(Particle.SNOWFLAKE, target.getLocation().add(0, 1.0, 0), 10, 0.25, 0.4, 0.25, 0.02);
                world.playSound(target.getLocation(), Sound.ENTITY_PLAYER_HURT_FREEZE, 0.4f, 0.6f);
                break;

            // ── legendarysword ─────────────────────────────────────────────────
            // Flat tiered bonus on every hit.
            case "legendarysword": {
                // No proc, charge or target test: every hit gets the tiered flat amount.
                double bonus = vTiered(player, gearId, 10.0, 15.0, 20.0);
                event.setDamage(event.getDamage() + bonus);
                world.spawnParticle(Particle.CRIT, target.getLocation(), 6, 0.2, 0.3, 0.2, 0.1);
                break;
            }

            // ── magiscythe ─────────────────────────────────────────────────────
            // +4 while buffed. Tiered 15-25% proc grants the 6 s buff and heals
            // a tiered share of the hit.
            case "magiscythe": {
                if (player instanceof Player p
                        && !DamageListener.isSwingFullyCharged(p.getUniqueId())) break;
                UUID pid = player.getUniqueId();
                // The +4 is added before the proc roll, so any buffed charged hit gets it whether
                // or not the buff is renewed.
                if (isBuffActive(player, gearId)) event.setDamage(event.getDamage() + 4.0);
                double chance = vTiered(player, gearId, 0.15, 0.20, 0.25);
                if (procRoll(player) >= chance) break;
                // A proc restarts the 6 s buff from now, even if the buff was already running.
                buffActiveUntil.computeIfAbsent(pid, k -> new HashMap<>()).put(gearId, System.currentTimeMillis() + 6_000L);
                double healPercent = vTiered(player, gearId, 20.0, 30.0, 40.0) / 100.0;
                // The heal is a share of the hit after the exposed bonus, without this branch's
                // +4. A 30 hit at 30% heals 9.
                double heal = effectiveHitDamage * healPercent;
                double maxHealth = player.getAttribute(Attribute.MAX_HEALTH).getValue();
                player.setHealth(Math.min(maxHealth, player.getHealth() + heal));
                world.spawnParticle(Particle.WITCH, target.getLocation().add(0, 1.0, 0), 10, 0.25, 0.4, 0.25, 0.02);
                world.playSound(target.getLocation(), Sound.ENTITY_GENERIC_DRINK, 0.4f, 1.1f);
                break;
            }

            // ── soulrender ─────────────────────────────────────────────────────
            // Stacks on the target (cap 3, 4 s each) add a tiered bonus per stack
            // and Wither.
            case "soulrender": {
                UUID tid = target.getUniqueId();
                long now = System.currentTimeMillis();
                // Stacks are keyed by target and shared across soulrender wielders.
                List<Long> stacks = soulRendStacks.computeIfAbsent(tid, k -> new ArrayList<>());
                // Expired entries are dropped first. Below three a 4 s stack is appended, and
                // otherwise only the first entry is refreshed.
                stacks.removeIf(exp -> exp <= now);
                if (stacks.size() < 3) stacks.add(now + 4_000L);
                else stacks.set(0, now + 4_000L);
                int count = stacks.size();
                // The bonus counts this hit's own stack. At a 20 tier value, the third live stack
                // adds 60.
                double bonus = count * vTiered(player, gearId, 15.0, 20.0, 25.0);
                event.setDamage(event.getDamage() + bonus);
                // Wither amplifier 0 for 80 ticks (4 s) on every hit.
                target.addPotionEffect(new PotionEffect(PotionEffectType.WITHER, 80, 0));
                world.spawnParticle(Particle.SOUL, target.getLocation().add(0, 1.0, 0), 8 + count * 2, 0.25, 0.4, 0.25, 0.02);
                world.playSound(target.getLocation(), Sound.ENTITY_WITHER_HURT, 0.4f, 0.9f);
                break;
            }

            // ── soulstealer ────────────────────────────────────────────────────
            // A killing blow arms the wielder; the next hit adds a scaled bonus
            // and heals by the hit's damage, capped at max HP.
            case "soulstealer": {
                UUID pid = player.getUniqueId();
                // remove both tests and consumes the armed flag, so one kill arms exactly one
                // follow-up hit.
                if (soulStealerArmed.remove(pid)) {
                    double bonus = vBase(player, gearId, 50.0);
                    event.setDamage(event.getDamage() + bonus);
                    double maxHealth = player.getAttribute(Attribute.MAX_HEALTH).getValue();
                    // The heal equals the whole current event damage including the bonus just
                    // added, capped at max health. A 20 hit plus 50 heals up to 70.
                    player.setHealth(Math.min(maxHealth, player.getHealth() + event.getDamage()));
                    world.spawnParticle(Particle.SOUL_FIRE_FLAME, target.getLocation().add(0, 1.0, 0), 20, 0.3, 0.5, 0.3, 0.03);
                    world.playSound(target.getLocation(), Sound.ENTITY_WITHER_AMBIENT, 0.5f, 1.3f);
                }
                // Checked after the armed hit is spent, so a killing armed hit re-arms the wielder
                // for the next strike.
                if (effectiveHitDamage >= target.getHealth()) {
                    soulStealerArmed.add(pid);
                    world.spawnParticle(Particle.SOUL, player.getLocation().add(0, 1.0, 0), 15, 0.3, 0.4, 0.3, 0.02);
                }
                break;
            }

            // ── stars_edge ─────────────────────────────────────────────────────
            // 30% proc: bonus scales linearly from 10 up to the tiered peak as
            // the target's HP is depleted.
            case "stars_edge": {
                // Continues only when procRoll returns below 0.30.
                if (procRoll(player) >= 0.30) break;
                AttributeInstance maxHpAttr = target.getAttribute(Attribute.MAX_HEALTH);
                // A missing max-health attribute or a maximum of 0 makes the missing fraction 0,
                // so the bonus falls back to a flat 10.
                double maxHp = maxHpAttr != null ? maxHpAttr.getValue() : 0.0;
                double missingFrac = maxHp > 0.0
                        ? Math.max(0.0, Math.min(1.0, 1.0 - (target.getHealth() / maxHp))) : 0.0;
                double peak = vTiered(player, gearId, 30.0, 45.0, 60.0);
                // The missing fraction is clamped to 0 to 1. A target at 25% health with a 45 peak
                // gets 10 + 0.75 × 35 = 36.25.
                double bonus = 10.0 + missingFrac * (peak - 10.0);
                event.setDamage(event.getDamage() + bonus);
                world.spawnParticle(Particle.END_ROD, target.getLocation().add(0, 1.0, 0), 8, 0.2, 0.3, 0.2, 0.02);
                world.playSound(target.getLocation(), Sound.BLOCK_AMETHYST_BLOCK_HIT, 0.4f, 1.5f);
                break;
            }

            // ── stormbringer ───────────────────────────────────────────────────
            // Tiered 20-30% proc: scaled bonus and an upward knock on entities
            // within 3 blocks.
            case "stormbringer": {
                if (player instanceof Player p
                        && !DamageListener.isSwingFullyCharged(p.getUniqueId())) break;
                double chance = vTiered(player, gearId, 0.20, 0.25, 0.30);
                // Continues only when procRoll returns below the tiered chance.
                if (procRoll(player) >= chance) break;
                double bonus = vBase(player, gearId, 10.0);
                event.setDamage(event.getDamage() + bonus);
                world.spawnParticle(Particle.CLOUD, target.getLocation().add(0, 1.0, 0), 20, 1.0, 0.3, 1.0, 0.05);
                world.playSound(target.getLocation(), Sound.ENTITY_BREEZE_SHOOT, 0.6f, 0.8f);
                // Lifts every living entity in a 3-block box around the target, the struck target
                // included, except the wielder, deviants and protected neutrals.
                for (Entity e : target.getNearbyEntities(3, 3, 3)) {
                    if (!(e instanceof LivingEntity le)) continue;
                    if (le.equals(player) || DeviantEntityListener.isDeviantEntityStatic(le)) continue;
                    if (isProtectedNeutral(player, le)) continue;
                    BossSkillTargetUtils.applyAbsoluteKnockback(le, new Vector(0, 0.6, 0), true);
                }
                break;
            }

            // ── storms_edge ────────────────────────────────────────────────────
            // Bonus ramps with the distance travelled since the last hit, full
            // tiered peak at 10 blocks.
            case "storms_edge": {
                UUID pid = player.getUniqueId();
                // With no earlier hit, or an earlier hit in another world, the distance is 0 and
                // no bonus is given.
                Location lastLoc = stormsEdgeLastHitLoc.get(pid);
                double distance = lastLoc != null && lastLoc.getWorld().equals(player.getWorld())
                        ? lastLoc.distance(player.getLocation()) : 0.0;
                // Ramps linearly to full at 10 blocks. Moving 5 blocks since the last hit with a
                // 40 peak adds 20, and 15 blocks still adds only 40.
                double fraction = Math.min(1.0, distance / 10.0);
                double peak = vTiered(player, gearId, 20.0, 40.0, 60.0);
                double bonus = fraction * peak;
                event.setDamage(event.getDamage() + bonus);
                // A copy of the current position is stored as the baseline for the next hit, even
                // when this hit gave no bonus.
                stormsEdgeLastHitLoc.put(pid, player.getLocation().clone());
                if (fraction > 0.0) {
                    world.spawnParticle(Particle.SWEEP_ATTACK, target.getLocation(), 4, 0.2, 0.2, 0.2, 0);
                    world.playSound(target.getLocation(), Sound.ENTITY_PLAYER_ATTACK_SWEEP, 0.4f, 1.2f);
                }
                break;
            }

            // ── thunderbrand ───────────────────────────────────────────────────
            // Tiered 20-30% proc marks the target for 5 s.
            case "thunderbrand": {
                if (player instanceof Player p
                        && !DamageListener.isSwingFullyCharged(p.getUniqueId())) break;
                double chance = vTiered(player, gearId, 0.20, 0.25, 0.30);
                if (procRoll(player) >= chance) break;
                // Stores a 5 s mark on the target, overwriting any earlier expiry.
                thunderbrandExpiry.put(target.getUniqueId(), System.currentTimeMillis() + 5_000L);
                world.spawnParticle(Particle.FLAME, target.getLocation().add(0, 1.0, 0), 15, 0.3, 0.4, 0.3, 0.02);
                world.playSound(target.getLocation(), Sound.ENTITY_BLAZE_SHOOT, 0.4f, 0.7f);
                break;
            }

            // ── thunderbringer ─────────────────────────────────────────────────
            // Each hit adds an overcharge stack (cap 5) and a tiered bonus per
            // stack; the 5th hit releases damage on up to 3 nearby entities and
            // clears the stacks.
            case "thunderbringer": {
                UUID pid = player.getUniqueId();
                // Stacks belong to the wielder and count this hit, capped at 5.
                int stacks = Math.min(5, overchargeStacks.getOrDefault(pid, 0) + 1);
                double perStack = vTiered(player, gearId, 8.0, 12.0, 16.0);
                // The hit gets the tiered amount times the stack count. At 12 per stack, the
                // fourth hit adds 48.
                event.setDamage(event.getDamage() + perStack * stacks);
                if (stacks >= 5) {
                    // On the fifth stack the pool is removed, so the next hit starts again at one.
                    overchargeStacks.remove(pid);
                    // The release is five stacks' worth. At 12 per stack, up to three other nearby
                    // entities each take 60.
                    double totalRelease = perStack * 5;
                    world.spawnParticle(Particle.ELECTRIC_SPARK, target.getLocation().add(0, 1.0, 0), 30, 1.0, 0.5, 1.0, 0.1);
                    world.playSound(target.getLocation(), Sound.ENTITY_LIGHTNING_BOLT_THUNDER, 0.6f, 1.2f);
                    int chained = 0;
                    for (Entity e : target.getNearbyEntities(4, 4, 4)) {
                        // Stops after three entities, taken in the order getNearbyEntities returns
                        // them, not by distance.
                        if (chained >= 3) break;
                        if (!(e instanceof LivingEntity le)) continue;
                        if (le.equals(player) || le.equals(target)
                                || DeviantEntityListener.isDeviantEntityStatic(le)
                                || isProtectedNeutral(player, le)) continue;
                        dealSkillDamage(player, le, totalRelease);
                        world.spawnParticle(Particle.ELECTRIC_SPARK, le.getLocation().add(0, 1.0, 0), 15, 0.25, 0.4, 0.25, 0.06);
                        chained++;
                    }
                } else {
                    overchargeStacks.put(pid, stacks);
                }
                break;
            }

            // ── truecreationsplitter ───────────────────────────────────────────
            // Tiered 12-20% proc: half the hit again on the target and on every
            // entity within 5 blocks.
            case "truecreationsplitter": {
                if (player instanceof Player p
                        && !DamageListener.isSwingFullyCharged(p.getUniqueId())) break;
                // The tiered chance is passed directly as a fraction (0.12 to 0.20) against
                // procRoll.
                double chance = vTiered(player, gearId, 0.12, 0.16, 0.20);
                if (procRoll(player) >= chance) break;
                // Half of the hit after the exposed bonus, dealt again to the struck target on top
                // of its own hit.
                double secondHit = effectiveHitDamage * 0.5;
                dealSkillDamage(player, target, secondHit);
                world.spawnParticle(Particle.SWEEP_ATTACK, target.getLocation(), 10, 0.2, 0.2, 0.2, 0);
                world.playSound(target.getLocation(), Sound.ITEM_AXE_STRIP, 0.5f, 1.2f);
                // The same half-hit goes to every other living entity in a 5-block box around the
                // target, with no cap on count.
                for (Entity e : target.getNearbyEntities(5, 5, 5)) {
                    if (!(e instanceof LivingEntity le)) continue;
                    if (le.equals(player) || le.equals(target)) continue;
                    if (DeviantEntityListener.isDeviantEntityStatic(le) || isProtectedNeutral(player, le)) continue;
                    dealSkillDamage(player, le, secondHit);
                    world.spawnParticle(Particle.SWEEP_ATTACK, le.getLocation(), 6, 0.2, 0.2, 0.2, 0);
                }
                break;
            }

            // ── watcher_claymore ───────────────────────────────────────────────
            // Tiered flat bonus when the target mob is targeting the wielder.
            case "watcher_claymore": {
                // Only a Mob whose current target is this wielder qualifies. Other entity types,
                // and mobs chasing someone else, get no bonus.
                boolean engaged = target instanceof Mob m && player.equals(m.getTarget());
                if (!engaged) break;
                double bonus = vTiered(player, gearId, 20.0, 30.0, 40.0);
                event.setDamage(event.getDamage() + bonus);
                world.spawnParticle(Particle.END_ROD, target.getLocation().add(0, 1.0, 0), 10, 0.25, 0.4, 0.25, 0.02);
                world.playSound(target.getLocation(), Sound.ENTITY_PLAYER_ATTACK_CRIT, 0.5f, 0.8f);
                break;
            }

             // ── waxweaver ──────────────────────────────────────────────────────
            // Stacks on the target (cap 3, 4 s each) raise its Weakness level and
            // add a tiered bonus per stack.
            case "waxweaver": {
                // Stacks are keyed by target, with the same three-slot, 4 s pattern as soulrender.
                UUID tid = target.getUniqueId();
                long now = System.currentTimeMillis();
                List<Long> stacks = waxweaverStacks.computeIfAbsent(tid, k -> new ArrayList<>());
                stacks.removeIf(exp -> exp <= now);
                if (stacks.size() < 3) stacks.add(now + 4_000L);
                else stacks.set(0, now + 4_000L);
                int count = stacks.size();
                // The 0-based amplifier is count minus 1, so three live stacks give Weakness III
                // for 80 ticks.
                target.addPotionEffect(new PotionEffect(PotionEffectType.WEAKNESS, 80, count - 1));
                // At a 15 tier value, the second stack adds 30.
                double bonus = count * vTiered(player, gearId, 10.0, 15.0, 20.0);
                event.setDamage(event.getDamage() + bonus);
                world.spawnParticle(Particle.DUST, target.getLocation().add(0, 1.0, 0), 6 + count * 2, 0.25, 0.4, 0.25, 0,
                        new Particle.DustOptions(Color.fromRGB(230, 200, 90), 1.0f));
                world.playSound(target.getLocation(), Sound.BLOCK_BEACON_DEACTIVATE, 0.4f, 1.4f);
                break;
            }

            // ── whisperwind ────────────────────────────────────────────────────
            // While sneaking (always for non-players): tiered bonus and a heal of
            // 10% of the hit.
            case "whisperwind": {
                // A non-Player wielder counts as sneaking, so mobs always get the bonus.
                boolean sneaking = !(player instanceof Player p) || p.isSneaking();
                if (!sneaking) break;
                double bonus = vTiered(player, gearId, 3.0, 6.0, 10.0);
                event.setDamage(event.getDamage() + bonus);
                // The heal is 10% of the damage after this bonus. A 24 hit plus 6 heals 3, capped
                // at max health.
                double heal = event.getDamage() * 0.10;
                double maxHealth = player.getAttribute(Attribute.MAX_HEALTH).getValue();
                player.setHealth(Math.min(maxHealth, player.getHealth() + heal));
                world.spawnParticle(Particle.CLOUD, player.getLocation().add(0, 0.1, 0), 6, 0.2, 0.05, 0.2, 0.01);
                world.playSound(player.getLocation(), Sound.ITEM_ARMOR_EQUIP_LEATHER, 0.3f, 1.6f);
                break;
            }

            // ── wickpiercer ────────────────────────────────────────────────────
            // Armor Pierce — removes a tiered percentage of the armor damage
            // reduction from the hit.
            case "wickpiercer": {
                // The armour modifier is changed only when it applies to this event, since Bukkit
                // refuses to set a modifier that does not apply.
                if (event.isApplicable(EntityDamageEvent.DamageModifier.ARMOR)) {
                    double piercePercent = vTiered(player, gearId, 20.0, 30.0, 40.0);
                    double armorMod = event.getDamage(EntityDamageEvent.DamageModifier.ARMOR);
                    // The ARMOR modifier is a negative reduction. Scaling it by 1 minus the pierce
                    // share shrinks the reduction: −8 at 30% becomes −5.6, and the share is capped
                    // at 100%.
                    event.setDamage(EntityDamageEvent.DamageModifier.ARMOR,
                            armorMod * (1.0 - Math.min(1.0, piercePercent / 100.0)));
                }
                // The particles and sound play even when no armour modifier applied.
                world.spawnParticle(Particle.CRIT, target.getLocation(), 4, 0.15, 0.2, 0.15, 0.05);
                world.playSound(target.getLocation(), Sound.ENTITY_PLAYER_ATTACK_CRIT, 0.3f, 1.5f);
                break;
            }
        }
    }

}
