/*
 * Opens a 27-slot menu of six world bosses. Clicking a boss opens a 54-slot preview of its gear
 * and elytra drops, which has a back arrow. onCommand opens the main menu for players.
 * onInventoryClick recognises either menu by its title, cancels every click inside it, and
 * navigates only on clicks in the top inventory. BOSSES, BOSS_ICONS and BOSS_SLOTS are matched by
 * index, so all three must keep the same length and order.
 */
package github.eremiyuh.riftforged.commandswithgui;

import github.eremiyuh.riftforged.playerrpg.WorldBossElytraDropTable;
import github.eremiyuh.riftforged.playerrpg.WorldBossGearDropTable;
import github.eremiyuh.riftforged.utils.PreviewInventoryHolder;
import github.eremiyuh.riftforged.utils.WorldBossEpithets;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * /worldbossguide: lists the six world-boss types and previews what each one drops.
 */
public class WorldBossGuideGui implements CommandExecutor, Listener {

    /**
     * These titles are how onInventoryClick recognises the menus. Any inventory opened with the
     * same title is treated as the guide.
     */
    private static final String MAIN_TITLE = "§8§l☠ World Boss Guide ☠";
    private static final String DROPS_TITLE_PREFIX = "§8§lDrops: ";

    /**
     * Index i here pairs with BOSS_ICONS[i] and BOSS_SLOTS[i]. For example, WARDEN at index 4 gets
     * WARDEN_SPAWN_EGG in slot 15.
     */
    private static final EntityType[] BOSSES = {
        EntityType.PIGLIN_BRUTE, EntityType.ZOMBIFIED_PIGLIN,
        EntityType.RAVAGER, EntityType.EVOKER, EntityType.WARDEN, EntityType.WITCH
    };
    private static final Material[] BOSS_ICONS = {
        Material.PIGLIN_BRUTE_SPAWN_EGG, Material.ZOMBIFIED_PIGLIN_SPAWN_EGG,
        Material.RAVAGER_SPAWN_EGG, Material.EVOKER_SPAWN_EGG, Material.WARDEN_SPAWN_EGG, Material.WITCH_SPAWN_EGG
    };
    /** Main-menu slot of each entry of BOSSES. */
    private static final int[] BOSS_SLOTS = {10, 11, 12, 14, 15, 16};
    /**
     * Middle slot of the bottom row of the 27-slot menu.
     */
    private static final int MAIN_CLOSE_SLOT = 22;
    private static final int DROPS_SIZE = 54;
    /**
     * First slot of the last row, so drops fill slots 0 to 44. Any drops past the 45th are not
     * shown.
     */
    private static final int BACK_SLOT = 45;

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (sender instanceof Player player) {
            openMain(player);
        } else {
            sender.sendMessage("Only players can use this command.");
        }
        // Returning true even for non-players stops Bukkit from printing the command's usage text.
        return true;
    }

    private void openMain(Player player) {
        Inventory gui = Bukkit.createInventory(null, 27, MAIN_TITLE);
        for (int i = 0; i < BOSSES.length; i++) {
            EntityType boss = BOSSES[i];
            gui.setItem(BOSS_SLOTS[i], controlItem(BOSS_ICONS[i],
                    "§c§l" + WorldBossEpithets.nameFor(boss) + " §7(" + WorldBossEpithets.mobTypeName(boss) + ")",
                    "§7Variant: §5" + WorldBossEpithets.nameFor(boss, true),
                    "§eClick to see its drops."));
        }
        gui.setItem(MAIN_CLOSE_SLOT, controlItem(Material.BARRIER, "§c§lCLOSE", "§7Close this menu"));
        player.openInventory(gui);
    }

    private void openDrops(Player player, EntityType boss) {
        // Copied into a new list so that addAll never changes the list the drop table returned.
        // Gear comes first, then elytra.
        List<ItemStack> drops = new ArrayList<>(WorldBossGearDropTable.getDrops(boss));
        drops.addAll(WorldBossElytraDropTable.getDrops(boss, true));
        Inventory gui = Bukkit.createInventory(PreviewInventoryHolder.INSTANCE, DROPS_SIZE,
                DROPS_TITLE_PREFIX + WorldBossEpithets.mobTypeName(boss));
        // The bound on BACK_SLOT keeps a long drop list from overwriting the back arrow.
        for (int i = 0; i < drops.size() && i < BACK_SLOT; i++) gui.setItem(i, drops.get(i));
        gui.setItem(BACK_SLOT, controlItem(Material.ARROW, "§e§lBACK", "§7Back to the boss list"));
        player.openInventory(gui);
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) return;
        String title = event.getView().getTitle();
        boolean isMain = title.equals(MAIN_TITLE);
        // Matched by prefix because the drops title ends with the boss's mob type name.
        boolean isDrops = title.startsWith(DROPS_TITLE_PREFIX);
        if (!isMain && !isDrops) return;
        // Nothing can be taken from or placed into the guide.
        event.setCancelled(true);
        // Only clicks in the guide itself navigate, not clicks in the player's own inventory.
        if (event.getClickedInventory() != event.getView().getTopInventory()) return;

        int slot = event.getSlot();
        // In the drops menu only the back arrow acts; clicking a previewed item does nothing
        // beyond the cancel.
        if (isDrops) {
            if (slot == BACK_SLOT) openMain(player);
            return;
        }
        if (slot == MAIN_CLOSE_SLOT) {
            player.closeInventory();
            return;
        }
        // A click on an empty main-menu slot matches no boss slot and does nothing.
        for (int i = 0; i < BOSS_SLOTS.length; i++) {
            if (BOSS_SLOTS[i] == slot) {
                openDrops(player, BOSSES[i]);
                return;
            }
        }
    }

    private ItemStack controlItem(Material mat, String name, String... lore) {
        ItemStack item = new ItemStack(mat);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(name);
        meta.setLore(List.of(lore));
        item.setItemMeta(meta);
        return item;
    }
}
