/*
 * Casts the base and variant Ravager world-boss skills through the scan dispatcher, checking one
 * 4-damage hit and the Slowness each leaves.
 */
package github.eremiyuh.riftforged.bosses;

import static org.junit.jupiter.api.Assertions.assertEquals;

import github.eremiyuh.riftforged.playerrpg.RavagerVariantSkillManager;
import org.bukkit.entity.Ravager;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

/** Ravager world-boss skills, cast from the scan dispatcher, hit the player in range. */
class RavagerSkillTest extends BossSkillTestBase {

    @Test
    void warhornBellowHurlsABoulderThatHitsAndSlowsThePlayer() {
        Ravager boss = skilledBoss(Ravager.class, false);
        // The base manager comes from the plug-in's getter, while the variant manager is looked up
        // among registered listeners.
        cast(plugin.getRavagerManager()::onScan, boss, 130);
        assertEquals(996, player.getHealth(), 1e-9);
        // Amplifier 2 is Slowness III, while the variant's root gives amplifier 3, Slowness IV.
        assertEquals(2, amplifier(PotionEffectType.SLOWNESS));
    }

    @Test
    void variantBrambleFuryRootsThePlayerWhoStaysInTheZone() {
        Ravager boss = skilledBoss(Ravager.class, true);
        cast(manager(RavagerVariantSkillManager.class)::onScan, boss, 95);
        assertEquals(996, player.getHealth(), 1e-9);
        assertEquals(3, amplifier(PotionEffectType.SLOWNESS));
    }
}
