// Stand-in for the Paper server API (no registry serves it): only what Riftforged uses.
package org.bukkit.inventory;

import net.kyori.adventure.text.Component;

/** What a player has open: the top inventory and its title. */
public interface InventoryView {

    Inventory getTopInventory();

    Component title();

    String getTitle();
}
