package github.eremiyuh.riftforged.listeners;

import github.eremiyuh.riftforged.playerrpg.ElytraSkinTheme;

import java.util.Map;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.inventory.AnvilInventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Lets skinned elytra take Protection and Thorns at an anvil, from an enchanted book or another
 * enchanted item, using vanilla's combine rule capped at each enchant's max level.
 */
public class ElytraEnchantCompatibilityListener implements Listener {

    /** Enchants that may be applied to skinned elytra items. */
    private static final Enchantment[] ALLOWED = {
            Enchantment.PROTECTION, Enchantment.THORNS
    };

    /**
     * Applies the allowed enchants from the second anvil slot onto a skinned elytra in the first
     * slot and raises the repair cost to cover them.
     */
    @EventHandler
    public void onPrepareAnvil(PrepareAnvilEvent event) {
        AnvilInventory anvil = event.getInventory();
        ItemStack base = anvil.getItem(0);
        ItemStack addition = anvil.getItem(1);
        // Both anvil slots must hold an item before anything is combined.
        if (base == null || addition == null) return;
        if (base.getType() != Material.ELYTRA) return;
        // Only elytra with a skin id are handled; plain elytra keep vanilla anvil behaviour.
        if (ElytraSkinTheme.getSkinId(base) == null) return;

        Map<Enchantment, Integer> incoming = incomingEnchants(addition);
        // Starts from vanilla's result when there is one, so changes vanilla already made are
        // kept; otherwise it builds on a copy of the base.
        ItemStack result = event.getResult() != null ? event.getResult() : base.clone();
        ItemMeta resultMeta = result.getItemMeta();
        boolean changed = false;
        int addedCost = 0;
        for (Enchantment enchant : ALLOWED) {
            Integer incomingLevel = incoming.get(enchant);
            if (incomingLevel == null) continue;
            // Levels are read from the base, not the result, so the combine rule always compares
            // against the item as it was put in.
            int currentLevel = base.getEnchantmentLevel(enchant);
            // Vanilla's combine rule: a new enchant takes the incoming level as-is; matching an
            // existing level raises it by exactly 1; anything else keeps the higher of the two.
            int newLevel;
            if (currentLevel == 0) {
                newLevel = incomingLevel;
            } else if (currentLevel == incomingLevel) {
                newLevel = currentLevel + 1;
            } else {
                newLevel = Math.max(currentLevel, incomingLevel);
            }
            // Capped at the enchant's max level, so two Protection IV sources stay at IV rather
            // than reaching V.
            newLevel = Math.min(newLevel, enchant.getMaxLevel());
            // Skips enchants the combine leaves unchanged, so they add no cost and alone never
            // produce a result.
            if (newLevel == currentLevel) continue;
            resultMeta.addEnchant(enchant, newLevel, true);
            // 4 levels of cost per resulting enchant level.
            addedCost += 4 * newLevel;
            changed = true;
        }
        if (!changed) return;
        // Skinned elytra show no enchantment glint.
        resultMeta.setEnchantmentGlintOverride(false);
        result.setItemMeta(resultMeta);
        event.setResult(result);
        // Never lower the cost vanilla already computed.
        event.getView().setRepairCost(Math.max(event.getView().getRepairCost(), addedCost));
    }

    /** Enchanted books carry their enchants as stored entries; other items carry them directly. */
    private Map<Enchantment, Integer> incomingEnchants(ItemStack addition) {
        if (addition.getType() == Material.ENCHANTED_BOOK
                && addition.getItemMeta() instanceof EnchantmentStorageMeta storageMeta) {
            // Enchanted books hold their enchants as stored entries, which getEnchantments doesn't
            // return.
            return storageMeta.getStoredEnchants();
        }
        return addition.getEnchantments();
    }
}
