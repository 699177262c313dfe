// Stand-in for the Paper server API (no registry serves it): only what Riftforged uses.
package org.bukkit.inventory.meta;

public interface CrossbowMeta extends ItemMeta {

    boolean hasChargedProjectiles();

    @Override
    CrossbowMeta clone();
}
