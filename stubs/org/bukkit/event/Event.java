// Stand-in for the Paper server API (no registry serves it): only what Riftforged uses.
package org.bukkit.event;

/** Base of every event fired by the server. */
public abstract class Event {

    /** Tri-state outcome used by interaction events. */
    public enum Result {
        DENY,
        DEFAULT,
        ALLOW
    }

    protected Event() {
    }
}
