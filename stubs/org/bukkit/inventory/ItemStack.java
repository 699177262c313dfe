// Stand-in for the Paper server API (no registry serves it): only what Riftforged uses.
package org.bukkit.inventory;

import java.io.ObjectStreamException;
import java.io.Serial;
import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.ItemMetaImpl;

/**
 * A stack of items: a material, an amount and, when anything beyond the defaults is set, a meta.
 * It travels through the Bukkit object streams and through YAML in its plain map form.
 */
public class ItemStack implements Cloneable, Serializable {

    @Serial
    private static final long serialVersionUID = 1L;

    private Material type;
    private int amount;
    private ItemMetaImpl meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = Objects.requireNonNull(type, "type");
        this.amount = amount;
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    /** The meta's override when it has one, otherwise the material's own maximum. */
    public int getMaxStackSize() {
        if (meta != null && meta.hasMaxStackSize()) return meta.getMaxStackSize();
        return type.getMaxStackSize();
    }

    /** A copy of this stack's meta, a fresh one when none is set, or null for air. */
    public ItemMeta getItemMeta() {
        if (meta != null) return meta.clone();
        return ItemMetaImpl.forMaterial(type);
    }

    public boolean hasItemMeta() {
        return meta != null && !meta.isEmpty();
    }

    /** Stores a copy of the meta (converted to this material's kind); null clears it. */
    public boolean setItemMeta(ItemMeta itemMeta) {
        if (itemMeta == null) {
            meta = null;
            return true;
        }
        if (!(itemMeta instanceof ItemMetaImpl impl)) {
            throw new IllegalArgumentException("Not a meta made by this server: " + itemMeta.getClass());
        }
        ItemMetaImpl converted = impl.convertFor(type);
        if (converted == null) return false;
        meta = converted.isEmpty() ? null : converted;
        return true;
    }

    public Map<Enchantment, Integer> getEnchantments() {
        return meta == null ? Collections.emptyMap() : meta.getEnchants();
    }

    public int getEnchantmentLevel(Enchantment enchantment) {
        return meta == null ? 0 : meta.getEnchantLevel(enchantment);
    }

    public boolean containsEnchantment(Enchantment enchantment) {
        return meta != null && meta.hasEnchant(enchantment);
    }

    /** Adds the enchantment at any level, without checking the item or the level. */
    public void addUnsafeEnchantment(Enchantment enchantment, int level) {
        ItemMetaImpl m = meta != null ? meta : ItemMetaImpl.forMaterial(type);
        if (m == null) throw new IllegalArgumentException("Air cannot be enchanted");
        m.addEnchant(enchantment, level, true);
        meta = m;
    }

    /** Same material and same meta; the amount may differ. */
    public boolean isSimilar(ItemStack other) {
        if (other == null) return false;
        if (other == this) return true;
        if (type != other.type) return false;
        boolean mine = hasItemMeta();
        boolean theirs = other.hasItemMeta();
        if (!mine || !theirs) return mine == theirs;
        return meta.equals(other.meta);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemStack other && amount == other.amount && isSimilar(other);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, amount, hasItemMeta() ? meta : null);
    }

    @Override
    public ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            copy.meta = meta == null ? null : meta.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public String toString() {
        return "ItemStack{" + type.name() + " x " + amount + (hasItemMeta() ? ", " + meta : "") + "}";
    }

    // ---- plain form ----

    /** Plain map form: "type", "amount" when not 1, and "meta" when a meta is set. */
    public Map<String, Object> serialize() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("type", type.name());
        if (amount != 1) map.put("amount", amount);
        if (hasItemMeta()) map.put("meta", meta.serialize());
        return map;
    }

    public static ItemStack deserialize(Map<String, Object> map) {
        Material type = Material.valueOf(String.valueOf(map.get("type")));
        int amount = map.get("amount") instanceof Number n ? n.intValue() : 1;
        ItemStack stack = new ItemStack(type, amount);
        if (map.get("meta") instanceof Map<?, ?> m) {
            ItemMetaImpl meta = ItemMetaImpl.deserialize(type, m);
            stack.meta = meta == null || meta.isEmpty() ? null : meta;
        }
        return stack;
    }

    /** Object streams carry the plain map form, so only java.util and java.lang types travel. */
    @Serial
    /** This item as bytes (its serialised form); {@link #deserializeBytes} reads it back. */
    public byte[] serializeAsBytes() {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        try (java.io.ObjectOutputStream out = new java.io.ObjectOutputStream(bytes)) {
            out.writeObject(this);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    public static ItemStack deserializeBytes(byte[] bytes) {
        try (java.io.ObjectInputStream in = new java.io.ObjectInputStream(new java.io.ByteArrayInputStream(bytes))) {
            return (ItemStack) in.readObject();
        } catch (java.io.IOException | ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private Object writeReplace() throws ObjectStreamException {
        return new SerializedForm(new LinkedHashMap<>(serialize()));
    }

    private static final class SerializedForm implements Serializable {
        @Serial
        private static final long serialVersionUID = 1L;

        private final LinkedHashMap<String, Object> data;

        private SerializedForm(LinkedHashMap<String, Object> data) {
            this.data = data;
        }

        @Serial
        private Object readResolve() throws ObjectStreamException {
            return deserialize(data);
        }
    }
}
