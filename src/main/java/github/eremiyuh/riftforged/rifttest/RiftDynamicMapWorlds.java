package github.eremiyuh.riftforged.rifttest;

import java.io.File;
import java.util.EnumMap;
import java.util.Map;
import java.util.Random;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.WorldBorder;
import org.bukkit.WorldCreator;
import org.bukkit.generator.ChunkGenerator;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Owns the three "dynamic map" worlds — one overworld, one nether,
 * one end — identified by fixed world names.
 *
 * RESET-ON-RESTART: these worlds' folders get deleted on plugin startup
 * (see resetAllOnStartup), and a single world can be reset at runtime
 * via resetWorldAsync.
 */
public final class RiftDynamicMapWorlds {

    /**
     * Maps each environment to its world name; isDynamicMapWorld matches on these names only, so
     * renaming a world here drops it from every check.
     */
    private static final Map<World.Environment, String> WORLD_NAMES = new EnumMap<>(World.Environment.class);

    static {
        WORLD_NAMES.put(World.Environment.NORMAL, "rift_dynamic_overworld");
        WORLD_NAMES.put(World.Environment.NETHER, "rift_dynamic_nether");
        WORLD_NAMES.put(World.Environment.THE_END, "rift_dynamic_end");
    }

    /** Generator that produces no terrain of its own, with a fixed spawn
     *  location at (0.5, 64, 0.5). */
    private static ChunkGenerator voidGenerator() {
        return new ChunkGenerator() {
            @Override
            public Location getFixedSpawnLocation(World world, Random random) {
                return new Location(world, 0.5, 64.0, 0.5);
            }
        };
    }

    /** View and simulation distance applied to every dynamic-map world. */
    private static final int DYNAMIC_MAP_VIEW_DISTANCE = 6;

    private RiftDynamicMapWorlds() {
    }

    /** Whether the given world is one of the three dynamic-map worlds. */
    public static boolean isDynamicMapWorld(World world) {
        return world != null && WORLD_NAMES.containsValue(world.getName());
    }

    /** On startup, loads (creating with the void generator if needed) each
     *  of the three dynamic-map worlds, unloads it without saving and
     *  deletes its folder. */
    public static void resetAllOnStartup(JavaPlugin plugin) {
        for (Map.Entry<World.Environment, String> entry : WORLD_NAMES.entrySet()) {
            String name = entry.getValue();
            World world = Bukkit.getWorld(name);
            if (world == null) {
                world = new WorldCreator(name)
                    .generator(voidGenerator())
                    .environment(entry.getKey())
                    .generateStructures(false)
                    .createWorld();
            }
            // createWorld can return null, so that world is skipped rather than dereferenced.
            if (world == null) continue;
            File worldFolder = world.getWorldFolder();
            // The folder is captured before unloading because the World handle is not meant to be
            // used after unload; the unload result is not checked here, so a failed unload still
            // leads to the folder being deleted.
            Bukkit.unloadWorld(world, false);
            // Creating a world that did not exist may leave no folder on disk, in which case there
            // is nothing to reset.
            if (!worldFolder.exists()) continue;
            plugin.getLogger().info("Resetting leftover dynamic-map world: " + name + " (" + worldFolder + ")");
            deleteFolder(worldFolder);
        }
    }

    /** Unloads the dynamic-map world for one environment and deletes its
     *  folder off the main thread, then runs {@code onComplete} on the main
     *  thread. If the world isn't loaded or can't be unloaded, nothing is
     *  deleted and {@code onComplete} runs right away. */
    static void resetWorldAsync(JavaPlugin plugin, World.Environment environment, Runnable onComplete) {
        String name = WORLD_NAMES.get(environment);
        if (name == null) {
            onComplete.run();
            return;
        }
        World world = Bukkit.getWorld(name);
        if (world == null) {
            onComplete.run();
            return;
        }
        File worldFolder = world.getWorldFolder();
        // Deleting a still-loaded world's files could corrupt it, so a failed unload aborts the
        // reset before any deletion.
        if (!Bukkit.unloadWorld(world, false)) {
            plugin.getLogger().warning("[RiftDynamicMap] resetWorld: failed to unload " + name
                + " - leaving it and its files in place rather than risking corruption.");
            onComplete.run();
            return;
        }
        if (!worldFolder.exists()) {
            onComplete.run();
            return;
        }
        // Recursive deletion can be slow on large worlds, so it runs off the main thread;
        // onComplete is handed back to the main thread because Bukkit world APIs belong there.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            deleteFolder(worldFolder);
            if (worldFolder.exists()) {
                plugin.getLogger().warning("[RiftDynamicMap] resetWorld: " + name + " folder ("
                    + worldFolder + ") still exists after delete - some files may be locked."
                    + " The next ensureWorld call may reload stale data.");
            }
            // Runs even when files remain, so callers always get their callback, whatever the
            // outcome.
            Bukkit.getScheduler().runTask(plugin, onComplete);
        });
    }

    /**
     * Depth-first delete: children go first because File.delete fails on a non-empty directory.
     * Failures are ignored, so callers check exists() afterwards.
     */
    private static void deleteFolder(File folder) {
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    deleteFolder(file);
                } else {
                    file.delete();
                }
            }
        }
        folder.delete();
    }

    /** Returns the dynamic-map world for one of the three environments,
     *  creating it with the given seed if it isn't loaded, and configures
     *  it: no monster/animal spawning, spawn not kept in memory, reduced
     *  view/simulation distance and a world border centered on 0,0. */
    static World ensureWorld(World.Environment environment, long seed) {
        String name = WORLD_NAMES.get(environment);
        if (name == null) return null;
        World world = Bukkit.getWorld(name);
        // Unlike resetAllOnStartup, this creates the world with the default generator and
        // structures on, seeded by the caller.
        if (world == null) {
            world = new WorldCreator(name)
                .seed(seed)
                .environment(environment)
                .generateStructures(true)
                .createWorld();
        }
        if (world == null) {
            return null;
        }
        // Disables both monster and animal spawning.
        world.setSpawnFlags(false, false);
        world.setKeepSpawnInMemory(false);
        world.setViewDistance(DYNAMIC_MAP_VIEW_DISTANCE);
        world.setSimulationDistance(DYNAMIC_MAP_VIEW_DISTANCE);
        WorldBorder border = world.getWorldBorder();
        border.setCenter(0.0, 0.0);
        // A border size just under 60,000,000 blocks, which keeps the border at its usual
        // near-maximum extent while re-centering it on 0,0.
        border.setSize(5.9999E7);
        return world;
    }
}
