/*
 * Routes the /deviant subcommands to the deviant GUIs. No argument or "buy" opens the purchase
 * GUI, "equip" opens the equip GUI for the held item, and "guide" opens the stat guide when
 * DeviantRegistrar has one. Non-player senders are silently ignored, and the whole command is
 * refused when the feature registry reports "deviant" disabled.
 */
package github.eremiyuh.riftforged.deviant;

import github.eremiyuh.riftforged.features.FeatureRegistry;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class DeviantCommandExecutor implements CommandExecutor {

    public static final String FEATURE_ID = "deviant";

    private final DeviantGuiManager guiManager;
    private FeatureRegistry featureRegistry;

    /**
     * The registry is set after construction; until this is called, the enabled check is skipped
     * and every subcommand runs.
     */
    public void setFeatureRegistry(FeatureRegistry featureRegistry) {
        this.featureRegistry = featureRegistry;
    }

    public DeviantCommandExecutor(DeviantGuiManager guiManager) {
        this.guiManager = guiManager;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) return true;

        if (featureRegistry != null && !featureRegistry.isEnabled(FEATURE_ID)) {
            player.sendMessage("§cThe Deviant system has been disabled by an admin.");
            return true;
        }

        if (args.length == 0 || args[0].equalsIgnoreCase("buy")) {
            guiManager.openBuyDeviantGui(player);
        } else if (args[0].equalsIgnoreCase("equip")) {
            guiManager.openEquipGuiFromHeldItem(player);
        } else if (args[0].equalsIgnoreCase("guide")) {
            DeviantStatInfoGui guide = DeviantRegistrar.getStatInfoGui();
            if (guide != null) guide.openMain(player);
        } else {
            player.sendMessage("§cUsage: /deviant [buy|equip|guide]");
        }
        return true;
    }
}
