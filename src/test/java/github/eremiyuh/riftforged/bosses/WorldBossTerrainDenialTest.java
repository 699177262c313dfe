package github.eremiyuh.riftforged.bosses;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Ravager;
import org.bukkit.entity.Zombie;
import org.junit.jupiter.api.Test;

/** Terrain denial: liquid around a world boss's target is turned into other blocks, which revert once left alone. */
class WorldBossTerrainDenialTest extends WorldBossTestBase {

    @Test
    void waterAroundTheTargetOfARavagerFreezesAndThawsOnceTheTargetLeaves() throws Exception {
        tankyPlayer();
        pool(Material.WATER);
        boss(Ravager.class);

        tick(20);
        assertEquals(Material.ICE, block(4).getType());
        assertEquals(Material.WATER, block(0).getType(), "the column the target stands in stays");

        player.teleport(player.getLocation().add(100, 0, 0));
        Thread.sleep(6000); // the revert grace, in wall-clock time
        tick(20);
        assertEquals(Material.WATER, block(4).getType());
    }

    @Test
    void lavaTurnsToObsidianUnderAnyBossWaterOnlyUnderTheBossesCodedForIt() {
        tankyPlayer();
        pool(Material.LAVA);
        boss(Zombie.class);
        tick(20);
        assertEquals(Material.OBSIDIAN, block(4).getType());

        pool(Material.WATER);
        tick(20);
        assertEquals(Material.WATER, block(4).getType());
    }

    /** A pool two deep (y 64, 65) over x, z -5..5, the player standing in its middle. */
    private void pool(Material liquid) {
        for (int x = -5; x <= 5; x++)
            for (int z = -5; z <= 5; z++)
                for (int y = 64; y <= 65; y++) player.getWorld().getBlockAt(x, y, z).setType(liquid);
    }

    /** The pool's block at the player's feet level, {@code dx} east of them. */
    private Block block(int dx) {
        return player.getWorld().getBlockAt(dx, 65, 0);
    }
}
