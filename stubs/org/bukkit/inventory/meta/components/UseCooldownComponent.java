// Stand-in for the Paper server API (no registry serves it): only what Riftforged uses.
package org.bukkit.inventory.meta.components;

import org.bukkit.NamespacedKey;

/** An item's use cooldown: its length and the group of items that share it. */
public interface UseCooldownComponent {

    float getCooldownSeconds();

    void setCooldownSeconds(float seconds);

    NamespacedKey getCooldownGroup();

    void setCooldownGroup(NamespacedKey group);
}
