// Stand-in for the Paper server API (no registry serves it): only what Riftforged uses.
package org.bukkit.persistence;

/** Context handed to a data type's conversions; it can make fresh containers. */
public interface PersistentDataAdapterContext {

    PersistentDataContainer newPersistentDataContainer();
}
