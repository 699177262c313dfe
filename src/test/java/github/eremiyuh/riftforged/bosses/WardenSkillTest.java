/*
 * Casts the base and variant Warden world-boss skills through the scan dispatcher and checks the
 * player's health, plus knockback for the variant.
 */
package github.eremiyuh.riftforged.bosses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import github.eremiyuh.riftforged.manager.WardenSkillManager;
import github.eremiyuh.riftforged.manager.WardenVariantSkillManager;
import org.bukkit.entity.Warden;
import org.junit.jupiter.api.Test;

/** Warden world-boss skills, cast from the scan dispatcher, hit the player in range. */
class WardenSkillTest extends BossSkillTestBase {

    @Test
    void chargedScreamHalvesThePlayersHealth() {
        Warden boss = skilledBoss(Warden.class, false);
        cast(manager(WardenSkillManager.class)::onScan, boss, 105);
        // 500 is half of the 1000 health, not a count of 4-damage hits.
        assertEquals(500, player.getHealth(), 1e-9);
    }

    @Test
    void variantDeafeningCollapseHitsAndKnocksThePlayerAway() {
        Warden boss = skilledBoss(Warden.class, true);
        cast(manager(WardenVariantSkillManager.class)::onScan, boss, 75);
        assertEquals(996, player.getHealth(), 1e-9);
        // The boss stands 4 blocks east, so a negative x velocity points away from it.
        assertTrue(player.getVelocity().getX() < 0, "pushed west, away from the boss");
    }
}
