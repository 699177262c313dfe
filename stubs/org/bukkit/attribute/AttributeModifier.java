// Stand-in for the Paper server API (no registry serves it): only what Riftforged uses.
package org.bukkit.attribute;

import java.util.Objects;

import org.bukkit.NamespacedKey;
import org.bukkit.inventory.EquipmentSlotGroup;

/** An immutable keyed change to an attribute's value. */
public class AttributeModifier {

    /**
     * Only two operations exist here, where Bukkit also has MULTIPLY_SCALAR_1.
     */
    public enum Operation {
        /** Adds the amount to the base value. */
        ADD_NUMBER,
        /** Adds amount × base value. */
        ADD_SCALAR
    }

    private final NamespacedKey key;
    private final double amount;
    private final Operation operation;
    private final EquipmentSlotGroup slotGroup;

    public AttributeModifier(NamespacedKey key, double amount, Operation operation) {
        this(key, amount, operation, EquipmentSlotGroup.ANY);
    }

    public AttributeModifier(NamespacedKey key, double amount, Operation operation, EquipmentSlotGroup slotGroup) {
        // A null key, operation or slot group throws NullPointerException in this stub, where
        // Bukkit throws IllegalArgumentException.
        this.key = Objects.requireNonNull(key, "key");
        this.amount = amount;
        this.operation = Objects.requireNonNull(operation, "operation");
        this.slotGroup = Objects.requireNonNull(slotGroup, "slotGroup");
    }

    public NamespacedKey getKey() {
        return key;
    }

    public double getAmount() {
        return amount;
    }

    public Operation getOperation() {
        return operation;
    }

    public EquipmentSlotGroup getSlotGroup() {
        return slotGroup;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AttributeModifier other)) return false;
        return key.equals(other.key)
                && Double.compare(amount, other.amount) == 0
                && operation == other.operation
                && slotGroup.equals(other.slotGroup);
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, amount, operation, slotGroup);
    }

    @Override
    public String toString() {
        return "AttributeModifier{key=" + key + ", amount=" + amount + ", operation=" + operation
                + ", slot=" + slotGroup + "}";
    }
}
