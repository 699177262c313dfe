package github.eremiyuh.riftforged.utils;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/**
 * Marks inventories whose slots hold preview display items rather than real items.
 */
public final class PreviewInventoryHolder implements InventoryHolder {

    /**
     * A single shared marker; compare an inventory's holder to this instance to spot preview
     * inventories.
     */
    public static final PreviewInventoryHolder INSTANCE = new PreviewInventoryHolder();

    private PreviewInventoryHolder() {}

    @Override
    public Inventory getInventory() {
        // Returns no backing inventory, since this holder is only a marker.
        return null;
    }
}
