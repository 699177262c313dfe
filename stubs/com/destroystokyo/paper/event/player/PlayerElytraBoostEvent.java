// Stand-in for the Paper server API (no registry serves it): only what Riftforged uses.
package com.destroystokyo.paper.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerEvent;
import org.bukkit.inventory.EquipmentSlot;

/** A gliding player using a firework rocket to boost. */
public class PlayerElytraBoostEvent extends PlayerEvent {
    private final EquipmentSlot hand;

    /** @param hand the hand holding the rocket */
    public PlayerElytraBoostEvent(Player player, EquipmentSlot hand) {
        super(player);
        this.hand = hand;
    }

    public EquipmentSlot getHand() {
        return hand;
    }
}
