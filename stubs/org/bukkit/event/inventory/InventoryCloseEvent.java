// Stand-in for the Paper server API (no registry serves it): only what Riftforged uses.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.InventoryView;

/** A player closing an inventory view. */
public class InventoryCloseEvent extends InventoryEvent {
    private final HumanEntity player;

    public InventoryCloseEvent(InventoryView transaction, HumanEntity player) {
        super(transaction);
        this.player = player;
    }

    public HumanEntity getPlayer() {
        return player;
    }
}
