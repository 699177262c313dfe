// Stand-in for the Paper server API (no registry serves it): only what Riftforged uses.
package org.bukkit.inventory;

public interface PlayerInventory extends Inventory {

    ItemStack getItem(EquipmentSlot slot);

    ItemStack getItemInMainHand();

    void setItemInMainHand(ItemStack item);

    ItemStack getItemInOffHand();

    void setItemInOffHand(ItemStack item);

    ItemStack getHelmet();

    ItemStack getChestplate();

    void setChestplate(ItemStack item);

    ItemStack getLeggings();

    ItemStack getBoots();

    ItemStack[] getArmorContents();

    void setArmorContents(ItemStack[] items);
}
