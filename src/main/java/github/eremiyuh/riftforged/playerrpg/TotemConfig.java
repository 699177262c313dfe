package github.eremiyuh.riftforged.playerrpg;

import github.eremiyuh.riftforged.Riftforged;

import java.io.File;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Loads totem.yml: the totem-of-undying and revive-system settings {@link DamageListener} reads.
 * The file is copied out of the jar on first start; a key missing from it falls back to the
 * default written here.
 */
public class TotemConfig {

    private static final String FILE_NAME = "totem.yml";

    private final boolean totemSavesBeforeDown;
    private final int reviveSeconds;
    private final int bleedOutSeconds;
    private final double reviveRadius;
    private final double reviveHealth;

    public TotemConfig(Riftforged plugin) {
        File configFile = new File(plugin.getDataFolder(), FILE_NAME);
        if (!configFile.exists()) {
            plugin.saveResource(FILE_NAME, false);
        }
        YamlConfiguration config = YamlConfiguration.loadConfiguration(configFile);
        totemSavesBeforeDown = config.getBoolean("totem-saves-before-down", true);
        // Floors of one second keep a zero or negative value from reviving or killing at once.
        reviveSeconds = Math.max(1, config.getInt("revive-seconds", 5));
        bleedOutSeconds = Math.max(1, config.getInt("bleed-out-seconds", 30));
        reviveRadius = config.getDouble("revive-radius", 3.0);
        reviveHealth = config.getDouble("revive-health", 6.0);
    }

    /** Whether a held totem of undying saves the player (vanilla) before the revive system downs them. */
    public boolean isTotemSavesBeforeDown() {
        return totemSavesBeforeDown;
    }

    public int getReviveSeconds() {
        return reviveSeconds;
    }

    public int getBleedOutSeconds() {
        return bleedOutSeconds;
    }

    public double getReviveRadius() {
        return reviveRadius;
    }

    public double getReviveHealth() {
        return reviveHealth;
    }
}
