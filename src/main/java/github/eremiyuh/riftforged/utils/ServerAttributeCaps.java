package github.eremiyuh.riftforged.utils;

import github.eremiyuh.riftforged.Riftforged;

import java.io.File;
import java.io.IOException;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Lifts Bukkit/Paper attribute caps that are baked into {@code spigot.yml}.
 *
 * The {@code settings.attribute.*.max} ceilings only take effect after a server
 * restart, so the file is edited and the owner is told to restart. This class
 * raises the health and damage ceilings to a high "effectively infinite" value
 * and sets the movement speed ceiling to a fixed value.
 */
public final class ServerAttributeCaps {

    /**
     * Ceilings for health and damage; they are only raised to these values and never lowered.
     */
    private static final double TARGET_MAX_HEALTH    = 100_000_000d;
    private static final double TARGET_ATTACK_DAMAGE = 100_000_000d;

    // Movement speed ceiling is forced to exactly this value.
    private static final double TARGET_MOVEMENT_SPEED_MAX = 10d;

    private static final String MAX_HEALTH_PATH     = "settings.attribute.maxHealth.max";
    private static final String ATTACK_DAMAGE_PATH  = "settings.attribute.attackDamage.max";
    private static final String MOVEMENT_SPEED_PATH = "settings.attribute.movementSpeed.max";

    private ServerAttributeCaps() {}

    /**
     * Ensures {@code spigot.yml} attribute ceilings are at or above the targets.
     * If anything was changed, prints a warning telling the server owner
     * that a restart is required for the change to take effect.
     */
    public static void ensure(Riftforged plugin) {
        // spigot.yml is expected in the world container directory.
        File spigotYml = new File(plugin.getServer().getWorldContainer(), "spigot.yml");
        if (!spigotYml.isFile()) {
            plugin.getLogger().warning(
                    "spigot.yml not found at " + spigotYml.getAbsolutePath()
                            + " - skipping attribute cap setup.");
            return;
        }

        // Loads the whole file, so any keys not touched here are written back with the save.
        YamlConfiguration config = YamlConfiguration.loadConfiguration(spigotYml);
        StringBuilder changes = new StringBuilder();
        boolean dirty = false;

        // health + damage may only be raised; movement is forced to the target
        dirty |= raiseIfLower(config, MAX_HEALTH_PATH, TARGET_MAX_HEALTH, changes);
        dirty |= raiseIfLower(config, ATTACK_DAMAGE_PATH, TARGET_ATTACK_DAMAGE, changes);

        // A missing key reads as 1024 here, so it always differs from 10 and gets written.
        double currentSpeed = config.getDouble(MOVEMENT_SPEED_PATH, 1024.0);
        // Unlike health and damage, speed is also lowered when it is above 10.
        if (currentSpeed != TARGET_MOVEMENT_SPEED_MAX) {
            config.set(MOVEMENT_SPEED_PATH, TARGET_MOVEMENT_SPEED_MAX);
            changes.append(MOVEMENT_SPEED_PATH).append(": ").append(currentSpeed)
                   .append(" -> ").append(TARGET_MOVEMENT_SPEED_MAX).append("; ");
            dirty = true;
        }

        // The file is written only when something changed, so a later start with the targets
        // already in place is a no-op.
        if (!dirty) return;

        try {
            // The new values only take effect after a restart, which the warning tells the owner
            // to do.
            config.save(spigotYml);
            plugin.getLogger().warning(
                    "Updated spigot.yml attribute caps (" + changes + ") - "
                            + "RESTART THE SERVER for this to take effect.");
        } catch (IOException e) {
            plugin.getLogger().warning("Failed to save spigot.yml attribute cap changes: " + e.getMessage());
        }
    }

    private static boolean raiseIfLower(YamlConfiguration config, String path,
                                        double target, StringBuilder changes) {
        // A missing key reads as 0, so it is always raised and written.
        double current = config.getDouble(path, 0d);
        if (current >= target) return false;
        config.set(path, target);
        changes.append(path).append(": ").append(current).append(" -> ")
                .append(target).append("; ");
        return true;
    }
}
