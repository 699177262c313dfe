/*
 * Drives the /gearcraft menu with a joined player's clicks and checks titles, icon names, chat
 * messages and carried items. openGearList joins Steve, opens the menu, presses slot 11 to reach
 * the Craftable Gear list, and returns the recipe behind that page's first icon. giveIngredients
 * then puts exactly that recipe's Gear Core, materials and currencies into the inventory. Each
 * test must call openGearList first, because it assigns the steve field that every other helper
 * reads.
 */
package github.eremiyuh.riftforged.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import github.eremiyuh.riftforged.PluginTestBase;
import github.eremiyuh.riftforged.utils.GearRecipeRegistry;
import github.eremiyuh.riftforged.utils.GearRegistry;
import github.eremiyuh.riftforged.utils.ItemUtils;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

/** /gearcraft: the menu, its paged lists, and crafting by clicking an icon. */
class GearCraftTest extends PluginTestBase {

    /**
     * Compared with assertEquals, so the colour and bold codes must match exactly as well as the
     * words.
     */
    private static final String GEAR_TITLE = "§8§lCraftable Gear";

    private Player steve;

    private String title() {
        return steve.getOpenInventory().getTitle();
    }

    /**
     * If the slot is empty, Bukkit's getItem returns null and this chain throws instead of failing
     * an assertion with a message.
     */
    private String name(int slot) {
        return steve.getOpenInventory().getTopInventory().getItem(slot).getItemMeta().getDisplayName();
    }

    /**
     * Every menu press must come back cancelled by the menu's handler; an uncancelled click would
     * let the icon move like an ordinary item.
     */
    private void press(int slot) {
        assertTrue(click(steve, slot, ClickType.LEFT).isCancelled(), "click in slot " + slot + " not cancelled");
    }

    /** Opens the Craftable Gear list; the recipe of its first icon. */
    private GearRecipeRegistry.RecipeInfo openGearList() {
        steve = join("Steve");
        command(steve, "/gearcraft");
        // Slot 11 of the /gearcraft menu opens the Craftable Gear list, which the next assertion
        // confirms by title.
        press(11);
        assertEquals(GEAR_TITLE, title());
        // The recipe is looked up from the gear id of slot 0's icon, so the returned info belongs
        // to the item that press(0) tries to craft.
        GearRecipeRegistry.RecipeInfo info = GearRecipeRegistry.infoFor(
                GearRegistry.getGearId(steve.getOpenInventory().getTopInventory().getItem(0)));
        assertNotNull(info);
        return info;
    }

    private void giveIngredients(GearRecipeRegistry.RecipeInfo info) {
        steve.getInventory().addItem(ItemUtils.getGearCoreItem());
        info.materials().forEach(steve.getInventory()::addItem);
        // Each currency is added as a new single stack, so one unit of every listed currency is
        // supplied.
        info.currencies().forEach(currency -> steve.getInventory().addItem(new ItemStack(currency)));
    }

    private List<ItemStack> carried() {
        // Only the storage slots are read and empty slots are dropped, so an empty inventory
        // compares equal to List.of().
        return Arrays.stream(steve.getInventory().getStorageContents()).filter(Objects::nonNull).toList();
    }

    @Test
    void listsPageAndAnIconCraftsOnlyWithItsIngredients() {
        GearRecipeRegistry.RecipeInfo info = openGearList();
        // Slot 49 holds the page indicator, slot 50 goes forward a page and slot 48 goes back,
        // checked here from page 1 to 2 and back to 1.
        assertTrue(name(49).startsWith("§f§lPage 1/"), name(49));
        press(50);
        assertTrue(name(49).startsWith("§f§lPage 2/"), name(49));
        press(48);
        assertTrue(name(49).startsWith("§f§lPage 1/"), name(49));

        // Without ingredients the icon click only sends the refusal, and the inventory stays
        // empty.
        press(0);
        assertEquals("§cMissing ingredients for that item.", messages(steve).getLast());
        assertEquals(List.of(), carried());

        giveIngredients(info);
        // The gear id is read before crafting so that it can be matched against the single item
        // left afterwards.
        String gearId = GearRegistry.getGearId(steve.getOpenInventory().getTopInventory().getItem(0));
        press(0);
        assertTrue(messages(steve).getLast().startsWith("§aCrafted "), messages(steve).getLast());
        List<ItemStack> carried = carried();
        // Exactly one stack remaining means the Gear Core and every material and currency were
        // consumed and only the crafted gear was added; the list page stays open.
        assertEquals(1, carried.size(), "ingredients left: " + carried);
        assertEquals(gearId, GearRegistry.getGearId(carried.get(0)));
        assertEquals(GEAR_TITLE, title());

        // Slot 45 returns to the main menu, where slot 13 opens Ready to Craft and slot 15 opens
        // Elytra Skins; slot 53 on the Elytra Skins page leads to a screen titled Crafting.
        press(45);
        press(13);
        assertEquals("§8§lReady to Craft", title());
        assertEquals("§7No gear ready yet", name(22));
        press(45);
        press(15);
        assertEquals("§8§lElytra Skins", title());
        press(53);
        assertEquals("Crafting", title());
    }

    @Test
    void aClickInTheOwnInventoryOnACraftPageCraftsNothing() {
        GearRecipeRegistry.RecipeInfo info = openGearList();
        // A copy of the page's first icon goes into hotbar slot 0, so the clicked own-inventory
        // item carries the same gear id as a craftable icon.
        steve.getInventory().setItem(0, steve.getOpenInventory().getTopInventory().getItem(0));
        giveIngredients(info);
        // The number of occupied stacks is recorded before the click, so any consumed or added
        // stack would change it.
        int before = carried().size();

        // The own hotbar slot 0 (raw slot 54 + 27) holds the gear whose icon sits in the page's slot 0.
        assertTrue(click(steve, 54 + 27, ClickType.LEFT).isCancelled());
        assertEquals(before, carried().size());
        // The Gear Core surviving shows no recipe was paid for, and the empty message list shows
        // neither a craft nor a refusal was reported.
        assertTrue(carried().stream().anyMatch(ItemUtils.getGearCoreItem()::isSimilar), "the Gear Core was taken");
        assertEquals(List.of(), messages(steve));
    }
}
