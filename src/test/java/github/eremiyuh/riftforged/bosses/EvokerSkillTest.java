/*
 * Casts each Evoker world-boss skill once through BossSkillTestBase.cast and reads the tanky
 * player's health after the cast's ticks, with the boss's damage values all set to 4.
 */
package github.eremiyuh.riftforged.bosses;

import static org.junit.jupiter.api.Assertions.assertEquals;

import github.eremiyuh.riftforged.playerrpg.EvokerSkillManager;
import github.eremiyuh.riftforged.playerrpg.EvokerVariantSkillManager;
import org.bukkit.entity.Evoker;
import org.junit.jupiter.api.Test;

/** Evoker world-boss skills, cast from the scan dispatcher, hit the player in range. */
class EvokerSkillTest extends BossSkillTestBase {

    @Test
    void fangSnareBitesThePlayerWhoStaysInItsCircleThreeTimes() {
        Evoker boss = skilledBoss(Evoker.class, false);
        cast(manager(EvokerSkillManager.class)::onScan, boss, 105);
        // Three bites of 4 take 1000 down to 988.
        assertEquals(1000 - 3 * 4, player.getHealth(), 1e-9);
    }

    @Test
    void variantRiteOfUnravelingHitsThePlayerInItsZone() {
        Evoker boss = skilledBoss(Evoker.class, true);
        cast(manager(EvokerVariantSkillManager.class)::onScan, boss, 105);
        // 996 is one 4-damage hit off 1000.
        assertEquals(996, player.getHealth(), 1e-9);
    }
}
