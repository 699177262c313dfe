package github.eremiyuh.riftforged.listeners;

import github.eremiyuh.riftforged.utils.GearRegistry;

import net.md_5.bungee.api.ChatColor;

import org.bukkit.Material;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Gear items and elytra skins cannot be modified, repaired or renamed at a vanilla anvil;
 * only applying an enchanted book to them is allowed.
 */
public class GearAnvilProtectionListener implements Listener {

    /** Tagged gear OR an elytra carrying a custom item model (elytra skin). */
    private static boolean isProtectedItem(ItemStack item) {
        if (item == null) return false;
        if (GearRegistry.isGearItem(item)) return true;
        // An elytra counts as skinned only if it carries a custom item model.
        return item.getType() == Material.ELYTRA && item.hasItemMeta() && item.getItemMeta().hasItemModel();
    }

    private static boolean isEnchantBookCombine(ItemStack first, ItemStack second) {
        // Only a protected item in the first slot with a plain enchanted book in the second
        // counts; a protected book in the second slot does not.
        return isProtectedItem(first) && second != null
                && second.getType() == Material.ENCHANTED_BOOK
                && !isProtectedItem(second);
    }

    @EventHandler
    public void onPrepareAnvil(PrepareAnvilEvent event) {
        ItemStack first  = event.getInventory().getFirstItem();
        ItemStack second = event.getInventory().getSecondItem();

        // Anvils that hold no protected item are left to vanilla.
        if (!(isProtectedItem(first) || isProtectedItem(second))) return;

        // Allow combining with enchanted books (e.g. enchantment books applying to gear).
        if (isEnchantBookCombine(first, second)) {
            // Keep the protected item's own existing name on the result.
            ItemStack result = event.getResult();
            if (result != null && result.hasItemMeta()) {
                ItemMeta resultMeta = result.getItemMeta();
                ItemMeta originalMeta = first.getItemMeta();
                // Copies the first item's name over the result, so an anvil rename can't apply; a
                // null name clears it.
                resultMeta.displayName(originalMeta != null ? originalMeta.displayName() : null);
                result.setItemMeta(resultMeta);
                event.setResult(result);
            }
            return;
        }

        // Block everything else.
        event.setResult(null);
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (event.getInventory().getType() != InventoryType.ANVIL) return;
        // Raw slot 2 is the anvil's result slot.
        if (event.getRawSlot() != 2) return;
        ItemStack firstItem  = event.getInventory().getItem(0);
        ItemStack secondItem = event.getInventory().getItem(1);
        // The result from a book combine can be taken as normal.
        if (isEnchantBookCombine(firstItem, secondItem)) return;
        ItemStack protectedItem = isProtectedItem(firstItem) ? firstItem : isProtectedItem(secondItem) ? secondItem : null;
        if (protectedItem == null) return;
        // Acts as a second check at take time: the click is cancelled and the anvil closed even if
        // a result is showing.
        event.setCancelled(true);
        event.getInventory().close();
        boolean isGear = GearRegistry.isGearItem(protectedItem);
        event.getWhoClicked().sendMessage(ChatColor.RED + "⚠ " +
                (isGear ? "Gear items" : "Elytra skins") +
                " cannot be modified, repaired, or renamed at a vanilla anvil (enchanting with a book is still allowed)."
        );
    }
}
