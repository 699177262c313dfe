/*
 * Keeps registered crafting materials out of vanilla processing: crafting grids, furnace smelting,
 * brewing-stand fuel and brewing ingredients. Crafting results are cleared unless the matched
 * recipe's key is in the plugin's own namespace, which is fixed once at construction. The other
 * three handlers cancel their event when the checked input is a registered material.
 */
package github.eremiyuh.riftforged.listeners;

import github.eremiyuh.riftforged.Riftforged;
import github.eremiyuh.riftforged.utils.CraftingMaterialRegistry;

import java.util.Locale;

import org.bukkit.Keyed;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.BrewEvent;
import org.bukkit.event.inventory.BrewingStandFuelEvent;
import org.bukkit.event.inventory.FurnaceSmeltEvent;
import org.bukkit.event.inventory.PrepareItemCraftEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;

/**
 * Locks boss-loot crafting materials to the Riftforged namespace. A vanilla (non-Riftforged)
 * recipe that uses one as an ingredient can't be crafted with it.
 */
public class BossLootMaterialCraftListener implements Listener {

    private final String pluginNamespace;

    public BossLootMaterialCraftListener(Riftforged plugin) {
        // Lowercased with Locale.ROOT so that it matches Bukkit's lowercase key namespaces
        // whatever the server locale.
        this.pluginNamespace = plugin.getName().toLowerCase(Locale.ROOT);
    }

    @EventHandler
    public void onPrepareCraft(PrepareItemCraftEvent event) {
        // If a Riftforged recipe is already set for this grid, let it stand.
        Recipe recipe = event.getRecipe();
        // A null recipe (no match) or a recipe without a key falls through to the material scan.
        if (recipe instanceof Keyed keyed && pluginNamespace.equals(keyed.getKey().getNamespace())) {
            return;
        }
        for (ItemStack item : event.getInventory().getMatrix()) {
            if (CraftingMaterialRegistry.isCraftingMaterial(item)) {
                event.getInventory().setResult(null);
                // One registered material anywhere in the grid is enough to clear the result.
                return;
            }
        }
    }

    @EventHandler
    public void onFurnaceSmelt(FurnaceSmeltEvent event) {
        if (CraftingMaterialRegistry.isCraftingMaterial(event.getSource())) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onBrewingStandFuel(BrewingStandFuelEvent event) {
        if (CraftingMaterialRegistry.isCraftingMaterial(event.getFuel())) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onBrew(BrewEvent event) {
        // Only the ingredient slot is checked, not the bottle slots.
        if (CraftingMaterialRegistry.isCraftingMaterial(event.getContents().getIngredient())) {
            event.setCancelled(true);
        }
    }
}
