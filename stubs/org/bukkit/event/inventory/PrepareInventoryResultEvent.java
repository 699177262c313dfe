// Stand-in for the Paper server API (no registry serves it): only what Riftforged uses.
package org.bukkit.event.inventory;

import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/** A crafting-like station working out the item its result slot will show. */
public class PrepareInventoryResultEvent extends InventoryEvent {
    private ItemStack result;

    public PrepareInventoryResultEvent(InventoryView view, ItemStack result) {
        super(view);
        this.result = result;
    }

    public ItemStack getResult() {
        return result;
    }

    /** Replaces the result; null leaves the slot empty. */
    public void setResult(ItemStack result) {
        this.result = result;
    }
}
