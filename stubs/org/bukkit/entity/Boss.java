// Stand-in for the Paper server API (no registry serves it): only what Riftforged uses.
package org.bukkit.entity;

import org.bukkit.boss.BossBar;

public interface Boss extends Entity {
    BossBar getBossBar();
}
