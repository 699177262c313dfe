package github.eremiyuh.riftforged.utils;

import github.eremiyuh.riftforged.Riftforged;

import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

/**
 * Marks items that must not be sold or traded away.
 */
public class UnsellableItems {

    private static NamespacedKey keyUnsellable;

    private UnsellableItems() {}

    /** Must run before mark, because the key stays null until it does. */
    public static void init(Riftforged plugin) {
        keyUnsellable = new NamespacedKey(plugin, "unsellable");
    }

    /** Tags the stack as unsellable in place. Null, air and meta-less items are left alone. */
    public static void mark(ItemStack item) {
        if (item == null || item.getType().isAir()) return;
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return;
        meta.getPersistentDataContainer().set(keyUnsellable, PersistentDataType.BYTE, (byte) 1);
        item.setItemMeta(meta);
    }
}
