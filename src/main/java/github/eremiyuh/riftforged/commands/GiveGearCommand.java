package github.eremiyuh.riftforged.commands;

import github.eremiyuh.riftforged.features.AdminCommandRegistry;
import github.eremiyuh.riftforged.playerrpg.GearLevelSystem;
import github.eremiyuh.riftforged.utils.GearCatalog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Admin command: gives items from the plugin's custom catalog (single
 * items, full sets, or whole weapon categories - see GearCatalog) to a
 * target player.
 *
 * Every given piece except an elytra is passed through
 * GearLevelSystem.initializeDrop, so it rolls a socket capacity and
 * RollableStat like a live world-boss drop.
 */
public class GiveGearCommand implements CommandExecutor, TabCompleter {

    /**
     * One shared Random for every roll; commands run on the main thread.
     */
    private static final Random RANDOM = new Random();
    // Max mob level used to roll new-gear-drop socket capacity from.
    private static final int MAX_MOB_LEVEL = 200;

    private final AdminCommandRegistry adminCommandRegistry;

    public GiveGearCommand(AdminCommandRegistry adminCommandRegistry) {
        this.adminCommandRegistry = adminCommandRegistry;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.isOp() || !adminCommandRegistry.isAllowed("givegear", sender)) {
            sender.sendMessage(ChatColor.RED + "You don't have permission to use this command.");
            return true;
        }
        if (args.length < 2) {
            sender.sendMessage(ChatColor.RED + "Usage: /givegear <player> <item|set> [amount]");
            return true;
        }
        Player target = Bukkit.getPlayerExact(args[0]);
        if (target == null) {
            sender.sendMessage(ChatColor.RED + "Player \"" + args[0] + "\" is not online.");
            return true;
        }

        // Lookup order matters: set keys are checked first, then the allswords/allbows/allaxes
        // batches, then single items. A catalog item with one of those keys would be hidden.
        String key = args[1].toLowerCase();
        List<ItemStack> setPieces = GearCatalog.buildSet(key);
        if (setPieces != null) {
            for (ItemStack piece : setPieces) {
                // Set pieces are always rolled, including elytra. The skip only applies to
                // single-item requests further down.
                GearLevelSystem.initializeDrop(piece, MAX_MOB_LEVEL, RANDOM);
                giveItem(target, piece, 1);
            }
            sender.sendMessage(ChatColor.GREEN + "Gave " + target.getName() + " the full " + key + " set (each piece rolled a socket capacity and RollableStat exactly like a live world-boss drop).");
            if (!sender.equals(target)) {
                target.sendMessage(ChatColor.GREEN + "You received the full " + key + " set from " + sender.getName() + ".");
            }
            return true;
        }

        // Category batches - every gear of that weapon type, each
        // initialized like a single-item request; overflow is dropped
        // at the target's feet.
        List<ItemStack> bulkItems = switch (key) {
            case "allswords" -> GearCatalog.buildAllSwords();
            case "allbows" -> GearCatalog.buildAllBows();
            case "allaxes" -> GearCatalog.buildAllAxes();
            default -> null;
        };
        if (bulkItems != null) {
            for (ItemStack item : bulkItems) {
                GearLevelSystem.initializeDrop(item, MAX_MOB_LEVEL, RANDOM);
                giveItem(target, item, 1);
            }
            // substring(3) removes the "all" prefix, so "allswords" is shown as "swords".
            sender.sendMessage(ChatColor.GREEN + "Gave " + target.getName() + " all " + bulkItems.size() + " " + key.substring(3) + " (each rolled a socket capacity and RollableStat exactly like a live world-boss drop; anything that didn't fit in the inventory was dropped on the ground).");
            if (!sender.equals(target)) {
                target.sendMessage(ChatColor.GREEN + "You received all " + bulkItems.size() + " " + key.substring(3) + " from " + sender.getName() + ".");
            }
            return true;
        }

        ItemStack item = GearCatalog.build(key);
        if (item == null) {
            sender.sendMessage(ChatColor.RED + "Unknown item or set \"" + args[1] + "\". Use tab-completion to see valid keys.");
            return true;
        }
        int amount = 1;
        if (args.length >= 3) {
            try {
                // Values of zero or below are raised to 1. giveItem still caps the amount at the
                // max stack size, so "64" on an unstackable item gives 1.
                amount = Math.max(1, Integer.parseInt(args[2]));
            } catch (NumberFormatException e) {
                // A non-numeric amount doesn't cancel the command; it warns and keeps the default
                // of 1.
                sender.sendMessage(ChatColor.YELLOW + "Ignoring invalid amount \"" + args[2] + "\", defaulting to 1.");
            }
        }
        // Elytra is given as built, without a rolled socket capacity or RollableStat.
        if (item.getType() != Material.ELYTRA) {
            GearLevelSystem.initializeDrop(item, MAX_MOB_LEVEL, RANDOM);
        }
        // The reported count is the capped stack size, not the amount the sender typed.
        int given = giveItem(target, item, amount);
        sender.sendMessage(ChatColor.GREEN + "Gave " + target.getName() + " " + given + "x " + key + ".");
        if (!sender.equals(target)) {
            target.sendMessage(ChatColor.GREEN + "You received " + given + "x " + key + " from " + sender.getName() + ".");
        }
        return true;
    }

    // Returns the stack size given (capped at the item's max stack size);
    // anything that doesn't fit in the inventory is dropped at the
    // target's feet rather than silently lost.
    private int giveItem(Player target, ItemStack item, int amount) {
        int given = Math.min(amount, item.getMaxStackSize());
        item.setAmount(given);
        HashMap<Integer, ItemStack> leftover = target.getInventory().addItem(item);
        leftover.values().forEach(drop -> target.getWorld().dropItem(target.getLocation(), drop));
        return given;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (!sender.isOp()) return List.of();
        if (args.length == 1) {
            String partial = args[0].toLowerCase();
            return Bukkit.getOnlinePlayers().stream()
                    .map(Player::getName)
                    .filter(name -> name.toLowerCase().startsWith(partial))
                    .collect(Collectors.toList());
        }
        if (args.length == 2) {
            String partial = args[1].toLowerCase();
            List<String> options = new ArrayList<>(GearCatalog.keys());
            options.addAll(GearCatalog.setKeys());
            // Category batches - every sword, bow, or axe in the catalog.
            options.addAll(List.of("allswords", "allbows", "allaxes"));
            return options.stream()
                    .filter(k -> k.contains(partial))
                    .sorted()
                    .collect(Collectors.toList());
        }
        if (args.length == 3) {
            // Free-text amount; suggest a few common values.
            return new ArrayList<>(List.of("1", "16", "64"));
        }
        return List.of();
    }
}
