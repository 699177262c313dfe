// Stand-in for the Paper server API (no registry serves it): only what Riftforged uses.
package org.bukkit.event.inventory;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/** Items spread over several slots by dragging the cursor. */
public class InventoryDragEvent extends InventoryInteractEvent {
    private final ItemStack oldCursor;
    private final ItemStack cursor;
    private final Map<Integer, ItemStack> newItems;
    private final Set<Integer> inventorySlots;

    /**
     * @param newCursor      what stays on the cursor after the drag
     * @param oldCursor      what was on the cursor before the drag
     * @param newItems       raw slot -> item it will hold after the drag
     * @param inventorySlots the same slots numbered inside their own inventories
     */
    public InventoryDragEvent(InventoryView view, HumanEntity whoClicked, ItemStack newCursor, ItemStack oldCursor,
                              Map<Integer, ItemStack> newItems, Set<Integer> inventorySlots) {
        super(view, whoClicked);
        this.cursor = newCursor;
        this.oldCursor = oldCursor;
        this.newItems = Collections.unmodifiableMap(new LinkedHashMap<>(newItems));
        this.inventorySlots = Collections.unmodifiableSet(new LinkedHashSet<>(inventorySlots));
    }

    public Map<Integer, ItemStack> getNewItems() {
        return newItems;
    }

    public Set<Integer> getRawSlots() {
        return newItems.keySet();
    }

    public Set<Integer> getInventorySlots() {
        return inventorySlots;
    }

    public ItemStack getCursor() {
        return cursor;
    }

    public ItemStack getOldCursor() {
        return oldCursor;
    }
}
