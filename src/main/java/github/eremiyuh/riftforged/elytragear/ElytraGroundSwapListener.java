package github.eremiyuh.riftforged.elytragear;

import github.eremiyuh.riftforged.Riftforged;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Lets a sneaking, non-gliding player swap their worn chestplate slot with the loadout's
 * elytra slot by right-clicking with a firework rocket in hand.
 */
public class ElytraGroundSwapListener implements Listener {

    private final ElytraGearManager manager;
    private final Riftforged plugin;

    public ElytraGroundSwapListener(ElytraGearManager manager, Riftforged plugin) {
        this.manager = manager;
        this.plugin = plugin;
    }

    @EventHandler
    public void onInteract(PlayerInteractEvent event) {
        Action action = event.getAction();
        if (action != Action.RIGHT_CLICK_BLOCK && action != Action.RIGHT_CLICK_AIR) return;

        ItemStack usedItem = event.getItem();
        if (usedItem == null || usedItem.getType() != Material.FIREWORK_ROCKET) return;

        Player player = event.getPlayer();
        // Only while sneaking and on foot; a gliding player never swaps.
        if (!player.isSneaking() || player.isGliding()) return;

        // Cancelled before the checks below, so a sneaking right-click with a rocket never
        // launches it, even when nothing is swapped.
        event.setCancelled(true);

        // With rockets in both hands, the main-hand event already handled this click.
        if (event.getHand() == EquipmentSlot.OFF_HAND
                && player.getInventory().getItemInMainHand().getType() == Material.FIREWORK_ROCKET) return;

        ItemStack[] loadout = manager.getLoadout(player.getName());
        ItemStack loadoutItem = loadout[ElytraGearManager.SLOT_ELYTRA];
        ItemStack currentChestplate = player.getInventory().getChestplate();

        // Swaps whatever's in the loadout's elytra slot — a functional elytra or a chestplate —
        // against the live chestplate slot. An elytra without a "Sockets" lore line on either
        // side blocks the swap.
        if (isUnsocketedElytra(currentChestplate) || isUnsocketedElytra(loadoutItem)) return;

        boolean wearingRelevant = ElytraGearGui.isValidElytraSlotItem(currentChestplate);
        boolean storedRelevant = ElytraGearGui.isValidElytraSlotItem(loadoutItem);
        // Nothing to swap if neither side is a functional elytra or a chestplate.
        if (!wearingRelevant && !storedRelevant) return;

        // Checked before the swap so the message describes the item the player had on before.
        boolean wearingElytra = ElytraGearGui.isValidElytra(currentChestplate);
        player.getInventory().setChestplate(loadoutItem);
        // Either side may be null or any other item; the two are simply exchanged.
        loadout[ElytraGearManager.SLOT_ELYTRA] = currentChestplate;
        manager.save(player.getName());
        player.sendMessage(wearingElytra ? "§aStowed your loadout elytra." : "§aEquipped your loadout elytra.");
    }

    /** True for an ELYTRA with no lore line containing {@code Sockets}. */
    private static boolean isUnsocketedElytra(ItemStack item) {
        if (item == null || item.getType() != Material.ELYTRA) return false;
        ItemMeta meta = item.getItemMeta();
        // An elytra with no lore counts as unsocketed.
        if (meta == null || !meta.hasLore()) return true;
        List<String> lore = meta.getLore();
        for (String line : lore) {
            if (line != null && line.contains("Sockets")) return false;
        }
        return true;
    }
}
