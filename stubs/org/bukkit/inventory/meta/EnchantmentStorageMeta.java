// Stand-in for the Paper server API (no registry serves it): only what Riftforged uses.
package org.bukkit.inventory.meta;

import java.util.Map;

import org.bukkit.enchantments.Enchantment;

/** Meta of an enchanted book: the enchantments it stores to hand on. */
public interface EnchantmentStorageMeta extends ItemMeta {

    Map<Enchantment, Integer> getStoredEnchants();

    boolean addStoredEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction);

    @Override
    EnchantmentStorageMeta clone();
}
