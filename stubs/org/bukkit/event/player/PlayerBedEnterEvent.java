// Stand-in for the Paper server API (no registry serves it): only what Riftforged uses.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

/** A player trying to lie down in a bed. */
public class PlayerBedEnterEvent extends PlayerEvent implements Cancellable {
    private boolean cancelled;

    public PlayerBedEnterEvent(Player player) {
        super(player);
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }
}
