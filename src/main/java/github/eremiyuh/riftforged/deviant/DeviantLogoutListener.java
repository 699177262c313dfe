/*
 * On quit, finds each entity recorded for the player in DeviantSkullRegistry, removes it from the
 * world and from every registry, and writes its deviant back to the player's skull item.
 */
package github.eremiyuh.riftforged.deviant;

import github.eremiyuh.riftforged.Riftforged;
import github.eremiyuh.riftforged.playerrpg.PlayerProfileManager;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * On player quit: despawns any active deviants for that player, then flushes
 * each deviant back to its owner.
 */
public class DeviantLogoutListener implements Listener {

    private final Riftforged plugin;

    /**
     * Constructing the listener registers it with Bukkit, so no separate registration is needed.
     */
    public DeviantLogoutListener(Riftforged plugin, PlayerProfileManager profileManager) {
        this.plugin = plugin;
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        for (UUID entityUUID : DeviantSkullRegistry.getEntitiesForOwner(player.getUniqueId())) {
            // The deviant is read before despawnDeviant, which removes the entity from
            // DeviantSkullRegistry.
            Deviant deviant = DeviantSkullRegistry.getDeviant(entityUUID);
            despawnDeviant(entityUUID);
            if (deviant != null) {
                // Cleared before the flush so the skull no longer reads as summoned.
                deviant.setEntityUUID(null);
                DeviantSkullItem.flushToOwner(player, deviant);
            }
        }
    }

    /**
     * Removes the entity, cancels its follow task without that task's cleanup, and drops the UUID
     * from the listener, combat and skull registries, so the work cleanup would do is done here.
     */
    private void despawnDeviant(UUID entityUUID) {
        Entity entity = Bukkit.getEntity(entityUUID);
        if (entity != null && entity.isValid()) entity.remove();
        DeviantFollowTask.cancelTaskForEntity(entityUUID);
        DeviantEntityListener.unregisterEntity(entityUUID);
        DeviantRpgCombatListener.unregisterDeviant(entityUUID);
        DeviantSkullRegistry.unregister(entityUUID);
    }
}
