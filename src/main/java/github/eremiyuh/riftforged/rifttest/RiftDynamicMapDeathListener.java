package github.eremiyuh.riftforged.rifttest;

import org.bukkit.entity.LivingEntity;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDeathEvent;

/**
 * Hands the deaths of rift-tagged mobs (guards and the boss) to the rift manager. Drops are left
 * alone.
 */
class RiftDynamicMapDeathListener implements Listener {

    private final RiftDynamicMapManager manager;

    RiftDynamicMapDeathListener(RiftDynamicMapManager manager) {
        this.manager = manager;
    }

    @EventHandler
    public void onEntityDeath(EntityDeathEvent event) {
        LivingEntity entity = event.getEntity();
        if (RiftDynamicMapManager.isTaggedMob(entity)) {
            manager.onMobDeath(entity);
        }
    }
}
