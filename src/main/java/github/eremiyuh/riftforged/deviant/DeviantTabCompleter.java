package github.eremiyuh.riftforged.deviant;

import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Autocompletes the /deviant subcommands that DeviantCommandExecutor understands.
 */
public class DeviantTabCompleter implements TabCompleter {

    private static final List<String> SUBCOMMANDS = List.of("buy", "equip", "guide");

    @Override
    public List<String> onTabComplete(CommandSender sender, Command cmd, String label, String[] args) {
        // Only a player's first argument is completed, by case-insensitive prefix; the command
        // itself is player-only.
        if (sender instanceof Player && args.length == 1) {
            return SUBCOMMANDS.stream()
                    .filter(s -> s.startsWith(args[0].toLowerCase()))
                    .collect(Collectors.toList());
        }
        // Console senders and later arguments get no suggestions.
        return List.of();
    }
}
