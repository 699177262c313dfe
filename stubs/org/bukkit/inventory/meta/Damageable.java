// Stand-in for the Paper server API (no registry serves it): only what Riftforged uses.
package org.bukkit.inventory.meta;

/** Meta of an item that can wear down. */
public interface Damageable extends ItemMeta {

    int getDamage();

    void setDamage(int damage);

    @Override
    Damageable clone();
}
