package github.eremiyuh.riftforged.utils;

import github.eremiyuh.riftforged.playerrpg.GearLevelSystem;

import java.util.Random;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * Randomly shatters socketed stones across a player's storage, armor and off-hand items.
 */
public class GearStoneShatterUtil {

    /**
     * A single shared generator is used for every shatter roll.
     */
    private static final Random RANDOM = new Random();

    private GearStoneShatterUtil() {}

    /** Randomly shatters socketed stones on all of the player's gear. Returns how many stones were destroyed. */
    public static int shatterAllGear(Player player) {
        PlayerInventory inv = player.getInventory();
        int shattered = 0;
        // Storage and armor arrays may contain null slots. Each item is passed straight to
        // shatterStonesRandomly.
        shattered += shatterItems(inv.getStorageContents());
        shattered += shatterItems(inv.getArmorContents());
        // The off-hand is handled separately because getStorageContents and getArmorContents do
        // not include it.
        shattered += GearLevelSystem.shatterStonesRandomly(inv.getItemInOffHand(), RANDOM);
        if (shattered > 0) {
            player.sendMessage(ChatColor.RED + "" + shattered + " socketed stone(s) shattered from your gear!");
        }
        return shattered;
    }

    private static int shatterItems(ItemStack[] items) {
        int shattered = 0;
        for (ItemStack item : items) {
            shattered += GearLevelSystem.shatterStonesRandomly(item, RANDOM);
        }
        return shattered;
    }
}
