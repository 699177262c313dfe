/*
 * Checks the protections inside the rift world. A lethal hit moves the player to the overworld
 * before death, with a rift death message, and quitting also moves the player out. Broken blocks
 * leave no item drops, and rift mobs cannot damage each other.
 */
package github.eremiyuh.riftforged.rift;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Item;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/** Inside the rift: a lethal hit or a quit moves the player out; the rift world's protections. */
class RiftSafetyTest extends RiftTestBase {

    @Test
    void aLethalHitInsideMovesThePlayerOutToDie() {
        Player steve = join("Steve");
        openRift(steve);
        enterRift(steve);
        Monster guard = riftMobs().get(0);
        // With 1 health, a single guard hit is lethal.
        steve.setHealth(1);

        server.attack(guard, steve);

        assertEquals(overworld(), steve.getWorld(), "moved out before dying");
        tick(1);
        // One tick later the death message names the player and the killer's mob type.
        assertTrue(messages(steve).contains("§cSteve was slain in the rift by Zombie."), messages(steve).toString());
        assertEquals(overworld(), steve.getWorld());
        assertEquals(List.of(), server.severe);
    }

    @Test
    void quittingInsideMovesThePlayerOut() {
        Player steve = join("Steve");
        openRift(steve);
        enterRift(steve);

        server.quit(steve);

        assertEquals(overworld(), steve.getWorld());
        assertEquals(List.of(), server.severe);
    }

    @Test
    void brokenBlocksDropNothingAndRiftMobsDoNotHurtEachOther() {
        Player steve = join("Steve");
        openRift(steve);
        enterRift(steve);
        // 300 ticks after entry the boss is out too; the list's first mob is taken as a guard and
        // its last as the boss.
        tick(300);

        Block grass = riftWorld().getBlockAt(1, 64, 8);
        assertTrue(server.breakBlock(steve, grass));
        assertEquals(Material.AIR, grass.getType());
        assertTrue(riftWorld().getEntities().stream().noneMatch(e -> e instanceof Item), "no drops in the rift");

        List<Monster> mobs = riftMobs();
        Monster guard = mobs.get(0);
        Monster boss = mobs.get(mobs.size() - 1);
        double health = boss.getHealth();
        // attack returns false when the hit is cancelled, and the boss's health must stay the
        // same.
        assertFalse(server.attack(guard, boss));
        assertEquals(health, boss.getHealth());
        assertEquals(List.of(), server.severe);
    }
}
