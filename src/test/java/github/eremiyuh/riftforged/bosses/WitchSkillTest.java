/*
 * Casts the base and variant Witch world-boss skills through the scan dispatcher and checks the
 * Slowness, Weakness and damage they leave on the tanky player.
 */
package github.eremiyuh.riftforged.bosses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import github.eremiyuh.riftforged.playerrpg.WitchSkillManager;
import github.eremiyuh.riftforged.playerrpg.WitchVariantSkillManager;
import org.bukkit.entity.Witch;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

/** Witch world-boss skills, cast from the scan dispatcher, hit the player in range. */
class WitchSkillTest extends BossSkillTestBase {

    @Test
    void balefulHexHoldsThePlayerForFourPulses() {
        Witch boss = skilledBoss(Witch.class, false);
        cast(manager(WitchSkillManager.class)::onScan, boss, 110);
        // Amplifier 3 is Slowness IV.
        assertEquals(3, amplifier(PotionEffectType.SLOWNESS), "held");
        // The extra 30 ticks give any remaining pulses time to land before health is read.
        tick(30);
        // Four pulses of 4 take at least 16, so health is at most 984, and other damage still
        // passes.
        assertTrue(player.getHealth() <= 1000 - 4 * 4, "four pulses of splash damage");
    }

    @Test
    void variantCovensReckoningHurtsAndWeakensItsTarget() {
        Witch boss = skilledBoss(Witch.class, true);
        cast(manager(WitchVariantSkillManager.class)::onScan, boss, 75);
        assertTrue(player.getHealth() < 1000);
        // Amplifier 2 is Weakness III.
        assertEquals(2, amplifier(PotionEffectType.WEAKNESS));
    }
}
