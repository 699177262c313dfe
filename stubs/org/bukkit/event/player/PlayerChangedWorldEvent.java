// Stand-in for the Paper server API (no registry serves it): only what Riftforged uses.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

/** A player having moved to another world. */
public class PlayerChangedWorldEvent extends PlayerEvent {

    public PlayerChangedWorldEvent(Player player) {
        super(player);
    }
}
