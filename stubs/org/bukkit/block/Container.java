// Stand-in for the Paper server API (no registry serves it): only what Riftforged uses.
package org.bukkit.block;

import org.bukkit.inventory.InventoryHolder;
import org.bukkit.persistence.PersistentDataHolder;

/** A block state with an inventory (chest, barrel, furnace...). */
public interface Container extends BlockState, InventoryHolder, PersistentDataHolder {
}
