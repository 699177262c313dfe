/*
 * Grants an online player a fixed bundle of loot in one go. onCommand checks op status and the
 * admin registry, then resolves the target. It feeds each item through giveItem, which adds it to
 * the inventory and drops any overflow at the player's feet. Counts gathered along the way fill
 * the summary sent to the sender and the target. onTabComplete suggests the names of online
 * players.
 */
package github.eremiyuh.riftforged.commands;

import github.eremiyuh.riftforged.features.AdminCommandRegistry;
import github.eremiyuh.riftforged.playerrpg.RollableStat;
import github.eremiyuh.riftforged.playerrpg.WorldBossGearDropTable;
import github.eremiyuh.riftforged.utils.EnchantmentStoneItem;
import github.eremiyuh.riftforged.utils.ItemUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Admin command: grants a target player one Gear Core, every boss
 * material from WorldBossGearDropTable, one socket stone of each tier
 * 1-5, and one max-level (20) enchantment stone per RollableStat.
 *
 * Items that don't fit in the target's inventory are dropped on the
 * ground at their feet rather than silently lost.
 */
public class GiveBossLootCommand implements CommandExecutor, TabCompleter {

    private final AdminCommandRegistry adminCommandRegistry;

    public GiveBossLootCommand(AdminCommandRegistry adminCommandRegistry) {
        this.adminCommandRegistry = adminCommandRegistry;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Both checks must pass: being op is not enough if the admin registry disallows
        // "givebossloot" for this sender, and the registry is never consulted for non-ops.
        if (!sender.isOp() || !adminCommandRegistry.isAllowed("givebossloot", sender)) {
            sender.sendMessage(ChatColor.RED + "You don't have permission to use this command.");
            return true;
        }
        if (args.length < 1) {
            sender.sendMessage(ChatColor.RED + "Usage: /givebossloot <player>");
            return true;
        }
        // Only an online player whose name matches exactly is found; a partial name yields null,
        // and the command stops before any item is created.
        Player target = Bukkit.getPlayerExact(args[0]);
        if (target == null) {
            sender.sendMessage(ChatColor.RED + "Player \"" + args[0] + "\" is not online.");
            return true;
        }

        // Gear Core first.
        giveItem(target, ItemUtils.getGearCoreItem(), 1);

        // Materials: the full WorldBossGearDropTable.materialsFor() set per boss.
        int materialCount = 0;
        // materialCount counts every supplier call, so a material listed under two boss types is
        // given and counted twice.
        for (EntityType bossType : WorldBossGearDropTable.materialBossTypes()) {
            for (Supplier<ItemStack> materialSupplier : WorldBossGearDropTable.materialsFor(bossType)) {
                giveItem(target, materialSupplier.get(), 1);
                materialCount++;
            }
        }

        // Socket stones: one of each tier 1-5.
        for (int tier = 1; tier <= 5; tier++) {
            giveItem(target, ItemUtils.getSocketStone(tier), 1);
        }

        // Enchantment stones: one max-level per RollableStat.
        int stoneCount = 0;
        for (RollableStat stat : RollableStat.values()) {
            giveItem(target, EnchantmentStoneItem.create(stat, 20), 1);
            stoneCount++;
        }

        String summary = "1 Gear Core, " + materialCount + " boss Materials, 5 Socket Stones (tiers 1-5), and " + stoneCount + " max-level Enchantment Stones";
        sender.sendMessage(ChatColor.GREEN + "Gave " + target.getName() + " " + summary + " (anything that didn't fit in the inventory was dropped on the ground).");
        // The target gets a separate message only when someone else ran the command, so an op
        // giving to themselves sees one message.
        if (!sender.equals(target)) {
            target.sendMessage(ChatColor.GREEN + "You received " + summary + " from " + sender.getName() + ".");
        }
        return true;
    }

    private void giveItem(Player target, ItemStack item, int amount) {
        // The amount is clamped to the stack limit and written onto the passed stack itself.
        // addItem returns whatever did not fit, and each of those stacks is dropped at the
        // player's location.
        item.setAmount(Math.min(amount, item.getMaxStackSize()));
        HashMap<Integer, ItemStack> leftover = target.getInventory().addItem(item);
        leftover.values().forEach(drop -> target.getWorld().dropItem(target.getLocation(), drop));
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (!sender.isOp()) {
            return List.of();
        }
        if (args.length == 1) {
            // Matching is a case-insensitive prefix test, so typing "ST" offers a player named
            // "stone". Only the first argument gets suggestions.
            String partial = args[0].toLowerCase();
            return Bukkit.getOnlinePlayers().stream()
                    .map(Player::getName)
                    .filter(name -> name.toLowerCase().startsWith(partial))
                    .collect(Collectors.toList());
        }
        return new ArrayList<>();
    }
}
