// Stand-in for the Paper server API (no registry serves it): only what Riftforged uses.
package org.bukkit.generator;

import java.util.Random;
import org.bukkit.Location;
import org.bukkit.World;

/** Custom world generation; the default implementation adds nothing of its own. */
public abstract class ChunkGenerator {

    /** A fixed spawn location for worlds using this generator, or null for none. */
    public Location getFixedSpawnLocation(World world, Random random) {
        return null;
    }
}
