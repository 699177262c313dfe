// Stand-in for the Paper server API (no registry serves it): only what Riftforged uses.
package org.bukkit.metadata;

import org.bukkit.plugin.Plugin;

public interface MetadataValue {
    Object value();

    int asInt();

    float asFloat();

    double asDouble();

    long asLong();

    boolean asBoolean();

    String asString();

    Plugin getOwningPlugin();
}
