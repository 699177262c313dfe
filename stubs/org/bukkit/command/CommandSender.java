// Stand-in for the Paper server API (no registry serves it): only what Riftforged uses.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

/** Whoever runs a command: a player, the console... */
public interface CommandSender extends Audience {

    void sendMessage(String message);

    String getName();

    boolean isOp();
}
