// Stand-in for the Paper server API (no registry serves it): only what Riftforged uses.
package org.bukkit.block.data;

public interface Waterlogged extends BlockData {

    boolean isWaterlogged();
}
