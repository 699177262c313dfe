// Stand-in for the Paper server API (no registry serves it): only what Riftforged uses.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

/** A player starting or stopping sprinting. */
public class PlayerToggleSprintEvent extends PlayerEvent {
    private final boolean sprinting;

    public PlayerToggleSprintEvent(Player player, boolean sprinting) {
        super(player);
        this.sprinting = sprinting;
    }

    /** True when the player starts sprinting. */
    public boolean isSprinting() {
        return sprinting;
    }
}
