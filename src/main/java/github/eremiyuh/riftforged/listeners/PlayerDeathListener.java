package github.eremiyuh.riftforged.listeners;

import github.eremiyuh.riftforged.playerrpg.GearSkillListener;
import github.eremiyuh.riftforged.playerrpg.PlayerProfileManager;
import github.eremiyuh.riftforged.playerrpg.UserProfile;
import github.eremiyuh.riftforged.playerrpg.VanillaAttributeSystem;
import github.eremiyuh.riftforged.utils.GearBreakUtil;
import github.eremiyuh.riftforged.utils.GearStoneShatterUtil;
import github.eremiyuh.riftforged.utils.WorldUtils;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerRespawnEvent;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Handles gear and stat resets on player death.
 */
public class PlayerDeathListener implements Listener {

    private final PlayerProfileManager profileManager;
    private final GearSkillListener gearSkillListener;
    private final Set<UUID> resourceWorldDeaths = new HashSet<>();

    public PlayerDeathListener(PlayerProfileManager profileManager, GearSkillListener gearSkillListener) {
        this.profileManager = profileManager;
        this.gearSkillListener = gearSkillListener;
    }

    /**
     * LOW priority lets this run before listeners at normal and higher priority.
     */
    @EventHandler(priority = EventPriority.LOW)
    public void onPlayerDeath(PlayerDeathEvent event) {
        Player player = event.getEntity();
        // Ensure the profile is loaded before any resets run.
        UserProfile profile = profileManager.getProfile(player.getName());

        // Shatter socketed stones first, then break the gear.
        GearStoneShatterUtil.shatterAllGear(player);
        GearBreakUtil.breakAllGear(player);

        // Reset deviant transient state.
        github.eremiyuh.riftforged.deviant.DeviantDeathResetUtil.resetOnDeath(player);

        // Strip the plugin's death-transient vanilla-stat effects before the live modifiers are
        // reset below.
        gearSkillListener.clearDeathTransientModifiers(player);

        // Reset vanilla attribute allocations.
        profile.resetVanillaAttributes();
        profileManager.saveProfile(player.getName());
        // Re-apply the (now zeroed) vanilla-attribute modifiers and the gear max-health modifier.
        VanillaAttributeSystem.refreshAttributeModifiers(player, profile);
        VanillaAttributeSystem.refreshGearMaxHealthModifier(player);

        // Send the player to spawn on respawn if they died in a resource world and would respawn
        // in one.
        if (player.getWorld().getName().contains("resource")) {
            resourceWorldDeaths.add(player.getUniqueId());
        }
    }

    @EventHandler
    public void onPlayerRespawn(PlayerRespawnEvent event) {
        // A respawn point outside the resource worlds, such as a home bed, is kept.
        if (resourceWorldDeaths.remove(event.getPlayer().getUniqueId())
                && event.getRespawnLocation().getWorld().getName().contains("resource")) {
            event.setRespawnLocation(WorldUtils.getMainWorld().getSpawnLocation());
        }
    }
}
