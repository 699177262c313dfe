// Stand-in for the Paper server API (no registry serves it): only what Riftforged uses.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** A player swapping the items of the main and off hand. */
public class PlayerSwapHandItemsEvent extends PlayerEvent {
    private final ItemStack mainHandItem;

    /** @param mainHandItem the item that will end up in the main hand */
    public PlayerSwapHandItemsEvent(Player player, ItemStack mainHandItem) {
        super(player);
        this.mainHandItem = mainHandItem;
    }

    public ItemStack getMainHandItem() {
        return mainHandItem;
    }
}
