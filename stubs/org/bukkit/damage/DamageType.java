// Stand-in for the Paper server API (no registry serves it): only what Riftforged uses.
package org.bukkit.damage;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

/** Registry-style damage type; only its key is read by the code. */
public interface DamageType extends Keyed {

    NamespacedKey getKey();
}
