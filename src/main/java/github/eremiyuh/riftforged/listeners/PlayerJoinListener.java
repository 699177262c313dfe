package github.eremiyuh.riftforged.listeners;

import github.eremiyuh.riftforged.Riftforged;
import github.eremiyuh.riftforged.playerrpg.PlayerProfileManager;
import github.eremiyuh.riftforged.rifttest.RiftDynamicMapWorlds;
import github.eremiyuh.riftforged.utils.WorldUtils;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerLevelChangeEvent;
import org.bukkit.event.player.PlayerRespawnEvent;

/**
 * Join, respawn and level-change helpers.
 */
public class PlayerJoinListener implements Listener {

    private final PlayerProfileManager profileManager;
    private final Riftforged plugin;

    public PlayerJoinListener(PlayerProfileManager profileManager, Riftforged plugin) {
        this.profileManager = profileManager;
        this.plugin = plugin;
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();

        if (!player.hasPlayedBefore()) {
            // First-time players start at the main world spawn.
            player.teleport(WorldUtils.getMainWorld().getSpawnLocation());
        }

        // Players never resume inside a dynamic map world; send them to their respawn point or spawn.
        if (RiftDynamicMapWorlds.isDynamicMapWorld(player.getWorld())) {
            org.bukkit.Location destination = player.getRespawnLocation();
            // Falls back to main world spawn when the player has no respawn location.
            player.teleport(destination != null ? destination : WorldUtils.getMainWorld().getSpawnLocation());
        }

        // If the player disconnected while invulnerable, clear the flag.
        if (player.isInvulnerable()) {
            player.setInvulnerable(false);
        }

        // Notify ops if a newer Riftforged release is available.
        if (player.isOp()) {
            // A null return means no newer release; a message is shown only otherwise.
            String latest = github.eremiyuh.riftforged.utils.UpdateChecker.getLatestVersionIfNewer();
            if (latest != null) {
                player.sendMessage(ChatColor.YELLOW + "[Riftforged] A newer version (" + latest
                        + ") is available. Download: " + github.eremiyuh.riftforged.utils.UpdateChecker.getDownloadUrl());
            }
        }

        // Reset vanilla attribute allocations that exceed the point pool for the player's level,
        // then re-apply attribute modifiers either way.
        String playerName = player.getName();
        github.eremiyuh.riftforged.playerrpg.UserProfile profile = profileManager.getProfile(playerName);
        // The pool comes from the player's current RPG level, so allocations over it are caught
        // after a level loss.
        int vPool = github.eremiyuh.riftforged.playerrpg.VanillaAttributeSystem.pointPool(
                github.eremiyuh.riftforged.playerrpg.VanillaAttributeSystem.rpgLevel(player));
        // Only over-allocation resets; an allocation under the pool is kept.
        if (profile.getTotalVanillaAllocatedPoints() > vPool) {
            profile.resetVanillaAttributes();
            profileManager.saveProfile(playerName);
            player.sendMessage(ChatColor.RED
                    + "Your allocated stats no longer matched your level and were reset. You have "
                    + vPool + " points to reallocate — /updatestats.");
        }
        // Applied whether or not a reset happened, so modifiers match the profile on every join.
        github.eremiyuh.riftforged.playerrpg.VanillaAttributeSystem.refreshAttributeModifiers(player, profile);

        // Apply the gear HP bonus.
        github.eremiyuh.riftforged.playerrpg.VanillaAttributeSystem.refreshGearMaxHealthModifier(player);
    }

    @EventHandler
    public void onPlayerRespawn(PlayerRespawnEvent event) {
        Player player = event.getPlayer();

        // Restore attribute modifiers.
        github.eremiyuh.riftforged.playerrpg.UserProfile profile = profileManager.getProfile(player.getName());
        github.eremiyuh.riftforged.playerrpg.VanillaAttributeSystem.refreshAttributeModifiers(player, profile);
        // Re-apply gear HP bonus so it survives across respawns.
        github.eremiyuh.riftforged.playerrpg.VanillaAttributeSystem.refreshGearMaxHealthModifier(player);
        // Re-apply the knockback resistance passive.
        if (plugin.getGearSkillListener() != null) {
            plugin.getGearSkillListener().refreshKnockbackResistancePassive(player);
        }

        org.bukkit.attribute.AttributeInstance maxHealth = player.getAttribute(
                org.bukkit.attribute.Attribute.MAX_HEALTH);
        // Full heal uses the max health computed after the modifiers above; on null the vanilla
        // health is kept.
        if (maxHealth != null) {
            // Spawn at full recomputed max health.
            player.setHealth(maxHealth.getValue());
        }
    }

    /**
     * Fires when a player's XP level changes. Announces a new RPG level and the attribute
     * points gained.
     */
    @EventHandler
    public void onPlayerLevelChange(PlayerLevelChangeEvent event) {
        Player player = event.getPlayer();
        github.eremiyuh.riftforged.playerrpg.UserProfile profile = profileManager.getProfile(player.getName());
        // With no profile, nothing is announced.
        if (profile == null) return;
        int oldRpgLevel = github.eremiyuh.riftforged.playerrpg.VanillaAttributeSystem
                .rpgLevelFor(event.getOldLevel());
        int newRpgLevel = github.eremiyuh.riftforged.playerrpg.VanillaAttributeSystem
                .rpgLevelFor(event.getNewLevel());
        // Only rises are announced; falling levels or staying within one RPG level send nothing.
        if (newRpgLevel > oldRpgLevel) {
            // Example: RPG level going from 3 to 5 gives 4 points.
            int gained = (newRpgLevel - oldRpgLevel) * 2; // 2 attribute points per RPG level
            player.sendMessage(ChatColor.GOLD + "You are now RPG level " + newRpgLevel + "! (+"
                    + gained + " attribute points — /updatestats)");
        }
    }
}
