package github.eremiyuh.riftforged.features;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Checks whether a sender is allowed to run an admin command, based on
 * admin_commands.yml in the plugin's data folder. Each command/feature id maps
 * to a list of player usernames; only players whose names are in the list are
 * permitted. Senders that are not players always pass.
 */
public class AdminCommandRegistry {

    private final FileConfiguration config;
    private final Map<String, Set<String>> allowedNames = new LinkedHashMap<>();

    public AdminCommandRegistry(JavaPlugin plugin) {
        // The file is read once here; later edits on disk are not seen until a new registry is
        // built.
        File configFile = new File(plugin.getDataFolder(), "admin_commands.yml");
        if (!configFile.exists()) {
            plugin.saveResource("admin_commands.yml", false);
        }
        this.config = YamlConfiguration.loadConfiguration(configFile);
    }

    /**
     * Pulls the allowed username list for id from admin_commands.yml. Comparison
     * is case-insensitive. An id with no entries never grants access to any
     * player.
     */
    public void register(String id) {
        // A missing or non-list key yields an empty list, so the id is registered with no allowed
        // players.
        List<String> names = config.getStringList(id);
        Set<String> normalized = new LinkedHashSet<>();
        for (String name : names) {
            // Names are lower-cased with Locale.ROOT so the match does not depend on the server's
            // default locale.
            normalized.add(name.toLowerCase(Locale.ROOT));
        }
        allowedNames.put(id, normalized);
    }

    public boolean isAllowed(String id, CommandSender sender) {
        // Console and other non-player senders pass without any lookup.
        if (!(sender instanceof Player player)) {
            return true;
        }
        // An id that was never registered has no entry, so every player is refused.
        Set<String> names = allowedNames.get(id);
        return names != null && names.contains(player.getName().toLowerCase(Locale.ROOT));
    }
}
