// Stand-in for the Paper server API (no registry serves it): only what Riftforged uses.
package org.bukkit.entity;

import net.kyori.adventure.audience.Audience;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;

public interface Player extends HumanEntity, OfflinePlayer, Audience {
    void updateInventory();

    /** Runs a command line (without the slash) as this player. */
    boolean performCommand(String command);

    int getLevel();

    Location getRespawnLocation();

    void setCompassTarget(Location location);

    void playSound(Location location, Sound sound, float volume, float pitch);

    /** Legacy-text action bar, as Paper still offers next to the Audience one. */
    void sendActionBar(String message);
}
