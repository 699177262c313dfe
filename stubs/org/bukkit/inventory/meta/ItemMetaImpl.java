// Stand-in for the Paper server API (no registry serves it): only what Riftforged uses.
package org.bukkit.inventory.meta;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;
import net.kyori.adventure.text.Component;
import org.bukkit.Color;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.EquipmentSlotGroup;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.meta.components.UseCooldownComponent;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.SimplePersistentDataContainer;
import org.bukkit.potion.PotionType;

/**
 * The stand-in's item meta: one class holding every item property, with small subclasses for
 * the kinds of item that carry more (crossbows, enchanted books, leather armour, potions).
 * Text set in legacy form stays in legacy form and text set as components stays a component;
 * each getter converts when asked for the other form.
 */
public class ItemMetaImpl implements ItemMeta, Damageable {

    private Component nameComponent;
    private String nameLegacy;
    private List<Component> loreComponents;
    private List<String> loreLegacy;
    private Map<Enchantment, Integer> enchants = new LinkedHashMap<>();
    private Multimap<Attribute, AttributeModifier> modifiers;
    private Set<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
    private boolean unbreakable;
    private Integer maxStackSize;
    private Boolean glintOverride;
    private NamespacedKey itemModel;
    private Cooldown useCooldown;
    private int damage;
    private SimplePersistentDataContainer pdc = new SimplePersistentDataContainer();

    ItemMetaImpl() {
    }

    /** A fresh, empty meta of the kind the material carries, or null for air. */
    public static ItemMetaImpl forMaterial(Material material) {
        if (material == null || material.isAir()) return null;
        String name = material.name();
        // Only these materials get a special meta kind, and every other non-air material gets the
        // plain meta. Paper gives many more materials their own meta kinds, such as skulls, books
        // and banners, which this stub does not have.
        return switch (name) {
            case "CROSSBOW" -> new Crossbow();
            case "ENCHANTED_BOOK" -> new EnchantmentStorage();
            case "LEATHER_HELMET", "LEATHER_CHESTPLATE", "LEATHER_LEGGINGS", "LEATHER_BOOTS",
                 "LEATHER_HORSE_ARMOR" -> new LeatherArmor();
            case "POTION", "SPLASH_POTION", "LINGERING_POTION", "TIPPED_ARROW" -> new Potion();
            default -> new ItemMetaImpl();
        };
    }

    /** This meta as the given material would hold it: the same kind is copied whole, another kind keeps the common part. */
    public ItemMetaImpl convertFor(Material material) {
        ItemMetaImpl target = forMaterial(material);
        if (target == null) return null;
        if (target.getClass() == getClass()) return clone();
        target.copyCommonFrom(this);
        return target;
    }

    private void copyCommonFrom(ItemMetaImpl other) {
        ItemMetaImpl copy = other.cloneCommon();
        nameComponent = copy.nameComponent;
        nameLegacy = copy.nameLegacy;
        loreComponents = copy.loreComponents;
        loreLegacy = copy.loreLegacy;
        enchants = copy.enchants;
        modifiers = copy.modifiers;
        flags = copy.flags;
        unbreakable = copy.unbreakable;
        maxStackSize = copy.maxStackSize;
        glintOverride = copy.glintOverride;
        itemModel = copy.itemModel;
        useCooldown = copy.useCooldown;
        damage = copy.damage;
        pdc = copy.pdc;
    }

    // ---- display name and lore ----

    @Override
    public boolean hasDisplayName() {
        return nameComponent != null || nameLegacy != null;
    }

    @Override
    public String getDisplayName() {
        if (nameLegacy != null) return nameLegacy;
        return nameComponent != null ? TextForms.toLegacy(nameComponent) : "";
    }

    @Override
    public void setDisplayName(String name) {
        nameComponent = null;
        nameLegacy = name;
    }

    @Override
    public Component displayName() {
        if (nameComponent != null) return nameComponent;
        return nameLegacy != null ? TextForms.fromLegacy(nameLegacy) : null;
    }

    @Override
    public void displayName(Component displayName) {
        nameLegacy = null;
        nameComponent = displayName;
    }

    @Override
    public boolean hasLore() {
        return (loreLegacy != null && !loreLegacy.isEmpty()) || (loreComponents != null && !loreComponents.isEmpty());
    }

    @Override
    public List<String> getLore() {
        if (loreLegacy != null) return loreLegacy.isEmpty() ? null : new ArrayList<>(loreLegacy);
        if (loreComponents == null || loreComponents.isEmpty()) return null;
        List<String> lines = new ArrayList<>();
        for (Component line : loreComponents) lines.add(TextForms.toLegacy(line));
        return lines;
    }

    @Override
    public void setLore(List<String> lore) {
        loreComponents = null;
        loreLegacy = lore == null ? null : new ArrayList<>(lore);
    }

    /** The lore lines as components, or null when there is none. */
    public List<Component> lore() {
        if (loreComponents != null) return loreComponents.isEmpty() ? null : new ArrayList<>(loreComponents);
        if (loreLegacy == null || loreLegacy.isEmpty()) return null;
        List<Component> lines = new ArrayList<>();
        for (String line : loreLegacy) lines.add(TextForms.fromLegacy(line));
        return lines;
    }

    @Override
    public void lore(List<? extends Component> lore) {
        loreLegacy = null;
        loreComponents = lore == null ? null : new ArrayList<>(lore);
    }

    // ---- enchantments ----

    @Override
    public boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction) {
        Objects.requireNonNull(enchantment, "enchantment");
        if (!ignoreLevelRestriction && (level < 1 || level > enchantment.getMaxLevel())) return false;
        Integer old = enchants.put(enchantment, level);
        return old == null || old != level;
    }

    public Map<Enchantment, Integer> getEnchants() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(enchants));
    }

    public int getEnchantLevel(Enchantment enchantment) {
        return enchants.getOrDefault(enchantment, 0);
    }

    public boolean hasEnchant(Enchantment enchantment) {
        return enchants.containsKey(enchantment);
    }

    // ---- flags and simple components ----

    @Override
    public void addItemFlags(ItemFlag... itemFlags) {
        Collections.addAll(flags, itemFlags);
    }

    @Override
    public void removeItemFlags(ItemFlag... itemFlags) {
        for (ItemFlag flag : itemFlags) flags.remove(flag);
    }

    public boolean hasItemFlag(ItemFlag flag) {
        return flags.contains(flag);
    }

    @Override
    public void setUnbreakable(boolean unbreakable) {
        this.unbreakable = unbreakable;
    }

    public boolean isUnbreakable() {
        return unbreakable;
    }

    @Override
    public boolean hasMaxStackSize() {
        return maxStackSize != null;
    }

    /** The overriding max stack size; only meaningful when hasMaxStackSize() is true. */
    @Override
    public int getMaxStackSize() {
        if (maxStackSize == null) throw new IllegalStateException("The item has no max stack size override");
        return maxStackSize;
    }

    @Override
    public void setMaxStackSize(Integer max) {
        if (max != null && (max < 1 || max > 99)) {
            throw new IllegalArgumentException("The max stack size must be between 1 and 99, not " + max);
        }
        maxStackSize = max;
    }

    @Override
    public void setEnchantmentGlintOverride(Boolean override) {
        glintOverride = override;
    }

    public Boolean getEnchantmentGlintOverride() {
        return glintOverride;
    }

    @Override
    public boolean hasItemModel() {
        return itemModel != null;
    }

    public NamespacedKey getItemModel() {
        return itemModel;
    }

    @Override
    public void setItemModel(NamespacedKey itemModel) {
        this.itemModel = itemModel;
    }

    @Override
    public boolean hasUseCooldown() {
        return useCooldown != null;
    }

    /** A copy of the cooldown, or a default one (1 second, no group) when there is none. */
    @Override
    public UseCooldownComponent getUseCooldown() {
        return useCooldown != null ? useCooldown.copy() : new Cooldown(1.0f, null);
    }

    @Override
    public void setUseCooldown(UseCooldownComponent cooldown) {
        useCooldown = cooldown == null ? null : new Cooldown(cooldown.getCooldownSeconds(), cooldown.getCooldownGroup());
    }

    @Override
    public int getDamage() {
        return damage;
    }

    @Override
    public void setDamage(int damage) {
        this.damage = Math.max(0, damage);
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        return pdc;
    }

    // ---- attribute modifiers ----

    @Override
    public boolean hasAttributeModifiers() {
        return modifiers != null && !modifiers.isEmpty();
    }

    @Override
    public Multimap<Attribute, AttributeModifier> getAttributeModifiers() {
        return hasAttributeModifiers() ? ImmutableMultimap.copyOf(modifiers) : null;
    }

    @Override
    public Collection<AttributeModifier> getAttributeModifiers(Attribute attribute) {
        Objects.requireNonNull(attribute, "attribute");
        if (!hasAttributeModifiers() || !modifiers.containsKey(attribute)) return null;
        return ImmutableList.copyOf(modifiers.get(attribute));
    }

    @Override
    public boolean addAttributeModifier(Attribute attribute, AttributeModifier modifier) {
        Objects.requireNonNull(attribute, "attribute");
        Objects.requireNonNull(modifier, "modifier");
        if (modifiers == null) modifiers = LinkedHashMultimap.create();
        String id = keyId(modifier.getKey());
        for (Map.Entry<Attribute, AttributeModifier> e : modifiers.entries()) {
            if (e.getKey() == attribute && keyId(e.getValue().getKey()).equals(id)) {
                throw new IllegalArgumentException("Cannot register AttributeModifier. Modifier is already applied! " + id);
            }
        }
        return modifiers.put(attribute, modifier);
    }

    @Override
    public void setAttributeModifiers(Multimap<Attribute, AttributeModifier> attributeModifiers) {
        if (attributeModifiers == null || attributeModifiers.isEmpty()) {
            modifiers = null;
            return;
        }
        modifiers = LinkedHashMultimap.create();
        for (Map.Entry<Attribute, AttributeModifier> e : attributeModifiers.entries()) {
            addAttributeModifier(e.getKey(), e.getValue());
        }
    }

    @Override
    public boolean removeAttributeModifier(Attribute attribute) {
        Objects.requireNonNull(attribute, "attribute");
        return modifiers != null && !modifiers.removeAll(attribute).isEmpty();
    }

    private static String keyId(NamespacedKey key) {
        return key.getNamespace() + ":" + key.getKey();
    }

    /** Parses "namespace:key" (a bare key is in the minecraft namespace); null when blank. */
    static NamespacedKey keyFrom(String id) {
        if (id == null || id.isBlank()) return null;
        int colon = id.indexOf(':');
        return colon < 0 ? NamespacedKey.minecraft(id) : new NamespacedKey(id.substring(0, colon), id.substring(colon + 1));
    }

    // ---- copying and comparing ----

    /** True when nothing is set, so an item holding it counts as having no meta. */
    public boolean isEmpty() {
        return equals(forMaterialKind());
    }

    private ItemMetaImpl forMaterialKind() {
        try {
            return getClass().getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private ItemMetaImpl cloneCommon() {
        try {
            ItemMetaImpl copy = (ItemMetaImpl) super.clone();
            copy.loreComponents = loreComponents == null ? null : new ArrayList<>(loreComponents);
            copy.loreLegacy = loreLegacy == null ? null : new ArrayList<>(loreLegacy);
            copy.enchants = new LinkedHashMap<>(enchants);
            copy.modifiers = modifiers == null ? null : LinkedHashMultimap.create(modifiers);
            copy.flags = flags.isEmpty() ? EnumSet.noneOf(ItemFlag.class) : EnumSet.copyOf(flags);
            copy.useCooldown = useCooldown == null ? null : useCooldown.copy();
            copy.pdc = pdc.copy();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public ItemMetaImpl clone() {
        return cloneCommon();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || o.getClass() != getClass()) return false;
        ItemMetaImpl other = (ItemMetaImpl) o;
        return hasDisplayName() == other.hasDisplayName()
                && getDisplayName().equals(other.getDisplayName())
                && Objects.equals(getLore(), other.getLore())
                && enchants.equals(other.enchants)
                && Objects.equals(getAttributeModifiers(), other.getAttributeModifiers())
                && flags.equals(other.flags)
                && unbreakable == other.unbreakable
                && Objects.equals(maxStackSize, other.maxStackSize)
                && Objects.equals(glintOverride, other.glintOverride)
                && Objects.equals(itemModel == null ? null : keyId(itemModel),
                        other.itemModel == null ? null : keyId(other.itemModel))
                && Objects.equals(useCooldown, other.useCooldown)
                && damage == other.damage
                && pdc.equals(other.pdc)
                && extraEquals(other);
    }

    /** Compares what a subclass adds; the argument is of the same class. */
    boolean extraEquals(ItemMetaImpl other) {
        return true;
    }

    @Override
    public int hashCode() {
        return Objects.hash(getDisplayName(), getLore(), enchants, flags, unbreakable, maxStackSize,
                glintOverride, useCooldown, damage, pdc);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + serialize();
    }

    // ---- plain form for the object and YAML streams ----

    /** Every set property as plain strings, numbers, booleans, lists and maps. */
    public Map<String, Object> serialize() {
        Map<String, Object> map = new LinkedHashMap<>();
        if (nameLegacy != null) map.put("display-name", nameLegacy);
        if (nameComponent != null) map.put("display-name-component", TextForms.toMap(nameComponent));
        if (loreLegacy != null) map.put("lore", new ArrayList<>(loreLegacy));
        if (loreComponents != null) {
            List<Object> lines = new ArrayList<>();
            for (Component line : loreComponents) lines.add(TextForms.toMap(line));
            map.put("lore-components", lines);
        }
        if (!enchants.isEmpty()) map.put("enchants", enchantsToMap(enchants));
        if (hasAttributeModifiers()) {
            List<Object> list = new ArrayList<>();
            for (Map.Entry<Attribute, AttributeModifier> e : modifiers.entries()) {
                AttributeModifier mod = e.getValue();
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("attribute", constantName(e.getKey()));
                m.put("key", keyId(mod.getKey()));
                m.put("amount", mod.getAmount());
                m.put("operation", mod.getOperation().name());
                m.put("slot", mod.getSlotGroup().toString());
                list.add(m);
            }
            map.put("attribute-modifiers", list);
        }
        if (!flags.isEmpty()) {
            List<Object> names = new ArrayList<>();
            for (ItemFlag flag : flags) names.add(flag.name());
            map.put("flags", names);
        }
        if (unbreakable) map.put("unbreakable", true);
        if (maxStackSize != null) map.put("max-stack-size", maxStackSize);
        if (glintOverride != null) map.put("glint-override", glintOverride);
        if (itemModel != null) map.put("item-model", keyId(itemModel));
        if (useCooldown != null) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("seconds", (double) useCooldown.seconds);
            if (useCooldown.group != null) m.put("group", keyId(useCooldown.group));
            map.put("use-cooldown", m);
        }
        if (damage != 0) map.put("damage", damage);
        if (!pdc.isEmpty()) map.put("persistent-data", pdc.serialize());
        serializeExtra(map);
        return map;
    }

    void serializeExtra(Map<String, Object> map) {
    }

    void deserializeExtra(Map<?, ?> map) {
    }

    /** Rebuilds the meta of an item of the given material from its plain form. */
    public static ItemMetaImpl deserialize(Material material, Map<?, ?> map) {
        ItemMetaImpl meta = forMaterial(material);
        if (meta == null || map == null) return meta;
        if (map.get("display-name") instanceof String s) meta.nameLegacy = s;
        if (map.containsKey("display-name-component")) meta.nameComponent = TextForms.fromMap(map.get("display-name-component"));
        if (map.get("lore") instanceof List<?> lines) {
            meta.loreLegacy = new ArrayList<>();
            for (Object line : lines) meta.loreLegacy.add(String.valueOf(line));
        }
        if (map.get("lore-components") instanceof List<?> lines) {
            meta.loreComponents = new ArrayList<>();
            for (Object line : lines) meta.loreComponents.add(TextForms.fromMap(line));
        }
        meta.enchants = enchantsFromMap(map.get("enchants"));
        if (map.get("attribute-modifiers") instanceof List<?> list) {
            for (Object o : list) {
                if (!(o instanceof Map<?, ?> m)) continue;
                Attribute attribute = constant(Attribute.class, String.valueOf(m.get("attribute")));
                NamespacedKey key = keyFrom(String.valueOf(m.get("key")));
                EquipmentSlotGroup slot = EquipmentSlotGroup.getByName(String.valueOf(m.get("slot")));
                if (attribute == null || key == null || !(m.get("amount") instanceof Number amount)) continue;
                AttributeModifier.Operation operation =
                        AttributeModifier.Operation.valueOf(String.valueOf(m.get("operation")));
                meta.addAttributeModifier(attribute, new AttributeModifier(key, amount.doubleValue(), operation,
                        slot != null ? slot : EquipmentSlotGroup.ANY));
            }
        }
        if (map.get("flags") instanceof List<?> names) {
            for (Object name : names) meta.flags.add(ItemFlag.valueOf(String.valueOf(name)));
        }
        meta.unbreakable = Boolean.TRUE.equals(map.get("unbreakable"));
        if (map.get("max-stack-size") instanceof Number n) meta.maxStackSize = n.intValue();
        if (map.get("glint-override") instanceof Boolean b) meta.glintOverride = b;
        if (map.get("item-model") instanceof String s) meta.itemModel = keyFrom(s);
        if (map.get("use-cooldown") instanceof Map<?, ?> m && m.get("seconds") instanceof Number seconds) {
            NamespacedKey group = m.get("group") instanceof String s ? keyFrom(s) : null;
            meta.useCooldown = new Cooldown(seconds.floatValue(), group);
        }
        if (map.get("damage") instanceof Number n) meta.damage = n.intValue();
        if (map.get("persistent-data") instanceof Map<?, ?> m) meta.pdc = SimplePersistentDataContainer.deserialize(m);
        meta.deserializeExtra(map);
        return meta;
    }

    static Map<String, Object> enchantsToMap(Map<Enchantment, Integer> enchants) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<Enchantment, Integer> e : enchants.entrySet()) out.put(keyId(e.getKey().getKey()), e.getValue());
        return out;
    }

    static Map<Enchantment, Integer> enchantsFromMap(Object raw) {
        Map<Enchantment, Integer> out = new LinkedHashMap<>();
        if (raw instanceof Map<?, ?> map) {
            for (Map.Entry<?, ?> e : map.entrySet()) {
                Enchantment enchantment = Enchantment.getByKey(keyFrom(String.valueOf(e.getKey())));
                if (enchantment != null && e.getValue() instanceof Number level) out.put(enchantment, level.intValue());
            }
        }
        return out;
    }

    /** The name of the public static field of the value's declared type that holds this value. */
    static String constantName(Object value) {
        for (Class<?> type = value.getClass(); type != null; type = type.getSuperclass()) {
            for (Class<?> candidate : candidates(type)) {
                for (Field field : candidate.getFields()) {
                    if (!Modifier.isStatic(field.getModifiers())) continue;
                    try {
                        if (field.get(null) == value) return field.getName();
                    } catch (IllegalAccessException ignored) {
                        // unreadable fields cannot hold the constant we look for
                    }
                }
            }
        }
        throw new IllegalArgumentException("No constant holds " + value);
    }

    private static List<Class<?>> candidates(Class<?> type) {
        List<Class<?>> list = new ArrayList<>();
        list.add(type);
        Collections.addAll(list, type.getInterfaces());
        return list;
    }

    static <T> T constant(Class<T> type, String name) {
        try {
            Object value = type.getField(name).get(null);
            return type.isInstance(value) ? type.cast(value) : null;
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    // ---- use cooldown ----

    private static final class Cooldown implements UseCooldownComponent {
        private float seconds;
        private NamespacedKey group;

        private Cooldown(float seconds, NamespacedKey group) {
            this.seconds = seconds;
            this.group = group;
        }

        private Cooldown copy() {
            return new Cooldown(seconds, group);
        }

        @Override
        public float getCooldownSeconds() {
            return seconds;
        }

        @Override
        public void setCooldownSeconds(float seconds) {
            if (!(seconds > 0)) throw new IllegalArgumentException("The cooldown must be positive, not " + seconds);
            this.seconds = seconds;
        }

        @Override
        public NamespacedKey getCooldownGroup() {
            return group;
        }

        @Override
        public void setCooldownGroup(NamespacedKey group) {
            this.group = group;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Cooldown other && seconds == other.seconds
                    && Objects.equals(group == null ? null : keyId(group), other.group == null ? null : keyId(other.group));
        }

        @Override
        public int hashCode() {
            return Float.hashCode(seconds);
        }
    }

    // ---- kinds with more data ----

    static final class Crossbow extends ItemMetaImpl implements CrossbowMeta {
        /**
         * Only a count of loaded projectiles is kept. The Bukkit CrossbowMeta holds the projectile
         * items themselves.
         */
        private int chargedProjectiles;

        @Override
        public boolean hasChargedProjectiles() {
            return chargedProjectiles > 0;
        }

        /** How many projectiles are loaded; the stand-in server sets this when a crossbow is charged. */
        public void setChargedProjectileCount(int count) {
            chargedProjectiles = Math.max(0, count);
        }

        @Override
        public Crossbow clone() {
            return (Crossbow) super.clone();
        }

        @Override
        boolean extraEquals(ItemMetaImpl other) {
            return chargedProjectiles == ((Crossbow) other).chargedProjectiles;
        }

        @Override
        void serializeExtra(Map<String, Object> map) {
            if (chargedProjectiles > 0) map.put("charged-projectiles", chargedProjectiles);
        }

        @Override
        void deserializeExtra(Map<?, ?> map) {
            if (map.get("charged-projectiles") instanceof Number n) chargedProjectiles = n.intValue();
        }
    }

    static final class EnchantmentStorage extends ItemMetaImpl implements EnchantmentStorageMeta {
        private Map<Enchantment, Integer> stored = new LinkedHashMap<>();

        @Override
        public Map<Enchantment, Integer> getStoredEnchants() {
            return Collections.unmodifiableMap(new LinkedHashMap<>(stored));
        }

        @Override
        public boolean addStoredEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction) {
            Objects.requireNonNull(enchantment, "enchantment");
            if (!ignoreLevelRestriction && (level < 1 || level > enchantment.getMaxLevel())) return false;
            Integer old = stored.put(enchantment, level);
            return old == null || old != level;
        }

        @Override
        public EnchantmentStorage clone() {
            EnchantmentStorage copy = (EnchantmentStorage) super.clone();
            copy.stored = new LinkedHashMap<>(stored);
            return copy;
        }

        @Override
        boolean extraEquals(ItemMetaImpl other) {
            return stored.equals(((EnchantmentStorage) other).stored);
        }

        @Override
        void serializeExtra(Map<String, Object> map) {
            if (!stored.isEmpty()) map.put("stored-enchants", enchantsToMap(stored));
        }

        @Override
        void deserializeExtra(Map<?, ?> map) {
            stored = enchantsFromMap(map.get("stored-enchants"));
        }
    }

    static final class LeatherArmor extends ItemMetaImpl implements LeatherArmorMeta {
        private Color color;

        @Override
        public void setColor(Color color) {
            this.color = color;
        }

        /** The dye colour, or null for the default leather colour. */
        public Color getColor() {
            // This stub gives null when no colour is set, unlike the Bukkit LeatherArmorMeta,
            // which returns the default leather colour and never null.
            return color;
        }

        @Override
        public LeatherArmor clone() {
            return (LeatherArmor) super.clone();
        }

        @Override
        boolean extraEquals(ItemMetaImpl other) {
            return Objects.equals(color, ((LeatherArmor) other).color);
        }

        @Override
        void serializeExtra(Map<String, Object> map) {
            // The stand-in Color's hash code is its 0xRRGGBB value (the real API's asRGB()).
            if (color != null) map.put("color", color.hashCode());
        }

        @Override
        void deserializeExtra(Map<?, ?> map) {
            if (map.get("color") instanceof Number rgb) color = Color.fromRGB(rgb.intValue());
        }
    }

    static final class Potion extends ItemMetaImpl implements PotionMeta {
        private PotionType baseType;

        @Override
        public void setBasePotionType(PotionType type) {
            baseType = type;
        }

        public PotionType getBasePotionType() {
            return baseType;
        }

        @Override
        public Potion clone() {
            return (Potion) super.clone();
        }

        @Override
        boolean extraEquals(ItemMetaImpl other) {
            return baseType == ((Potion) other).baseType;
        }

        @Override
        void serializeExtra(Map<String, Object> map) {
            if (baseType != null) map.put("potion-type", baseType.name());
        }

        @Override
        void deserializeExtra(Map<?, ?> map) {
            if (map.get("potion-type") instanceof String name) baseType = PotionType.valueOf(name);
        }
    }
}
