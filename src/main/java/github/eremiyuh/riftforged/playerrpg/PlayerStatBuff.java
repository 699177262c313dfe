package github.eremiyuh.riftforged.playerrpg;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.LivingEntity;
import org.bukkit.util.Vector;

/**
 * PlayerStatBuff — stat-derived gameplay mechanics.
 *
 * Static stateless calculators + the extra-attack re-dispatch bookkeeping.
 */
public class PlayerStatBuff {

    /** Damage reduction per 100 VIT. */
    public static final double VIT_DAMAGE_REDUCTION_PER_100 = 1.0;

    /**
     * Bonus health granted for each player level.
     */
    public static final double HEALTH_PER_LEVEL = 5.0;

    /**
     * Compute the bonus multi-strike FRACTION for a player from their AGI allocation.
     *
     * AGI share of all allocated points, e.g. 40% → 0.4, plus the equipment bonus.
     * No allocated points → the AGI part contributes 0. Negative inputs count as 0.
     *
     * @param agi                    the attacker's AGI allocation
     * @param totalAllocatedPoints   total allocated stat points — the denominator
     * @param equipAttackSpeedBonus  bonus fraction from equipment
     */
    public static double calculateBonusAttackSpeedFraction(double agi, double totalAllocatedPoints, double equipAttackSpeedBonus) {
        // The AGI share alone is at most 1.0 when AGI is part of the total, but the equipment
        // bonus can push the result higher.
        double agiPart = (totalAllocatedPoints > 0.0) ? Math.max(0.0, agi) / totalAllocatedPoints : 0.0;
        double equipPart = Math.max(0.0, equipAttackSpeedBonus);
        return agiPart + equipPart;
    }

    /**
     * Roll a fraction into a whole number of GUARANTEED extra attacks plus a chance for one
     * more. Integer part = guaranteed bursts; fractional part = chance to get the next.
     * Example: 1.45 → 1 guaranteed + 45% for a 2nd → returns 1 or 2.
     */
    public static int rollExtraAttacks(double bonusAttackSpeedFraction) {
        if (bonusAttackSpeedFraction <= 0.0) return 0;
        int extra = (int) bonusAttackSpeedFraction; // guaranteed whole bursts
        double chance = (bonusAttackSpeedFraction - extra) * 100.0; // the fractional part, as a percent
        // Example: 1.45 gives extra = 1 and chance = 45, so a roll below 45 adds a second attack.
        if (Math.random() * 100.0 < chance) extra++;
        return extra;
    }

    /**
     * Attackers whose current swing is a synthetic extra attack.
     */
    private static final Set<UUID> extraAttackInProgress = ConcurrentHashMap.newKeySet();

    /**
     * Lets damage handlers tell a synthetic extra hit apart from a real swing, so an extra hit
     * does not start more extra hits.
     */
    public static boolean isExtraAttackInProgress(UUID attackerId) {
        return extraAttackInProgress.contains(attackerId);
    }

    /**
     * Run one synthetic extra-attack hit on `target` for `attackerId`. Delegates the swing to
     * {@code syntheticAttack}, flags the attacker while it runs, and RESTORES the target's
     * velocity afterward so the extra hit adds no knockback.
     */
    public static void runExtraAttack(UUID attackerId, LivingEntity target, Runnable syntheticAttack) {
        extraAttackInProgress.add(attackerId);
        try {
            // The velocity is read before the swing, so any knockback the swing adds is undone
            // afterward.
            Vector preDamageVelocity = target.getVelocity();
            syntheticAttack.run();
            target.setVelocity(preDamageVelocity);
        } finally {
            // Cleared in finally so an exception in the swing never leaves the attacker flagged
            // for good.
            extraAttackInProgress.remove(attackerId);
        }
    }

    /**
     * Compute a crit chance (0.0–1.0). Two sources stack:
     *
     * 1) FORMULA: percent = 10 + (attackerCrit − defenderCritResist) × 2, clamped
     *    0–100, then ÷ 100.
     *      attackerCrit 0,  resist 0  → 10%
     *      attackerCrit 40, resist 0  → 90%
     *      attackerCrit 95, resist 0  → 200 → clamped 100%
     *      attackerCrit 40, resist 40 → 10%
     *
     * 2) {@code postFormulaBonus} — added after the formula as a fraction (0.05 = +5%),
     *    then the result is clamped to 0–100%.
     */
    public static double resolveCritChance(double attackerCrit, double defenderCritResist, double postFormulaBonus) {
        double baseFormula = 10.0 + (attackerCrit - defenderCritResist) * 2.0;
        baseFormula = Math.max(0.0, Math.min(100.0, baseFormula));
        // The bonus is added after the formula clamp, so it still counts when the formula alone
        // reaches 0% or 100%; the final clamp then caps the rate.
        double chance = (baseFormula / 100.0) + postFormulaBonus;
        // Final RATE, clamped 0–100%.
        return Math.max(0.0, Math.min(1.0, chance));
    }
}
