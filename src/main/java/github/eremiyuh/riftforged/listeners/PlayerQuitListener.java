/*
 * When a player leaves, passes their name to the profile manager's logout removal and then to the
 * elytra gear manager's unload, so neither manager keeps that player's entries after they quit.
 */
package github.eremiyuh.riftforged.listeners;

import github.eremiyuh.riftforged.Riftforged;
import github.eremiyuh.riftforged.elytragear.ElytraGearManager;
import github.eremiyuh.riftforged.playerrpg.PlayerProfileManager;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Saves and unloads a leaving player's profile and elytra loadout.
 */
public class PlayerQuitListener implements Listener {

    private final PlayerProfileManager profileManager;
    private final ElytraGearManager elytraGearManager;
    private final Riftforged plugin;

    public PlayerQuitListener(PlayerProfileManager profileManager, ElytraGearManager elytraGearManager, Riftforged plugin) {
        this.profileManager = profileManager;
        this.elytraGearManager = elytraGearManager;
        this.plugin = plugin;
    }

    /**
     * Registered at the default priority, with no cancelled check, because a quit event cannot be
     * cancelled.
     */
    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        // Both managers take the name rather than the UUID, so it is read once and passed to each.
        String playerName = event.getPlayer().getName();
        profileManager.removeProfileOnLogout(playerName);
        elytraGearManager.unload(playerName);
    }
}
