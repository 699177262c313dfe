// Stand-in for the Paper server API (no registry serves it): only what Riftforged uses.
package org.bukkit.command;

@FunctionalInterface
public interface CommandExecutor {

    /** Runs the command; returning false shows the command's usage. */
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
