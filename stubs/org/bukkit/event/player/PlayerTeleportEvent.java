// Stand-in for the Paper server API (no registry serves it): only what Riftforged uses.
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/** A player being teleported. */
public class PlayerTeleportEvent extends PlayerMoveEvent {

    public enum TeleportCause {
        ENDER_PEARL,
        COMMAND,
        PLUGIN,
        SPECTATE
    }

    private final TeleportCause cause;

    public PlayerTeleportEvent(Player player, Location from, Location to, TeleportCause cause) {
        super(player, from, to);
        this.cause = cause;
    }

    public TeleportCause getCause() {
        return cause;
    }
}
