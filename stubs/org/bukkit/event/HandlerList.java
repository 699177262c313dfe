// Stand-in for the Paper server API (no registry serves it): only what Riftforged uses.
package org.bukkit.event;

import java.util.ArrayList;
import java.util.List;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredListener;

/** The listeners registered for one event type, kept in call order. */
public class HandlerList {
    private final List<RegisteredListener> listeners = new ArrayList<>();

    public synchronized void register(RegisteredListener listener) {
        listeners.add(listener);
        // Stable sort keeps registration order within one priority.
        listeners.sort((a, b) -> a.getPriority().compareTo(b.getPriority()));
    }

    /** Drops every handler the plugin registered. */
    public synchronized void unregister(Plugin plugin) {
        listeners.removeIf(listener -> listener.getPlugin().equals(plugin));
    }

    public synchronized RegisteredListener[] getRegisteredListeners() {
        return listeners.toArray(new RegisteredListener[0]);
    }
}
