// Stand-in for the Paper server API (no registry serves it): only what Riftforged uses.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

/** A player selecting another hotbar slot. */
public class PlayerItemHeldEvent extends PlayerEvent {
    private final int newSlot;

    public PlayerItemHeldEvent(Player player, int newSlot) {
        super(player);
        this.newSlot = newSlot;
    }

    public int getNewSlot() {
        return newSlot;
    }
}
