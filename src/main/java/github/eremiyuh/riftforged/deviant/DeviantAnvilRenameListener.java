/*
 * Carries an anvil rename of a deviant skull into the deviant data stored on that skull. When the
 * anvil's result slot holds a named deviant skull, the uncoloured name is set on the deviant read
 * from the item. It is also set on the registry's live copy if the deviant is summoned, then
 * written back to the result stack. A deviant with an entity UUID then has its entity refreshed.
 */
package github.eremiyuh.riftforged.deviant;

import github.eremiyuh.riftforged.Riftforged;

import java.util.UUID;

import org.bukkit.ChatColor;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.AnvilInventory;
import org.bukkit.inventory.ItemStack;

public class DeviantAnvilRenameListener implements Listener {

    private final Riftforged plugin;

    public DeviantAnvilRenameListener(Riftforged plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getClickedInventory() instanceof AnvilInventory)) return;
        // Slot 2 is the anvil's output slot, so clicks on the input slots are ignored.
        if (event.getSlot() != 2) return;

        ItemStack result = event.getCurrentItem();
        if (!DeviantSkullItem.isDeviantSkull(result)) return;
        if (!result.hasItemMeta() || !result.getItemMeta().hasDisplayName()) return;

        String newName = ChatColor.stripColor(result.getItemMeta().getDisplayName());
        if (newName == null || newName.isBlank()) return;

        Deviant deviant = DeviantSkullItem.read(result);
        if (deviant == null) return;

        deviant.setName(newName);
        // A summoned deviant's live copy is renamed too, or the next save would write the old name back.
        UUID entityUUID = DeviantSkullRegistry.getEntityForDeviantId(deviant.getId());
        Deviant live = entityUUID != null ? DeviantSkullRegistry.getDeviant(entityUUID) : null;
        if (live != null) live.setName(newName);

        DeviantSkullItem.write(result, deviant);

        if (deviant.getEntityUUID() != null) {
            DeviantEntityRefresher.refresh(plugin, deviant);
        }
    }
}
