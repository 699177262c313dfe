/*
 * Builds a read-only chest-style help menu about Deviant stats: a main page with four category
 * buttons and four 54-slot sub-pages for stats, formulas, behaviors and tips. Every page is framed
 * with black glass panes, and sub-pages also get main-menu and close buttons in the bottom row.
 * One click listener recognises these pages only by their exact titles and cancels every click in
 * them. It routes clicks by raw slot: close and main-menu work on any page, and category slots
 * work only on the main page. No state is kept between clicks; each navigation builds a fresh
 * inventory.
 */
package github.eremiyuh.riftforged.deviant;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class DeviantStatInfoGui implements Listener {

    /**
     * Six rows of nine: slots 0-8 are the top row and 45-53 the bottom row, both covered by the
     * border.
     */
    private static final int GUI_SIZE       = 54;
    /**
     * 49 is the centre of the bottom row; its button is placed after the border, replacing the
     * glass pane there.
     */
    private static final int CLOSE_SLOT     = 49;
    private static final int MAIN_MENU_SLOT = 47;

    /**
     * Category buttons sit in interior columns 1-7 (12 is row 1, column 3), so the border never
     * covers them.
     */
    private static final int STATS_SLOT      = 12;
    private static final int FORMULAS_SLOT   = 14;
    private static final int BEHAVIORS_SLOT  = 22;
    private static final int TIPS_SLOT       = 30;

    public void openMain(Player player) {
        // Delegates to the two-argument form with no Deviant.
        openMain(player, null);
    }

    public void openMain(Player player, Deviant deviant) {
        // This title must stay identical to the string checked in onInventoryClick, or clicks here
        // would no longer be cancelled or routed.
        Inventory gui = Bukkit.createInventory(null, GUI_SIZE, "§8§l⚔ DEVIANT STAT GUIDE §8§l⚔");
        fillBorder(gui);

        gui.setItem(STATS_SLOT,    createCategoryItem(Material.NAME_TAG,         "§c§lSTATS",
                "§7What each gear-rolled stat does",          "§8Melee | Ranged | Splash | Crit | HP"));
        gui.setItem(FORMULAS_SLOT,  createCategoryItem(Material.COMPARATOR,       "§e§lCOMBAT FORMULAS",
                "§7Damage/crit/lifesteal formulas",           "§8Same pipeline as vanilla-world Players"));
        gui.setItem(BEHAVIORS_SLOT, createCategoryItem(Material.COMPASS,          "§b§lBEHAVIORS",
                "§7Combat AI personalities",                  "§8Relentless | Guardian | Lone Wolf | Opportunist"));
        gui.setItem(TIPS_SLOT,      createCategoryItem(Material.EXPERIENCE_BOTTLE,"§e§lTIPS & TRICKS",
                "§7Helpful gameplay advice",                  "§8Gearing | Equip slots"));

        // The main page gets only a close button. Slot 47 still holds a glass pane, and clicking
        // it reopens this page through the main-menu branch.
        gui.setItem(CLOSE_SLOT, createControlItem(Material.BARRIER, "§c§lCLOSE", "§7Close this menu"));
        player.openInventory(gui);
    }

    private void openStatsView(Player player) {
        Inventory gui = Bukkit.createInventory(null, GUI_SIZE, "§c§lSTATS");
        fillBorder(gui);

        // Stat items go at fixed interior slots 10, 12, 14, 16 and 19, chosen by hand rather than
        // by the flow loop used on the text pages.
        gui.setItem(10, createStatItem(Material.EXPERIENCE_BOTTLE, "§e§lHOW STATS WORK",
                "§7A Deviant's combat stats come from its 5", "§7equipped gear slots (helmet, chestplate,",
                "§7leggings, boots, weapon) plus a permanent", "§7stat preset scaled to your live RPG level.",
                "§8Same RollableStat pipeline vanilla-world", "§8players use for their own gear."));

        gui.setItem(19, createStatItem(Material.TOTEM_OF_UNDYING, "§d§lPRESET & LEVEL",
                "§7Every Deviant permanently rolls 1 of 20", "§7presets on creation — never rerolled.",
                "§7A preset locks in 2-4 of STR/AGI/DEX/VIT/", "§7INT/LUK; only those stats ever gain points.",
                "§8Points scale with YOUR current RPG level,", "§8re-snapshotted every time you summon it."));

        gui.setItem(12, createStatItem(Material.IRON_SWORD, "§c§lDAMAGE",
                "§7Melee Dmg:  §ffrom equipped weapon's Melee Damage stat", "§8 (requires a melee weapon)",
                "§7Ranged Dmg: §ffrom equipped weapon's Ranged Damage stat", "§8 (requires a bow/crossbow/trident)",
                "§7Splash Dmg: §ffrom equipped weapon's Splash Damage stat"));

        gui.setItem(14, createStatItem(Material.NETHER_STAR, "§6§lCRIT & LIFESTEAL",
                "§7Crit Chance: §ffrom equipped gear's Crit Chance stat",
                "§7Crit Damage: §ffrom equipped gear's Crit Damage stat",
                "§7Lifesteal:   §ffrom equipped gear's Lifesteal stat"));

        gui.setItem(16, createStatItem(Material.GOLDEN_APPLE, "§a§lMAX HP & DEFENSE",
                "§7Base HP: §f16 (Piglin) or 20 (all other types)",
                "§7+ Max Health §8(rolled gear stat)",
                "§7Damage Reduction: §ffrom equipped gear's Damage Reduction stat",
                "§8Applied to non-crit hits only"));

        addNavigation(gui);
        player.openInventory(gui);
    }

    private void openFormulasView(Player player) {
        Inventory gui = Bukkit.createInventory(null, GUI_SIZE, "§e§lCOMBAT FORMULAS");
        fillBorder(gui);

        // Lines are laid one paper item per slot from row 1, column 1, moving left to right.
        int slot = 10;
        String[] formulas = {
                "§c§lHIT LANDING", "§7No evade roll — a landed swing always deals",
                "§7damage, reduced only by the target's flat", "§7Damage Reduction stat on a non-crit hit.", "",
                "§6§lCRITICAL HIT", "§7Resolved the same as vanilla-world Players:",
                "§710% baseline at equal Crit vs. Crit Resist,", "§7±2% per point of relative advantage.",
                "§7On crit: + Crit Damage stat, no reduction applied.", "",
                "§6§lEXTRA ATTACKS (Attack Speed stat)", "§7Every full 100% Attack Speed = 1 guaranteed",
                "§7extra attack; the remainder is a % chance", "§7for one more (e.g. 230% → 2 guaranteed + 30% chance).",
                "§8Extras replay the triggering hit's exact damage."
        };

        for (String formula : formulas) {
            while (slot % 9 == 0 || slot % 9 == 8) slot++;
            // Slots from 44 on are border or bottom row, so four rows of seven leave 28 slots;
            // these 16 entries fit with room to spare.
            if (slot >= 44) break;
            // Each empty string still uses up one slot, leaving a blank gap between sections.
            if (formula.isEmpty()) {
                slot++;
            } else {
                gui.setItem(slot, createInfoItem(formula));
                slot++;
            }
        }

        addNavigation(gui);
        player.openInventory(gui);
    }

    private void openBehaviorsView(Player player) {
        Inventory gui = Bukkit.createInventory(null, GUI_SIZE, "§b§lBEHAVIORS");
        fillBorder(gui);

        // Trait cards use slots 10, 12, 14 and 16, one gap apart on row 1.
        gui.setItem(10, createTraitItem(Material.IRON_SWORD, "§c§lRELENTLESS",
                "§7Ignores the 10s target-lock timer", "§7Fights until its target is dead", "§8High commitment, low flexibility"));
        gui.setItem(12, createTraitItem(Material.SHIELD, "§a§lGUARDIAN",
                "§7Defends master at §a85% §7HP §8(default: 50%)",
                "§7Hard-locks onto attackers early", "§8Reacts to danger before it's dire"));
        gui.setItem(14, createTraitItem(Material.WOLF_SPAWN_EGG, "§6§lLONE WOLF",
                "§7Defends master only below §c20% §7HP §8(default: 50%)",
                "§7Stays focused on its own fights", "§8Independent, low interruption"));
        gui.setItem(16, createTraitItem(Material.GOLDEN_SWORD, "§d§lOPPORTUNIST",
                "§7Targets the weakest queued enemy", "§7instead of first-in-line", "§8Secures kills efficiently"));

        addNavigation(gui);
        player.openInventory(gui);
    }

    private void openTipsView(Player player) {
        Inventory gui = Bukkit.createInventory(null, GUI_SIZE, "§e§lTIPS & TRICKS");
        fillBorder(gui);

        // The cooldown text is computed from DeviantSummonCooldown.COOLDOWN_MS, so 60000 ms shows
        // as 60 seconds and follows any change to the constant.
        String[] tips = {
                "§6§l💡 TIP 1: Gear Plus Preset",
                "§7Combat stats come from equipped gear AND a",
                "§7permanent stat preset that scales with your",
                "§7own RPG level — level up to strengthen it.", "",
                "§6§l💡 TIP 2: Weapon Restrictions",
                "§7Skeleton / Stray: Bow only.", "§7Piglin: Crossbow only.",
                "§7Zombie / Zombified Piglin: Swords/Axes only.", "",
                "§6§l💡 TIP 3: Enchantment Stones",
                "§7Socket stones into a Deviant's gear the same",
                "§7way you would your own equipment.", "",
                "§6§l💡 TIP 4: Death Risk",
                "§7A Deviant's equipped gear can break/shatter",
                "§7stones on its owner's death — gear up carefully.", "",
                "§6§l💡 TIP 5: Preset Is Permanent",
                "§7A Deviant's preset is rolled once at creation",
                "§7and never changes — only its point totals grow.", "",
                "§6§l💡 TIP 6: Summon Cooldown",
                "§7A Deviant that dies can't be resummoned",
                "§7for " + (DeviantSummonCooldown.COOLDOWN_MS / 1000) + " seconds."
        };

        // Same flow layout as the formulas page; the 25 entries, blanks included, fit within the
        // 28 interior slots.
        int slot = 10;
        for (String tip : tips) {
            while (slot % 9 == 0 || slot % 9 == 8) slot++;
            if (slot >= 44) break;
            if (tip.isEmpty()) {
                slot++;
            } else {
                gui.setItem(slot, createInfoItem(tip));
                slot++;
            }
        }

        addNavigation(gui);
        player.openInventory(gui);
    }

    private void fillBorder(Inventory gui) {
        // One filler stack is built and placed in every border slot; its display name is a single
        // space, so hovering shows a blank name instead of the pane's item name.
        ItemStack filler = new ItemStack(Material.BLACK_STAINED_GLASS_PANE);
        ItemMeta meta = filler.getItemMeta();
        meta.setDisplayName(" ");
        filler.setItemMeta(meta);

        // The top row covers 0-8, including corners 0 and 8.
        for (int i = 0; i < 9; i++) gui.setItem(i, filler);
        // The bottom row covers 45-53, including corners 45 and 53.
        for (int i = 45; i < GUI_SIZE; i++) gui.setItem(i, filler);
        // The left column covers slots 9, 18, 27 and 36.
        for (int i = 9; i < 45; i += 9) gui.setItem(i, filler);
        // The right column covers slots 17, 26, 35 and 44.
        for (int i = 17; i < 45; i += 9) gui.setItem(i, filler);
    }

    private void addNavigation(Inventory gui) {
        // This runs after fillBorder, so these buttons replace the panes at 47 and 49.
        gui.setItem(MAIN_MENU_SLOT, createControlItem(Material.OAK_DOOR, "§e§lMAIN MENU", "§7Return to categories"));
        gui.setItem(CLOSE_SLOT,     createControlItem(Material.BARRIER,   "§c§lCLOSE",     "§7Close this menu"));
    }

    private ItemStack createCategoryItem(Material mat, String name, String... lore) {
        return buildItem(mat, name, true, lore);
    }

    private ItemStack createStatItem(Material mat, String name, String... lore) {
        return buildItem(mat, name, false, lore);
    }

    private ItemStack createTraitItem(Material mat, String name, String... lore) {
        return buildItem(mat, name, false, lore);
    }

    /**
     * Lore is framed by two struck-through dash rules. A clickable item gets a "Click to view!"
     * prompt after the closing rule, and only the main page's category buttons pass true.
     */
    private ItemStack buildItem(Material mat, String name, boolean clickable, String... lore) {
        ItemStack item = new ItemStack(mat);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(name);
        List<String> loreList = new ArrayList<>();
        loreList.add("§8§m--------------------------------");
        for (String line : lore) loreList.add(line);
        loreList.add("§8§m--------------------------------");
        if (clickable) loreList.add("§aClick to view!");
        meta.setLore(loreList);
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Info items carry their text only as the display name, with no lore, so each text line is its
     * own item.
     */
    private ItemStack createInfoItem(String text) {
        ItemStack item = new ItemStack(Material.PAPER);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(text);
        item.setItemMeta(meta);
        return item;
    }

    private ItemStack createControlItem(Material mat, String name, String lore) {
        ItemStack item = new ItemStack(mat);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(name);
        // A null lore leaves the item with no lore, but every caller in this class passes text.
        if (lore != null) meta.setLore(Collections.singletonList(lore));
        item.setItemMeta(meta);
        return item;
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        // Clicks from non-player entities are ignored.
        if (!(event.getWhoClicked() instanceof Player player)) return;
        String title = event.getView().getTitle();
        // Any inventory whose title is exactly one of these view titles is treated as this GUI, and all
        // clicks in it are cancelled.
        if (!title.equals("§8§l⚔ DEVIANT STAT GUIDE §8§l⚔") && !title.equals("§c§lSTATS")
                && !title.equals("§e§lCOMBAT FORMULAS") && !title.equals("§e§lTIPS & TRICKS") && !title.equals("§b§lBEHAVIORS")) return;

        // Cancelling comes before the empty-slot check, so no click anywhere in these pages,
        // including the player's own inventory below, can move items.
        event.setCancelled(true);
        if (event.getCurrentItem() == null || event.getCurrentItem().getType() == Material.AIR) return;
        // getRawSlot numbers the top inventory first, so a click in the player's own
        // inventory never matches these buttons.
        int slot = event.getRawSlot();
        // Close and main-menu are checked on every page, before the title-specific routing.
        if (slot == CLOSE_SLOT) {
            player.closeInventory();
            return;
        }
        if (slot == MAIN_MENU_SLOT) {
            openMain(player);
            return;
        }
        // Category routing runs only on the main page, because sub-pages reuse slots 12, 14 and 22
        // for information items. Clicking the DAMAGE card at slot 12 on the stats page does
        // nothing.
        if (title.contains("DEVIANT STAT GUIDE")) {
            if      (slot == STATS_SLOT)      openStatsView(player);
            else if (slot == FORMULAS_SLOT)   openFormulasView(player);
            else if (slot == BEHAVIORS_SLOT)  openBehaviorsView(player);
            else if (slot == TIPS_SLOT)       openTipsView(player);
        }
    }
}
