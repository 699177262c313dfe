/*
 * Checks what the owner's death does to the gear held by their deviants. The test gives a summoned
 * zombie and a skeleton left in the inventory rolled weapons, each with three socketed stat lines,
 * and gives the zombie a plain iron helmet. It then kills the owner and reads back every deviant
 * skull lying in the world as a dropped item. It expects both rolled weapons to be broken and the
 * helmet not. It also expects the stones still on the weapons plus the stones counted in the
 * shatter messages to add up to the six that were socketed.
 */
package github.eremiyuh.riftforged.deviant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import github.eremiyuh.riftforged.playerrpg.RollableStat;
import github.eremiyuh.riftforged.utils.GearRegistry;

import java.util.HashMap;
import java.util.Map;
import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

/** The owner's death: rolled gear on their deviants, summoned or not, loses stones and breaks; vanilla gear is spared. */
class DeviantOwnerDeathTest extends DeviantTestBase {

    @Test
    void gearOnTheOwnersDeviantsLosesStonesAndBreaks() {
        Player steve = join("Steve");
        buy(steve, DeviantType.ZOMBIE);
        Deviant zombie = DeviantSkullItem.read(held(steve));
        // gear() sockets one level-20 line per stat, so this sword starts with three stones; the
        // bow adds three more, giving the six checked at the end.
        zombie.setWeapon(gear(Material.DIAMOND_SWORD, RollableStat.MELEE_DAMAGE, RollableStat.CRIT_CHANCE, RollableStat.LIFESTEAL));
        zombie.setHelmet(new ItemStack(Material.IRON_HELMET));
        // The changed deviant is written onto the skull and the result goes back into the hand, so
        // the summon below reads the sword and helmet.
        steve.getInventory().setItemInMainHand(DeviantSkullItem.write(held(steve), zombie));
        // Summoning first means the test covers both a deviant that is out and one whose skull
        // sits in the inventory.
        rightClick(steve);                                       // the zombie is out

        // buy() returns the skeleton's skull from the inventory, while the main hand keeps the
        // zombie's skull.
        ItemStack skeletonSkull = buy(steve, DeviantType.SKELETON);
        Deviant skeleton = DeviantSkullItem.read(skeletonSkull);
        skeleton.setWeapon(gear(Material.BOW, RollableStat.RANGED_DAMAGE, RollableStat.FLEE, RollableStat.HIT_RATE));
        // The return value is not kept, so the gear reaches the inventory skull only through the
        // stack that buy() found.
        DeviantSkullItem.write(skeletonSkull, skeleton);         // this one stays in the inventory

        // Damage far above the player's health kills them, and their inventory drops as item
        // entities in the world.
        steve.damage(1000);

        // The map is keyed by type, which works because exactly one skull of each type is dropped.
        Map<DeviantType, Deviant> dropped = new HashMap<>();
        for (Entity entity : steve.getWorld().getEntities()) {
            // Entities that are not items give null, and the null check also skips items that
            // read() cannot turn into a deviant.
            Deviant d = entity instanceof Item item ? DeviantSkullItem.read(item.getItemStack()) : null;
            if (d != null) dropped.put(d.getType(), d);
        }
        ItemStack sword = dropped.get(DeviantType.ZOMBIE).getWeapon();
        ItemStack bow = dropped.get(DeviantType.SKELETON).getWeapon();
        assertTrue(GearRegistry.isBroken(sword));
        assertTrue(GearRegistry.isBroken(bow));
        assertFalse(GearRegistry.isBroken(dropped.get(DeviantType.ZOMBIE).getHelmet()), "vanilla gear is left alone");

        int left = GearRegistry.getGearStatLines(sword).size() + GearRegistry.getGearStatLines(bow).size();
        // Each shatter message carries its count in front of " socketed"; the regex keeps that
        // first run of digits, so "2 socketed stone(s) shattered from your deviants' gear!" adds
        // 2.
        int shattered = messages(steve).stream()
                .filter(m -> m.endsWith(" socketed stone(s) shattered from your deviants' gear!"))
                .mapToInt(m -> Integer.parseInt(m.replaceAll("\\D*(\\d+) socketed.*", "$1"))).sum();
        // The test does not fix how many stones shatter, so it checks only that kept and reported
        // stones together equal the 3 + 3 socketed.
        assertEquals(6, left + shattered, "every stone is either kept or reported shattered");
    }
}
