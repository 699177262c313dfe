// Stand-in for the Paper server API (no registry serves it): only what Riftforged uses.
package org.bukkit.event.block;

import java.util.List;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Item;

/** The item entities a broken block is about to drop; the list can be edited. */
public class BlockDropItemEvent extends BlockEvent {
    private final BlockState blockState;
    private final List<Item> items;

    public BlockDropItemEvent(Block block, BlockState blockState, List<Item> items) {
        super(block);
        this.blockState = blockState;
        this.items = items;
    }

    /** The block as it was before it broke. */
    public BlockState getBlockState() {
        return blockState;
    }

    /** Mutable: items removed from it are not dropped. */
    public List<Item> getItems() {
        return items;
    }
}
