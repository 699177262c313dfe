package github.eremiyuh.riftforged.bosses;

import static org.junit.jupiter.api.Assertions.assertEquals;

import github.eremiyuh.riftforged.playerrpg.PiglinBruteSkillManager;
import github.eremiyuh.riftforged.playerrpg.PiglinBruteVariantSkillManager;
import org.bukkit.entity.PiglinBrute;
import org.junit.jupiter.api.Test;

/** Piglin Brute world-boss skills, cast from the scan dispatcher, hit the player in range. */
class PiglinBruteSkillTest extends BossSkillTestBase {

    @Test
    void moltenRageEruptsUnderThePlayerWhoStaysOnTheMarkedTile() {
        PiglinBrute boss = skilledBoss(PiglinBrute.class, false);
        cast(manager(PiglinBruteSkillManager.class)::onScan, boss, 125);
        assertEquals(996, player.getHealth(), 1e-9);
    }

    @Test
    void variantExecutionersOathStrikesTheMarkedPlayerForNearlyTwiceTheMeleeDamage() {
        PiglinBrute boss = skilledBoss(PiglinBrute.class, true);
        cast(manager(PiglinBruteVariantSkillManager.class)::onScan, boss, 85);
        assertEquals(1000 - 4 * 1.8, player.getHealth(), 1e-9);
    }
}
