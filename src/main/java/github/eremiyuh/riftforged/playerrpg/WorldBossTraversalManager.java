package github.eremiyuh.riftforged.playerrpg;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Monster;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.BoundingBox;

/**
 * Keeps world bosses from getting stuck in terrain: a boss whose body overlaps solid blocks is
 * moved to the nearest free spot, and world bosses never take suffocation damage.
 */
public class WorldBossTraversalManager implements Listener {

    // Search box for a free spot around an embedded boss, in whole blocks.
    private static final int SEARCH_XZ = 4;
    private static final int SEARCH_UP = 8;
    private static final int SEARCH_DOWN = 2;

    /** The body is shrunk by this much so a boss merely touching a block does not count as inside it. */
    private static final double TOUCH_EPSILON = 0.01;

    /**
     * Candidate moves, nearest first by squared distance, with the vertical part counted double
     * for downward moves; on equal cost the higher move comes first, so the boss is freed upwards
     * first.
     */
    private static final List<int[]> OFFSETS = buildOffsets();

    public WorldBossTraversalManager(JavaPlugin plugin) {
        // Built like the other managers; nothing here schedules its own tasks.
    }

    /** True for a live monster of world boss tier. */
    public static boolean isWorldBoss(Monster boss) {
        return boss.isValid() && !boss.isDead() && MonsterStatCalculator.isWorldBossTier(boss);
    }

    /**
     * Moves the boss to the nearest spot where its body overlaps no solid block, keeping its
     * facing. Does nothing when the boss is not embedded, or when no free spot lies within the
     * search box (the next scan tries again).
     */
    public static void unstickIfEmbedded(Monster boss) {
        World world = boss.getWorld();
        BoundingBox body = boss.getBoundingBox().expand(-TOUCH_EPSILON);
        if (!overlapsSolid(world, body)) return;
        for (int[] o : OFFSETS) {
            if (!overlapsSolid(world, body.clone().shift(o[0], o[1], o[2]))) {
                // getLocation is a fresh copy holding yaw and pitch, so the facing is kept.
                boss.teleport(boss.getLocation().add(o[0], o[1], o[2]));
                return;
            }
        }
    }

    public void onScan(LivingEntity entity, long now) {
        if (!(entity instanceof Monster boss) || !isWorldBoss(boss)) return;
        // A skill in progress owns the boss's position.
        if (WorldBossSkillLock.isBusy(boss.getUniqueId())) return;
        // Gravity is off only while WorldBossFlightPursuitManager flies the boss; it frees the boss
        // itself when the flight ends.
        if (!boss.hasGravity()) return;
        unstickIfEmbedded(boss);
    }

    @EventHandler(ignoreCancelled = true)
    public void onWorldBossSuffocation(EntityDamageEvent event) {
        if (event.getCause() != EntityDamageEvent.DamageCause.SUFFOCATION) return;
        if (!(event.getEntity() instanceof Monster boss) || !isWorldBoss(boss)) return;
        event.setCancelled(true);
    }

    /** Whether any non-passable block's collision box overlaps the given box. */
    private static boolean overlapsSolid(World world, BoundingBox box) {
        int minX = (int) Math.floor(box.getMinX());
        int minY = (int) Math.floor(box.getMinY());
        int minZ = (int) Math.floor(box.getMinZ());
        int maxX = (int) Math.floor(box.getMaxX());
        int maxY = (int) Math.floor(box.getMaxY());
        int maxZ = (int) Math.floor(box.getMaxZ());
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    Block block = world.getBlockAt(x, y, z);
                    // The collision box, not the full cube, so slabs, paths and farmland under the
                    // feet do not count as embedding.
                    if (!block.isPassable() && block.getBoundingBox().overlaps(box)) return true;
                }
            }
        }
        return false;
    }

    private static List<int[]> buildOffsets() {
        List<int[]> offsets = new ArrayList<>();
        for (int dx = -SEARCH_XZ; dx <= SEARCH_XZ; dx++) {
            for (int dy = -SEARCH_DOWN; dy <= SEARCH_UP; dy++) {
                for (int dz = -SEARCH_XZ; dz <= SEARCH_XZ; dz++) {
                    if (dx != 0 || dy != 0 || dz != 0) offsets.add(new int[]{dx, dy, dz});
                }
            }
        }
        offsets.sort(Comparator.<int[]>comparingInt(o -> o[0] * o[0] + o[2] * o[2] + (o[1] < 0 ? 2 : 1) * o[1] * o[1])
                .thenComparingInt(o -> -o[1]));
        return offsets;
    }
}
