// Stand-in for the Paper server API (no registry serves it): only what Riftforged uses.
package org.bukkit.event.inventory;

import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.Recipe;

/** A crafting grid matching its items against a recipe, before the result is shown. */
public class PrepareItemCraftEvent extends InventoryEvent {
    private final Recipe recipe;

    /** @param recipe the matched recipe, null when nothing matches */
    public PrepareItemCraftEvent(InventoryView view, Recipe recipe) {
        super(view);
        this.recipe = recipe;
    }

    public Recipe getRecipe() {
        return recipe;
    }

    @Override
    public CraftingInventory getInventory() {
        return (CraftingInventory) super.getInventory();
    }
}
