// Stand-in for the Paper server API (no registry serves it): only what Riftforged uses.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.InventoryView;

/** A player acting on the items of an open view. */
public abstract class InventoryInteractEvent extends InventoryEvent implements Cancellable {
    private final HumanEntity whoClicked;
    private boolean cancelled;

    protected InventoryInteractEvent(InventoryView transaction, HumanEntity whoClicked) {
        super(transaction);
        this.whoClicked = whoClicked;
    }

    public HumanEntity getWhoClicked() {
        return whoClicked;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }
}
