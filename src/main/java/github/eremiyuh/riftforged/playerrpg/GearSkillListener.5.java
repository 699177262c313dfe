/*
 * Applies gear skill effects from combat events: melee and arrow hits, bow shots, crossbow loading
 * and arrows landing on blocks. Damage events go through onEntityDamageByEntity, which picks the
 * wielder (a player, a deviant mob, or the shooter of a gear-tagged arrow). It then runs the crit
 * proc, armor set bonuses and melee or ranged skill dispatch in a fixed order, all changing the
 * same event's damage. onShootBow tags arrows with "gear_shot_by" metadata; the damage and
 * block-hit handlers only act on arrows that carry that tag. Per-entity state lives in UUID-keyed
 * maps, and a MONITOR-priority handler clears the per-swing entries after each damage event.
 */
package github.eremiyuh.riftforged.playerrpg;

import github.eremiyuh.riftforged.Riftforged;
import github.eremiyuh.riftforged.deviant.DeviantEntityListener;
import github.eremiyuh.riftforged.utils.GearFxUtils;

import io.papermc.paper.event.entity.EntityLoadCrossbowEvent;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Boss;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityShootBowEvent;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

public class GearSkillListener implements Listener {
    private final Riftforged plugin;
    /**
     * UUIDs listed here are ignored both as damage victims for reactive effects and as attackers,
     * so their hits skip every gear effect in this class.
     */
    private final Set<UUID> skillDamageInProgress = new HashSet<>();
    /**
     * Per-swing values keyed by wielder UUID; cleanupSwingGearDecision removes both entries on
     * every damage event the wielder causes, so each hit starts with neither cached.
     */
    private final Map<UUID, Double> swingGearProcRoll = new HashMap<>();
    private final Map<UUID, Boolean> swingGearReadyCache = new HashMap<>();
    // Bows whose skill only procs when the player holds the draw long enough
    private static final Set<String> FULL_DRAW_GATED_BOWS = Set.of("composite_bow", "thundering_pulse", "assassination_bow", "ztbow_daedric");
    /**
     * Both ranged maps are keyed by shooter UUID: rangedReadyFired is cleared on every gear shot,
     * and rangedDrawStartTick only on shots from full-draw-gated bows by players.
     */
    private final Map<UUID, Boolean> rangedReadyFired = new HashMap<>();
    private final Map<UUID, Long> rangedDrawStartTick = new HashMap<>();
    /**
     * Expiry times in epoch milliseconds; an expired entry is removed only when that entity next
     * deals damage.
     */
    private final Map<UUID, Long> thunderbrandExpiry = new HashMap<>();
    /**
     * Maps an attacker's UUID to the UUID of the target it has marked; the bonus needs both a
     * matching target and an unexpired entry in ellegaardMarkExpiry.
     */
    private final Map<UUID, UUID> ellegaardMark = new HashMap<>();
    private final Map<UUID, Long> ellegaardMarkExpiry = new HashMap<>();

    /**
     * Cancelled events are ignored entirely, including the thunderbrand reflect.
     */
    @EventHandler
    public void onEntityDamageByEntity(EntityDamageByEntityEvent event) {
        if (event.isCancelled()) {
            return;
        }
        // A branded damager takes 20% of the raw damage back, e.g. a 10-damage hit reflects 2, and
        // the original hit is not reduced.
        if (event.getDamager() instanceof LivingEntity brandedDamager
        ) {
            Long brandExpiry = thunderbrandExpiry.get(brandedDamager.getUniqueId());
            if (brandExpiry != null) {
                if (brandExpiry <= System.currentTimeMillis()) {
                    thunderbrandExpiry.remove(brandedDamager.getUniqueId());
                } else {
                    double reflect = event.getDamage() * 0.20;
                    brandedDamager.damage(reflect);
                    brandedDamager.getWorld().spawnParticle(
                            Particle.SOUL_FIRE_FLAME,
                            brandedDamager.getLocation().add(0, 1, 0),
                            6, 0.2, 0.3, 0.2, 0.01
                    );
                }
            }
        }
        // Blocking players and non-deviant mobs don't trigger reactive gear effects
        boolean reactiveEligible = event.getEntity() instanceof LivingEntity livingVictim
                && ((livingVictim instanceof Player blockingPlayer)
                ? !blockingPlayer.isBlocking()
                : DeviantEntityListener.isDeviantEntityStatic(livingVictim))
                && !skillDamageInProgress.contains(livingVictim.getUniqueId());
        // Eligible only if the victim is living: a player must not be blocking, a non-player must
        // be deviant, and the victim must not be in skillDamageInProgress. The armor reactions run
        // before the weapon reactions.
        if (reactiveEligible) {
            handleArmorReactiveDamageTaken((LivingEntity) event.getEntity(), event);
            handleWeaponReactiveDamageTaken((LivingEntity) event.getEntity(), event);
        }
        // Attacker selection below is duplicated in resolveAttackerWielder; the two must stay in
        // step or the swing caches would not be cleared for the right wielder.
        if (event.getEntity() instanceof LivingEntity target) {
            LivingEntity attackerWielder = null;
            Arrow shotArrow = null;
            if (event.getDamager() instanceof Player playerDamager) {
                attackerWielder = playerDamager;
            } else if (event.getDamager() instanceof LivingEntity deviantDamager
                    && DeviantEntityListener.isDeviantEntityStatic(deviantDamager)) {
                attackerWielder = deviantDamager;
            } else if (event.getDamager() instanceof Arrow arrow
                    && arrow.hasMetadata("gear_shot_by")
            ) {
                if (arrow.getShooter() instanceof Player playerShooter) {
                    attackerWielder = playerShooter;
                    shotArrow = arrow;
                } else if (arrow.getShooter() instanceof LivingEntity deviantShooter
                        && DeviantEntityListener.isDeviantEntityStatic(deviantShooter)) {
                    attackerWielder = deviantShooter;
                    shotArrow = arrow;
                }
            }
            // Non-deviant mobs, untagged projectiles and tagged arrows from other shooters end
            // processing here.
            if (attackerWielder == null) {
                return;
            }
            if (skillDamageInProgress.contains(attackerWielder.getUniqueId())) {
                return;
            }
            // Arrow hits get the keen_eye crit and the ranged impact but no armor set bonuses or
            // melee on-hit, and return before the melee path. The readiness check runs before
            // dispatchRangedGearImpact, and its result is not used here.
            if (shotArrow != null) {
                applyKeenEyeCritProc(attackerWielder, event);
                isRangedGearSkillReady(attackerWielder, target);
                dispatchRangedGearImpact(attackerWielder, shotArrow, shotArrow.getLocation());
                return;
            }
            // Keen eye and the set bonuses both change the event damage before handleMeleeOnHit
            // reads getFinalDamage, so the on-hit sees the boosted value.
            applyKeenEyeCritProc(attackerWielder, event);
            applyArmorSetBonusesOnMeleeHit(attackerWielder, target, event);
            // A null id means no gear skill, but the crit and set bonuses above have already
            // applied.
            String gearId = mainHand(attackerWielder);
            if (gearId != null) {
                isMeleeGearSkillReady(attackerWielder, target);
                handleMeleeOnHit(attackerWielder, target, gearId, event.getFinalDamage(), event);
            }
            return;
        }
    }

    /**
     * Returns the same wielder the damage handler would pick, or null for hits that get no gear
     * handling.
     */
    private LivingEntity resolveAttackerWielder(EntityDamageByEntityEvent event) {
        if (event.getDamager() instanceof Player player) {
            return player;
        } else if (event.getDamager() instanceof LivingEntity deviantDamager
                && DeviantEntityListener.isDeviantEntityStatic(deviantDamager)) {
            return deviantDamager;
        } else if (event.getDamager() instanceof Arrow arrow
                && arrow.hasMetadata("gear_shot_by")) {
            if (arrow.getShooter() instanceof Player playerShooter) {
                return playerShooter;
            } else if (arrow.getShooter() instanceof LivingEntity deviantShooter
                    && DeviantEntityListener.isDeviantEntityStatic(deviantShooter)) {
                return deviantShooter;
            }
        }
        return null;
    }

    /**
     * Runs at MONITOR priority, after the normal-priority damage handler. It runs even for
     * cancelled events, so stale per-swing rolls never carry into the next hit.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void cleanupSwingGearDecision(EntityDamageByEntityEvent event) {
        LivingEntity wielder = resolveAttackerWielder(event);
        if (wielder == null) {
            return;
        }
        swingGearProcRoll.remove(wielder.getUniqueId());
        swingGearReadyCache.remove(wielder.getUniqueId());
    }

    /**
     * The chance comes from vBase for keen_eye with 0.05 passed in; a successful roll multiplies
     * the current damage by 1.5, e.g. 8 becomes 12.
     */
    private void applyKeenEyeCritProc(LivingEntity attacker, EntityDamageByEntityEvent event) {
        if (!"keen_eye".equals(helm(attacker))) return;
        double chance = vBase(attacker, "keen_eye", 0.05);
        if (Math.random() < chance) {
            event.setDamage(event.getDamage() * 1.5);
            Location loc = event.getEntity().getLocation().add(0, 1, 0);
            attacker.getWorld().spawnParticle(Particle.CRIT, loc,
                    12, 0.3, 0.4, 0.3, 0.02);
            attacker.getWorld().playSound(loc,
                    Sound.ENTITY_PLAYER_ATTACK_CRIT, 0.6f, 1.1f);
        }
    }

    /**
     * Any one test makes a target a boss: a custom name containing "Boss", the Boss interface, a
     * warden or elder guardian, or max health of at least 80.
     */
    private boolean isBossTarget(LivingEntity target) {
        String targetName = target.getCustomName();
        if (targetName != null && (targetName.contains("World Boss") || targetName.contains("Boss"))) {
            return true;
        }
        if (target instanceof Boss) {
            return true;
        }
        EntityType type = target.getType();
        if (type == EntityType.WARDEN || type == EntityType.ELDER_GUARDIAN) {
            return true;
        }
        AttributeInstance maxHp = target.getAttribute(Attribute.MAX_HEALTH);
        return maxHp != null && maxHp.getValue() >= 80.0;
    }

    /**
     * Bonuses stack in the order below, each reading the damage left by the one before. Several of
     * them need a full four-piece match through wearsSet on the worn helm, chest, legs and boots
     * ids.
     */
    private void applyArmorSetBonusesOnMeleeHit(LivingEntity attacker, LivingEntity target,
                                                EntityDamageByEntityEvent event) {
        String h = helm(attacker);
        String c = chest(attacker);
        String l = legs(attacker);
        String b = boots(attacker);
        boolean targetIsBoss = isBossTarget(target);
        // Boss-only multiplier; with 0.15 from vSetBase, 10 damage becomes 11.5.
        if (targetIsBoss && wearsSet(h, c, l, b, "keen_eye", "dragonhide_ward", "steady_footing", "hunters_stride")) {
            event.setDamage(event.getDamage() * (1.0 + vSetBase(attacker, 0.15, "keen_eye", "dragonhide_ward", "steady_footing", "hunters_stride")));
        }
        boolean targetIsDeviant = DeviantEntityListener.isDeviantEntityStatic(target);
        // The poison and lifesteal sets never apply against deviant targets.
        if (!targetIsDeviant && wearsSet(h, c, l, b, "poison_ward", "verdant_core", "thicket_legs", "leaf_step")) {
            // Seconds are turned into ticks at 20 per second, e.g. 3.0 gives 60 ticks of poison.
            int durationTicks = (int) Math.round(vSetBase(attacker, 3.0, "poison_ward", "verdant_core", "thicket_legs", "leaf_step") * 20);
            target.addPotionEffect(new PotionEffect(PotionEffectType.POISON, durationTicks, vSetAmplifier(attacker, 0, "poison_ward", "verdant_core", "thicket_legs", "leaf_step")));
            attacker.getWorld().spawnParticle(Particle.DUST, target.getLocation(), 10,
                    0.3, 0.5, 0.3, 0.0,
                    new Particle.DustOptions(Color.fromRGB(60, 180, 60), 1.0f));
            attacker.getWorld().playSound(target.getLocation(), Sound.ENTITY_SPIDER_HURT, 0.4f, 1.0f);
            GearFxUtils.slashConnector(
                    attacker.getEyeLocation(), target.getLocation().add(0, 1, 0), Particle.DUST, 5,
                    new Particle.DustOptions(Color.fromRGB(60, 180, 60), 1.0f));
        }
        double maxHealth = attacker.getAttribute(Attribute.MAX_HEALTH).getValue();
        // Lifesteal needs the attacker below half of max health. The heal is a percent of final
        // damage capped at max health, e.g. 10% of 8 heals 0.8.
        if (!targetIsDeviant && attacker.getHealth() < maxHealth * 0.5
                && wearsSet(h, c, l, b, "blood_focus", "ember_core", "scarlet_legs", "cinder_step")) {
            double lifestealPercent = vSetBase(attacker, 10.0, "blood_focus", "ember_core", "scarlet_legs", "cinder_step");
            double heal = event.getFinalDamage() * (lifestealPercent / 100.0);
            attacker.setHealth(Math.min(maxHealth, attacker.getHealth() + heal));
            attacker.getWorld().spawnParticle(Particle.DUST, target.getLocation(), 8,
                    0.3, 0.3, 0.3, 0.0,
                    new Particle.DustOptions(Color.fromRGB(140, 10, 10), 1.0f));
            attacker.getWorld().playSound(attacker.getLocation(), Sound.ENTITY_GENERIC_DRINK, 0.4f, 0.8f);
        }
        long time = attacker.getWorld().getTime();
        // The inclusive range 13000 to 23000 of world time counts as night for the light set's
        // crit roll.
        boolean isNight = time >= 13000 && time <= 23000;
        if (isNight && wearsSet(h, c, l, b, "clear_mind", "light_guard", "swift_steps", "featherfall")) {
            if (Math.random() < vSetBase(attacker, 0.08, "clear_mind", "light_guard", "swift_steps", "featherfall")) {
                event.setDamage(event.getDamage() * 1.5);
                attacker.getWorld().spawnParticle(Particle.END_ROD, target.getLocation(), 10,
                        0.3, 0.4, 0.3, 0.02);
                attacker.getWorld().playSound(target.getLocation(), Sound.ENTITY_PLAYER_ATTACK_CRIT, 0.6f, 1.3f);
            }
        }
        // Only the legs slot matters here, and only while the attacker sneaks; the roll uses
        // vNegationChance for silent_step.
        if (attacker.isSneaking() && "silent_step".equals(l)) {
            if (Math.random() < vNegationChance(attacker, "silent_step")) {
                event.setDamage(event.getDamage() * 1.5);
                attacker.getWorld().spawnParticle(Particle.CRIT,
                        target.getLocation().add(0, 1, 0),
                        12, 0.3, 0.4, 0.3, 0.02);
                attacker.getWorld().playSound(target.getLocation(), Sound.ENTITY_PLAYER_ATTACK_CRIT, 0.6f, 0.8f);
            }
        }
        // A successful roll gives Slowness amplifier 1 (level II) for 40 ticks, which is two
        // seconds.
        if ("tidal_sight".equals(h)) {
            if (Math.random() < vNegationChance(attacker, "tidal_sight")) {
                target.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 40, 1));
                attacker.getWorld().spawnParticle(Particle.SNOWFLAKE,
                        target.getLocation().add(0, 1, 0),
                        12, 0.3, 0.4, 0.3, 0.02);
                attacker.getWorld().playSound(target.getLocation(), Sound.BLOCK_GLASS_BREAK, 0.5f, 1.2f);
            }
        }
        if ("hunters_stride".equals(b)) {
            // Triggers on a glowing target or one below half of max health; e.g. 4.0 seconds from
            // vBase gives 80 ticks of Speed I.
            if (target.isGlowing() || target.getHealth() < target.getAttribute(Attribute.MAX_HEALTH).getValue() * 0.5) {
                int durationTicks = (int) Math.round(vBase(attacker, "hunters_stride", 4.0) * 20);
                attacker.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, durationTicks, 0));
                attacker.getWorld().spawnParticle(Particle.CLOUD, attacker.getLocation(), 10,
                        0.3, 0.2, 0.3, 0.01);
                attacker.getWorld().playSound(attacker.getLocation(), Sound.ENTITY_HORSE_GALLOP, 0.4f, 1.4f);
            }
        }
        if (wearsSet(h, c, l, b, "tinkers_sight", "reinforced_plating", "servo_legs", "piston_step")) {
            // The mark must name this exact target, and a missing expiry defaults to 0, which
            // always counts as expired. The bonus is added flat, not multiplied.
            if (target.getUniqueId().equals(ellegaardMark.get(attacker.getUniqueId()))) {
                if (ellegaardMarkExpiry.getOrDefault(attacker.getUniqueId(), 0L) > System.currentTimeMillis()) {
                    double bonusDamage = vSetBase(attacker, 3.0, "tinkers_sight", "reinforced_plating", "servo_legs", "piston_step");
                    event.setDamage(event.getDamage() + bonusDamage);
                    attacker.getWorld().spawnParticle(Particle.END_ROD, target.getLocation().add(0, 1, 0),
                            12, 0.3, 0.4, 0.3, 0.02);
                    attacker.getWorld().playSound(target.getLocation(), Sound.BLOCK_AMETHYST_BLOCK_HIT, 0.6f, 1.3f);
                }
            }
        }
    }

    /**
     * Handles only players and deviant mobs; other shooters get no tagging.
     */
    @EventHandler
    public void onShootBow(EntityShootBowEvent event) {
        boolean validShooter = event.getEntity() instanceof Player
                || (event.getEntity() instanceof LivingEntity deviantShooter
                && DeviantEntityListener.isDeviantEntityStatic(deviantShooter));
        if (!validShooter) {
            return;
        }
        if (event.getProjectile() instanceof Arrow arrow) {
            // Off-hand shots are skipped, so only main-hand bows tag their arrows.
            if (event.getHand() != EquipmentSlot.HAND) return;
            LivingEntity shooter = event.getEntity();
            String gearId = gearIdIfNotBroken(event.getBow());
            if (gearId != null) {
                arrow.setMetadata("gear_shot_by", new FixedMetadataValue(plugin, gearId));
                boolean isPlayerShooter = shooter instanceof Player;
                float heldFraction = 1.0f;
                // For gated bows shot by players, the hold fraction is stored on the arrow as
                // "gear_draw_force" and the draw start is cleared. For other bows and for deviant
                // shooters the fraction stays 1.0.
                if (FULL_DRAW_GATED_BOWS.contains(gearId) && isPlayerShooter) {
                    heldFraction = rangedHoldFraction((Player) shooter, gearId);
                    arrow.setMetadata("gear_draw_force",
                            new FixedMetadataValue(plugin, heldFraction));
                    rangedDrawStartTick.remove(shooter.getUniqueId());
                }
                // Cleared on every tagged shot, whether or not the bow is gated.
                rangedReadyFired.remove(shooter.getUniqueId());
                GearFxUtils.ArrowTrail trail = GearFxUtils.ARROW_TRAILS.get(gearId);
                // Gated bows shot by players show the trail when the hold fraction reaches
                // minProcFraction; all other shots show it only when not on cooldown.
                boolean drawReady = FULL_DRAW_GATED_BOWS.contains(gearId) && isPlayerShooter
                        ? heldFraction >= minProcFraction(gearId)
                        : !isOnCooldown(shooter, gearId);
                if (trail != null && drawReady) {
                    Location launchLoc = arrow.getLocation().clone();
                    Vector dir = arrow.getVelocity();
                    // The trail starts one block ahead along the velocity. A near-zero velocity is
                    // not normalized, which avoids dividing by zero length, and the trail then
                    // starts at the arrow itself.
                    if (dir.lengthSquared() > 1.0e-6) {
                        launchLoc.add(dir.clone().normalize().multiply(1.0));
                    }
                    GearFxUtils.arrowTrail(plugin, arrow, trail, launchLoc);
                }
            }
        }
    }

    /**
     * Plays a ready burst at the weapon when a player loads one of the two named crossbows while
     * it is off cooldown and has a theme.
     */
    @EventHandler
    public void onLoadCrossbow(EntityLoadCrossbowEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        String gearId = gearIdIfNotBroken(event.getCrossbow());
        // A null gear id also returns here, because neither string equals null.
        if (!"netherite_crossbow".equals(gearId)
                && !"riesling_crossbow".equals(gearId)) return;
        if (isOnCooldown(player, gearId)) return;
        GearFxUtils.GearTheme theme = GearFxUtils.THEMES.get(gearId);
        if (theme == null) return;
        spawnRangedReadyBurst(theme, player.getWorld(), GearFxUtils.weaponPoint(player));
    }

    @EventHandler
    public void onProjectileHit(ProjectileHitEvent event) {
        // Only block hits pass. Entity hits with tagged arrows reach dispatchRangedGearImpact
        // through the damage handler instead, so each impact is dispatched once.
        if (event.getHitEntity() != null || event.getHitBlock() == null) return;
        if (!(event.getEntity() instanceof Arrow arrow)
                || !arrow.hasMetadata("gear_shot_by")) return;
        // Shooters are accepted by the same rule as in the damage handler: a player, or a living
        // entity that is deviant.
        LivingEntity shooter = arrow.getShooter() instanceof Player player
                ? player
                : (arrow.getShooter() instanceof LivingEntity deviantShooter
                && DeviantEntityListener.isDeviantEntityStatic(deviantShooter))
                ? deviantShooter
                : null;
        if (shooter == null) return;
        if (skillDamageInProgress.contains(shooter.getUniqueId())) return;
        dispatchRangedGearImpact(shooter, arrow, arrow.getLocation());
    }
}
