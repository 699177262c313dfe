/*
 * Checks INT at 99 in VanillaPotionEffectsListener: a magic heal gains a flat bonus, a beneficial
 * effect's duration triples and the stats view lists that factor, while harmful effects keep their
 * duration.
 */
package github.eremiyuh.riftforged.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityRegainHealthEvent.RegainReason;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.standin.PlayerState;
import org.bukkit.standin.StandInServer;
import org.junit.jupiter.api.Test;

/** VanillaPotionEffectsListener: INT heals more and lengthens beneficial potion effects. */
class IntPotionTest extends CombatTestBase {

    @Test
    void intHealsMoreAndLengthensBeneficialEffectsAsTheStatsViewLists() {
        Player steve = join("Steve");
        profile(steve).setVInt(99);
        steve.setHealth(2);
        // 2 health plus the 4-point heal plus 10 from INT gives 16.
        StandInServer.<PlayerState>state(steve).regainHealth(4, RegainReason.MAGIC);
        assertEquals(16, steve.getHealth(), "a 4-point magic heal + 10 at 99 INT");

        steve.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 200, 0));
        // 200 ticks of Speed become 600.
        assertEquals(600, steve.getPotionEffect(PotionEffectType.SPEED).getDuration(), "x3 at 99 INT");

        command(steve, "/updatestats");
        // Left-clicks slot 14 of the opened stats view and waits a tick before slot 24's lore is
        // read.
        StandInServer.<PlayerState>state(steve).click(14, ClickType.LEFT);
        tick(1);
        List<String> lore = steve.getOpenInventory().getTopInventory().getItem(24).getItemMeta().getLore();
        int beneficial = lore.indexOf("§7Beneficial potions (INT):");
        assertTrue(beneficial >= 0, lore.toString());
        // Searched only after the heading, so the x3 line must belong to the beneficial-potion
        // section.
        assertTrue(lore.subList(beneficial, lore.size()).contains("§ax3 §7potion effect duration"), lore.toString());
    }

    @Test
    void harmfulEffectsKeepTheirDuration() {
        Player steve = join("Steve");
        profile(steve).setVInt(99);
        steve.addPotionEffect(new PotionEffect(PotionEffectType.POISON, 200, 0));
        assertEquals(200, steve.getPotionEffect(PotionEffectType.POISON).getDuration());
        steve.addPotionEffect(new PotionEffect(PotionEffectType.DARKNESS, 80, 0));
        assertEquals(80, steve.getPotionEffect(PotionEffectType.DARKNESS).getDuration(), "the Ravager's stomp Darkness");
    }
}
