// Stand-in for the Paper server API (no registry serves it): only what Riftforged uses.
package org.bukkit.command;

import java.util.List;

@FunctionalInterface
public interface TabCompleter {

    /** Suggestions for the last argument, or null for the default (online player names). */
    List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args);
}
