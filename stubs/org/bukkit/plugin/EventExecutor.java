// Stand-in for the Paper server API (no registry serves it): only what Riftforged uses.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.EventException;
import org.bukkit.event.Listener;

/** Calls one handler method of a listener. */
@FunctionalInterface
public interface EventExecutor {

    void execute(Listener listener, Event event) throws EventException;
}
