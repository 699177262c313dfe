/*
 * Builds an 18-slot chest menu with six buttons, one per ascension mode, over a black glass
 * filler, and opens it for a player. Each menu instance is its own InventoryHolder. That lets
 * AscendingModeSelectGUIListener recognise clicks on it, map the raw slot through the public SLOT_
 * constants to a mode, and pass the stored PlayerProfileManager on to AscendingGUI. The lore text
 * only describes each mode; none of the costs or chances it names are computed here.
 */
package github.eremiyuh.riftforged.itemascend;

import github.eremiyuh.riftforged.playerrpg.PlayerProfileManager;

import java.util.Arrays;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Presents one button per AscendingGUI.Mode and routes the player into
 * AscendingGUI with the chosen mode.
 */
public class AscendingModeSelectGUI implements InventoryHolder {

    /**
     * These slot indexes are shared with the listener's switch, so they must stay distinct and
     * within 0 to 17. The top-row buttons sit on even slots 0 to 8, with filler between them.
     */
    public static final int SLOT_SOCKET_STONE = 0;
    public static final int SLOT_SOCKET_UNLOCK = 2;
    public static final int SLOT_LEVEL_STONE = 4;
    public static final int SLOT_REMOVE_STONE = 6;
    public static final int SLOT_REPAIR = 8;
    /**
     * Row two starts at slot 9, so its middle is 9 + 4 = 13.
     */
    public static final int SLOT_REFINE = 13; // middle of the second row

    private final Inventory inventory;
    /**
     * Kept only so the listener can forward it when a mode is picked.
     */
    private final PlayerProfileManager profileManager;

    /**
     * Private so that instances come only from open(). Each call creates a fresh inventory rather
     * than sharing one between players.
     */
    private AscendingModeSelectGUI(PlayerProfileManager profileManager) {
        this.profileManager = profileManager;
        // Passing this as the holder is what ties the inventory back to this class. The size 18
        // gives two rows of nine.
        this.inventory = Bukkit.createInventory(this, 18, ChatColor.DARK_PURPLE + "✦ " + ChatColor.GOLD + "Choose Ascension Mode" + ChatColor.DARK_PURPLE + " ✦");
        build();
    }

    public static void open(Player player, PlayerProfileManager profileManager) {
        AscendingModeSelectGUI gui = new AscendingModeSelectGUI(profileManager);
        player.openInventory(gui.getInventory());
    }

    /**
     * Returns the same inventory that the listener later recognises through its holder.
     */
    @Override
    public Inventory getInventory() {
        return inventory;
    }

    public PlayerProfileManager getProfileManager() {
        return profileManager;
    }

    /**
     * The filler goes into all 18 slots first, and the buttons then overwrite six of them. Every
     * other slot holds a pane that the listener maps to no mode.
     */
    private void build() {
        ItemStack filler = makeItem(Material.BLACK_STAINED_GLASS_PANE, " ");
        for (int i = 0; i < 18; i++) {
            inventory.setItem(i, filler);
        }

        // The leading empty string makes the expression a String concatenation, because two
        // ChatColor values cannot be added with + on their own.
        inventory.setItem(SLOT_SOCKET_STONE, makeItem(Material.ANVIL,
                "" + ChatColor.WHITE + ChatColor.BOLD + "Socket a Stone",
                ChatColor.GRAY + "Socket a loose Enchantment Stone",
                ChatColor.GRAY + "into a gear item's open socket.",
                ChatColor.GRAY + "Guaranteed, no insurance needed.",
                ChatColor.YELLOW + "Click to open."));

        inventory.setItem(SLOT_SOCKET_UNLOCK, makeItem(Material.AMETHYST_SHARD,
                "" + ChatColor.WHITE + ChatColor.BOLD + "Socket Unlock",
                ChatColor.GRAY + "Feed a matching-tier Socket Stone",
                ChatColor.GRAY + "to raise a gear item's socket",
                ChatColor.GRAY + "capacity by 1. Guaranteed.",
                ChatColor.YELLOW + "Click to open."));

        inventory.setItem(SLOT_LEVEL_STONE, makeItem(Material.EXPERIENCE_BOTTLE,
                "" + ChatColor.WHITE + ChatColor.BOLD + "Level a Stone",
                ChatColor.GRAY + "Feed a same-stat donor stone to",
                ChatColor.GRAY + "grow a loose target stone.",
                ChatColor.GRAY + "50% chance per donor Level.",
                ChatColor.YELLOW + "Click to open."));

        inventory.setItem(SLOT_REMOVE_STONE, makeItem(Material.SHEARS,
                "" + ChatColor.WHITE + ChatColor.BOLD + "Remove Stone",
                ChatColor.GRAY + "Extract a socketed stone back",
                ChatColor.GRAY + "out of gear for 64 Glowstone +",
                ChatColor.GRAY + "64 Redstone + 10 Blaze Rods.",
                ChatColor.YELLOW + "Click to open."));

        inventory.setItem(SLOT_REPAIR, makeItem(Material.GRINDSTONE,
                "" + ChatColor.WHITE + ChatColor.BOLD + "Repair",
                ChatColor.GRAY + "Fix a broken item using 1 unit",
                ChatColor.GRAY + "of any of its own crafting-recipe",
                ChatColor.GRAY + "materials.",
                ChatColor.YELLOW + "Click to open."));

        inventory.setItem(SLOT_REFINE, makeItem(Material.NETHER_STAR,
                "" + ChatColor.WHITE + ChatColor.BOLD + "Refine",
                ChatColor.GRAY + "Advance a gear item's Refine",
                ChatColor.GRAY + "level (0-12) using 1 of its own",
                ChatColor.GRAY + "crafting-recipe materials.",
                ChatColor.GRAY + "Refine 6/12 unlock stronger",
                ChatColor.GRAY + "gear-skill tiers; chance drops",
                ChatColor.GRAY + "off past Refine 6 — consumed",
                ChatColor.GRAY + "either way.",
                ChatColor.YELLOW + "Click to open."));
    }

    /**
     * If the meta is null, the bare item is returned with no name or lore. Lore is set only when
     * at least one line is given, so the filler call leaves lore unset.
     */
    private static ItemStack makeItem(Material material, String name, String... loreLines) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(name);
            if (loreLines.length > 0) {
                meta.setLore(Arrays.asList(loreLines));
            }
            item.setItemMeta(meta);
        }
        return item;
    }
}
