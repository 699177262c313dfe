package github.eremiyuh.riftforged.utils;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Counts and removes crafting ingredients in a player's storage slots (main inventory and
 * hotbar; armor and off-hand are never touched). Stacks match by isSimilar (type and meta, any
 * amount); the Material overloads match by type only.
 */
public final class CraftingIngredientUtils {

    private CraftingIngredientUtils() {}

    /** True when the player holds every stack in the list; similar entries are summed first. */
    public static boolean hasAll(Player player, List<ItemStack> required) {
        for (Map.Entry<ItemStack, Integer> e : merge(required).entrySet()) {
            if (countHave(player, e.getKey()) < e.getValue()) return false;
        }
        return true;
    }

    /** Removes every stack in the list. Callers check hasAll first. */
    public static void removeAll(Player player, List<ItemStack> required) {
        for (Map.Entry<ItemStack, Integer> e : merge(required).entrySet()) {
            remove(player, e.getKey()::isSimilar, e.getValue());
        }
    }

    /** Total amount of stacks similar to the item, ignoring the item's own amount. */
    public static int countHave(Player player, ItemStack item) {
        if (item == null || item.getType().isAir()) return 0;
        return count(player, item::isSimilar);
    }

    /** Total amount of stacks of this type, whatever their meta. */
    public static int countMaterial(Player player, Material material) {
        return count(player, s -> s.getType() == material);
    }

    public static boolean hasMaterial(Player player, Material material, int amount) {
        return countMaterial(player, material) >= amount;
    }

    /** Removes up to amount items of this type, whatever their meta. */
    public static void removeMaterial(Player player, Material material, int amount) {
        remove(player, s -> s.getType() == material, amount);
    }

    // -------------------------------------------------------------------------

    /** Similar stacks collapse into one amount-1 key with the summed amount as value. */
    private static Map<ItemStack, Integer> merge(List<ItemStack> required) {
        Map<ItemStack, Integer> merged = new LinkedHashMap<>();
        for (ItemStack stack : required) {
            if (stack == null || stack.getType().isAir()) continue;
            ItemStack one = stack.clone();
            one.setAmount(1);
            merged.merge(one, stack.getAmount(), Integer::sum);
        }
        return merged;
    }

    private static int count(Player player, Predicate<ItemStack> matches) {
        int total = 0;
        for (ItemStack stack : player.getInventory().getStorageContents()) {
            if (stack != null && !stack.getType().isAir() && matches.test(stack)) total += stack.getAmount();
        }
        return total;
    }

    private static void remove(Player player, Predicate<ItemStack> matches, int amount) {
        Inventory inv = player.getInventory();
        ItemStack[] storage = inv.getStorageContents();
        // Storage slots 0-35 have the same indices in the player inventory.
        for (int slot = 0; slot < storage.length && amount > 0; slot++) {
            ItemStack stack = storage[slot];
            if (stack == null || stack.getType().isAir() || !matches.test(stack)) continue;
            int take = Math.min(amount, stack.getAmount());
            amount -= take;
            if (take == stack.getAmount()) {
                inv.setItem(slot, null);
            } else {
                stack.setAmount(stack.getAmount() - take);
                inv.setItem(slot, stack);
            }
        }
    }
}
