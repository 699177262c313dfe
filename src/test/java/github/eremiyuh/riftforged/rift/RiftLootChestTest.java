/*
 * Kills a rift boss with every loot roll forced to succeed and fixed counts of books and trims. It
 * then inspects the chest the plug-in places near the rift's anchor. The chest's stacks are
 * tallied by kind and its persistent tag is checked. Only that chest may open in the rift world;
 * another chest placed there is refused.
 */
package github.eremiyuh.riftforged.rift;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.block.Block;
import org.bukkit.block.Chest;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;

/** The loot chest a cleared rift leaves: filled from the config, tagged, and the one container that opens there. */
class RiftLootChestTest extends RiftTestBase {

    @Override
    protected Map<String, String> pacing() {
        // every loot roll succeeds; two books and two trim templates
        Map<String, String> values = new HashMap<>(super.pacing());
        // A chance of 1.0 makes each roll certain; equal minimum and maximum counts fix books and
        // trim templates at two each.
        values.put("core-item-chance", "1.0");
        values.put("enchantment-stone-chance", "1.0");
        values.put("potion-chance", "1.0");
        values.put("armor-trims-chance", "1.0");
        values.put("enchant-books-min-count", "2");
        values.put("enchant-books-max-count", "2");
        values.put("armor-trims-min-count", "2");
        values.put("armor-trims-max-count", "2");
        return values;
    }

    @Test
    void theClearedRiftsLootChestIsFilledTaggedAndTheOnlyContainerThatOpens() {
        Player steve = join("Steve");
        Monster boss = fightToTheBoss(steve);
        assertNotNull(boss);
        kill(steve, boss);
        // One tick after the death gives the chest time to appear.
        tick(1);

        Block chest = lootChest();
        assertNotNull(chest, "a chest stands in the rift world");
        // getState(false) skips the snapshot, so the inventory read is the chest's live one.
        Inventory loot = ((Chest) chest.getState(false)).getInventory();
        Map<String, Integer> stacks = new TreeMap<>();
        for (ItemStack item : loot.getContents()) {
            if (item == null) continue;
            // Stones are recognised by a byte marker in the item's persistent data, not by
            // material.
            boolean stone = item.getItemMeta().getPersistentDataContainer()
                    .has(new NamespacedKey("riftforged", "stone_marker"), PersistentDataType.BYTE);
            // All trim templates share this name suffix and count together as TRIM; every other
            // item counts under its material name.
            String kind = stone ? "STONE" : item.getType().name().endsWith("_ARMOR_TRIM_SMITHING_TEMPLATE") ? "TRIM" : item.getType().name();
            // Each non-empty slot adds 1, so the map counts stacks, not items; for example, five
            // potion stacks give POTION 5.
            stacks.merge(kind, 1, Integer::sum);
        }
        // Both sides are TreeMaps, so a failure prints the kinds in sorted order.
        assertEquals(new TreeMap<>(Map.ofEntries(Map.entry("ENCHANTED_BOOK", 2), Map.entry("STONE", 1), Map.entry("EMERALD", 1),
                Map.entry("DIAMOND", 1), Map.entry("GOLDEN_APPLE", 1), Map.entry("ENCHANTED_GOLDEN_APPLE", 1),
                Map.entry("GOLDEN_CARROT", 1), Map.entry("GOLD_INGOT", 1), Map.entry("TOTEM_OF_UNDYING", 1),
                Map.entry("FIREWORK_ROCKET", 1), Map.entry("POTION", 5), Map.entry("TRIM", 2))), stacks);
        // The chest block's own persistent data carries the loot-chest tag.
        assertTrue(((Chest) chest.getState(false)).getPersistentDataContainer()
                .has(new NamespacedKey("riftforged", "rift_dynamic_map_loot_chest"), PersistentDataType.BYTE));

        Block other = riftWorld().getBlockAt(20, 65, 20);
        other.setType(Material.CHEST);
        // openInventory returns null when opening is refused.
        assertNull(steve.openInventory(((Chest) other.getState(false)).getInventory()), "another chest is refused");
        assertNotNull(steve.openInventory(loot), "the loot chest opens");
        assertEquals(loot, steve.getOpenInventory().getTopInventory());
    }

    /** The chest within 8 blocks of the rift's anchor (the village's centre), or null. */
    private Block lootChest() {
        // Scans 17 by 17 columns around 0, 0 from y 56 to 80 and returns the first chest found in
        // x, z, y order.
        for (int x = -8; x <= 8; x++) {
            for (int z = -8; z <= 8; z++) {
                for (int y = 56; y <= 80; y++) {
                    Block block = riftWorld().getBlockAt(x, y, z);
                    if (block.getType() == Material.CHEST) return block;
                }
            }
        }
        return null;
    }
}
