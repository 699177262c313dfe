package github.eremiyuh.riftforged.listeners;

import github.eremiyuh.riftforged.playerrpg.GearLevelSystem;
import github.eremiyuh.riftforged.playerrpg.RollableStat;
import github.eremiyuh.riftforged.utils.EnchantmentStoneItem;
import github.eremiyuh.riftforged.utils.GearRegistry;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.event.inventory.PrepareGrindstoneEvent;
import org.bukkit.event.inventory.PrepareItemCraftEvent;
import org.bukkit.event.inventory.SmithItemEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * Socket an enchantment stone directly onto gear from your inventory:
 * hold the stone on your cursor and click a gear item (left or right). Repeated clicks keep adding
 * more lines until the item's socket capacity is full. Also blocks stones from every crafting /
 * smithing surface so they can only be used via this quick-socket flow.
 */
public class EnchantmentStoneListener implements Listener {

    /** Hold a stone and click gear to socket it. A successful socket consumes one stone. */
    @EventHandler
    public void onQuickSocket(InventoryClickEvent event) {
        // Only clicks inside the player's own inventory socket stones; clicks in container slots
        // go on as normal.
        if (!(event.getClickedInventory() instanceof PlayerInventory)) return;
        if (!(event.getWhoClicked() instanceof Player player)) return;
        // Shift, number-key and other click types are left to vanilla.
        if (event.getClick() != ClickType.LEFT && event.getClick() != ClickType.RIGHT) return;

        ItemStack cursor = event.getCursor();
        ItemStack target = event.getCurrentItem();
        if (!EnchantmentStoneItem.isStone(cursor)) return;
        if (target == null || target.getType().isAir()) return;
        if (!GearRegistry.isGearItem(target)) return;

        // Cancelled before any checks that can fail, so a stone clicked onto gear is never swapped
        // into the slot, even when socketing is refused.
        event.setCancelled(true);
        if (GearRegistry.isBroken(target)) {
            player.sendMessage(ChatColor.RED + "That item is broken — Repair it at the Combine Forge first.");
            return;
        }

        RollableStat.Line stoneLine = EnchantmentStoneItem.getLine(cursor);
        // A stone with no readable line is ignored; the click stays cancelled and nothing is used
        // up.
        if (stoneLine == null) return;

        GearLevelSystem.SocketResult result = GearLevelSystem.socketStone(target, stoneLine);
        switch (result) {
            case SOCKETED, REPLACED -> {
                // Write the socketed item back to the clicked slot and consume one stone from the cursor.
                event.setCurrentItem(target);
                // The last stone empties the cursor; otherwise the stack shrinks by one.
                if (cursor.getAmount() <= 1) {
                    player.setItemOnCursor(null);
                } else {
                    cursor.setAmount(cursor.getAmount() - 1);
                    player.setItemOnCursor(cursor);
                }
                player.sendMessage(ChatColor.GREEN + "Socketed! " + stoneLine.stat().displayName()
                        + " is now Lv " + stoneLine.level() + ".");
                // Resync so the client shows the updated item.
                player.updateInventory();
            }
            case ALREADY_HIGHER -> {
                // Stays 0 if no line for this stat is found on the item.
                int existingLevel = 0;
                for (RollableStat.Line l : GearRegistry.getGearStatLines(target)) {
                    if (l.stat() == stoneLine.stat()) { existingLevel = l.level(); break; }
                }
                player.sendMessage(ChatColor.RED + "This item already has a " + stoneLine.stat().displayName()
                        + " stone socketed at Lv " + existingLevel + " — your stone (Lv " + stoneLine.level()
                        + ") isn't higher. Level it up more first (Level a Stone).");
            }
            case FULL -> {
                int capacity = GearRegistry.getSocketCapacity(target);
                int filled = GearRegistry.getGearStatLines(target).size();
                player.sendMessage(ChatColor.RED + "This item's sockets are full (" + filled + "/" + capacity
                        + "). Unlock more sockets first.");
            }
            // Any other result changes nothing and sends no message.
            default -> { }
        }
    }

    /** Blocks stones from every crafting / smithing surface to keep them socket-only. */
    @EventHandler
    public void onPrepareCraft(PrepareItemCraftEvent event) {
        // Any stone in the grid clears the result, whatever recipe matched.
        for (ItemStack item : event.getInventory().getMatrix()) {
            if (EnchantmentStoneItem.isStone(item)) {
                event.getInventory().setResult(null);
                return;
            }
        }
    }

    @EventHandler
    public void onPrepareAnvil(PrepareAnvilEvent event) {
        // Checks every anvil slot, so a stone in either input blocks the result.
        for (ItemStack item : event.getInventory().getContents()) {
            if (EnchantmentStoneItem.isStone(item)) {
                event.setResult(null);
                return;
            }
        }
    }

    @EventHandler
    public void onPrepareGrindstone(PrepareGrindstoneEvent event) {
        for (ItemStack item : event.getInventory().getContents()) {
            if (EnchantmentStoneItem.isStone(item)) {
                event.setResult(null);
                return;
            }
        }
    }

    @EventHandler
    public void onSmithingTableUse(SmithItemEvent event) {
        for (ItemStack item : event.getInventory().getContents()) {
            if (EnchantmentStoneItem.isStone(item)) {
                // Smithing is cancelled at the moment of taking the result.
                event.setCancelled(true);
                return;
            }
        }
    }
}
