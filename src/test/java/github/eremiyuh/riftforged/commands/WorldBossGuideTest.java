/*
 * Tests /worldbossguide for each of six boss types in order. Each boss's entry must name the mob,
 * clicking it must open a drops page titled with the mob's name, and that page's leading icons
 * must show the boss's drop-table names in order. The loop relies on slot 45 of each drops page
 * returning to the guide, since the next pass asserts the guide title again.
 */
package github.eremiyuh.riftforged.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import github.eremiyuh.riftforged.PluginTestBase;
import github.eremiyuh.riftforged.playerrpg.WorldBossGearDropTable;
import github.eremiyuh.riftforged.utils.WorldBossEpithets;
import java.util.ArrayList;
import java.util.List;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

/** /worldbossguide: the six boss types, and each one's drops. */
class WorldBossGuideTest extends PluginTestBase {

    private static List<String> names(Inventory inventory, int from, int to) {
        // Display names of non-empty slots in [from, to) are collected in slot order; empty slots
        // are skipped, so the list index does not equal the slot number.
        List<String> names = new ArrayList<>();
        for (int slot = from; slot < to; slot++) {
            ItemStack item = inventory.getItem(slot);
            if (item != null) names.add(item.getItemMeta().getDisplayName());
        }
        return names;
    }

    @Test
    void guideListsTheSixBossesAndShowsEachOnesDrops() {
        EntityType[] bosses = {EntityType.PIGLIN_BRUTE, EntityType.ZOMBIFIED_PIGLIN, EntityType.RAVAGER,
                EntityType.EVOKER, EntityType.WARDEN, EntityType.WITCH};
        // Slots pair with bosses by index; slot 13 is not used by any boss.
        int[] slots = {10, 11, 12, 14, 15, 16};
        Player steve = join("Steve");
        command(steve, "/worldbossguide");
        for (int i = 0; i < bosses.length; i++) {
            assertEquals("§8§l☠ World Boss Guide ☠", steve.getOpenInventory().getTitle());
            String entry = steve.getOpenInventory().getTopInventory().getItem(slots[i]).getItemMeta().getDisplayName();
            assertTrue(entry.contains(WorldBossEpithets.mobTypeName(bosses[i])), entry);

            assertTrue(click(steve, slots[i], ClickType.LEFT).isCancelled());
            assertEquals("§8§lDrops: " + WorldBossEpithets.mobTypeName(bosses[i]), steve.getOpenInventory().getTitle());
            List<String> gear = new ArrayList<>();
            for (ItemStack drop : WorldBossGearDropTable.getDrops(bosses[i])) gear.add(drop.getItemMeta().getDisplayName());
            List<String> shown = names(steve.getOpenInventory().getTopInventory(), 0, 45);
            // Each boss must have drops, and the page may show extra icons after them; only the
            // first gear.size() names are compared, in order.
            assertTrue(!gear.isEmpty() && shown.size() >= gear.size(), bosses[i] + " drops shown: " + shown);
            assertEquals(gear, shown.subList(0, gear.size()));

            // The back click's result is not asserted; the title check at the top of the next pass
            // shows whether it worked.
            click(steve, 45, ClickType.LEFT);
        }
    }
}
