package github.eremiyuh.riftforged.deviant;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * Emerald payment for the buy GUI. Only plain emeralds count, so a renamed or otherwise tagged
 * emerald item is never spent as currency.
 */
public final class DeviantEmeraldPayment {

    private DeviantEmeraldPayment() {}

    public static boolean canAfford(Player player, int amount) {
        return countInventoryEmeralds(player) >= amount;
    }

    public static int countInventoryEmeralds(Player player) {
        PlayerInventory inv = player.getInventory();
        int total = 0;
        for (int slot = 0; slot < inv.getSize(); slot++) {
            ItemStack item = inv.getItem(slot);
            if (isEmerald(item)) total += item.getAmount();
        }
        return total;
    }

    /**
     * Takes {@code amount} emeralds slot by slot in inventory order. Callers check
     * {@link #canAfford} first; a short inventory just loses what it has.
     */
    public static void charge(Player player, int amount) {
        PlayerInventory inv = player.getInventory();
        int remaining = amount;
        for (int slot = 0; slot < inv.getSize() && remaining > 0; slot++) {
            ItemStack item = inv.getItem(slot);
            if (!isEmerald(item)) continue;
            int take = Math.min(remaining, item.getAmount());
            remaining -= take;
            if (take >= item.getAmount()) {
                inv.setItem(slot, null);
            } else {
                item.setAmount(item.getAmount() - take);
                inv.setItem(slot, item);
            }
        }
    }

    private static boolean isEmerald(ItemStack item) {
        return item != null && item.getType() == Material.EMERALD && !item.hasItemMeta();
    }
}
