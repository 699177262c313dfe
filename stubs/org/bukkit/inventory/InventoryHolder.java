// Stand-in for the Paper server API (no registry serves it): only what Riftforged uses.
package org.bukkit.inventory;

public interface InventoryHolder {

    Inventory getInventory();
}
