/*
 * Enforces block, container and interaction rules in dynamic map worlds; each handler first checks
 * RiftDynamicMapWorlds.isDynamicMapWorld and leaves every other world alone. Broken blocks yield
 * nothing: container contents are wiped, and item drops and experience are zeroed. Item frames,
 * decorated pots, bucket emptying, beds, spawn setting, mobs entering vehicles, non-loot
 * containers and listed crafting stations are all blocked. Containers that
 * RiftDynamicMapManager.isLootChestBlock accepts stay openable. A suffocating player takes no
 * damage, and a box of blocks around them is cleared to air.
 */
package github.eremiyuh.riftforged.rifttest;

import com.destroystokyo.paper.event.player.PlayerSetSpawnEvent;

import java.util.EnumSet;
import java.util.Set;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.Container;
import org.bukkit.block.DoubleChest;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockDropItemEvent;
import org.bukkit.event.block.BlockExpEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerBedEnterEvent;
import org.bukkit.event.player.PlayerBucketEmptyEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.vehicle.VehicleEnterEvent;

/**
 * Block/container protection + suffocation cleanup for the dynamic map instance, via
 * Bukkit/Paper events.
 */
class RiftDynamicMapBlockProtectionListener implements Listener {

    /**
     * Inventory types of utility blocks that onInventoryOpen refuses. They are only checked once
     * the holder is neither a Container nor a DoubleChest.
     */
    private static final Set<InventoryType> STATION_TYPES = EnumSet.of(
        InventoryType.ANVIL, InventoryType.GRINDSTONE, InventoryType.SMITHING,
        InventoryType.CARTOGRAPHY, InventoryType.LOOM, InventoryType.STONECUTTER,
        InventoryType.WORKBENCH, InventoryType.ENCHANTING, InventoryType.BEACON,
        InventoryType.LECTERN
    );

    /**
     * Every handler here uses HIGHEST with ignoreCancelled, so it runs after lower-priority
     * listeners and skips events they already cancelled.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        Block block = event.getBlock();
        if (!RiftDynamicMapWorlds.isDynamicMapWorld(block.getWorld())) return;
        // getState(false) returns the live state rather than a snapshot, so clearing its inventory
        // empties the real block before it breaks. Otherwise the contents would spill on break.
        BlockState state = block.getState(false);
        if (state instanceof Container container) container.getInventory().clear();
        // Suppresses the block's own drops. onBlockDropItem also empties any drop list that
        // reaches that event.
        event.setDropItems(false);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBlockExp(BlockExpEvent event) {
        if (!RiftDynamicMapWorlds.isDynamicMapWorld(event.getBlock().getWorld())) return;
        event.setExpToDrop(0);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBlockDropItem(BlockDropItemEvent event) {
        if (!RiftDynamicMapWorlds.isDynamicMapWorld(event.getBlockState().getWorld())) return;
        event.getItems().clear();
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onItemFrameInteract(PlayerInteractEntityEvent event) {
        if (!RiftDynamicMapWorlds.isDynamicMapWorld(event.getPlayer().getWorld())) return;
        if (event.getRightClicked() instanceof ItemFrame) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPotInteract(PlayerInteractEvent event) {
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        Block clicked = event.getClickedBlock();
        if (clicked == null || clicked.getType() != Material.DECORATED_POT) return;
        if (!RiftDynamicMapWorlds.isDynamicMapWorld(clicked.getWorld())) return;
        event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBucketEmpty(PlayerBucketEmptyEvent event) {
        if (!RiftDynamicMapWorlds.isDynamicMapWorld(event.getBlock().getWorld())) return;
        event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onVehicleEnter(VehicleEnterEvent event) {
        if (!RiftDynamicMapWorlds.isDynamicMapWorld(event.getVehicle().getWorld())) return;
        // Players may still enter vehicles; only non-player entrants, such as mobs pulled into a
        // boat or minecart, are refused.
        if (!(event.getEntered() instanceof Player)) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBedEnter(PlayerBedEnterEvent event) {
        if (!RiftDynamicMapWorlds.isDynamicMapWorld(event.getPlayer().getWorld())) return;
        event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onSetSpawn(PlayerSetSpawnEvent event) {
        Location target = event.getLocation();
        // When the event carries no location, the player's current world decides.
        World world = target != null ? target.getWorld() : event.getPlayer().getWorld();
        if (!RiftDynamicMapWorlds.isDynamicMapWorld(world)) return;
        event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onInventoryOpen(InventoryOpenEvent event) {
        if (!(event.getPlayer() instanceof Player player)) return;
        if (!RiftDynamicMapWorlds.isDynamicMapWorld(player.getWorld())) return;
        // For single containers, loot chests stay openable and every other container, such as a
        // barrel or furnace, is refused.
        if (event.getInventory().getHolder() instanceof Container container) {
            if (RiftDynamicMapManager.isLootChestBlock(container.getBlock())) return;
            event.setCancelled(true);
            return;
        }
        if (event.getInventory().getHolder() instanceof DoubleChest doubleChest) {
            // A double chest stays openable if either half is a loot chest, for example a loot
            // chest placed beside an ordinary chest.
            if (doubleChest.getLeftSide() instanceof Container left
                && RiftDynamicMapManager.isLootChestBlock(left.getBlock())) return;
            if (doubleChest.getRightSide() instanceof Container right
                && RiftDynamicMapManager.isLootChestBlock(right.getBlock())) return;
            event.setCancelled(true);
            return;
        }
        // Reached only when the holder is neither a Container nor a DoubleChest. Types outside
        // STATION_TYPES, such as a player's own inventory, open normally.
        if (STATION_TYPES.contains(event.getInventory().getType())) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onSuffocation(EntityDamageEvent event) {
        if (event.getCause() != EntityDamageEvent.DamageCause.SUFFOCATION) return;
        if (!(event.getEntity() instanceof Player player)) return;
        if (!RiftDynamicMapWorlds.isDynamicMapWorld(player.getWorld())) return;
        event.setCancelled(true);
        // The block at the player's feet is the centre of the cleared box.
        clearAround(player.getLocation().getBlock());
    }

    private void clearAround(Block center) {
        for (int dx = -2; dx <= 2; dx++) {
            for (int dy = -2; dy <= 2; dy++) {
                for (int dz = -2; dz <= 2; dz++) {
                    // dx, dy and dz each run from -2 to 2, so 5 × 5 × 5 = 125 blocks become air.
                    // applyPhysics false means no neighbour physics updates are triggered.
                    center.getRelative(dx, dy, dz).setType(Material.AIR, false);
                }
            }
        }
    }
}
