/*
 * Casts Piglin Brute world-boss skills through the scan dispatcher and checks what they do to the
 * tanky player or the boss. Where a test casts twice, it fetches the manager once. The second cast
 * scans ten minutes on, so the next skill in priority order starts: Molten Rage first, then Molten
 * Manacle. The last test breaks a channel with one heavy hit and checks that the boss ends with
 * its AI back.
 */
package github.eremiyuh.riftforged.bosses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import github.eremiyuh.riftforged.playerrpg.PiglinBruteSkillManager;
import github.eremiyuh.riftforged.playerrpg.PiglinBruteVariantSkillManager;
import org.bukkit.attribute.Attribute;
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
    void moltenManacleSeizesAPlayerWhoStaysTwelveBlocksAway() {
        PiglinBrute boss = skilledBoss(PiglinBrute.class, false);
        PiglinBruteSkillManager manager = manager(PiglinBruteSkillManager.class);
        cast(manager::onScan, boss, 125); // Molten Rage
        // Moving the boss 12 blocks east sets up the range the manacle is tested at.
        boss.teleport(player.getLocation().add(12, 0, 0));
        double before = player.getHealth();

        cast(manager::onScan, boss, 80);
        assertTrue(player.getHealth() < before, "the eruptions hit the seized player");
    }

    @Test
    void variantExecutionersOathStrikesTheMarkedPlayerForNearlyTwiceTheMeleeDamage() {
        PiglinBrute boss = skilledBoss(PiglinBrute.class, true);
        cast(manager(PiglinBruteVariantSkillManager.class)::onScan, boss, 85);
        // 1.8 times the 4 melee damage is 7.2, leaving 992.8.
        assertEquals(1000 - 4 * 1.8, player.getHealth(), 1e-9);
    }

    @Test
    void anInterruptedMoltenRageLeavesTheBossItsAiThoughAScanComesDuringTheStun() {
        PiglinBrute boss = skilledBoss(PiglinBrute.class, false);
        PiglinBruteSkillManager manager = manager(PiglinBruteSkillManager.class);
        cast(manager::onScan, boss, 60); // Molten Rage channels for 120 ticks
        // An attack damage of 100 is more than 15% of the boss's 500 health, which is 75.
        player.getAttribute(Attribute.ATTACK_DAMAGE).setBaseValue(100);
        server.attack(player, boss); // over 15% of its health: the channel breaks
        tick(65); // interrupted: the boss stands stunned for 40 ticks
        // hasAI is read only after 200 more ticks, so a scan arriving around the stun must not
        // leave the AI switched off.
        cast(manager::onScan, boss, 200);
        assertTrue(boss.hasAI(), "the boss moves again after the stun");
    }
}
