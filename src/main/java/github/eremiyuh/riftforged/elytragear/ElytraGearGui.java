package github.eremiyuh.riftforged.elytragear;

import github.eremiyuh.riftforged.playerrpg.ElytraSkinTheme;

import java.util.Arrays;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * The elytra loadout screen (36 slots). Laid out as:
 *
 *   4        -> info header
 *   9        -> elytra / stashed chestplate slot
 *   10 - 19  -> rocket slots
 *   31       -> close button
 *
 * Every other slot is background filler. Click validation for the slots lives in
 * {@link ElytraGearListener}.
 */
public class ElytraGearGui implements InventoryHolder {

    /**
     * Must match ROCKET_SLOTS and the close slot; 36 means four rows of nine, and slot 31 sits in
     * the bottom row.
     */
    public static final int GUI_SIZE = 36;

    /** Top-inventory slot holding the elytra (or stashed chestplate). */
    public static final int SLOT_ELYTRA = 9;

    /** Top-inventory slot indices for each rocket stack. */
    public static final int[] ROCKET_SLOTS = {10, 11, 12, 13, 14, 15, 16, 17, 18, 19};

    public static final int SLOT_CLOSE = 31;

    private final ElytraGearManager manager;
    private final Player player;
    private final Inventory inventory;

    public ElytraGearGui(ElytraGearManager manager, Player player) {
        this.manager = manager;
        this.player = player;
        this.inventory = Bukkit.createInventory(this, GUI_SIZE, "§6§lElytra Loadout");
        render();
    }

    public void open() { player.openInventory(inventory); }

    public Player getPlayer() { return player; }

    public ElytraGearManager getManager() { return manager; }

    /**
     * A plain elytra with no skin id does not count, so only a skinned elytra enables rocket
     * refills and goes in the elytra slot.
     */
    public static boolean isValidElytra(ItemStack item) {
        return item != null
                && item.getType() == Material.ELYTRA
                && ElytraSkinTheme.getSkinId(item) != null;
    }

    public static boolean isChestplate(ItemStack item) {
        // Matches by material name suffix, so any material ending in _CHESTPLATE is accepted.
        return item != null && item.getType().name().endsWith("_CHESTPLATE");
    }

    /** A chestplate in the loadout re-wears as a chestplate; a World Boss elytra rides as an elytra. */
    public static boolean isValidElytraSlotItem(ItemStack item) {
        return isValidElytra(item) || isChestplate(item);
    }

    public static boolean isValidRocket(ItemStack item) {
        return item != null && item.getType() == Material.FIREWORK_ROCKET;
    }

    public static boolean isRocketSlot(int guiSlot) {
        for (int s : ROCKET_SLOTS) if (s == guiSlot) return true;
        return false;
    }

    public static boolean isFunctionalSlot(int guiSlot) {
        return guiSlot == SLOT_ELYTRA || isRocketSlot(guiSlot);
    }

    /** Inverse of render's slot mapping: top-inventory slot -> loadout index, or -1. */
    public static int loadoutIndexOf(int guiSlot) {
        // Example: top slot 9 maps to index 0, slot 10 to 1, and slot 19 to 10.
        if (guiSlot == SLOT_ELYTRA) return ElytraGearManager.SLOT_ELYTRA;
        for (int i = 0; i < ROCKET_SLOTS.length; i++) {
            if (ROCKET_SLOTS[i] == guiSlot) return ElytraGearManager.SLOT_ROCKET_START + i;
        }
        return -1;
    }

    /**
     * Pulls the elytra slot and every rocket slot from the open top inventory into the
     * manager's loadout and persists it. Call this after any event that could change a
     * functional slot.
     */
    public void syncFromInventory() {
        ItemStack[] loadout = manager.getLoadout(player.getName());
        // Copies the references held by the top inventory, with empty slots stored as null, and
        // overwrites the loadout in place before saving.
        loadout[ElytraGearManager.SLOT_ELYTRA] = inventory.getItem(SLOT_ELYTRA);
        for (int i = 0; i < ROCKET_SLOTS.length; i++) {
            loadout[ElytraGearManager.SLOT_ROCKET_START + i] = inventory.getItem(ROCKET_SLOTS[i]);
        }
        manager.save(player.getName());
    }

    public void render() {
        ItemStack[] loadout = manager.getLoadout(player.getName());
        ItemStack bg = decorative(Material.GRAY_STAINED_GLASS_PANE, " ");
        // Fills every slot first; the lines below then overwrite the header, functional and close
        // slots.
        for (int i = 0; i < GUI_SIZE; i++) inventory.setItem(i, bg);

        inventory.setItem(4, decorative(Material.ELYTRA, "§6§lElytra Loadout",
                "§7Slot below: your flight elytra",
                "§7(World Boss drops only), or a",
                "§7chestplate stashed while flying.",
                "§7Row below that: firework rockets.",
                "",
                "§7Offhand rockets auto-refill from here",
                "§7while you're gliding.",
                "",
                "§7Sneak + right-click holding a rocket",
                "§7to swap your chestplate with the item",
                "§7in the slot below — works both ways."
        ));

        // Null loadout entries leave these slots empty, replacing the filler placed above.
        inventory.setItem(SLOT_ELYTRA, loadout[ElytraGearManager.SLOT_ELYTRA]);
        for (int i = 0; i < ROCKET_SLOTS.length; i++) {
            inventory.setItem(ROCKET_SLOTS[i], loadout[ElytraGearManager.SLOT_ROCKET_START + i]);
        }

        inventory.setItem(SLOT_CLOSE, decorative(Material.BARRIER, "§cClose"));
    }

    /**
     * Setting the name on an empty string-free meta; lore is set only when lines are given, so
     * items with no lore keep none.
     */
    private ItemStack decorative(Material material, String name, String... loreLines) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(name);
        if (loreLines.length > 0) meta.setLore(Arrays.asList(loreLines));
        item.setItemMeta(meta);
        return item;
    }

    @Override
    public Inventory getInventory() { return inventory; }
}
