/*
 * Tests /updatestats by setting Steve's experience level, opening the RPG Menu and clicking stat
 * slots of the Attributes Update GUI with different click types. It reads the allocation back from
 * the profile manager, the saved profile file, the max-health attribute and the View Stats lore.
 * Every press waits one tick and for pending async work, so the menu's reopen and profile save
 * finish before the next click or assertion. Spending, the 99 cap, the refund of shift-right and
 * the full reset are checked against the pool the level grants.
 */
package github.eremiyuh.riftforged.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import github.eremiyuh.riftforged.PluginTestBase;
import github.eremiyuh.riftforged.playerrpg.UserProfile;
import java.io.File;
import java.util.List;
import org.bukkit.Material;
import org.bukkit.attribute.Attribute;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.bukkit.standin.PlayerState;
import org.bukkit.standin.StandInServer;
import org.junit.jupiter.api.Test;

/** /updatestats: the RPG menu, its Attributes Update GUI and View Stats. */
class UpdateStatsTest extends PluginTestBase {

    /**
     * STR, AGI, VIT, RESET and BACK are slots of the Attributes Update GUI; UPDATE and VIEW are
     * slots of the RPG Menu.
     */
    private static final int STR = 19, AGI = 20, VIT = 23, RESET = 49, BACK = 45, UPDATE = 12, VIEW = 14;

    private Player steve;

    /** Steve, at this experience level, has the Attributes Update GUI open. */
    private void openAttributes(int level) {
        steve = join("Steve");
        // The level is set before the command runs, so it is in place when the menus open.
        StandInServer.<PlayerState>state(steve).setLevel(level);
        command(steve, "/updatestats");
        assertEquals("§8RPG Menu", steve.getOpenInventory().getTitle());
        press(UPDATE, ClickType.LEFT);
        assertEquals("§8Attributes Update", steve.getOpenInventory().getTitle());
    }

    /** A click in the menu, which the menu cancels, then the tick in which it reopens; its profile save lands before the next click. */
    private void press(int slot, ClickType type) {
        assertTrue(click(steve, slot, type).isCancelled(), "click in slot " + slot + " not cancelled");
        tick(1);
        server.scheduler().awaitAsync();
    }

    private UserProfile profile() {
        return plugin.getProfileManager().getProfile("Steve");
    }

    @Test
    void pointsAreSpentWithinThePoolSavedShownAndReset() {
        openAttributes(50); // RPG level 5: a pool of 10 points
        // Shift-left adds 10 points, which here is the whole pool.
        press(STR, ClickType.SHIFT_LEFT);
        press(AGI, ClickType.LEFT); // the pool is spent
        // Right-click takes back one point, leaving STR at 9 and one point free for VIT; AGI
        // stayed 0 because the pool was empty.
        press(STR, ClickType.RIGHT);
        press(VIT, ClickType.LEFT);
        assertEquals(List.of(9, 0, 1), List.of(profile().getVStr(), profile().getVAgi(), profile().getVVit()));
        // One point of VIT already lifts max health above the base of 20.
        assertTrue(steve.getAttribute(Attribute.MAX_HEALTH).getValue() > 20, "VIT added no max health");
        // Another wait for async work makes sure the save has landed before the file is read.
        server.scheduler().awaitAsync();
        File saved = new File(plugin.getDataFolder(), "profiles/Steve.yml");
        // The -1 default tells a missing vVit key apart from a saved 0.
        assertEquals(1, YamlConfiguration.loadConfiguration(saved).getInt("vVit", -1));

        press(BACK, ClickType.LEFT);
        press(VIEW, ClickType.LEFT);
        assertEquals("§8Player Stats", steve.getOpenInventory().getTitle());
        // The summary item in slot 4 of Player Stats carries the points as lore lines.
        List<String> summary = steve.getOpenInventory().getTopInventory().getItem(4).getItemMeta().getLore();
        assertTrue(summary.contains("§7STR: §f9  §7AGI: §f0") && summary.contains("§7VIT: §f1  §7LUK: §f0"), summary.toString());

        press(49, ClickType.LEFT); // back
        press(UPDATE, ClickType.LEFT);
        // Shift-right takes back up to 10; here all 9 STR points go and STR stops at 0.
        press(STR, ClickType.SHIFT_RIGHT);
        assertEquals(0, profile().getVStr());
        press(RESET, ClickType.LEFT);
        assertEquals(0, profile().getTotalVanillaAllocatedPoints());
        assertEquals("§aAll attribute points reset, points refunded.", messages(steve).getLast());
        // After the reset, max health is back at exactly the base of 20, so the VIT bonus is
        // removed as well as the points.
        assertEquals(20, steve.getAttribute(Attribute.MAX_HEALTH).getValue(), 1e-9);
    }

    @Test
    void aStatStopsAt99() {
        openAttributes(1000); // RPG level 99: a pool of 198 points
        // Ten shift-lefts would give 100, and the extra left-click would give 101; both stop at
        // 99.
        for (int i = 0; i < 10; i++) press(STR, ClickType.SHIFT_LEFT);
        press(STR, ClickType.LEFT);
        assertEquals(99, profile().getVStr());
        press(AGI, ClickType.SHIFT_LEFT);
        // AGI still takes a full 10, so the cap was per stat and the pool, 198 minus 99, was not
        // exhausted.
        assertEquals(10, profile().getVAgi());
    }

    @Test
    void aShiftClickedItemOfTheOwnInventoryStaysThereWhenTheMenuCloses() {
        steve = join("Steve");
        steve.getInventory().setItem(9, new ItemStack(Material.DIAMOND, 5));
        command(steve, "/updatestats");
        // Raw slot 27 falls right after the menu's 27 top slots, which is storage slot 9 of the
        // player's own inventory.
        click(steve, 27, ClickType.SHIFT_LEFT); // slot 9 of Steve's own inventory
        steve.closeInventory();
        // The diamonds must be back in slot 9 with all 5, neither moved into the menu nor lost
        // when it closes.
        assertEquals(new ItemStack(Material.DIAMOND, 5), steve.getInventory().getItem(9));
    }
}
