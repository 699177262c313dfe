/*
 * Classifies blocks as water or dry, counting both water blocks and waterlogged blocks as water.
 * Column and spawn-point checks reject water, and the hazard check also counts lava.
 */
package github.eremiyuh.riftforged.utils;

import org.bukkit.HeightMap;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.Waterlogged;

public final class LandUtils {

    private LandUtils() {}

    public static boolean isLandColumn(World world, int x, int z) {
        // The MOTION_BLOCKING heightmap includes fluids, so a flooded column's highest block is
        // the water itself.
        Block highest = world.getHighestBlockAt(x, z, HeightMap.MOTION_BLOCKING);
        return !isWaterBlock(highest);
    }

    public static boolean isLandSpawnPoint(Location loc) {
        Block feet = loc.getBlock();
        Block below = feet.getRelative(BlockFace.DOWN);
        // Both the feet block and the block beneath must be dry.
        return !isWaterBlock(feet) && !isWaterBlock(below);
    }

    public static boolean isHazardBlock(Block block) {
        return isWaterBlock(block) || block.getType() == Material.LAVA;
    }

    private static boolean isWaterBlock(Block block) {
        if (block.getType() == Material.WATER) return true;
        // Only block data that supports waterlogging and is currently waterlogged counts as water.
        return block.getBlockData() instanceof Waterlogged waterlogged && waterlogged.isWaterlogged();
    }
}
