// Stand-in for the Paper server API (no registry serves it): only what Riftforged uses.
package org.bukkit.block.data;

/** The data of a block type (orientation, waterlogging...). */
public interface BlockData {

    org.bukkit.Material getMaterial();
}
