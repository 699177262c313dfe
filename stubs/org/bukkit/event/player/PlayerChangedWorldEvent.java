// Stand-in for the Paper server API (no registry serves it): only what Riftforged uses.
package org.bukkit.event.player;

import org.bukkit.World;
import org.bukkit.entity.Player;

/** A player having moved to another world. */
public class PlayerChangedWorldEvent extends PlayerEvent {
    private final World from;

    public PlayerChangedWorldEvent(Player player, World from) {
        super(player);
        this.from = from;
    }

    /** The world the player left. */
    public World getFrom() {
        return from;
    }
}
