/*
 * Tests how a world boss moves when far from its target or stuck in terrain. stone() fills a box
 * of world coordinates with stone, and embedded() reports whether any solid block overlaps the
 * boss's slightly shrunken bounding box. While flying, the boss must have neither gravity nor AI,
 * and it must get both back after landing near the player outside the wall. A boss spawned inside
 * stone must be moved out and ignore suffocation, while a plain zombie still takes it.
 */
package github.eremiyuh.riftforged.bosses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Zombie;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.standin.EntityState;
import org.bukkit.standin.StandInServer;
import org.bukkit.util.BoundingBox;
import org.junit.jupiter.api.Test;

/** Flight pursuit and traversal: a world boss reaches a far target through the air and never stays stuck in blocks. */
class WorldBossMovementTest extends WorldBossTestBase {

    @Test
    void aFarBossFliesToItsTargetAndLandsFreeOfBlocks() {
        tankyPlayer();
        Zombie boss = boss(Zombie.class);
        // The check 20.5 - 2 takes the boss's starting x as 20.5, so within 5 ticks it must cover
        // 2 blocks toward the player.
        boss.teleport(player.getLocation().add(20, 0, 0));
        // A 3 by 4 by 3 block at x 4 to 6 stands between the boss and the player.
        stone(4, 6, 65, 68, -1, 1); // a wall the flight ends inside

        tick(5);
        assertFalse(boss.hasGravity() || boss.hasAI(), "flying: no gravity, no AI");
        assertTrue(boss.getLocation().getX() < 20.5 - 2);

        tick(40);
        assertTrue(boss.hasGravity() && boss.hasAI(), "landed");
        assertTrue(boss.getLocation().distance(player.getLocation()) < 8);
        assertFalse(embedded(boss));
    }

    @Test
    void anEmbeddedBossIsFreedAndTakesNoSuffocationDamage() {
        tankyPlayer();
        Zombie boss = boss(Zombie.class);
        // This stone covers the boss's spawn 4 blocks east of the player, so the boss starts
        // inside it.
        stone(3, 5, 65, 66, -1, 1);
        assertTrue(embedded(boss));

        tick(20);
        assertFalse(embedded(boss));
        // hurt returns whether the damage went through: false for the boss, with health kept at
        // 500, but true for a plain zombie, so only world bosses are spared.
        assertFalse(StandInServer.<EntityState>state(boss).hurt(null, 5, DamageCause.SUFFOCATION));
        assertEquals(500, boss.getHealth());
        Zombie plain = player.getWorld().spawn(player.getLocation(), Zombie.class);
        assertTrue(StandInServer.<EntityState>state(plain).hurt(null, 5, DamageCause.SUFFOCATION));
    }

    /**
     * All bounds are inclusive world block coordinates.
     */
    private void stone(int x0, int x1, int y0, int y1, int z0, int z1) {
        World world = player.getWorld();
        for (int x = x0; x <= x1; x++)
            for (int y = y0; y <= y1; y++)
                for (int z = z0; z <= z1; z++) world.getBlockAt(x, y, z).setType(Material.STONE);
    }

    /** Whether a solid block lies inside the entity's body. */
    private static boolean embedded(Entity entity) {
        // Shrinking the box by 0.01 on each side keeps a block it only touches from counting, for
        // example one starting exactly at a body edge of maxX 5.0.
        BoundingBox body = entity.getBoundingBox().expand(-0.01);
        for (int x = (int) Math.floor(body.getMinX()); x <= Math.floor(body.getMaxX()); x++)
            for (int y = (int) Math.floor(body.getMinY()); y <= Math.floor(body.getMaxY()); y++)
                for (int z = (int) Math.floor(body.getMinZ()); z <= Math.floor(body.getMaxZ()); z++)
                    if (entity.getWorld().getBlockAt(x, y, z).getType().isSolid()) return true;
        // False when every block the body overlaps is non-solid.
        return false;
    }
}
