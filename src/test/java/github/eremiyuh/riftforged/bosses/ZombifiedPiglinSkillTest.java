/*
 * Checks that Zombified Piglin boss skills, cast through the skill managers' onScan, land on the
 * test player with exact damage and effects. Each test builds a skilled boss, plain or variant. In
 * the plain tests, earlier skills are cast first so the health baseline is read after them and
 * each assertion sees only the skill under test.
 */
package github.eremiyuh.riftforged.bosses;

import static org.junit.jupiter.api.Assertions.assertEquals;

import github.eremiyuh.riftforged.playerrpg.ZombifiedPiglinSkillManager;
import github.eremiyuh.riftforged.playerrpg.ZombifiedPiglinVariantSkillManager;
import org.bukkit.entity.PigZombie;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

/** Zombified Piglin world-boss skills, cast from the scan dispatcher, hit the player in range. */
class ZombifiedPiglinSkillTest extends BossSkillTestBase {

    @Test
    void feedingFrenzyHoldsThePlayerForFourBites() {
        PigZombie boss = skilledBoss(PigZombie.class, false);
        ZombifiedPiglinSkillManager manager = manager(ZombifiedPiglinSkillManager.class);
        cast(manager::onScan, boss, 120); // Chaos Rush first: its blinks land at random around the player
        // The baseline is read after Chaos Rush so its randomly placed blinks cannot shift the
        // exact total expected below.
        double before = player.getHealth();

        cast(manager::onScan, boss, 50);
        // Amplifier 3 is Slowness IV, the hold.
        assertEquals(3, amplifier(PotionEffectType.SLOWNESS), "held");
        tick(20);
        // Four bites of 4 each over the next 20 ticks: before minus 16, with no other damage in
        // between.
        assertEquals(before - 4 * 4, player.getHealth(), 1e-9);
    }

    @Test
    void soulBrandBlastsAPlayerWhoStaysTwelveBlocksAway() {
        PigZombie boss = skilledBoss(PigZombie.class, false);
        ZombifiedPiglinSkillManager manager = manager(ZombifiedPiglinSkillManager.class);
        cast(manager::onScan, boss, 120); // Chaos Rush
        cast(manager::onScan, boss, 90); // Feeding Frenzy
        cast(manager::onScan, boss, 220); // Golden Horde: its clones detonate within ten seconds
        // Twelve blocks along x from the player, the distance the brand is tested at.
        boss.teleport(player.getLocation().add(12, 0, 0));
        double before = player.getHealth();

        cast(manager::onScan, boss, 101);
        // Exactly 4 damage from the brand, read without any tick passing.
        assertEquals(before - 4, player.getHealth(), 1e-9);
    }

    @Test
    void variantGraveContractWithersThePlayer() {
        PigZombie boss = skilledBoss(PigZombie.class, true);
        cast(manager(ZombifiedPiglinVariantSkillManager.class)::onScan, boss, 85);
        // With the variant manager, health lands at exactly 996 and Wither II (amplifier 1) is
        // applied.
        assertEquals(996, player.getHealth(), 1e-9);
        assertEquals(1, amplifier(PotionEffectType.WITHER));
    }
}
