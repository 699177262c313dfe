// Stand-in for the Paper server API (no registry serves it): only what Riftforged uses.
package org.bukkit.inventory.meta;

import org.bukkit.potion.PotionType;

public interface PotionMeta extends ItemMeta {

    void setBasePotionType(PotionType type);

    @Override
    PotionMeta clone();
}
