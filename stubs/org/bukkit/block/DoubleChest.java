// Stand-in for the Paper server API (no registry serves it): only what Riftforged uses.
package org.bukkit.block;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/** The holder of a large chest's inventory: its two halves. */
public class DoubleChest implements InventoryHolder {
    private final InventoryHolder leftSide;
    private final InventoryHolder rightSide;
    private final Inventory inventory;

    public DoubleChest(InventoryHolder leftSide, InventoryHolder rightSide, Inventory inventory) {
        this.leftSide = leftSide;
        this.rightSide = rightSide;
        this.inventory = inventory;
    }

    public InventoryHolder getLeftSide() {
        return leftSide;
    }

    public InventoryHolder getRightSide() {
        return rightSide;
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }
}
