/*
 * Handles the elytra loadout command by building a new GUI around the shared manager for the
 * sending player and opening it, turning away senders that are not players.
 */
package github.eremiyuh.riftforged.elytragear;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * /elytragear: opens the elytra loadout GUI. Only players can use it.
 */
public class ElytraGearCommand implements CommandExecutor {

    private final ElytraGearManager manager;

    public ElytraGearCommand(ElytraGearManager manager) {
        this.manager = manager;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Console and command-block senders get a message. Returning true here, as on success,
        // keeps Bukkit from printing the command's usage text.
        if (!(sender instanceof Player player)) {
            sender.sendMessage("This command can only be used by players.");
            return true;
        }
        new ElytraGearGui(manager, player).open();
        return true;
    }
}
