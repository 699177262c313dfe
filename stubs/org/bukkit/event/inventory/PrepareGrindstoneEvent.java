// Stand-in for the Paper server API (no registry serves it): only what Riftforged uses.
package org.bukkit.event.inventory;

import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/** A grindstone working out its result. */
public class PrepareGrindstoneEvent extends PrepareInventoryResultEvent {

    public PrepareGrindstoneEvent(InventoryView view, ItemStack result) {
        super(view, result);
    }
}
