// Stand-in for the Paper server API (no registry serves it): only what Riftforged uses.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/**
 * A click in an open view. The raw slot numbers the whole view (top inventory first); the slot is
 * the index inside the clicked inventory.
 */
public class InventoryClickEvent extends InventoryInteractEvent {
    private final Inventory clickedInventory;
    private final int rawSlot;
    private final int slot;
    private final ClickType click;
    private final InventoryAction action;
    private final ItemStack cursor;
    private final int hotbarButton;

    /**
     * @param clickedInventory the inventory that owns the clicked slot, null for a click outside
     * @param cursor           the item on the cursor at the time of the click
     * @param hotbarButton     0-8 for a NUMBER_KEY click, -1 otherwise
     */
    public InventoryClickEvent(InventoryView view, HumanEntity whoClicked, Inventory clickedInventory,
                               int rawSlot, int slot, ClickType click, InventoryAction action,
                               ItemStack cursor, int hotbarButton) {
        super(view, whoClicked);
        this.clickedInventory = clickedInventory;
        this.rawSlot = rawSlot;
        this.slot = slot;
        this.click = click;
        this.action = action;
        this.cursor = cursor;
        this.hotbarButton = hotbarButton;
    }

    public Inventory getClickedInventory() {
        return clickedInventory;
    }

    public int getRawSlot() {
        return rawSlot;
    }

    public int getSlot() {
        return slot;
    }

    public ClickType getClick() {
        return click;
    }

    public InventoryAction getAction() {
        return action;
    }

    public ItemStack getCursor() {
        return cursor;
    }

    public int getHotbarButton() {
        return hotbarButton;
    }

    public boolean isShiftClick() {
        return click == ClickType.SHIFT_LEFT || click == ClickType.SHIFT_RIGHT;
    }

    /** The item in the clicked slot, null when the click is outside any inventory. */
    public ItemStack getCurrentItem() {
        return clickedInventory == null ? null : clickedInventory.getItem(slot);
    }

    public void setCurrentItem(ItemStack item) {
        if (clickedInventory != null) {
            clickedInventory.setItem(slot, item);
        }
    }
}
