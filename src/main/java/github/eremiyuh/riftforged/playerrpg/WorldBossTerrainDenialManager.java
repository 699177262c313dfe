/*
 * While a world boss's target is within 30 blocks and standing in water or lava, turns the nearby
 * liquid into a boss-specific block, or turns lava into obsidian, and later restores it. onScan
 * filters to world bosses, and tickBoss checks the target. convertNearbyLiquid changes blocks and
 * records their originals in modifiedBlocks. A timer started by the constructor sweeps once a
 * second and restores any block left untouched for 6 seconds. Blocks near a target that stays in
 * liquid keep being refreshed, so they persist for as long as that lasts.
 */
package github.eremiyuh.riftforged.playerrpg;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Evoker;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Monster;
import org.bukkit.entity.PigZombie;
import org.bukkit.entity.PiglinBrute;
import org.bukkit.entity.Ravager;
import org.bukkit.entity.Warden;
import org.bukkit.entity.Witch;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

public class WorldBossTerrainDenialManager {

    /**
     * blockType is what water becomes. EVAPORATE uses AIR, so the water simply disappears.
     */
    private enum WaterEffect {
        ICE(Material.ICE),
        EVAPORATE(Material.AIR),
        ROT(Material.SCULK);

        final Material blockType;

        WaterEffect(Material blockType) {
            this.blockType = blockType;
        }
    }

    /**
     * originalData is what a revert writes back. appliedType lets refresh and revert skip a block
     * that has since been changed to something else.
     */
    private static final class ModifiedBlock {
        final Material originalType;
        final Material appliedType;
        long lastTouched;
        final BlockData originalData;

        ModifiedBlock(Material originalType, BlockData originalData, Material appliedType, long lastTouched) {
            this.originalType = originalType;
            this.originalData = originalData;
            this.appliedType = appliedType;
            this.lastTouched = lastTouched;
        }
    }

    /**
     * Because the world name is part of the key, the same coordinates in different worlds are
     * separate entries.
     */
    private record BlockKey(String world, int x, int y, int z) {}

    private final JavaPlugin plugin;

    private final Map<BlockKey, ModifiedBlock> modifiedBlocks = new HashMap<>();

    /**
     * Compared against a squared distance, which avoids a square root.
     */
    private static final double ENGAGE_RANGE = 30.0;

    /**
     * The scan box runs −5..5 on x and z, which is 121 columns. Leaving out the 3×3 centre gives
     * 112 columns, and with 4 layers from y−1 to y+2 that is 448 block checks per call.
     */
    private static final int RADIUS_XZ  = 5;
    private static final int RADIUS_Y_DOWN = 1;
    private static final int RADIUS_Y_UP   = 2;

    private static final long REVERT_GRACE_MS = 6000L;

    public WorldBossTerrainDenialManager(JavaPlugin plugin) {
        this.plugin = plugin;
        // Each instance starts its own sweep timer over its own map.
        startSweepLoop();
    }

    private void startSweepLoop() {
        new BukkitRunnable() {
            // 20-tick delay and period, which is about once a second at 20 ticks per second.
            @Override public void run() { sweepReverts(); }
        }.runTaskTimer(plugin, 20L, 20L);
    }

    public void onScan(LivingEntity entity, long now) {
        if (!(entity instanceof Monster boss)) return;
        if (!WorldBossTraversalManager.isWorldBoss(boss)) return;
        if (!MonsterStatCalculator.isWorldBossTier(boss)) return;

        tickBoss(boss);
    }

    private void tickBoss(Monster boss) {
        // A null target fails the instanceof check, so a boss with no target does nothing.
        if (!(boss.getTarget() instanceof LivingEntity target) || target.isDead()) return;

        if (!target.getWorld().equals(boss.getWorld())) return;
        if (boss.getLocation().distanceSquared(target.getLocation()) > ENGAGE_RANGE * ENGAGE_RANGE) return;

        // Water and lava are checked independently, so both conversions can happen in one tick.
        if (target.isInWater()) {
            WaterEffect effect = effectFor(boss);
            if (effect != null && convertNearbyLiquid(Material.WATER, effect.blockType, target)) {
                playWaterEffectFx(effect, target.getWorld(), target.getLocation());
            }
        }

        if (target.isInLava()) {
            if (convertNearbyLiquid(Material.LAVA, Material.OBSIDIAN, target)) {
                playLavaEffectFx(target.getWorld(), target.getLocation());
            }
        }
    }

    /**
     * Returns null for any other monster type, which skips the water effect. The lava-to-obsidian
     * conversion still applies to such bosses.
     */
    private WaterEffect effectFor(Monster boss) {
        return switch (boss) {
            case PiglinBrute ignored -> WaterEffect.EVAPORATE;
            case PigZombie ignored -> WaterEffect.EVAPORATE;
            case Ravager ignored -> WaterEffect.ICE;
            case Warden ignored -> WaterEffect.ROT;
            case Evoker ignored -> WaterEffect.ROT;
            case Witch ignored -> WaterEffect.EVAPORATE;
            default -> null;
        };
    }

    private boolean convertNearbyLiquid(Material source, Material replacement, LivingEntity target) {
        World world = target.getWorld();
        Location feet = target.getLocation();
        int bx = feet.getBlockX();
        int by = feet.getBlockY();
        int bz = feet.getBlockZ();
        long now = System.currentTimeMillis();

        boolean changedAny = false;
        for (int dx = -RADIUS_XZ; dx <= RADIUS_XZ; dx++) {
            for (int dz = -RADIUS_XZ; dz <= RADIUS_XZ; dz++) {
                // Leave the 3x3 column around the target untouched
                if (Math.abs(dx) <= 1 && Math.abs(dz) <= 1) {
                    continue;
                }
                for (int dy = -RADIUS_Y_DOWN; dy <= RADIUS_Y_UP; dy++) {
                    Block b = world.getBlockAt(bx + dx, by + dy, bz + dz);
                    // The key is built for every position, not only liquid ones, so
                    // already-converted blocks can be found and refreshed.
                    BlockKey key = new BlockKey(world.getName(), bx + dx, by + dy, bz + dz);

                    // Only a block whose type is exactly the source material is converted.
                    // Waterlogged blocks have a different type and are left alone.
                    if (b.getType() == source) {
                        // Block data is captured before setType so the revert can restore the full
                        // original state.
                        BlockData data = b.getBlockData();
                        b.setType(replacement);
                        // Converting a position that is already tracked replaces its entry with
                        // fresh original data and a fresh time.
                        modifiedBlocks.put(key, new ModifiedBlock(source, data, replacement, now));
                        changedAny = true;
                    } else {
                        ModifiedBlock tracked = modifiedBlocks.get(key);
                        // A refresh happens only while the block still holds the applied type. If
                        // a player breaks the ice, the entry stops being refreshed and expires.
                        if (tracked != null && tracked.appliedType == b.getType()) {
                            tracked.lastTouched = now;
                        }
                    }
                }
            }
        }
        // True only when something new was converted, so effects are not replayed on refreshes
        // alone.
        return changedAny;
    }

    private void playWaterEffectFx(WaterEffect effect, World world, Location center) {
        switch (effect) {
            case ICE -> {
                // For BLOCK particles the trailing BlockData argument picks the texture. The
                // arguments are count, x/y/z spread and speed.
                world.spawnParticle(Particle.BLOCK, center, 30, 2, 0.5, 2, 0, Material.ICE.createBlockData());
                world.spawnParticle(Particle.SNOWFLAKE, center, 20, 2, 0.5, 2, 0.02);
                world.playSound(center, Sound.BLOCK_GLASS_PLACE, 1.0f, 0.7f);
            }
            case EVAPORATE -> {
                world.spawnParticle(Particle.CLOUD, center, 25, 2, 0.5, 2, 0.03);
                world.spawnParticle(Particle.SMOKE, center, 15, 2, 0.3, 2, 0.02);
                world.playSound(center, Sound.BLOCK_FIRE_EXTINGUISH, 1.0f, 1.4f);
            }
            case ROT -> {
                world.spawnParticle(Particle.SCULK_SOUL, center, 15, 2, 0.5, 2, 0.05);
                world.spawnParticle(Particle.BLOCK, center, 25, 2, 0.5, 2, 0, Material.SCULK.createBlockData());
                world.playSound(center, Sound.BLOCK_SCULK_SPREAD, 1.0f, 0.8f);
            }
        }
    }

    private void playLavaEffectFx(World world, Location center) {
        world.spawnParticle(Particle.LARGE_SMOKE, center, 20, 2, 0.5, 2, 0.03);
        world.spawnParticle(Particle.BLOCK, center, 25, 2, 0.5, 2, 0, Material.OBSIDIAN.createBlockData());
        world.playSound(center, Sound.BLOCK_LAVA_EXTINGUISH, 1.0f, 0.8f);
    }

    /**
     * Entries younger than the grace period stay. For example, an entry touched at t=10000
     * survives a sweep at 15000 (5000 < 6000) and is reverted at 16000.
     */
    private void sweepReverts() {
        long now = System.currentTimeMillis();
        var it = modifiedBlocks.entrySet().iterator();
        while (it.hasNext()) {
            var entry = it.next();
            if (now - entry.getValue().lastTouched < REVERT_GRACE_MS) continue;

            BlockKey key = entry.getKey();
            World w = Bukkit.getWorld(key.world());
            // If the world is no longer loaded, the entry is dropped without restoring.
            if (w == null) { it.remove(); continue; }

            Block b = w.getBlockAt(key.x(), key.y(), key.z());
            // The original is restored only if the block still has the applied type. The entry is
            // removed either way.
            if (b.getType() == entry.getValue().appliedType) {
                b.setBlockData(entry.getValue().originalData);
            }
            it.remove();
        }
    }
}
