// Stand-in for the Paper server API (no registry serves it): only what Riftforged uses.
package org.bukkit.inventory.view;

import org.bukkit.inventory.AnvilInventory;
import org.bukkit.inventory.InventoryView;

/** The view of an open anvil, which carries the repair cost. */
public interface AnvilView extends InventoryView {

    @Override
    AnvilInventory getTopInventory();

    int getRepairCost();

    void setRepairCost(int levels);
}
