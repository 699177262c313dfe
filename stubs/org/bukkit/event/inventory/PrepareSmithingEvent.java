// Stand-in for the Paper server API (no registry serves it): only what Riftforged uses.
package org.bukkit.event.inventory;

import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.SmithingInventory;

/** A smithing table working out its result. */
public class PrepareSmithingEvent extends PrepareInventoryResultEvent {

    public PrepareSmithingEvent(InventoryView view, ItemStack result) {
        super(view, result);
    }

    @Override
    public SmithingInventory getInventory() {
        return (SmithingInventory) super.getInventory();
    }
}
