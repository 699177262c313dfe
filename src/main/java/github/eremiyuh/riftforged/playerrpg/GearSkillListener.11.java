/*
 * Applies gear-based combat effects to living entities, keyed by string gear ids read from the
 * helmet, chestplate, leggings, boots and main hand. Knockback resistance is recomputed from worn
 * pieces as the single largest bonus. When an entity is struck, its weapon and armor reactions run
 * in order: they scale or cancel the hit, grant absorption, debuff, burn or damage the attacker,
 * or teleport the victim. Potion effects being added to players are cancelled either by a Phase
 * Step immunity window or by per-piece negation rolls. Shared state lives in per-UUID maps of
 * wall-clock millisecond timestamps, so a write by one handler (such as Phase Step's immunity
 * expiry) is read later by another (onPotionEffectApply).
 */
package github.eremiyuh.riftforged.playerrpg;
import github.eremiyuh.riftforged.deviant.DeviantEntityListener;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

/**
 * Implements Gear Skill passive and reactive effects for Riftforged.
 **/

public class GearSkillListener implements Listener {

    /**
     * Victim UUID to the millis of its last successful thorned_blade proc, used for the 1-second
     * cooldown. A missing entry reads as 0, so a holder's first hit always passes the cooldown
     * check.
     */
    private final Map<UUID, Long>  brambleWardLastProc = new HashMap<>();
    /** Player UUID → ember stacks (emberblade), lost when the holder is struck */
    private final Map<UUID, Integer> emberStacks = new HashMap<>();

    // ── Knockback resistance refresh ─────────────────────────────────────────

    public void refreshKnockbackResistancePassive(LivingEntity player) {
        // Entities without this attribute return null and get no change.
        AttributeInstance kb = player.getAttribute(Attribute.KNOCKBACK_RESISTANCE);
        if (kb == null) return;
        String h = helm(player), l = legs(player), b = boots(player);
        // Each matching piece raises the bonus through Math.max, so pieces never stack and only
        // the strongest applies. For example, if vBasePercent gives 0.2 for steady_footing legs
        // and 0.15 for heavy_steps boots, the result is 0.2, not 0.35.
        double bonus = 0;
        if ("steady_footing".equals(l))                                          bonus = Math.max(bonus, vBasePercent(player, l, 0.2, 1.0));
        if ("heavy_steps"   .equals(b))                                          bonus = Math.max(bonus, vBasePercent(player, b, 0.15, 1.0));
        // grounded only counts while isNearLedge holds, so its bonus comes and goes as the entity
        // moves and is only current as of the latest call to this method.
        if ("grounded"      .equals(b) && isNearLedge(player))                   bonus = Math.max(bonus, vBasePercent(player, b, 0.25, 1.0));
        if ("thicket_legs"  .equals(l))                                          bonus = Math.max(bonus, vBasePercent(player, l, 0.1, 1.0));
        if ("tide_legs" .equals(l))                                              bonus = Math.max(bonus, vBasePercent(player, l, 0.2, 1.0));
        // Assigns full resistance outright instead of taking a max; the iron_will line below
        // cannot lower it because it also uses Math.max.
        if ("adamant_legs"  .equals(l))                                          bonus = 1.0;
        // iron_will uses a flat 0.2 that does not pass through vBasePercent.
        if ("iron_will" .equals(h))                                              bonus = Math.max(bonus, 0.2);
        // The base value is rewritten on every call and floored at the attribute default, so once
        // the gear is removed the next call puts the value back to the default instead of leaving
        // an old bonus.
        kb.setBaseValue(Math.max(kb.getDefaultValue(), bonus));
    }

    /** Reset Absorption Cap attribute to vanilla when absorption expires. */
    private void resetAbsorptionCapIfDrained(LivingEntity e) {
        // While any absorption remains, a raised cap is kept; it resets only once absorption
        // reaches zero.
        if (e.getAbsorptionAmount() > 0) return;
        AttributeInstance absorptionAttr = e.getAttribute(org.bukkit.attribute.Attribute.MAX_ABSORPTION);
        // Skips the write when the base already equals the default.
        if (absorptionAttr != null && absorptionAttr.getBaseValue() != absorptionAttr.getDefaultValue()) {
            absorptionAttr.setBaseValue(absorptionAttr.getDefaultValue());
        }
    }

    /** Returns true if the block beneath the player is solid and any cardinal neighbor of it is not. */
    private boolean isNearLedge(LivingEntity player) {
        // The block at the entity's feet, shifted DOWN, is the block it is standing on.
        org.bukkit.block.Block below = player.getLocation().getBlock()
                .getRelative(org.bukkit.block.BlockFace.DOWN);
        // If the block below is not solid (for example while airborne), the entity is never
        // treated as near a ledge.
        if (!below.getType().isSolid()) return false;
        for (org.bukkit.block.BlockFace face : new org.bukkit.block.BlockFace[]{
                org.bukkit.block.BlockFace.NORTH, org.bukkit.block.BlockFace.SOUTH,
                org.bukkit.block.BlockFace.EAST,  org.bukkit.block.BlockFace.WEST}) {
            // A single non-solid cardinal neighbour is enough. Diagonal neighbours are not
            // checked.
            if (!below.getRelative(face).getType().isSolid()) return true;
        }
        return false;
    }

    // ── Defensive reactions ──────────────────────────────────────────────────

    private void handleWeaponReactiveDamageTaken(LivingEntity victim,
                                                  EntityDamageByEntityEvent event) {
        // Main-hand weapon reactions (ember stacks are lost when struck;
        // thorns reflects when the holder is hit)
        String gearId = mainHand(victim);
        // With no main-hand gear id, there are no weapon reactions.
        if (gearId == null) return;

        if ("emberblade".equals(gearId)) {
            // Removing the entry drops all ember stacks on every hit the holder takes, however
            // small.
            emberStacks.remove(victim.getUniqueId());
        }

        if ("thorned_blade".equals(gearId)) {
            // On-hit proc, 50% chance, 1-second cooldown: reflects damage to the attacker
            // and poisons it for a tiered duration.
            if (!(event.getDamager() instanceof org.bukkit.entity.LivingEntity attacker) || attacker.equals(victim)) return;
            // From here on, the attacker is a living entity other than the victim itself.
            java.util.UUID vid = victim.getUniqueId();
            long now = System.currentTimeMillis();
            // The cooldown is checked before the chance roll. Example: a proc at 5000 ms followed
            // by a hit at 5800 ms gives 800 < 1000, so it returns; a hit at 6000 ms passes.
            if (now - brambleWardLastProc.getOrDefault(vid, 0L) < 1000L) return;
            // A failed 50% roll does not stamp the map, so the very next hit may roll again.
            if (Math.random() >= 0.5) return;
            brambleWardLastProc.put(vid, now);
            // The tiered value is dealt once to the attacker through dealSkillDamage, not spread
            // over time.
            double dmgPerSec = vTiered(victim, "thorned_blade", 10.0, 15.0, 30.0);
            dealSkillDamage(victim, attacker, dmgPerSec);
            // Seconds are converted to ticks at 20 per second; a tier value of 4.0 gives 80 ticks
            // of Poison at amplifier 0.
            int durTicks = (int) Math.round(vTiered(victim, "thorned_blade", 3.0, 4.0, 5.0) * 20.0);
            attacker.addPotionEffect(new PotionEffect(PotionEffectType.POISON, durTicks, 0));
            org.bukkit.World w = victim.getWorld();
            w.spawnParticle(org.bukkit.Particle.DUST, victim.getLocation().add(0, 1, 0), 12,
                    0.3, 0.4, 0.3, 0, new org.bukkit.Particle.DustOptions(org.bukkit.Color.fromRGB(34, 139, 34), 1.1f));
            w.playSound(victim.getLocation(), org.bukkit.Sound.ENTITY_PLAYER_ATTACK_KNOCKBACK, 0.6f, 1.1f);
            return;
        }
    }

    private final Map<UUID, Long> phaseStepImmuneUntil = new HashMap<>();
    private final Map<UUID, Long> stealthGraceUntil    = new HashMap<>();

    // ── Combat-context tracking ─────────────────────────────────────────────────
    // Every hit taken stamps lastCombatDamageAt; combatStartedAt records the start
    // of the current combat, re-armed when the previous hit is older than the lapse.
    private final Map<UUID, Long> lastCombatDamageAt = new HashMap<>();
    private static final long SANCTIFIED_CORE_COMBAT_WINDOW_MS = 10_000L;

    /** Player UUID → wall-clock millis when the current combat started. */
    private final Map<UUID, Long> combatStartedAt = new HashMap<>();

    /** A hit must land within this window since the player's last combat damage to keep
     *  the player IN combat; a longer gap breaks combat. */
    private static final long COMBAT_LAPSE_MS = 10_000L;

    private static final long VERDANT_CORE_COMBAT_SECONDS_MS = 5_000L;

    private final Map<UUID, UUID> ellegaardMark       = new HashMap<>();
    private final Map<UUID, Long> ellegaardMarkExpiry = new HashMap<>();

    /**
     * Reactions run in a fixed order and several of them act on event.getDamage() after earlier
     * steps have changed it. A dodge or evade cancels the event and returns, which skips every
     * reaction after it.
     */
    private void handleArmorReactiveDamageTaken(LivingEntity victim,
                                                 EntityDamageByEntityEvent event) {
        World    w  = victim.getWorld();
        String h = helm(victim), c = chest(victim), l = legs(victim), b = boots(victim);

        // Stamp this hit as combat activity. Only a fresh combat
        // (previous hit older than the lapse window, or none) re-arms combatStartedAt.
        long combatNow = System.currentTimeMillis();
        // Combat tracking runs before any dodge, so cancelled hits still count as combat activity.
        Long lastFresh = lastCombatDamageAt.get(victim.getUniqueId());
        // The lapse test is strict. Example: hits at 0 s and 8 s belong to one combat; a next hit
        // at 19 s is 11 s after the 8 s hit, which is over 10 s, so a new combat starts at 19 s. A
        // gap of exactly 10 s keeps the combat going.
        if (lastFresh == null || combatNow - lastFresh > COMBAT_LAPSE_MS)
            combatStartedAt.put(victim.getUniqueId(), combatNow);
        // The stamp is written after the comparison, so the check above always sees the previous
        // hit.
        lastCombatDamageAt.put(victim.getUniqueId(), combatNow);

        // ── Bulwark Stance / Umbral Guard: crouch-based damage reduction (capped at 60%) ──
        if (victim.isSneaking() && ("bulwark_stance".equals(l) || "umbral_guard".equals(c))) {
            // If both pieces are worn, the leggings take priority and the 0.2 base is used.
            String activeGearId = "bulwark_stance".equals(l) ? l : c;
            // bulwark_stance base 0.2, umbral_guard base 0.15.
            double base = "umbral_guard".equals(activeGearId) ? 0.15 : 0.2;
            // The reduction is capped at 60%, so at least 40% of the damage always remains.
            // Example: 10 damage with a 0.2 reduction becomes 8.
            event.setDamage(event.getDamage() * (1 - Math.min(0.60, vBasePercent(victim, activeGearId, base, 1.0))));
        }

        // ── Netherite Core: damage reduction (capped at 60%) ────────────────
        if ("netherite_core".equals(c)) {
            // This multiplies the already reduced damage, so the reductions compound: 10 × 0.8 ×
            // 0.9 = 7.2, rather than subtracting 30% at once.
            event.setDamage(event.getDamage() * (1 - Math.min(0.60, vBasePercent(victim, c, 0.1, 1.0))));
        }

        // ── Set Bonus: fox_sense / nimble_core / swift_legs / silent_paws → dodge chance ──
        if (wearsSet(h, c, l, b, "fox_sense", "nimble_core", "swift_legs", "silent_paws")
                && Math.random() < vSetBase(victim, 0.05, "fox_sense", "nimble_core", "swift_legs", "silent_paws")) {
            event.setCancelled(true);
            w.spawnParticle(org.bukkit.Particle.INSTANT_EFFECT, victim.getLocation(),
                    12, 0.3, 0.5, 0.3, 0.02, new org.bukkit.Particle.Spell(org.bukkit.Color.WHITE, 1f));
            w.playSound(victim.getLocation(), org.bukkit.Sound.ENTITY_FOX_SCREECH, 0.4f, 1.3f);
            return;
        }

        // ── Nimble Core: 5% universal dodge chance on any hit ───────────────────
        if ("nimble_core".equals(c) && Math.random() < vBase(victim, c, 0.05)) {
            event.setCancelled(true);
            w.spawnParticle(org.bukkit.Particle.POOF, victim.getLocation(), 10,
                    0.3, 0.5, 0.3, 0.02);
            w.playSound(victim.getLocation(), org.bukkit.Sound.ENTITY_FOX_SCREECH, 0.3f, 0.6f);
            return;
        }

        // ── Golden Bulwark: absorption on heavy hits (6s cooldown)
        if ("golden_bulwark".equals(c) && event.getDamage() >= 6
                && pulseReady(victim, "golden_bulwark", 6000)) {
            giveAbsorption(victim, vBase(victim, c, 2.0), 120);
            w.spawnParticle(org.bukkit.Particle.DUST, victim.getLocation(),
                    15, 0.3, 0.5, 0.3, 0, new org.bukkit.Particle.DustOptions(
                            org.bukkit.Color.fromRGB(255, 215, 0), 1.2f));
            w.playSound(victim.getLocation(), org.bukkit.Sound.BLOCK_GILDED_BLACKSTONE_HIT, 0.6f, 1.2f);
        }

        // ── Light Guard: absorption on heavy hits (5s cooldown)
        if ("light_guard".equals(c) && event.getDamage() >= 6
                && pulseReady(victim, "light_guard", 5000)) {
            giveAbsorption(victim, vBase(victim, c, 2.0), 100);
            w.spawnParticle(org.bukkit.Particle.END_ROD, victim.getLocation(),
                    15, 0.3, 0.5, 0.3, 0.02);
            w.playSound(victim.getLocation(), org.bukkit.Sound.BLOCK_AMETHYST_BLOCK_HIT, 0.6f, 1.2f);
        }

        // ── Reinforced Plating: 4HP absorption when below 50% HP (8s cooldown)
        if ("reinforced_plating".equals(c)
                && victim.getHealth() < victim.getAttribute(org.bukkit.attribute.Attribute.MAX_HEALTH).getValue() * 0.5
                && pulseReady(victim, "reinforced_plating", 8000)) {
            giveAbsorption(victim, vBase(victim, c, 4.0), 200);
            w.spawnParticle(org.bukkit.Particle.CRIT, victim.getLocation(),
                    15, 0.3, 0.5, 0.3, 0.02);
            w.playSound(victim.getLocation(), org.bukkit.Sound.ITEM_SHIELD_BLOCK, 0.6f, 1.1f);
        }

        // ── Frost Core: 10% slow on the attacker
        if ("frost_core".equals(c) && event.getDamager() instanceof LivingEntity attacker2
                && Math.random() < vBase(victim, c, 0.1)) {
            // 40 ticks is 2 seconds of Slowness, with the amplifier taken from vAmplifier.
            attacker2.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 40, vAmplifier(victim, c, 0)));
            w.spawnParticle(org.bukkit.Particle.SNOWFLAKE, victim.getLocation(),
                    15, 0.3, 0.4, 0.3, 0.02);
            w.playSound(victim.getLocation(), org.bukkit.Sound.BLOCK_GLASS_BREAK, 0.5f, 1.4f);
        }

        // ── Spectral Core: 10% chance to evade incoming projectiles
        if ("spectral_core".equals(c) && event.getDamager() instanceof Projectile
                && Math.random() < vBase(victim, c, 0.1)) {
            event.setCancelled(true);
            w.spawnParticle(org.bukkit.Particle.REVERSE_PORTAL, victim.getLocation(),
                    20, 0.3, 0.5, 0.3, 0.02);
            w.playSound(victim.getLocation(), org.bukkit.Sound.BLOCK_GLASS_BREAK, 0.6f, 0.6f);
            return;
        }

        // ── Phase Step: 15/20/25% chance to blink away from the attacker
        //    and gain 1s of negative-effect immunity
        if ("phase_step".equals(b) && Math.random() < vTiered(victim, b, 0.15, 0.2, 0.25)) {
            // Immunity starts whenever the roll succeeds, even if the damager is not a living
            // entity and no teleport happens. onPotionEffectApply reads this expiry.
            phaseStepImmuneUntil.put(victim.getUniqueId(), System.currentTimeMillis() + 1000);
            if (event.getDamager() instanceof LivingEntity attacker3) {
                // The vector points from the attacker to the victim. When both stand at the same
                // spot it is zero-length and falls back to +X.
                Vector away = victim.getLocation().subtract(attacker3.getLocation()).toVector();
                if (away.lengthSquared() > 0) away.normalize();
                else away = new Vector(1, 0, 0);
                // Moves the victim 3 blocks along the normalized direction, then flattens Y.
                // Example: attacker at (0,64,0) and victim at (1,65,0) give a direction of about
                // (0.707,0.707,0); the destination x is about 3.12 and y is reset to 65, so a
                // vertical offset shortens the horizontal move.
                org.bukkit.Location dest = victim.getLocation().add(away.multiply(3));
                dest.setY(victim.getLocation().getY());
                victim.teleport(dest);
            }
            // The effects play at the victim's location after the teleport.
            w.spawnParticle(org.bukkit.Particle.PORTAL, victim.getLocation(),
                    20, 0.3, 0.6, 0.3, 0.05);
            w.playSound(victim.getLocation(), org.bukkit.Sound.ENTITY_ENDERMAN_TELEPORT, 0.5f, 1.2f);
        }

        // ── Molten Legguards: chance to ignite attacker
        if ("molten_legguards".equals(l) && event.getDamager() instanceof LivingEntity attacker4
                && Math.random() < vNegationChance(victim, "molten_legguards")) {
            // Math.max keeps any longer fire already burning; 60 ticks is 3 seconds.
            attacker4.setFireTicks(Math.max(attacker4.getFireTicks(), 60));
            w.spawnParticle(org.bukkit.Particle.FLAME, attacker4.getLocation(),
                    12, 0.3, 0.5, 0.3, 0.02);
            w.playSound(victim.getLocation(), org.bukkit.Sound.ITEM_FIRECHARGE_USE, 0.5f, 1.2f);
        }

        // ── Dragonhide Ward set: hit by a boss → Strength (10-second cooldown) ──
        if (event.getDamager() instanceof LivingEntity attacker5 && isBossTarget(attacker5)
                && wearsSet(h, c, l, b, "keen_eye", "dragonhide_ward", "steady_footing", "hunters_stride")
                && pulseReady(victim, "dragonhide_ward", 10_000)) {
            // A duration in seconds from vSetBase is converted to ticks; 8.0 seconds becomes 160
            // ticks of Strength I.
            double strDurationSeconds = vSetBase(victim, 8.0, "keen_eye", "dragonhide_ward", "steady_footing", "hunters_stride");
            victim.addPotionEffect(new PotionEffect(PotionEffectType.STRENGTH,
                    (int) Math.round(strDurationSeconds * 20), 0));
            w.spawnParticle(org.bukkit.Particle.FLAME, victim.getLocation(), 15, 0.3, 0.5, 0.3, 0.02);
            w.playSound(victim.getLocation(), org.bukkit.Sound.ITEM_FIRECHARGE_USE, 0.6f, 1.2f);
        }

        // ── Adamant Legs: thorns reflection on every hit from a living attacker ───────────────
        if ("adamant_legs".equals(l) && event.getDamager() instanceof LivingEntity thornAttacker) {
            // The reflected amount does not depend on the incoming damage and has no cooldown, so
            // every hit from a living attacker triggers it.
            double reflect = vBase(victim, "adamant_legs", 1.0);
            thornAttacker.damage(reflect);
            w.spawnParticle(org.bukkit.Particle.CRIT, thornAttacker.getLocation(),
                    8, 0.2, 0.3, 0.2, 0.02);
        }

        // ── Ambush bonus ──────────────────────────────
        // A player or deviant attacker consumes its stealth grace window; if it was still
        // open and the attacker wears the shadow set, the hit deals bonus damage.
        if (event.getDamager() instanceof LivingEntity attacker6
                && (attacker6 instanceof Player || DeviantEntityListener.isDeviantEntityStatic(attacker6))) {
            // remove consumes the window whether or not it has expired, so an expired window is
            // discarded on the attacker's next hit.
            Long graceUntil = stealthGraceUntil.remove(attacker6.getUniqueId());
            if (graceUntil != null && graceUntil > System.currentTimeMillis()) {
                // The set check uses the attacker's gear, not the victim's.
                if (wearsSet(attacker6, "shadow_veil", "umbral_guard", "silent_step", "shadow_dash")) {
                    // The bonus is added after the victim's reductions above, so it is not shrunk
                    // by them. Example: 8 reduced damage plus 6.0 gives 14.
                    event.setDamage(event.getDamage() + vSetBase(attacker6, 6.0, "shadow_veil", "umbral_guard", "silent_step", "shadow_dash"));
                    w.spawnParticle(org.bukkit.Particle.SQUID_INK, victim.getLocation(),
                            20, 0.3, 0.5, 0.3, 0.02);
                    w.playSound(victim.getLocation(), org.bukkit.Sound.ENTITY_PLAYER_ATTACK_CRIT, 1f, 1f);
                }
            }
        }
    }

    // ── Potion effect negation ────────────────────────────────────────────────

    @EventHandler
    public void onPotionEffectApply(org.bukkit.event.entity.EntityPotionEffectEvent event) {
        // Only newly added effects are considered; changed or cleared effects pass through
        // untouched.
        if (event.getAction() != org.bukkit.event.entity.EntityPotionEffectEvent.Action.ADDED) return;
        if (!(event.getEntity() instanceof Player player)) return;
        if (event.getNewEffect() == null) return;
        PotionEffectType type = event.getNewEffect().getType();

        // Phase Step negative effect immunity
        Long immuneUntil = phaseStepImmuneUntil.get(player.getUniqueId());
        // Immunity blocks only types that isNegative accepts, and returns before any gear roll.
        if (immuneUntil != null && immuneUntil > System.currentTimeMillis() && isNegative(type)) {
            event.setCancelled(true);
            return;
        }

        // A player wears only one helmet and one pair of leggings, so for a given effect type at
        // most one helmet check and one leggings check can match.
        String h = helm(player), l = legs(player);
        World w = player.getWorld();
        org.bukkit.Location loc = player.getLocation().add(0, 1, 0);

        // Iron Will: Blindness negation (helmet)
        if ("iron_will".equals(h) && type == PotionEffectType.BLINDNESS
                && Math.random() < vNegationChance(player, "iron_will")) {
            // There is no return after cancelling, so a matching leggings check can still roll and
            // replay its effects; the event simply stays cancelled.
            event.setCancelled(true);
            w.spawnParticle(org.bukkit.Particle.CRIT, loc, 10, 0.3, 0.3, 0.3, 0.02);
            w.playSound(loc, org.bukkit.Sound.ITEM_SHIELD_BLOCK, 0.5f, 1.2f);
        }

        // Grim Stability: Slowness negation (legs)
        if ("grim_stability".equals(l) && type == PotionEffectType.SLOWNESS
                && Math.random() < vNegationChance(player, "grim_stability")) {
            event.setCancelled(true);
            w.spawnParticle(org.bukkit.Particle.CLOUD, loc, 10, 0.3, 0.1, 0.3, 0.01);
            w.playSound(loc, org.bukkit.Sound.BLOCK_STONE_STEP, 0.6f, 0.8f);
        }

        // Blessed Guard: Poison/Wither negation (legs)
        if ("blessed_guard".equals(l)
                && (type == PotionEffectType.POISON || type == PotionEffectType.WITHER)
                && Math.random() < vNegationChance(player, "blessed_guard")) {
            event.setCancelled(true);
            w.spawnParticle(org.bukkit.Particle.END_ROD, loc, 12, 0.3, 0.5, 0.3, 0.02);
            w.playSound(loc, org.bukkit.Sound.BLOCK_AMETHYST_BLOCK_CHIME, 0.6f, 1.3f);
        }

        // Clear Mind: Blindness/Nausea negation (helmet, mutually exclusive with iron_will)
        if ("clear_mind".equals(h)
                && (type == PotionEffectType.BLINDNESS || type == PotionEffectType.NAUSEA)
                && Math.random() < vNegationChance(player, "clear_mind")) {
            // clear_mind and iron_will share the helmet slot, so at most one of them is ever
            // checked for Blindness.
            event.setCancelled(true);
            w.spawnParticle(org.bukkit.Particle.ENCHANT, loc, 15, 0.3, 0.4, 0.3, 0.02);
            w.playSound(loc, org.bukkit.Sound.BLOCK_ENCHANTMENT_TABLE_USE, 0.4f, 1.5f);
        }

        // Arcane Legs: Slowness/Weakness negation (legs)
        if ("arcane_legs".equals(l)
                && (type == PotionEffectType.SLOWNESS || type == PotionEffectType.WEAKNESS)
                && Math.random() < vNegationChance(player, "arcane_legs")) {
            // arcane_legs and grim_stability share the leggings slot, so only one of them can
            // respond to Slowness.
            event.setCancelled(true);
            w.spawnParticle(org.bukkit.Particle.WITCH, loc, 12, 0.3, 0.4, 0.3, 0.02);
            w.playSound(loc, org.bukkit.Sound.BLOCK_AMETHYST_BLOCK_CHIME, 0.5f, 1.6f);
        }

        // Adamant Will: Weakness/Mining Fatigue negation (helmet)
        if ("adamant_will".equals(h)
                && (type == PotionEffectType.WEAKNESS || type == PotionEffectType.MINING_FATIGUE)
                && Math.random() < vNegationChance(player, "adamant_will")) {
            // adamant_will covers Weakness from the helmet slot, so it can roll alongside
            // arcane_legs on the same Weakness event.
            event.setCancelled(true);
            w.spawnParticle(org.bukkit.Particle.CRIT, loc, 15, 0.3, 0.4, 0.3, 0.02);
            w.playSound(loc, org.bukkit.Sound.BLOCK_NETHERITE_BLOCK_HIT, 0.5f, 1.2f);
        }
    }

    // Per-player snapshots for fall damage diagnostics.
    private final Map<UUID, Double> fallDebugLowestSnapshot = new HashMap<>();
    private final Map<UUID, Double> fallDebugHealthBefore   = new HashMap<>();

}
