// Stand-in for the Paper server API (no registry serves it): only what Riftforged uses.
package org.bukkit.event.inventory;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;
import org.bukkit.event.block.BlockEvent;
import org.bukkit.inventory.ItemStack;

/** A furnace about to smelt an item. */
public class FurnaceSmeltEvent extends BlockEvent implements Cancellable {
    private final ItemStack source;
    private boolean cancelled;

    public FurnaceSmeltEvent(Block furnace, ItemStack source) {
        super(furnace);
        this.source = source;
    }

    /** The item being smelted. */
    public ItemStack getSource() {
        return source;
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
