// Stand-in for the Paper server API (no registry serves it): only what Riftforged uses.
package org.bukkit.plugin;

/** Base of plugin implementations: plugins are equal when their names are. */
public abstract class PluginBase implements Plugin {

    @Override
    public final int hashCode() {
        return getName().hashCode();
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof Plugin other)) return false;
        return getName().equals(other.getName());
    }

    @Override
    public final String getName() {
        return getDescription().getName();
    }
}
