// Stand-in for the Paper server API (no registry serves it): only what Riftforged uses.
package org.bukkit.block;

import org.bukkit.World;

/** The state of a block (including tile-entity data such as a chest's inventory). */
public interface BlockState {

    World getWorld();

    Block getBlock();
}
