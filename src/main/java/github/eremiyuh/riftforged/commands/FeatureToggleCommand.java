/*
 * Opens the feature toggle dialog for a player who runs the command, passing it the registry given
 * at construction. Console and other non-player senders get a refusal message instead.
 */
package github.eremiyuh.riftforged.commands;

import github.eremiyuh.riftforged.features.FeatureRegistry;
import github.eremiyuh.riftforged.features.FeatureToggleDialog;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Command that opens the enable/disable GUI for every feature.
 * Only players can use it.
 */
public class FeatureToggleCommand implements CommandExecutor {

    private final FeatureRegistry registry;

    public FeatureToggleCommand(FeatureRegistry registry) {
        this.registry = registry;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Dialogs need a player to show to, so other senders stop here. Returning true still marks
        // the command as handled, so Bukkit prints no usage text.
        if (!(sender instanceof Player player)) {
            sender.sendMessage("This command can only be used by players.");
            return true;
        }
        FeatureToggleDialog.show(player, registry);
        return true;
    }
}
