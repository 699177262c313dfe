// Stand-in for the Paper server API (no registry serves it): only what Riftforged uses.
package org.bukkit.event.inventory;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;
import org.bukkit.event.block.BlockEvent;
import org.bukkit.inventory.ItemStack;

/** A brewing stand about to consume an item as fuel. */
public class BrewingStandFuelEvent extends BlockEvent implements Cancellable {
    private final ItemStack fuel;
    private boolean cancelled;

    public BrewingStandFuelEvent(Block brewingStand, ItemStack fuel) {
        super(brewingStand);
        this.fuel = fuel;
    }

    public ItemStack getFuel() {
        return fuel;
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
