// Stand-in for the Paper server API (no registry serves it): only what Riftforged uses.
package org.bukkit.block;

import java.util.Collection;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.BoundingBox;

/** One block position in a world. */
public interface Block {

    World getWorld();

    int getX();

    int getY();

    int getZ();

    Location getLocation();

    Material getType();

    BoundingBox getBoundingBox();

    void setType(Material type);

    void setType(Material type, boolean applyPhysics);

    BlockData getBlockData();

    void setBlockData(BlockData data);

    /** Whether entities can walk through it (air, grass, flowers...). */
    boolean isPassable();

    Block getRelative(BlockFace face);

    Block getRelative(int modX, int modY, int modZ);

    /** The block's state; {@code useSnapshot == false} gives a live view of the tile entity. */
    BlockState getState(boolean useSnapshot);

    /** What breaking the block with {@code tool} would drop for {@code entity}. */
    Collection<ItemStack> getDrops(ItemStack tool, Entity entity);
}
