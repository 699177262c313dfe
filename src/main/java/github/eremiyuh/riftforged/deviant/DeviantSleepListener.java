package github.eremiyuh.riftforged.deviant;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerBedEnterEvent;

/**
 * Prevents deviant owners from sleeping while their deviant is summoned in the world.
 *
 * Cancels {@link PlayerBedEnterEvent} and informs the player when at least one of their
 * deviants is currently tracked by {@link DeviantSkullRegistry}.
 */
public class DeviantSleepListener implements Listener {

    /**
     * A stale entry with a dead entity still counts as active here and blocks sleeping until it is
     * removed.
     */
    @EventHandler
    public void onBedEnter(PlayerBedEnterEvent event) {
        Player player = event.getPlayer();

        int active = DeviantSkullRegistry.countActiveForOwner(player.getUniqueId());
        if (active > 0) {
            event.setCancelled(true);
            player.sendMessage("§cYou cannot sleep while your deviant is summoned!");
        }
    }
}
