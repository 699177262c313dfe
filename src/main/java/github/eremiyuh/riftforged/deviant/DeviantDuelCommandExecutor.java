package github.eremiyuh.riftforged.deviant;

import github.eremiyuh.riftforged.features.FeatureRegistry;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * /deviantduel <player>            — send a duel challenge using your held deviant skull
 * /deviantduelaccept <requester>  — accept a duel using your held deviant skull
 */
public class DeviantDuelCommandExecutor implements CommandExecutor {

    private final DeviantDuelManager duelManager;
    private FeatureRegistry featureRegistry;

    public DeviantDuelCommandExecutor(DeviantDuelManager duelManager) {
        this.duelManager = duelManager;
    }

    public void setFeatureRegistry(FeatureRegistry featureRegistry) {
        this.featureRegistry = featureRegistry;
    }

    // "deviant" is the registry id for the whole Deviant system, including duels.
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) return true;
        // A null registry means the feature check is skipped and the commands always run.
        if (featureRegistry != null && !featureRegistry.isEnabled("deviant")) {
            player.sendMessage("§cThe Deviant system has been disabled by an admin.");
            return true;
        }

        // Dispatch goes by the alias typed, so both commands must be registered to this executor;
        // any other label does nothing but still returns true, suppressing the usage message.
        if (label.equalsIgnoreCase("deviantduel")) {
            handleDuel(player, args);
        } else if (label.equalsIgnoreCase("deviantduelaccept")) {
            handleDuelAccept(player, args);
        }
        return true;
    }

    private void handleDuel(Player player, String[] args) {
        if (args.length < 1) {
            player.sendMessage("§cUsage: /deviantduel <otherPlayer>");
            return;
        }

        String targetName = args[0];
        // Compared by name without case, matching how the target is looked up next.
        if (player.getName().equalsIgnoreCase(targetName)) {
            player.sendMessage("§cYou cannot duel yourself.");
            return;
        }

        Player target = Bukkit.getPlayerExact(targetName);
        if (target == null || !target.isOnline()) {
            player.sendMessage("§cPlayer §e" + targetName + " §cis not online.");
            return;
        }

        // Both sides are checked before the skull is read, so a busy player never gets the skull
        // error.
        if (duelManager.isInDuel(player.getName())) {
            player.sendMessage("§cYou are already in a duel!");
            return;
        }

        if (duelManager.isInDuel(target.getName())) {
            player.sendMessage("§c" + target.getName() + " is already in a duel!");
            return;
        }

        Deviant myDeviant = resolveHeldDeviant(player);
        if (myDeviant == null) return;

        duelManager.sendDuelRequest(player, target, myDeviant);
    }

    private void handleDuelAccept(Player player, String[] args) {
        if (args.length < 1) {
            player.sendMessage("§cUsage: /deviantduelaccept <requesterName>");
            return;
        }

        // The accepter needs only their own skull here; whether a request from that name exists is
        // decided by the manager.
        Deviant myDeviant = resolveHeldDeviant(player);
        if (myDeviant == null) return;

        duelManager.acceptDuel(player, args[0], myDeviant);
    }

    /**
     * Returns the Deviant for the skull in the player's main hand. If the
     * Deviant with that skull's id is currently loaded into the world, that
     * live instance is returned; otherwise the Deviant is read from the item.
     *
     * Returns null (already messaging the player) if no deviant skull is held
     * or if the skull's data cannot be read.
     */
    private Deviant resolveHeldDeviant(Player player) {
        ItemStack item = player.getInventory().getItemInMainHand();

        if (!DeviantSkullItem.isDeviantSkull(item)) {
            player.sendMessage("§cHold a deviant skull in your main hand first.");
            return null;
        }

        // Prefer the live entity's Deviant so its current state is used instead of what was last
        // written to the item; any missing link in the id, entity, Deviant chain falls back to the
        // item.
        UUID deviantId = DeviantSkullItem.readId(item);
        UUID entityUUID = deviantId != null ? DeviantSkullRegistry.getEntityForDeviantId(deviantId) : null;
        Deviant live = entityUUID != null ? DeviantSkullRegistry.getDeviant(entityUUID) : null;

        if (live != null) {
            return live;
        }

        // No live instance is loaded; reconstruct the Deviant from the item.
        Deviant deviant = DeviantSkullItem.read(item);
        if (deviant == null) {
            player.sendMessage("§cThat deviant skull is corrupted and cannot be used.");
        }
        return deviant;
    }
}
