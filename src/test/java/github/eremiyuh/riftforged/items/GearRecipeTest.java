/*
 * Tests the gear and elytra skin recipes and keeps boss materials out of any other recipe. It
 * checks that every recipe key is registered and that a joining player discovers exactly those
 * keys. It then crafts each gear, tool upgrade and skin at a crafting table from the ingredients
 * its recipe info lists. Last, a boss material must craft nothing in a data pack recipe that takes
 * its base item, and a furnace or brewing stand must refuse it. put() and craft() place items with
 * real clicks into the currently open menu.
 */
package github.eremiyuh.riftforged.items;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import github.eremiyuh.riftforged.PluginTestBase;
import github.eremiyuh.riftforged.playerrpg.ElytraSkinTheme;
import github.eremiyuh.riftforged.utils.ElytraRecipeRegistry;
import github.eremiyuh.riftforged.utils.GearRecipeRegistry;
import github.eremiyuh.riftforged.utils.GearRegistry;
import github.eremiyuh.riftforged.utils.ItemUtils;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.BrewEvent;
import org.bukkit.event.inventory.BrewingStandFuelEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.FurnaceSmeltEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.BrewerInventory;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.ShapelessRecipe;
import org.bukkit.standin.PlayerState;
import org.bukkit.standin.StandInServer;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Gear recipes: registered, unlocked on join, crafted at a crafting table; boss materials feed only Riftforged recipes. */
class GearRecipeTest extends PluginTestBase {

    private Player player;
    private PlayerState state;

    @BeforeEach
    void playerJoins() {
        player = join("Crafter");
        state = StandInServer.state(player);
    }

    private Inventory menu() {
        return player.getOpenInventory().getTopInventory();
    }

    /** The player takes the stack, given into their first hotbar slot, and drops it into the menu's slot. */
    private void put(int menuSlot, ItemStack item) {
        player.getInventory().setItem(0, item);
        state.click(menu().getSize() + 27, ClickType.LEFT);
        state.click(menuSlot, ClickType.LEFT);
    }

    @Test
    void gearRecipesAreUnlockedOnJoinAndCraftTheGear() {
        // Both registries must be non-empty, or the loops in the next test would pass without
        // checking anything.
        assertFalse(GearRecipeRegistry.allRecipeKeys().isEmpty());
        assertFalse(ElytraRecipeRegistry.allRecipeKeys().isEmpty());
        // The union keeps insertion order and merges any key that both registries list.
        Set<NamespacedKey> keys = new LinkedHashSet<>(GearRecipeRegistry.allRecipeKeys());
        keys.addAll(ElytraRecipeRegistry.allRecipeKeys());
        keys.forEach(key -> assertNotNull(Bukkit.getRecipe(key), key + " is registered"));
        // Set equality means the player discovered every recipe key and no others.
        assertEquals(keys, state.discoveredRecipes);

        List<ItemStack> ingredients = ingredients(GearRecipeRegistry.infoFor("dragon_slaying_blade"));
        state.openStation(InventoryType.WORKBENCH);
        // Grid slots start at 1 because slot 0 is the result, so ingredient i goes into slot 1 + i
        // as a whole stack.
        for (int i = 0; i < ingredients.size(); i++) put(1 + i, ingredients.get(i));

        assertEquals("dragon_slaying_blade", GearRegistry.getGearId(menu().getItem(0)));
        state.click(0, ClickType.LEFT);
        assertEquals("dragon_slaying_blade", GearRegistry.getGearId(player.getItemOnCursor()));
        // Taking the result must consume all ingredients, leaving every slot empty, the result
        // slot included.
        assertTrue(Arrays.stream(menu().getContents()).allMatch(Objects::isNull), "the ingredients are used up");
    }

    /** A gear recipe's ingredients, as its recipe view lists them: the Gear Core, the materials, then the currencies. */
    private static List<ItemStack> ingredients(GearRecipeRegistry.RecipeInfo recipe) {
        // The list order is the Gear Core, then the materials, then one item for each currency.
        List<ItemStack> ingredients = new ArrayList<>(List.of(ItemUtils.getGearCoreItem()));
        ingredients.addAll(recipe.materials());
        recipe.currencies().forEach(currency -> ingredients.add(new ItemStack(currency)));
        return ingredients;
    }

    /** What a fresh crafting table shows once the player has put in the ingredients, one item a slot (right-click). */
    private ItemStack craft(List<ItemStack> ingredients) {
        // A fresh table each call keeps items from an earlier craft out of the grid.
        state.openStation(InventoryType.WORKBENCH);
        int slot = 1;
        for (ItemStack ingredient : ingredients) {
            player.getInventory().setItem(0, ingredient);
            state.click(menu().getSize() + 27, ClickType.LEFT);
            // Each right-click drops one item, so a stack of n fills n slots in a row; a stack of
            // 2 starting at slot 1 fills slots 1 and 2, and the next ingredient starts at 3.
            for (int n = 0; n < ingredient.getAmount(); n++) state.click(slot++, ClickType.RIGHT);
        }
        return menu().getItem(0);
    }

    @Test
    void everyGearAndSkinRecipeCraftsItsOwnItemFromTheIngredientsItShows() {
        for (NamespacedKey key : GearRecipeRegistry.allRecipeKeys()) {
            String gearId = GearRegistry.getGearId(Bukkit.getRecipe(key).getResult());
            GearRecipeRegistry.RecipeInfo info = GearRecipeRegistry.infoFor(gearId);
            List<ItemStack> ingredients;
            // A key with no gear recipe info is a tool upgrade, made from a diamond tool, its
            // material and a netherite ingot.
            if (info != null) {
                ingredients = ingredients(info);
            } else {
                GearRecipeRegistry.ToolRecipeInfo tool = GearRecipeRegistry.toolInfoFor(gearId);
                ingredients = List.of(new ItemStack(tool.diamondTool()), tool.material(), new ItemStack(Material.NETHERITE_INGOT));
            }
            assertEquals(gearId, GearRegistry.getGearId(craft(ingredients)), key.toString());
        }
        for (NamespacedKey key : ElytraRecipeRegistry.allRecipeKeys()) {
            String skinId = ElytraSkinTheme.getSkinId(Bukkit.getRecipe(key).getResult());
            if (skinId == null) continue; // the membrane bundle and case
            ElytraRecipeRegistry.SkinRecipeInfo info = ElytraRecipeRegistry.infoFor(skinId);
            // A skin has two recipes; the elytra path key takes the elytra path's ingredients and
            // any other key takes the membrane path's.
            ItemStack crafted = craft(key.equals(info.elytraPathKey()) ? info.elytraPathIngredients() : info.membranePathIngredients());
            assertEquals(skinId, ElytraSkinTheme.getSkinId(crafted), key.toString());
        }
    }

    @Test
    void bossMaterialsFeedNoOtherRecipeFurnaceOrBrewingStand() {
        ItemStack bossMaterial = ItemUtils.getMoltenPiglinTusk();
        // A data pack's recipe taking any trial key (the boss materials' base item).
        Bukkit.addRecipe(new ShapelessRecipe(new NamespacedKey("datapack", "trial_key_iron"), new ItemStack(Material.IRON_INGOT))
                .addIngredient(Material.TRIAL_KEY));
        state.openStation(InventoryType.WORKBENCH);
        // A plain trial key is crafted first, so the empty result for the boss material shows the
        // refusal comes from the item and not from the recipe.
        put(5, new ItemStack(Material.TRIAL_KEY));
        assertEquals(new ItemStack(Material.IRON_INGOT), menu().getItem(0), "a plain trial key crafts");
        // The grid is cleared so that only the boss material lies in it.
        menu().setItem(5, null);
        put(5, bossMaterial);
        assertNull(menu().getItem(0), "the boss material crafts nothing");

        Block block = player.getWorld().getBlockAt(2, 65, 2);
        // The events are called directly, with no real furnace or stand, and the plain trial key
        // shows that only the boss material is cancelled.
        assertTrue(server.callEvent(new FurnaceSmeltEvent(block, bossMaterial)).isCancelled());
        assertFalse(server.callEvent(new FurnaceSmeltEvent(block, new ItemStack(Material.TRIAL_KEY))).isCancelled());
        assertTrue(server.callEvent(new BrewingStandFuelEvent(block, bossMaterial)).isCancelled());

        state.openStation(InventoryType.BREWING);
        // Slot 3 of a brewing stand is the ingredient slot.
        put(3, bossMaterial);
        assertTrue(server.callEvent(new BrewEvent(block, (BrewerInventory) menu())).isCancelled());
        // Swapping in glowstone dust lets the brew go ahead, which ties the cancellation to the
        // boss material.
        menu().setItem(3, new ItemStack(Material.GLOWSTONE_DUST));
        assertFalse(server.callEvent(new BrewEvent(block, (BrewerInventory) menu())).isCancelled());
    }
}
