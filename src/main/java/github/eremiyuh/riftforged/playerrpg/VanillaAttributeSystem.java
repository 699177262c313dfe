package github.eremiyuh.riftforged.playerrpg;

import github.eremiyuh.riftforged.utils.GearRegistry;

import java.util.Optional;

import org.bukkit.NamespacedKey;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageEvent;

/**
 * The 6 vanilla stats (STR/AGI/DEX/VIT/INT/LUK) with a 99-point cap. Allocated points are tracked
 * on {@link UserProfile}; each stat's bonus scales linearly with its points and reaches its
 * ceiling at exactly 99:
 *
 * <ul>
 *   <li>STR: +generic melee damage</li>
 *   <li>AGI: +flat attack speed, plus up to +10% movement speed (scalar)</li>
 *   <li>DEX: +ranged arrow damage</li>
 *   <li>VIT: +max HP</li>
 *   <li>INT: +splash potion damage, +healing, longer potion duration, and magic/elemental damage reduction</li>
 *   <li>LUK: +critical-hit chance</li>
 * </ul>
 */
public class VanillaAttributeSystem {

    /** Flat cap on each vanilla stat. */
    public static final int STAT_CAP = 99;

    // Ceiling values for each stat's bonus at allocation = 99. Tune here.
    public static final double STR_GENERIC_DMG_AT_CAP = 10.0;
    public static final double AGI_ATTACK_SPEED_AT_CAP = 1.0;
    public static final double AGI_MOVESPEED_PCT_AT_CAP = 0.1;  // 10% bonus (0.1 = +10%)
    public static final double DEX_ARROW_DMG_AT_CAP = 10.0;
    public static final double VIT_MAX_HEALTH_AT_CAP = 10.0;
    /** INT ceilings — splash potion damage, healing, potion-effect duration, and damage reduction. */
    public static final double INT_SPLASH_DMG_AT_CAP = 10.0;
    public static final double INT_HEAL_AT_CAP = 10.0;
    public static final double INT_POTION_DURATION_PCT_AT_CAP = 2.0;  // +200% duration at cap (multiplier 3.0)
    public static final double INT_MAGIC_REDUCTION_AT_CAP = 0.2;      // 20% magic damage reduction
    public static final double INT_ELEMENTAL_REDUCTION_AT_CAP = 0.5;  // 50% elemental (fire/poison/freeze/wither/lava) damage reduction
    /** LUK ceiling — flat critical-hit chance added at cap. */
    public static final double LUK_CRIT_CHANCE_AT_CAP = 0.25;         // 25% flat crit chance

    private static final NamespacedKey AGI_ATTACK_SPEED_KEY = new NamespacedKey("rpgplugin", "vagi_attack_speed");
    private static final NamespacedKey AGI_MOVE_SPEED_KEY = new NamespacedKey("rpgplugin", "vagi_move_speed");
    private static final NamespacedKey VIT_MAX_HEALTH_KEY = new NamespacedKey("rpgplugin", "vvit_max_health");
    /** Separate from {@link #VIT_MAX_HEALTH_KEY} — gear max-HP comes from rollable stats, not the VIT stat. */
    private static final NamespacedKey GEAR_MAX_HEALTH_KEY = new NamespacedKey("rpgplugin", "gear_max_health");
    private static final NamespacedKey STR_ATTACK_DAMAGE_KEY = new NamespacedKey("rpgplugin", "vstr_attack_damage");

    /** Linear scale: {@code atCap * points / cap}. Points are not clamped here. */
    public static double scaled(int points, double atCap) {
        // Example: 33 points with a ceiling of 10.0 gives 10.0 * 33 / 99 ≈ 3.33. Points over 99 or
        // negative scale past the ceiling or below zero.
        return atCap * points / (double) STAT_CAP;
    }

    public static int rpgLevel(Player player) {
        return rpgLevelFor(player.getLevel());
    }

    /**
     * Levels below 20 give RPG level 1; from 20 every ten vanilla levels add one, e.g. 20 → 2, 35
     * → 3, 50 → 5, capped at 99.
     */
    public static int rpgLevelFor(int vanillaLevel) {
        if (vanillaLevel < 20) {
            return 1;
        }
        return Math.min(99, (vanillaLevel - 20) / 10 + 2);
    }

    /** Total points earned from levels, before being split across 6 stats: two per RPG level. */
    public static int pointPool(int rpgLevel) {
        // Example: RPG level 5 gives a pool of 10 points.
        return rpgLevel * 2;
    }

    public static int unspent(Player player, UserProfile profile) {
        int pool = pointPool(rpgLevel(player));
        // Clamped at 0 so over-allocated profiles, e.g. after losing vanilla levels, report no
        // spendable points rather than a negative count.
        return Math.max(0, pool - profile.getTotalVanillaAllocatedPoints());
    }

    /** STR: generic melee damage bonus added to a player's attack damage. 0 points = 0 bonus; 99 points = +{@link #STR_GENERIC_DMG_AT_CAP}; scales linearly. */
    public static double strGenericDamageBonus(UserProfile profile) {
        return scaled(profile.getVStr(), STR_GENERIC_DMG_AT_CAP);
    }

    /** DEX: bonus for a player's own arrow/projectile hits. 0 points = 0; 99 points = +{@link #DEX_ARROW_DMG_AT_CAP}; scales linearly. */
    public static double dexArrowDamageBonus(UserProfile profile) {
        return scaled(profile.getVDex(), DEX_ARROW_DMG_AT_CAP);
    }

    /** INT: flat bonus added to splash/area potion damage. 0 points = 0 bonus; 99 points = +{@link #INT_SPLASH_DMG_AT_CAP}; scales linearly. */
    public static double intSplashDamageBonus(UserProfile profile) {
        return scaled(profile.getVInt(), INT_SPLASH_DMG_AT_CAP);
    }

    /** INT: flat bonus HP added to healing effects. 0 points = 0 bonus; 99 points = +{@link #INT_HEAL_AT_CAP}; scales linearly. */
    public static double intHealBonus(UserProfile profile) {
        return scaled(profile.getVInt(), INT_HEAL_AT_CAP);
    }

    /** INT: multiplier on potion-effect duration. 0 points = 1.0x (base); 99 points = 1.0 + {@link #INT_POTION_DURATION_PCT_AT_CAP}x; scales linearly. */
    public static double intPotionDurationMultiplier(UserProfile profile) {
        return 1.0 + scaled(profile.getVInt(), INT_POTION_DURATION_PCT_AT_CAP);
    }

    /** LUK: bonus critical-hit chance. 0 points = 0; 99 points = +{@link #LUK_CRIT_CHANCE_AT_CAP}; scales linearly. */
    public static double lukCritChanceBonus(UserProfile profile) {
        return scaled(profile.getVLuk(), LUK_CRIT_CHANCE_AT_CAP);
    }

    /**
     * INT: fractional damage reduction to apply to an incoming hit, based on cause. Magic damage
     * uses the magic ceiling; poison, fire, fire tick, lava, wither and freeze use the elemental
     * ceiling; every other cause returns 0.
     */
    public static double intDamageReductionFraction(UserProfile profile, EntityDamageEvent.DamageCause cause) {
        double intPoints = profile.getVInt();
        return switch (cause) {
            // The int cast matches scaled's signature; 99 INT gives 0.2 against magic and 0.5
            // against elemental causes.
            case MAGIC -> scaled((int) intPoints, INT_MAGIC_REDUCTION_AT_CAP);
            case POISON, FIRE, FIRE_TICK, LAVA, WITHER, FREEZE -> scaled((int) intPoints, INT_ELEMENTAL_REDUCTION_AT_CAP);
            default -> 0.0;
        };
    }

    /**
     * Re-applies the AGI attack-speed and movement-speed modifiers for the given AGI point count.
     * Idempotent — strips any prior modifier with the same key first, so this is safe to call
     * repeatedly without stacking.
     */
    public static void applyAgiModifiers(LivingEntity entity, int vAgi) {
        AttributeInstance attackSpeed = entity.getAttribute(Attribute.ATTACK_SPEED);
        if (attackSpeed != null) {
            // Only the first modifier with this key is removed, so this relies on at most one
            // being present.
            attackSpeed.getModifiers().stream()
                    .filter(m -> m.getKey().equals(AGI_ATTACK_SPEED_KEY))
                    .findFirst()
                    .ifPresent(attackSpeed::removeModifier);
            double bonus = scaled(vAgi, AGI_ATTACK_SPEED_AT_CAP);
            // Zero points leaves no modifier, so resetting AGI removes the bonus entirely.
            if (bonus > 0) {
                attackSpeed.addModifier(new AttributeModifier(
                        AGI_ATTACK_SPEED_KEY, bonus, AttributeModifier.Operation.ADD_NUMBER));
            }
        }

        AttributeInstance moveSpeed = entity.getAttribute(Attribute.MOVEMENT_SPEED);
        if (moveSpeed != null) {
            moveSpeed.getModifiers().stream()
                    .filter(m -> m.getKey().equals(AGI_MOVE_SPEED_KEY))
                    .findFirst()
                    .ifPresent(moveSpeed::removeModifier);
            double bonus = scaled(vAgi, AGI_MOVESPEED_PCT_AT_CAP);
            if (bonus > 0) {
                // ADD_SCALAR multiplies the base value, so 99 AGI gives +10% movement speed.
                moveSpeed.addModifier(new AttributeModifier(
                        AGI_MOVE_SPEED_KEY, bonus, AttributeModifier.Operation.ADD_SCALAR));
            }
        }
    }

    /**
     * Re-applies every modifier derived from the player's currently spent vanilla stats: AGI
     * attack/move speed, VIT max HP (clamping current HP to the new maximum) and STR attack
     * damage. Idempotent.
     */
    public static void refreshAttributeModifiers(Player player, UserProfile profile) {
        applyAgiModifiers(player, profile.getVAgi());

        AttributeInstance maxHealth = player.getAttribute(Attribute.MAX_HEALTH);
        if (maxHealth != null) {
            maxHealth.getModifiers().stream()
                    .filter(m -> m.getKey().equals(VIT_MAX_HEALTH_KEY))
                    .findFirst()
                    .ifPresent(maxHealth::removeModifier);
            double bonus = scaled(profile.getVVit(), VIT_MAX_HEALTH_AT_CAP);
            if (bonus > 0) {
                maxHealth.addModifier(new AttributeModifier(
                        VIT_MAX_HEALTH_KEY, bonus, AttributeModifier.Operation.ADD_NUMBER));
            }
            // Clamped after the modifier change because lowering VIT can leave current HP above
            // the new maximum.
            if (player.getHealth() > maxHealth.getValue()) {
                player.setHealth(maxHealth.getValue());
            }
        }

        AttributeInstance attackDamage = player.getAttribute(Attribute.ATTACK_DAMAGE);
        if (attackDamage != null) {
            attackDamage.getModifiers().stream()
                    .filter(m -> m.getKey().equals(STR_ATTACK_DAMAGE_KEY))
                    .findFirst()
                    .ifPresent(attackDamage::removeModifier);
            double bonus = strGenericDamageBonus(profile);
            if (bonus > 0) {
                attackDamage.addModifier(new AttributeModifier(
                        STR_ATTACK_DAMAGE_KEY, bonus, AttributeModifier.Operation.ADD_NUMBER));
            }
        }
    }

    /**
     * Re-applies a gear-derived max-HP modifier from {@link RollableStat#MAX_HEALTH} rolls across
     * armor and both hands. Idempotent; only touches the modifier and clamps HP when the bonus
     * actually changed.
     */
    public static void refreshGearMaxHealthModifier(Player player) {
        AttributeInstance maxHealth = player.getAttribute(Attribute.MAX_HEALTH);
        if (maxHealth == null) {
            return;
        }
        // Sums MAX_HEALTH rolls from all four armour slots plus both hands; absent gives 0.
        double bonus = GearRegistry.sumRollableStats(
                player.getInventory().getHelmet(), player.getInventory().getChestplate(),
                player.getInventory().getLeggings(), player.getInventory().getBoots(),
                player.getInventory().getItemInMainHand(), player.getInventory().getItemInOffHand()
        ).getOrDefault(RollableStat.MAX_HEALTH, 0.0);

        // Only mutate when the bonus actually changed; the unchanged case leaves the modifier alone.
        Optional<AttributeModifier> existing = maxHealth.getModifiers().stream()
                .filter(m -> m.getKey().equals(GEAR_MAX_HEALTH_KEY))
                .findFirst();
        double currentBonus = existing.map(AttributeModifier::getAmount).orElse(0.0);
        // Exact comparison; a tiny floating difference still counts as changed and re-applies the
        // modifier.
        if (Double.compare(currentBonus, bonus) == 0) {
            return;
        }

        existing.ifPresent(maxHealth::removeModifier);
        if (bonus > 0) {
            maxHealth.addModifier(new AttributeModifier(
                    GEAR_MAX_HEALTH_KEY, bonus, AttributeModifier.Operation.ADD_NUMBER));
        }
        // Clamp only after the new modifier is in place, so getValue reflects the new maximum.
        if (player.getHealth() > maxHealth.getValue()) {
            player.setHealth(maxHealth.getValue());
        }
    }
}
