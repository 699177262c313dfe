package github.eremiyuh.riftforged.elytragear;

import github.eremiyuh.riftforged.Riftforged;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Handles slot-type filtering, cancellations, and sync for {@link ElytraGearGui}.
 * Drags are cancelled outright; clicks are validated per slot.
 */
public class ElytraGearListener implements Listener {

    private final Riftforged plugin;

    public ElytraGearListener(Riftforged plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        // Only screens owned by ElytraGearGui are handled; every other inventory passes through
        // untouched.
        if (!(event.getInventory().getHolder() instanceof ElytraGearGui gui)) return;

        if (!(event.getWhoClicked() instanceof Player player)) return;

        // Clicks in the player's own inventory (bottom half) are allowed, but shift-clicking
        // an item across is disabled — it would try to auto-file into the top inventory, which
        // has our functional slots. Force manual placement instead.
        boolean clickedTop = event.getClickedInventory() != null
                && event.getClickedInventory().equals(event.getView().getTopInventory());
        // Shift-click from the bottom inventory is cancelled because it would place items into the
        // top inventory without any slot check.
        if (!clickedTop) {
            if (event.isShiftClick()) event.setCancelled(true);
            return;
        }

        int slot = event.getSlot();

        if (slot == ElytraGearGui.SLOT_CLOSE) {
            event.setCancelled(true);
            player.closeInventory();
            return;
        }

        // Header, filler and any other non-functional slot is locked.
        if (!ElytraGearGui.isFunctionalSlot(slot)) {
            event.setCancelled(true);
            return;
        }

        // Null means nothing is being placed, such as a pickup; these clicks are allowed without
        // type checks.
        ItemStack incoming = resolveIncomingItem(event, player);
        if (incoming != null) {
            boolean valid = slot == ElytraGearGui.SLOT_ELYTRA
                    ? ElytraGearGui.isValidElytraSlotItem(incoming)
                    : ElytraGearGui.isValidRocket(incoming);
            if (!valid) {
                event.setCancelled(true);
                player.sendMessage(slot == ElytraGearGui.SLOT_ELYTRA
                        ? "§cOnly a World Boss elytra or a chestplate can go here."
                        : "§cOnly firework rockets can go here.");
                return;
            }
        }

        // Runs one tick later because the click has not changed the inventory yet while this
        // handler runs.
        Bukkit.getScheduler().runTask(plugin, gui::syncFromInventory);
    }

    /** Works out what item would actually end up in the clicked slot, so we can validate it. */
    private ItemStack resolveIncomingItem(InventoryClickEvent event, Player player) {
        // A hotbar number key swaps the clicked slot with that hotbar slot, so the hotbar item is
        // what arrives.
        if (event.getClick() == ClickType.NUMBER_KEY) {
            return player.getInventory().getItem(event.getHotbarButton());
        }
        // The swap-offhand key swaps the clicked slot with the offhand, so the offhand item arrives.
        if (event.getClick() == ClickType.SWAP_OFFHAND) {
            ItemStack offhand = player.getInventory().getItemInOffHand();
            return offhand.getType().isAir() ? null : offhand;
        }
        return switch (event.getAction()) {
            case PLACE_ALL, PLACE_SOME, PLACE_ONE, SWAP_WITH_CURSOR -> event.getCursor();
            default -> null;
        };
    }

    @EventHandler
    public void onInventoryDrag(InventoryDragEvent event) {
        // Drags can spread items over several slots at once, which this per-slot validation does
        // not cover.
        if (event.getInventory().getHolder() instanceof ElytraGearGui) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        if (event.getInventory().getHolder() instanceof ElytraGearGui gui) {
            // Synchronous, so the final contents are stored before the screen is gone.
            gui.syncFromInventory();
        }
    }
}
