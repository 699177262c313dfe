package github.eremiyuh.riftforged.listeners;

import github.eremiyuh.riftforged.utils.ElytraRecipeRegistry;
import github.eremiyuh.riftforged.utils.GearRecipeRegistry;

import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

/**
 * Unlocks every gear and elytra-skin recipe for each player on every join.
 */
public class GearRecipeDiscoveryListener implements Listener {

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // Unlock all gear recipes.
        for (NamespacedKey key : GearRecipeRegistry.allRecipeKeys()) {
            player.discoverRecipe(key);
        }
        // Unlock all elytra skin recipes. Discovering a recipe the player already knows is a
        // no-op, so re-discovering the full set every join is safe.
        for (NamespacedKey key : ElytraRecipeRegistry.allRecipeKeys()) {
            player.discoverRecipe(key);
        }
    }
}
