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

/**
 * Handles gear and stat resets on player death.
 */
public class PlayerDeathListener implements Listener {

    private final PlayerProfileManager profileManager;
    private final GearSkillListener gearSkillListener;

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

        // Teleport the player to spawn if they are in a resource world.
        if (player.getWorld().getName().contains("resource")) {
            player.teleport(WorldUtils.getMainWorld().getSpawnLocation());
        }
    }
}
