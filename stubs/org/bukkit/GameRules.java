// Stand-in for the Paper server API (no registry serves it): only what Riftforged uses.
package org.bukkit;

/** The game rules Riftforged reads. */
public final class GameRules {

    public static final GameRule<Boolean> PVP = new GameRule<>(NamespacedKey.minecraft("pvp"), Boolean.class);

    private GameRules() {
    }
}
