// Stand-in for the Paper server API (no registry serves it): only what Riftforged uses.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.SmithingInventory;

/** Taking the result out of a smithing table. */
public class SmithItemEvent extends InventoryClickEvent {

    public SmithItemEvent(InventoryView view, HumanEntity whoClicked, Inventory clickedInventory,
                          int rawSlot, int slot, ClickType click, InventoryAction action,
                          ItemStack cursor, int hotbarButton) {
        super(view, whoClicked, clickedInventory, rawSlot, slot, click, action, cursor, hotbarButton);
    }

    @Override
    public SmithingInventory getInventory() {
        return (SmithingInventory) super.getInventory();
    }
}
