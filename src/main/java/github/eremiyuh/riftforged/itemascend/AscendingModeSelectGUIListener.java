package github.eremiyuh.riftforged.itemascend;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;

/**
 * Routes a click on AscendingModeSelectGUI to the matching mode's working GUI.
 * It cancels the click (a plain button has nothing to be moved) and hands
 * control straight off.
 */
public class AscendingModeSelectGUIListener implements Listener {

    @EventHandler(priority = EventPriority.HIGH)
    public void onInventoryClick(InventoryClickEvent event) {
        // Matching on the holder type catches clicks in both the GUI and the player's own
        // inventory below it, so shift-clicks into the GUI are blocked too.
        if (!(event.getInventory().getHolder() instanceof AscendingModeSelectGUI gui)) return;
        if (!(event.getWhoClicked() instanceof Player player)) return;

        // The click is cancelled before routing so that no item moves, including on slots that are
        // not buttons.
        event.setCancelled(true);

        // Raw slots 0 to 17 belong to this GUI; a raw slot number in the player's inventory is
        // never one of these constants, so such a click does nothing.
        AscendingGUI.Mode mode = switch (event.getRawSlot()) {
            case AscendingModeSelectGUI.SLOT_SOCKET_STONE -> AscendingGUI.Mode.SOCKET_STONE;
            case AscendingModeSelectGUI.SLOT_SOCKET_UNLOCK -> AscendingGUI.Mode.SOCKET_UNLOCK;
            case AscendingModeSelectGUI.SLOT_LEVEL_STONE -> AscendingGUI.Mode.LEVEL_STONE;
            case AscendingModeSelectGUI.SLOT_REMOVE_STONE -> AscendingGUI.Mode.REMOVE_STONE;
            case AscendingModeSelectGUI.SLOT_REPAIR -> AscendingGUI.Mode.REPAIR;
            case AscendingModeSelectGUI.SLOT_REFINE -> AscendingGUI.Mode.REFINE;
            default -> null;
        };
        if (mode != null) {
            // Opening the next inventory replaces this one, so no separate close is needed.
            AscendingGUI.open(player, gui.getProfileManager(), mode);
        }
    }

    /**
     * Drags are cancelled because a drag is a separate event that the click handler does not
     * cover.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onInventoryDrag(InventoryDragEvent event) {
        if (!(event.getInventory().getHolder() instanceof AscendingModeSelectGUI)) return;
        // The select GUI is pure buttons -- nothing should ever be placed into it.
        event.setCancelled(true);
    }
}
