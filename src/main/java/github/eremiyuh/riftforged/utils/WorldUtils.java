package github.eremiyuh.riftforged.utils;

import org.bukkit.Bukkit;
import org.bukkit.GameRules;
import org.bukkit.World;

public class WorldUtils {

    private WorldUtils() {}

    public static World getMainWorld() {
        // The first loaded world; this throws if no worlds are loaded.
        return Bukkit.getWorlds().get(0);
    }

    /**
     * The named world, or the main world when the name is null or unloaded.
     */
    public static World resolveWorld(String name) {
        World world = (name != null) ? Bukkit.getWorld(name) : null;
        // An unknown or unloaded name silently falls back to the main world.
        return world != null ? world : getMainWorld();
    }

    public static boolean isPvpEnabled(World world) {
        // The game rule value is unboxed, so a missing value would throw.
        return world.getGameRuleValue(GameRules.PVP);
    }
}
