/*
 * Handles the item ascension command by passing the sending player and the shared profile manager
 * to the static mode-select GUI, turning away senders that are not players.
 */
package github.eremiyuh.riftforged.itemascend;

import github.eremiyuh.riftforged.playerrpg.PlayerProfileManager;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * /ascenditem: opens the item ascension mode select. Only players can use it.
 */
public class ToggleAscendingCommand implements CommandExecutor {

    private final PlayerProfileManager profileManager;

    public ToggleAscendingCommand(PlayerProfileManager profileManager) {
        this.profileManager = profileManager;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // A non-player sender gets only this message. Returning true keeps Bukkit from also
        // showing the usage text.
        if (!(sender instanceof Player player)) {
            sender.sendMessage("This command can only be used by players.");
            return true;
        }
        // Any arguments are ignored, and the GUI is opened through a static call, so this executor
        // keeps no per-player state.
        AscendingModeSelectGUI.open(player, profileManager);
        return true;
    }
}
