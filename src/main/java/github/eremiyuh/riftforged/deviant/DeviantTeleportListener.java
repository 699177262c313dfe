package github.eremiyuh.riftforged.deviant;

import github.eremiyuh.riftforged.Riftforged;
import github.eremiyuh.riftforged.playerrpg.PlayerProfileManager;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerTeleportEvent;

/**
 * Automatically despawns summoned deviants when their owner teleports
 * more than 100 blocks away, to a different world, or by command,
 * ender pearl or spectate.
 */
public class DeviantTeleportListener implements Listener {

    private final Riftforged plugin;
    private final PlayerProfileManager profileManager;

    public DeviantTeleportListener(Riftforged plugin, PlayerProfileManager profileManager) {
        this.plugin = plugin;
        this.profileManager = profileManager;
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    /**
     * MONITOR priority lets other plugins finish changing or cancelling the event first, and this
     * handler skips teleports that were cancelled.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerTeleport(PlayerTeleportEvent event) {
        Player player = event.getPlayer();
        UUID playerId = player.getUniqueId();

        // Check if teleport is to a different world OR more than 100 blocks away
        boolean isDifferentWorld = !event.getFrom().getWorld().equals(event.getTo().getWorld());
        double distance = 0;

        if (!isDifferentWorld) {
            distance = event.getFrom().distance(event.getTo());
        }

        // Command, ender pearl and spectate teleports despawn at any distance; other causes only
        // past 100 blocks or across worlds.
        if (isDifferentWorld || distance > 100
                || event.getCause() == PlayerTeleportEvent.TeleportCause.COMMAND
                || event.getCause() == PlayerTeleportEvent.TeleportCause.ENDER_PEARL
                || event.getCause() == PlayerTeleportEvent.TeleportCause.SPECTATE) {
            // Small delay to ensure teleport is complete
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                // Check for any summoned deviants owned by this player
                boolean anyDespawned = false;
                for (UUID entityUUID : DeviantSkullRegistry.getEntitiesForOwner(playerId)) {
                    // The deviant is read before despawnDeviant, because unregistering removes it
                    // from the registry.
                    Deviant deviant = DeviantSkullRegistry.getDeviant(entityUUID);

                    // Despawn the deviant
                    despawnDeviant(entityUUID);
                    
                    // Flush the deviant's updated state back to its skull
                    if (deviant != null) {
                        // Writes the deviant's state back to the owner's skull item so it is not
                        // lost on despawn, no longer marked as summoned.
                        deviant.setEntityUUID(null);
                        DeviantSkullItem.flushToOwner(player, deviant);
                    }

                    anyDespawned = true;
                }

                if (anyDespawned) {
                    player.sendMessage("§eYour summoned deviants have been despawned due to teleport.");
                }
            }, 1L);
        }
    }

    private void despawnDeviant(UUID entityUUID) {
        // Get and remove the entity
        Entity entity = Bukkit.getEntity(entityUUID);
        // Registries are cleaned even if the entity is gone or unloaded, so stale UUIDs don't
        // count toward the owner's limit.
        if (entity != null && entity.isValid()) {
            entity.remove();
        }

        // Cleanup registries
        DeviantFollowTask.cancelTaskForEntity(entityUUID);
        DeviantEntityListener.unregisterEntity(entityUUID);
        DeviantRpgCombatListener.unregisterDeviant(entityUUID);
        DeviantSkullRegistry.unregister(entityUUID);
    }
}
