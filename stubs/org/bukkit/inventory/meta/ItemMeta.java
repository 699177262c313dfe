// Stand-in for the Paper server API (no registry serves it): only what Riftforged uses.
package org.bukkit.inventory.meta;

import java.util.Collection;
import java.util.List;

import com.google.common.collect.Multimap;
import net.kyori.adventure.text.Component;
import org.bukkit.NamespacedKey;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.meta.components.UseCooldownComponent;
import org.bukkit.persistence.PersistentDataHolder;

/** The data of an item beyond its type and amount; ItemStack.getItemMeta() hands out a copy. */
public interface ItemMeta extends Cloneable, PersistentDataHolder {

    boolean hasDisplayName();

    /** The name in legacy section-sign form, or "" when there is none. */
    String getDisplayName();

    void setDisplayName(String name);

    /** The name as a component, or null when there is none. */
    Component displayName();

    void displayName(Component displayName);

    boolean hasLore();

    /** The lore lines in legacy section-sign form, or null when there is none. */
    List<String> getLore();

    void setLore(List<String> lore);

    void lore(List<? extends Component> lore);

    boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction);

    void addItemFlags(ItemFlag... flags);

    void removeItemFlags(ItemFlag... flags);

    void setUnbreakable(boolean unbreakable);

    boolean hasAttributeModifiers();

    /** An immutable copy of all modifiers, or null when there are none. */
    Multimap<Attribute, AttributeModifier> getAttributeModifiers();

    /** An immutable copy of the modifiers of one attribute, or null when there are none. */
    Collection<AttributeModifier> getAttributeModifiers(Attribute attribute);

    boolean addAttributeModifier(Attribute attribute, AttributeModifier modifier);

    void setAttributeModifiers(Multimap<Attribute, AttributeModifier> attributeModifiers);

    boolean removeAttributeModifier(Attribute attribute);

    boolean hasMaxStackSize();

    int getMaxStackSize();

    void setMaxStackSize(Integer max);

    void setEnchantmentGlintOverride(Boolean override);

    boolean hasItemModel();

    void setItemModel(NamespacedKey itemModel);

    boolean hasUseCooldown();

    UseCooldownComponent getUseCooldown();

    void setUseCooldown(UseCooldownComponent cooldown);

    ItemMeta clone();
}
