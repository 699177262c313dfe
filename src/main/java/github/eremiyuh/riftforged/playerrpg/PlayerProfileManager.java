package github.eremiyuh.riftforged.playerrpg;

import github.eremiyuh.riftforged.features.FeatureRegistry;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * <h2>Class <code>PlayerProfileManager</code></h2>
 * <p>
 * Loads, stores and saves player profiles
 * with their allocated stat points.
 * </p>
 *
 */
public class PlayerProfileManager {

    private final JavaPlugin plugin;
    /**
     * Keyed by player name; the concurrent map lets async save tasks read it while the main thread
     * changes it.
     */
    private final Map<String, UserProfile> playerProfiles;
    private final File profilesFolder;
    /** May be null until setFeatureRegistry is called. */
    private FeatureRegistry featureRegistry;

    /**
     * Construct class.
     * @param plugin Instance of JavaPlugin
     */
    public PlayerProfileManager(JavaPlugin plugin) {
        this.plugin = plugin;
        this.playerProfiles = new ConcurrentHashMap<>();
        // Each profile is kept in profiles/<playerName>.yml, so file names follow player names
        // exactly.
        this.profilesFolder = new File(plugin.getDataFolder(), "profiles");
        if (!profilesFolder.exists()) {
            profilesFolder.mkdirs();
        }
    }

    /**
     * Sets the FeatureRegistry.
     */
    public void setFeatureRegistry(FeatureRegistry featureRegistry) {
        this.featureRegistry = featureRegistry;
    }

    /**
     * Checks if there is a loaded profile
     * @param playerName Name of player
     * @return True if the profile exists
     */
    public boolean hasProfile(String playerName) {
        return playerProfiles.containsKey(playerName);
    }

    /**
     * Creates a new profile for a player
     * @param playerName Name of player
     */
    public void createProfile(String playerName) {
        // A new profile replaces any loaded one under the same name and is written to disk at
        // once.
        UserProfile profile = new UserProfile(playerName);
        playerProfiles.put(playerName, profile);
        saveProfile(playerName);
    }

    /**
     * Check if a player has a loaded profile, will attempt to load otherwise
     * @param playerName Name of player
     * @return UserProfile of corresponding player
     */
    public UserProfile getProfile(String playerName) {
        // When no file exists, loading creates and saves a fresh profile, so this does not return
        // null for a missing file.
        if (!hasProfile(playerName)) {
            loadProfile(playerName);
        }
        return playerProfiles.get(playerName);
    }

    /**
     * Save all player profiles to folder synchronously
     */
    public void saveAllProfiles() {
        // Runs on the calling thread so all files are written before it returns.
        for (String playerName : playerProfiles.keySet()) {
            UserProfile profile = playerProfiles.get(playerName);
            // A profile removed by another thread between keySet and get is skipped.
            if (profile == null) continue;

            File profileFile = new File(profilesFolder, playerName + ".yml");
            writeProfileToDisk(profileFile, buildProfileConfig(profile));
        }
    }

    /**
     * Asynchronously save a player's profile to folder
     * @param playerName Name of player
     */
    public void saveProfile(String playerName) {
        UserProfile profile = playerProfiles.get(playerName);
        if (profile == null) return;

        // The config is built on the calling thread, so the async write stores the values as they
        // were at call time, not later edits.
        File profileFile = new File(profilesFolder, playerName + ".yml");
        FileConfiguration config = buildProfileConfig(profile);
        Bukkit.getScheduler().runTaskAsynchronously(plugin,
                () -> writeProfileToDisk(profileFile, config));
    }

    /**
     * Builds a YAML config from a UserProfile.
     */
    private FileConfiguration buildProfileConfig(UserProfile profile) {
        FileConfiguration config = new YamlConfiguration();
        config.set("playerID", profile.getPlayerID().toString());
        config.set("playerName", profile.getPlayerName());
        config.set("vStr", profile.getVStr());
        config.set("vAgi", profile.getVAgi());
        config.set("vDex", profile.getVDex());
        config.set("vVit", profile.getVVit());
        config.set("vInt", profile.getVInt());
        config.set("vLuk", profile.getVLuk());
        return config;
    }

    /**
     * Writes a pre-built config to a file.
     */
    private synchronized void writeProfileToDisk(File profileFile, FileConfiguration config) {
        // A failed write is only logged; the in-memory profile stays, and the next save tries
        // again.
        try {
            config.save(profileFile);
        } catch (IOException e) {
            plugin.getLogger().log(Level.SEVERE,
                    "Could not save profile: " + profileFile.getName(), e);
        }
    }

    /**
     * Checks if the config for profile exists in profile folder
     * @param playerName Name of player
     * @return True if profile is valid in folder
     */
    public boolean profileExist(String playerName) {
        return new File(profilesFolder, playerName + ".yml").exists();
    }

    /**
     * Loads a profile from the profile folder into memory
     * @param playerName Name of player
     */
    public void loadProfile(String playerName) {
        File profileFile = new File(profilesFolder, playerName + ".yml");
        if (!profileFile.exists()) {
            // If profile doesn't exist, create a new one
            createProfile(playerName);
            return;
        }
        FileConfiguration config = YamlConfiguration.loadConfiguration(profileFile);
        // Only the six allocated stats are read back; playerID and playerName in the file are not.
        UserProfile profile = new UserProfile(playerName);
        // A key missing from the file loads as 0.
        profile.setVStr(config.getInt("vStr", 0));
        profile.setVAgi(config.getInt("vAgi", 0));
        profile.setVDex(config.getInt("vDex", 0));
        profile.setVVit(config.getInt("vVit", 0));
        profile.setVInt(config.getInt("vInt", 0));
        profile.setVLuk(config.getInt("vLuk", 0));
        playerProfiles.put(playerName, profile);
    }

    /**
     * Saves and then removes a profile from memory (If logged out)
     * @param playerName Name of player
     */
    public void removeProfileOnLogout(String playerName) {
        // The file is written on the calling thread before the profile is removed, so a rejoin
        // reads the finished file.
        UserProfile profile = playerProfiles.get(playerName);
        if (profile != null) {
            writeProfileToDisk(new File(profilesFolder, playerName + ".yml"), buildProfileConfig(profile));
        }
        playerProfiles.remove(playerName);
    }

    /**Gets a read-only view of all loaded player profiles. */
    public Map<String, UserProfile> getLoadedProfiles() {
        return Collections.unmodifiableMap(playerProfiles);
    }

}
