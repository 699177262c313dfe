/*
 * Tests the /riftboard inventory menu over 46 seeded structure records. Entries are sorted by name
 * with 45 per 54-slot page, and the bottom row holds the page arrows. Each entry's name colour
 * follows its cleared state, and its lore shows level, status and cooldown. Clicking an entry
 * gives a tracking compass, with its own 10-second wait between requests. beforeStart writes the
 * records before the plug-in loads them, and a shift-click from the player's own inventory must
 * move nothing into the menu.
 */
package github.eremiyuh.riftforged.rift;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.standin.PlayerState;
import org.bukkit.standin.Stand;
import org.bukkit.standin.StandInServer;
import org.junit.jupiter.api.Test;

/** /riftboard over 46 known structures (as an earlier run left them): two pages; an entry gives a compass. */
class RiftBoardTest extends RiftTestBase {

    @Override
    protected void beforeStart() throws Exception {
        super.beforeStart();
        Map<String, String> records = new LinkedHashMap<>();
        // Writes 45 plains-village records at x 0 to 44, level 1 and not cleared; with the pyramid
        // this makes 46 entries.
        for (int i = 0; i < 45; i++) records.put("world|minecraft:village_plains|" + i + "|0", record(1, ""));
        // The cooldown ends 120 000 ms (two minutes) after now, so the board shows a countdown
        // just under 2m.
        long now = System.currentTimeMillis();
        // The text from record() holds "cleared: false" and zero anchors. The replace calls mark
        // it cleared and move its anchor to 80, 90, the point the compass later targets.
        records.put("world|minecraft:desert_pyramid|5|5", record(7, "cleared-at: " + now + "\ncooldown-until: " + (now + 120_000))
                .replace("cleared: false", "cleared: true").replace("anchor-x: 0", "anchor-x: 80").replace("anchor-z: 0", "anchor-z: 90"));
        // The records are written before the plug-in starts, so it loads them.
        writeState(records);
    }

    @Test
    void theBoardListsTheStructuresWithTheirStateOnPages() {
        Player steve = join("Steve");

        command(steve, "/riftboard");

        // 46 entries at 45 per page need 2 pages.
        assertEquals("Rift Board (1/2)", steve.getOpenInventory().getTitle());
        Inventory board = steve.getOpenInventory().getTopInventory();
        assertEquals(54, board.getSize());
        assertEquals("§aDesert Pyramid", board.getItem(0).getItemMeta().getDisplayName(), "alphabetical, green when cleared");
        List<String> lore = board.getItem(0).getItemMeta().getLore();
        assertTrue(lore.contains("§7Level: §fLvl 7"), lore.toString());
        assertTrue(lore.contains("§7Status: §aCleared"), lore.toString());
        // Accepts 1m 50s to 1m 59s or 2m 0s, since a few seconds may pass between writing the
        // 120-second cooldown and opening the board.
        assertTrue(lore.stream().anyMatch(l -> l.matches("§7Cooldown: §c(1m 5\\ds|2m 0s) remaining")), lore.toString());
        // The villages have no cooldown, so they read as ready.
        assertTrue(board.getItem(1).getItemMeta().getLore().contains("§7Cooldown: §aReady to enter"));
        // Slot 53, the last of 54, holds the arrow that turns the page.
        assertEquals(Material.ARROW, board.getItem(53).getType());

        click(steve, 53, ClickType.LEFT);

        assertEquals("Rift Board (2/2)", steve.getOpenInventory().getTitle());
        Inventory second = steve.getOpenInventory().getTopInventory();
        // The 46th entry is alone on page 2, and its arrow sits at slot 45, the first of the
        // bottom row.
        assertEquals("§cVillage Plains", second.getItem(0).getItemMeta().getDisplayName());
        assertNull(second.getItem(1));
        assertEquals(Material.ARROW, second.getItem(45).getType());
    }

    @Test
    void clickingAnEntryGivesATrackingCompassOncePerCooldown() {
        Player steve = join("Steve");
        command(steve, "/riftboard");

        click(steve, 0, ClickType.LEFT);

        assertEquals(1, compasses(steve));
        assertTrue(messages(steve).contains("§aYour compass now points to Desert Pyramid!"));
        // The target is the centre of the anchor block: 80 + 0.5 and 90 + 0.5, at y 64.
        assertEquals(new Location(overworld(), 80.5, 64, 90.5), Stand.prop(steve, "CompassTarget"));

        // A second click within the 10-second wait is refused on the action bar; the compass count
        // and the target stay the same.
        click(steve, 1, ClickType.LEFT);

        assertEquals(List.of("§cWait 10s before requesting another compass."), StandInServer.<PlayerState>state(steve).actionBars);
        assertEquals(1, compasses(steve));
        assertEquals(new Location(overworld(), 80.5, 64, 90.5), Stand.prop(steve, "CompassTarget"));
    }

    @Test
    void aShiftClickInTheOwnInventoryMovesNothingIntoTheBoard() {
        Player steve = join("Steve");
        steve.getInventory().setItem(0, new ItemStack(Material.DIAMOND, 3));
        command(steve, "/riftboard");
        Inventory board = steve.getOpenInventory().getTopInventory();

        // The view numbers the board's 54 slots first, then the player's 27 storage slots, so 54 +
        // 27 = 81 is hotbar slot 0, where the diamonds lie.
        click(steve, board.getSize() + 27, ClickType.SHIFT_LEFT); // the hotbar's first slot

        assertEquals(new ItemStack(Material.DIAMOND, 3), steve.getInventory().getItem(0));
        assertTrue(Arrays.stream(board.getContents()).noneMatch(i -> i != null && i.getType() == Material.DIAMOND),
                "nothing moved into the board");
    }

    /**
     * Adds up stack amounts of compasses named as tracking compasses only, so any other compass is
     * not counted.
     */
    private static int compasses(Player player) {
        int n = 0;
        for (ItemStack item : player.getInventory().getContents()) {
            if (item != null && item.getType() == Material.COMPASS
                    && item.getItemMeta().getDisplayName().startsWith("§6Tracking Compass: ")) n += item.getAmount();
        }
        return n;
    }
}
