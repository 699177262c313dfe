// Stand-in for the Paper server API (no registry serves it): only what Riftforged uses.
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

/** A player emptying a bucket; the block is where the liquid goes. */
public class PlayerBucketEmptyEvent extends PlayerEvent implements Cancellable {
    private final Block block;
    private boolean cancelled;

    public PlayerBucketEmptyEvent(Player player, Block block) {
        super(player);
        this.block = block;
    }

    public Block getBlock() {
        return block;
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
