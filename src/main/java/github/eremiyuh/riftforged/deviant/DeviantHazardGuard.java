package github.eremiyuh.riftforged.deviant;

import github.eremiyuh.riftforged.utils.LandUtils;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;

/**
 * Tells the follow task when a location is no place to walk a deviant to: water (waterlogged
 * blocks included) or lava at the feet or just below them.
 */
public final class DeviantHazardGuard {

    private DeviantHazardGuard() {}

    public static boolean isHazardous(Location location) {
        // A location without a world has no blocks to check, so it counts as safe.
        if (location == null || location.getWorld() == null) return false;
        Block feet = location.getBlock();
        // The block below catches a master standing on the surface of water or lava.
        return LandUtils.isHazardBlock(feet) || LandUtils.isHazardBlock(feet.getRelative(BlockFace.DOWN));
    }
}
