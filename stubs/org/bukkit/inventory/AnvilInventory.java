// Stand-in for the Paper server API (no registry serves it): only what Riftforged uses.
package org.bukkit.inventory;

public interface AnvilInventory extends Inventory {

    ItemStack getFirstItem();

    ItemStack getSecondItem();
}
