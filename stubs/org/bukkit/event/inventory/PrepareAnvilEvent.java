// Stand-in for the Paper server API (no registry serves it): only what Riftforged uses.
package org.bukkit.event.inventory;

import org.bukkit.inventory.AnvilInventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.view.AnvilView;

/** An anvil working out its result. */
public class PrepareAnvilEvent extends PrepareInventoryResultEvent {

    public PrepareAnvilEvent(AnvilView view, ItemStack result) {
        super(view, result);
    }

    @Override
    public AnvilInventory getInventory() {
        return (AnvilInventory) super.getInventory();
    }

    @Override
    public AnvilView getView() {
        return (AnvilView) super.getView();
    }
}
