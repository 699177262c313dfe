// Stand-in server for the Paper API (no registry serves Paper): crafting, anvil, smithing, grindstone and brewing menus.
package org.bukkit.standin;

import java.util.ArrayList;
import java.util.List;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.event.inventory.PrepareGrindstoneEvent;
import org.bukkit.event.inventory.PrepareInventoryResultEvent;
import org.bukkit.event.inventory.PrepareItemCraftEvent;
import org.bukkit.event.inventory.PrepareSmithingEvent;
import org.bukkit.event.inventory.SmithItemEvent;
import org.bukkit.inventory.AnvilInventory;
import org.bukkit.inventory.BrewerInventory;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.RecipeChoice;
import org.bukkit.inventory.ShapelessRecipe;
import org.bukkit.inventory.SmithingInventory;
import org.bukkit.inventory.view.AnvilView;

/**
 * The block menus: their slots (the result slot of a crafting grid is 0, its grid 1-9 or 1-4; an
 * anvil or grindstone takes 0 and 1 and shows 2; a smithing table takes template 0, equipment 1,
 * material 2 and shows 3; a brewing stand holds bottles 0-2, ingredient 3, fuel 4). A crafting grid
 * is matched against the added (shapeless) recipes after every click in it, and taking its result
 * uses up one of each ingredient. The other menus' results are what their Prepare events set.
 */
final class Stations {

    private Stations() {
    }

    static int size(InventoryType type) {
        return switch (type) {
            case WORKBENCH -> 10;
            case CRAFTING, BREWING -> 5;
            case ANVIL, GRINDSTONE -> 3;
            case SMITHING -> 4;
            default -> 27;
        };
    }

    static Class<? extends Inventory> api(InventoryType type) {
        return switch (type) {
            case WORKBENCH, CRAFTING -> CraftingInventory.class;
            case ANVIL -> AnvilInventory.class;
            case SMITHING -> SmithingInventory.class;
            case BREWING -> BrewerInventory.class;
            default -> Inventory.class;
        };
    }

    /** The click event the server fires: taking a smithing table's result is a SmithItemEvent. */
    static InventoryClickEvent clickEvent(InventoryView view, HumanEntity who, Inventory clicked, int raw, int slot,
                                          ClickType click, InventoryAction action, ItemStack cursor) {
        if (clicked == view.getTopInventory() && clicked.getType() == InventoryType.SMITHING && slot == 3) {
            return new SmithItemEvent(view, who, clicked, raw, slot, click, action, cursor, -1);
        }
        return new InventoryClickEvent(view, who, clicked, raw, slot, click, action, cursor, -1);
    }

    /** After a click in a crafting grid: a taken result uses up one of each ingredient; the grid is matched again. */
    static void afterClick(StandInServer server, InventoryView view, InventoryClickEvent event) {
        Inventory top = view.getTopInventory();
        if (!(top instanceof CraftingInventory) || event.getClickedInventory() != top) return;
        if (!event.isCancelled() && event.getSlot() == 0 && event.getAction() == InventoryAction.PICKUP_ALL) {
            for (int i = 1; i < top.getSize(); i++) {
                ItemStack item = top.getItem(i);
                if (item != null) {
                    item.setAmount(item.getAmount() - 1);
                    top.setItem(i, item);
                }
            }
        }
        prepareCraft(server, view);
    }

    /** Matches the grid against the recipes, shows the recipe's result and fires PrepareItemCraftEvent. */
    static void prepareCraft(StandInServer server, InventoryView view) {
        CraftingInventory grid = (CraftingInventory) view.getTopInventory();
        Recipe recipe = match(server, grid.getMatrix());
        grid.setResult(recipe == null ? null : recipe.getResult());
        server.callEvent(new PrepareItemCraftEvent(view, recipe));
    }

    /**
     * An anvil, grindstone or smithing table works out its result: the Prepare event fires with
     * vanilla's {@code result} (which the stand-in does not compute) and what it leaves shows in the
     * result slot.
     */
    static ItemStack prepareResult(StandInServer server, InventoryView view, ItemStack result) {
        Inventory top = view.getTopInventory();
        PrepareInventoryResultEvent event = switch (top.getType()) {
            case ANVIL -> new PrepareAnvilEvent((AnvilView) view, result);
            case GRINDSTONE -> new PrepareGrindstoneEvent(view, result);
            case SMITHING -> new PrepareSmithingEvent(view, result);
            default -> throw new IllegalStateException("no result to work out in " + top.getType());
        };
        server.callEvent(event);
        top.setItem(top.getSize() - 1, event.getResult());
        return event.getResult();
    }

    private static Recipe match(StandInServer server, ItemStack[] matrix) {
        List<ItemStack> items = new ArrayList<>();
        for (ItemStack item : matrix) {
            if (item != null) items.add(item);
        }
        if (items.isEmpty()) return null;
        for (Recipe recipe : server.recipes.values()) {
            if (recipe instanceof ShapelessRecipe shapeless && shapeless.getChoiceList().size() == items.size()
                    && fits(shapeless.getChoiceList(), items, 0, new boolean[items.size()])) {
                return recipe;
            }
        }
        return null;
    }

    /** Whether each choice from {@code index} on takes a distinct one of the items not yet used. */
    private static boolean fits(List<RecipeChoice> choices, List<ItemStack> items, int index, boolean[] used) {
        if (index == choices.size()) return true;
        for (int i = 0; i < items.size(); i++) {
            if (used[i] || !choices.get(index).test(items.get(i))) continue;
            used[i] = true;
            if (fits(choices, items, index + 1, used)) return true;
            used[i] = false;
        }
        return false;
    }
}
