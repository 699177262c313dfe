// Stand-in for the Paper server API (no registry serves it): only what Riftforged uses.
package org.bukkit.inventory;

import java.util.HashMap;

import org.bukkit.event.inventory.InventoryType;

public interface Inventory {

    int getSize();

    ItemStack getItem(int index);

    void setItem(int index, ItemStack item);

    /** Adds the stacks, merging into similar ones first; returns what did not fit, by argument index. */
    HashMap<Integer, ItemStack> addItem(ItemStack... items);

    ItemStack[] getContents();

    ItemStack[] getStorageContents();

    void clear();

    InventoryType getType();

    InventoryHolder getHolder();

    /** Closes this inventory for everyone viewing it; returns how many views were closed. */
    int close();
}
