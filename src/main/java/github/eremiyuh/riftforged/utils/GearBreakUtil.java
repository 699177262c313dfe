package github.eremiyuh.riftforged.utils;

import github.eremiyuh.riftforged.playerrpg.GearLevelSystem;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * Shattered gear: when the player dies every piece of equipped or carried
 * rift gear gets flagged as broken until it is repaired at the Combine Forge.
 *
 * <p>Exclusions:</p>
 * <ul>
 *   <li>Telekinesis tools.</li>
 *   <li>Elytra.</li>
 * </ul>
 */
public class GearBreakUtil {

    private GearBreakUtil() {}

    /**
     * Scans the player's full inventory (main + armor + offhand) and marks
     * every eligible rift gear item as broken. Sends a single summary chat
     * message only if at least one piece broke.
     *
     * @return total number of pieces actually broken
     */
    public static int breakAllGear(Player player) {
        PlayerInventory inv = player.getInventory();
        int broken = 0;
        // getContents may include the armor and offhand slots too. Each piece is still counted
        // once, because a piece that is already broken is skipped and returns 0.
        broken += breakItems(inv.getContents());
        broken += breakItems(inv.getArmorContents());
        broken += breakItem(inv.getItemInOffHand());
        if (broken > 0) {
            player.sendMessage(ChatColor.RED + "Your gear was shattered by death! Repair it at the Combine Forge.");
        }
        return broken;
    }

    private static int breakItems(ItemStack[] items) {
        int broken = 0;
        for (ItemStack item : items) broken += breakItem(item);
        return broken;
    }

    private static int breakItem(ItemStack item) {
        // Empty and air slots are skipped; getContents can contain null entries.
        if (item == null || item.getType().isAir()) return 0;
        // Elytra are checked before the gear id lookup, so even a registered elytra skin never
        // breaks.
        if (item.getType() == Material.ELYTRA) return 0;
        String gearId = GearRegistry.getGearId(item);
        if (gearId == null) return 0; // Not rift gear.
        if (TelekinesisTools.isTelekinesisTool(gearId)) return 0; // Telekinesis tools are never broken.
        // Returns 0 if the piece is already broken. That keeps the total to pieces broken by this
        // call and stops a piece seen twice from being counted twice.
        if (GearRegistry.isBroken(item)) return 0;
        GearLevelSystem.setBrokenState(item, true);
        return 1;
    }
}
