/*
 * Moves the drops of a block a player breaks straight into their inventory when the main-hand
 * item's gear id is a telekinesis tool. Creative players and dynamic map worlds are skipped.
 * Whatever does not fit is dropped at the broken block.
 */
package github.eremiyuh.riftforged.listeners;

import github.eremiyuh.riftforged.rifttest.RiftDynamicMapWorlds;
import github.eremiyuh.riftforged.utils.GearRegistry;
import github.eremiyuh.riftforged.utils.TelekinesisTools;

import java.util.Collection;
import java.util.Map;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.inventory.ItemStack;

public class TelekinesisListener implements Listener {

    @EventHandler(ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        Player player = event.getPlayer();
        if (player.getGameMode() == GameMode.CREATIVE) return;
        if (RiftDynamicMapWorlds.isDynamicMapWorld(player.getWorld())) return;

        ItemStack tool = player.getInventory().getItemInMainHand();
        String gearId = GearRegistry.getGearId(tool);
        if (!TelekinesisTools.isTelekinesisTool(gearId)) return;

        Block block = event.getBlock();
        // Drops are computed from the held tool and the player before the block's own drops are
        // switched off, so tool effects still shape what is collected.
        Collection<ItemStack> drops = block.getDrops(tool, player);

        event.setDropItems(false);

        Location dropLocation = block.getLocation();
        for (ItemStack drop : drops) {
            // addItem returns only the portion that could not be stored, and only that remainder
            // is dropped in the world.
            Map<Integer, ItemStack> leftover = player.getInventory().addItem(drop);
            leftover.values().forEach(d -> player.getWorld().dropItemNaturally(dropLocation, d));
        }
    }
}
