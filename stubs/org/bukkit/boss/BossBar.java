// Stand-in for the Paper server API (no registry serves it): only what Riftforged uses.
package org.bukkit.boss;

import java.util.List;

import org.bukkit.entity.Player;

public interface BossBar {

    void setTitle(String title);

    void setColor(BarColor color);

    void setStyle(BarStyle style);

    /** Fill fraction, 0.0 to 1.0. */
    void setProgress(double progress);

    void addPlayer(Player player);

    void removePlayer(Player player);

    void removeAll();

    List<Player> getPlayers();
}
