// Stand-in for the Paper server API (no registry serves it): only what Riftforged uses.
package org.bukkit.metadata;

import java.util.Objects;
import org.bukkit.plugin.Plugin;

/** A metadata value fixed at creation, owned by the plugin that set it. */
public class FixedMetadataValue implements MetadataValue {
    private final Plugin owningPlugin;
    private final Object value;

    public FixedMetadataValue(Plugin owningPlugin, Object value) {
        this.owningPlugin = Objects.requireNonNull(owningPlugin, "owningPlugin");
        this.value = value;
    }

    @Override
    public Object value() {
        return value;
    }

    @Override
    public Plugin getOwningPlugin() {
        return owningPlugin;
    }

    @Override
    public String asString() {
        return value == null ? "" : value.toString();
    }

    @Override
    public boolean asBoolean() {
        if (value instanceof Boolean b) return b;
        if (value instanceof Number n) return n.intValue() != 0;
        if (value instanceof String s) return Boolean.parseBoolean(s);
        return value != null;
    }

    @Override
    public int asInt() {
        return (int) asLong();
    }

    /**
     * Unlike Bukkit, which gives 0 for a Boolean and for any string that is not a whole number,
     * this gives 1 or 0 for a Boolean and 3 for "3.5", and it trims the string first.
     */
    @Override
    public long asLong() {
        if (value instanceof Number n) return n.longValue();
        if (value instanceof Boolean b) return b ? 1L : 0L;
        if (value instanceof String s) {
            try {
                return Long.parseLong(s.trim());
            } catch (NumberFormatException e) {
                return (long) asDouble();
            }
        }
        return 0L;
    }

    @Override
    public double asDouble() {
        if (value instanceof Number n) return n.doubleValue();
        if (value instanceof Boolean b) return b ? 1.0 : 0.0;
        if (value instanceof String s) {
            try {
                return Double.parseDouble(s.trim());
            } catch (NumberFormatException e) {
                return 0.0;
            }
        }
        return 0.0;
    }

    @Override
    public float asFloat() {
        return (float) asDouble();
    }
}
