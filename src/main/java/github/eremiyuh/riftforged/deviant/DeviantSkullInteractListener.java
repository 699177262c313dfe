/*
 * Turns main-hand right-clicks with a deviant skull into summon or recall actions. The handler
 * filters the event and cancels the vanilla interaction. It then checks the feature flag and
 * either opens the equipment GUI when sneaking, recalls the live entity found through
 * DeviantSkullRegistry, or fully reads the deviant from the item and asks DeviantSummonService to
 * spawn it at a spot derived from the click. A successful summon rewrites the skull so its data
 * and lore match. A recall clears the follow task, entity listener, combat and registry entries,
 * then writes the deviant back onto the skull.
 */
package github.eremiyuh.riftforged.deviant;

import java.util.UUID;

import github.eremiyuh.riftforged.features.FeatureRegistry;
import org.bukkit.Bukkit;
import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.RayTraceResult;

public class DeviantSkullInteractListener implements Listener {

    private final DeviantGuiManager guiManager;
    private final DeviantSummonService summonService;
    /** Set after construction and may still be null, in which case the feature check is skipped. */
    private FeatureRegistry featureRegistry;

    public DeviantSkullInteractListener(DeviantGuiManager guiManager, DeviantSummonService summonService) {
        this.guiManager = guiManager;
        this.summonService = summonService;
    }

    public void setFeatureRegistry(FeatureRegistry featureRegistry) {
        this.featureRegistry = featureRegistry;
    }

    /**
     * Right-click interact with a deviant skull:
     *   - plain right-click: toggle summon/despawn (calls DeviantSummonService)
     *   - sneak + right-click: open the equipment GUI.
     */
    @EventHandler
    public void onPlayerInteract(PlayerInteractEvent event) {
        // Bukkit fires this event once per hand, so without this filter a single click could
        // toggle summon twice.
        if (event.getHand() != EquipmentSlot.HAND) return;

        if (event.getAction() != Action.RIGHT_CLICK_AIR &&
                event.getAction() != Action.RIGHT_CLICK_BLOCK) return;

        ItemStack item = event.getPlayer().getInventory().getItemInMainHand();

        if (!DeviantSkullItem.isDeviantSkull(item)) return;

        // Cancelled before the feature check, so even a disabled skull is not used as a normal
        // item.
        event.setCancelled(true);

        if (featureRegistry != null && !featureRegistry.isEnabled("deviant")) {
            event.getPlayer().sendMessage("§cThe Deviant system has been disabled by an admin.");
            return;
        }

        if (event.getPlayer().isSneaking()) {
            // Sneaking takes priority, so no ID or registry lookup happens on this path.
            guiManager.openEquipGuiFromHeldItem(event.getPlayer());
            return;
        }

        UUID deviantId = DeviantSkullItem.readId(item);
        // readId also returns null for a missing or malformed ID tag, and the click is then
        // ignored without a message.
        if (deviantId == null) return;

        UUID existingEntityUUID = DeviantSkullRegistry.getEntityForDeviantId(deviantId);

        if (existingEntityUUID != null) {
            Entity existing = Bukkit.getEntity(existingEntityUUID);
            // A registry entry whose entity is gone, invalid or dead is dropped so the same click
            // can summon a fresh one.
            if (existing == null || !existing.isValid() || existing.isDead()) {
                // Registry was stale; fall through to summon.
                DeviantSkullRegistry.unregister(existingEntityUUID);
            } else {
                // A live registered entity exists; try to despawn it. If it is in combat,
                // despawn only sends a message.
                despawn(event.getPlayer(), existingEntityUUID);
                return;
            }
        }

        // The full deserialize happens only on the summon path.
        Deviant deviant = DeviantSkullItem.read(item);
        if (deviant == null) {
            event.getPlayer().sendMessage("§cThat deviant skull is corrupted and cannot be summoned.");
            return;
        }

        // The target may be null when no block is clicked and nothing is hit within 8 blocks.
        Location target = computeSummonTarget(event.getPlayer(), event);
        DeviantSummonService.Result result = summonService.summon(event.getPlayer(), deviant, target);

        if (result == DeviantSummonService.Result.SUCCESS) {
            // The item is rewritten only on SUCCESS, and any other result leaves the skull
            // untouched.
            DeviantSkullItem.flushToOwner(event.getPlayer(), deviant);
        }

        // Counted after the summon, so a successful one is included in the message.
        int nowActive = DeviantSkullRegistry.countActiveForOwner(event.getPlayer().getUniqueId());
        event.getPlayer().sendMessage(
                DeviantSummonService.messageFor(result, deviant, nowActive));
    }

    /**
     * Where to drop the summoned entity: clicked face if a block was hit, otherwise short
     * ray-trace forward. Returns null if neither resolves.
     */
    private Location computeSummonTarget(Player player, PlayerInteractEvent event) {
        Block clicked = event.getClickedBlock();
        if (clicked != null) {
            // For example, clicking the top face of the block at (10,64,10) yields the block at
            // (10,65,10), and the returned location (10.5,65,10.5) is the centre of its floor.
            Block placeOn = event.getBlockFace() != null ? clicked.getRelative(event.getBlockFace()) : clicked;
            return placeOn.getLocation().add(0.5, 0, 0.5);
        }
        // Fluids are ignored. The hit position is the exact surface point, not centred like the
        // clicked-block case.
        RayTraceResult trace = player.rayTraceBlocks(8.0, FluidCollisionMode.NEVER);
        if (trace != null && trace.getHitPosition() != null) {
            return trace.getHitPosition().toLocation(player.getWorld());
        }
        return null;
    }

    private void despawn(Player player, UUID entityUUID) {
        // A deviant with a current combat target cannot be recalled, and nothing is removed.
        if (DeviantRpgCombatListener.getDeviantTarget(entityUUID) != null) {
            player.sendMessage("§cYou can't recall your deviant while it's in combat!");
            return;
        }

        Deviant deviant   = DeviantSkullRegistry.getDeviant(entityUUID);
        Entity  entity    = Bukkit.getEntity(entityUUID);

        // The cleanup below runs even if the entity is already gone, so every index still drops
        // this UUID.
        if (entity != null && entity.isValid()) entity.remove();

        DeviantFollowTask.cancelTaskForEntity(entityUUID);
        DeviantEntityListener.unregisterEntity(entityUUID);
        DeviantRpgCombatListener.unregisterDeviant(entityUUID);
        DeviantSkullRegistry.unregister(entityUUID);

        // The deviant is null when the registry had no session, and then no skull is rewritten and
        // no message is sent.
        if (deviant != null) {
            deviant.setEntityUUID(null);
            DeviantSkullItem.flushToOwner(player, deviant);
            player.sendMessage("§a" + deviant.getName() + " has been recalled.");
        }
    }
}
