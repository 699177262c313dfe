/*
 * Drives three chest menus for deviants: a 54-slot info screen for one deviant's equipment and
 * summon state, a 27-slot purchase screen, and a 27-slot delete confirmation. The menus are
 * recognised only by their title strings, so the click, drag and close handlers route on those
 * titles. Opening the info screen stores the deviant in a per-player map, and the equip, unequip,
 * summon, despawn and delete handlers read that entry. Each change is written to the Deviant,
 * copied onto its live entity when one exists, saved back to the owner's skull through
 * flushToOwner, and then the screen is redrawn. A second map holds a deviant awaiting delete
 * confirmation and keeps the editing entry alive while the confirmation screen replaces the info
 * screen.
 */
package github.eremiyuh.riftforged.deviant;

import github.eremiyuh.riftforged.Riftforged;
import github.eremiyuh.riftforged.playerrpg.PlayerProfileManager;
import github.eremiyuh.riftforged.playerrpg.VanillaStat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Color;
import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.LeatherArmorMeta;

public class DeviantGuiManager implements Listener {

    // ── Layout ────────────────────────────────────────────────────────
    private static final int SLOT_HELMET     = 20;
    /**
     * Helmet through weapon must remain the five consecutive slots 20 to 24, because the click and
     * drag handlers test membership with one range check from SLOT_HELMET to SLOT_WEAPON; a gap or
     * reordering would send border slots into equipment handling.
     */
    private static final int SLOT_CHESTPLATE = 21;
    private static final int SLOT_LEGGINGS   = 22;
    private static final int SLOT_BOOTS      = 23;
    private static final int SLOT_WEAPON     = 24;
    /**
     * This is the centre of the top row of the 54-slot info screen, and the other info-screen
     * constants index that same inventory, with 45, 48, 49 and 50 on its bottom row.
     */
    private static final int SLOT_INFO       = 4;
    private static final int SLOT_BACK       = 45;
    private static final int SLOT_DELETE     = 49;
    private static final int SLOT_DESPAWN    = 50;
    private static final int SLOT_SUMMON     = 48;
    /**
     * Indexes the 27-slot buy screen, not the info screen, so sharing the value 22 with
     * SLOT_LEGGINGS causes no overlap; it is the centre of that screen's bottom row, below the
     * heads placed from slot 10.
     */
    private static final int SLOT_GUIDE      = 22;   // Buy GUI big stat-guide button

    /**
     * Material treated as a placeholder rather than real gear: isGuidePane and buildEquipSlot both
     * ignore stored items of this type, and makeSlotPlaceholder falls back to it for a slot
     * outside the five equipment slots.
     */
    private static final Material GUIDE_MAT = Material.GRAY_STAINED_GLASS_PANE;

    /**
     * Compared with equals in the click and close handlers, so it must stay the exact string used
     * to create the confirmation inventory.
     */
    private static final String CONFIRM_DELETE_TITLE = "§cConfirm Delete Deviant";

    /**
     * Holds the deviant a player has asked to delete, from the Delete click until Yes, Cancel or
     * closing the confirmation screen. Its presence is what stops onInventoryClose from dropping
     * the editing entry when the info screen closes to make way for the confirmation screen.
     */
    private final Map<UUID, Deviant> pendingDelete = new HashMap<>();
    private final Riftforged plugin;
    private final DeviantSummonService summonService;

    // One editing deviant per player per GUI session.
    private final Map<UUID, Deviant> editingDeviant = new HashMap<>();

    /**
     * Builds its own summon service from the shared profile manager and registers this object as a
     * listener, which is what lets the click, drag and close handlers below receive events.
     */
    public DeviantGuiManager(Riftforged plugin, PlayerProfileManager profileManager) {
        this.plugin = plugin;
        this.summonService = new DeviantSummonService(plugin, profileManager);
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    // ── Open GUIs ─────────────────────────────────────────────────────────────

    public void openEquipGuiFromHeldItem(Player player) {
        // The deviant is found in two steps: the skull's stored id is mapped to a live entity, and
        // that entity's in-memory Deviant is preferred so edits act on the summoned instance; only
        // when that fails is the deviant rebuilt from the item data.
        ItemStack item = player.getInventory().getItemInMainHand();
        if (!DeviantSkullItem.isDeviantSkull(item)) {
            player.sendMessage("§cHold a deviant skull in your main hand first.");
            return;
        }

        UUID deviantId = DeviantSkullItem.readId(item);
        // A skull without a readable id skips both registry lookups and goes straight to reading
        // the item.
        UUID entityUUID = deviantId != null ? DeviantSkullRegistry.getEntityForDeviantId(deviantId) : null;
        Deviant deviant = entityUUID != null ? DeviantSkullRegistry.getDeviant(entityUUID) : null;
        if (deviant == null) {
            // Not summoned — read the deviant from the skull item itself.
            deviant = DeviantSkullItem.read(item);
        }
        // Null here means both the registry lookup and reading the item failed.
        if (deviant == null) {
            player.sendMessage("§cThat deviant skull is corrupted and cannot be managed.");
            return;
        }

        openDeviantInfoGui(player, deviant);
    }

    public void openDeviantInfoGui(Player player, Deviant deviant) {
        // Stored before the inventory opens so every later click on this screen can find the
        // deviant it edits; opening again replaces any earlier entry for the player.
        editingDeviant.put(player.getUniqueId(), deviant);
        // Recompute derived stats from the equipped items before rendering.
        DeviantStatCalculator.updateStats(deviant);
        // The title prefix before the name is what every handler matches with startsWith to
        // recognise this screen, so it must stay identical everywhere.
        Inventory gui = Bukkit.createInventory(null, 54, "§8Deviant: " + deviant.getName());

        ItemStack border = makeBorderPane();
        // All 54 slots are filled first and selected slots are then overwritten, so no slot here
        // is empty and clicks on the frame hit a nameless black pane that no handler acts on.
        for (int i = 0; i < 54; i++) gui.setItem(i, border);

        gui.setItem(SLOT_INFO, buildInfoItem(deviant));

        // Equipment slots — always show a clear labeled entry
        gui.setItem(SLOT_HELMET,     buildEquipSlot(SLOT_HELMET, deviant));
        gui.setItem(SLOT_CHESTPLATE, buildEquipSlot(SLOT_CHESTPLATE, deviant));
        gui.setItem(SLOT_LEGGINGS,   buildEquipSlot(SLOT_LEGGINGS, deviant));
        gui.setItem(SLOT_BOOTS,      buildEquipSlot(SLOT_BOOTS, deviant));
        gui.setItem(SLOT_WEAPON,     buildEquipSlot(SLOT_WEAPON, deviant));

        // Back / Delete / Despawn
        gui.setItem(SLOT_BACK,    makeButton(Material.ARROW, "§a« Close", null));
        gui.setItem(SLOT_DELETE,  makeButton(Material.BARRIER, "§c§lDelete Deviant",
                java.util.Arrays.asList("§7Permanently removes this deviant.", "§cThis cannot be undone!")));
        gui.setItem(SLOT_DESPAWN, makeButton(Material.FEATHER, "§e§lDespawn",
                java.util.Arrays.asList("§7Remove this deviant from the world.")));

        // Summon button reflects whether the deviant's entity is currently in the world.
        boolean isSummoned = deviant.getEntityUUID() != null
                && Bukkit.getEntity(deviant.getEntityUUID()) != null;
        // A deviant counts as summoned only if it has an entity id and the server still resolves
        // that id to an entity; a stale id left after the entity is gone shows the Summon button
        // again.
        if (!isSummoned) {
            gui.setItem(SLOT_SUMMON, makeButton(Material.SPAWNER, "§a§lSummon Deviant",
                    java.util.Arrays.asList("§7Summon this deviant to follow you", "§eDoes not close this GUI")));
        } else {
            ItemStack summonedBtn = makeButton(Material.LIME_DYE, "§a§lAlready Summoned",
                    java.util.Arrays.asList("§7This deviant is already following you", "§eUse Despawn to recall it"));
            gui.setItem(SLOT_SUMMON, summonedBtn);
        }

        player.openInventory(gui);
    }

    public void openBuyDeviantGui(Player player) {
        // This title must match the equals check in onInventoryClick and the one in cleanup.
        Inventory gui = Bukkit.createInventory(null, 27, "§aBuy Deviant");

        // Heads fill consecutive slots from 10 upward. The type switches in this class list
        // exactly five types, so skipping PIGLIN leaves four heads in slots 10 to 13, clear of the
        // guide button at 22.
        int slot = 10;
        for (DeviantType type : DeviantType.values()) {
            // PIGLIN is not offered for sale.
            if (type == DeviantType.PIGLIN) continue;
            ItemStack head = getDeviantHead(type);
            var meta = head.getItemMeta();
            // handleBuyDeviant recovers the type by stripping colour codes from this display name
            // and comparing it to the enum name, so the name must stay the constant's name plus
            // formatting only.
            meta.setDisplayName("§6§l" + type.name());
            List<String> buyLore = new java.util.ArrayList<>();
            // The price shown here is written separately from the 64 charged in handleBuyDeviant;
            // both must change together.
            buyLore.add("§7Cost: §264 Emeralds");
            buyLore.addAll(getArenaTargetingLore(type));
            buyLore.add("§8────────────────────");
            buyLore.add("§aClick to buy");
            meta.setLore(buyLore);
            head.setItemMeta(meta);
            gui.setItem(slot++, head);
        }

        // Global deviant guide — stats, formulas, traits, elements, builds, tips.
        gui.setItem(SLOT_GUIDE, makeButton(Material.WRITTEN_BOOK, "§b§lDeviant Guide",
                Arrays.asList("§7Stats, formulas, traits, elements,",
                              "§7class skills, builds, and tips.",
                              "§aClick to open")));

        player.openInventory(gui);
    }

    // ── Event Handlers ────────────────────────────────────────────────────────

    @EventHandler
    public void onInventoryClick(InventoryClickEvent e) {
        // Routing is by the open view's title; clicks in any other inventory fall through every
        // branch untouched.
        if (!(e.getWhoClicked() instanceof Player player)) return;
        String title = e.getView().getTitle();

        if (title.equals(CONFIRM_DELETE_TITLE)) {
            // Cancelled before any other check so no item can move in or out of the confirmation
            // screen, including clicks in the player's own inventory below it.
            e.setCancelled(true);
            if (e.getClickedInventory() != e.getView().getTopInventory()) return;
            // Only the buttons at 11 and 15 hold items, so this guard makes clicks on the empty
            // slots do nothing.
            if (e.getCurrentItem() == null || e.getCurrentItem().getType() == Material.AIR) return;
            int slot = e.getSlot();
            if (slot == 11) confirmDeleteDeviant(player);
            else if (slot == 15) {
                // The pending entry is dropped, and the deviant is read from editingDeviant before
                // closing, because closing this screen fires onInventoryClose, which clears both
                // maps; the captured value lets the info screen reopen and store it again.
                pendingDelete.remove(player.getUniqueId());
                // Re-open deviant info GUI
                Deviant d = editingDeviant.get(player.getUniqueId());
                if (d != null) {
                    player.closeInventory();
                    // Opening is deferred to the next tick instead of being done inside the click
                    // event that just closed the inventory.
                    Bukkit.getScheduler().runTask(plugin, () -> openDeviantInfoGui(player, d));
                } else {
                    player.closeInventory();
                }
            }
            return;
        }

        if (title.startsWith("§8Deviant: ")) {
            // Clicks in the player's own inventory stay allowed so items can be picked up onto the
            // cursor for equipping; only shift-click is cancelled, since it would move the stack
            // into this screen.
            boolean clickedTop = e.getClickedInventory() == e.getView().getTopInventory();
            if (!clickedTop) {
                if (e.getAction() == InventoryAction.MOVE_TO_OTHER_INVENTORY) {
                    e.setCancelled(true);
                }
                return;
            }

            // Every click on the top inventory is cancelled, and equipment changes are made by the
            // handlers writing the cursor and slots themselves rather than by vanilla moving
            // items.
            e.setCancelled(true);
            if (e.getCurrentItem() == null) return;

            int slot = e.getSlot();

            if (slot == SLOT_BACK) { player.closeInventory(); return; }
            if (slot == SLOT_DELETE) { handleDeleteDeviant(player); return; }
            if (slot == SLOT_DESPAWN) { handleDespawnDeviant(player); return; }
            if (slot == SLOT_SUMMON) { handleSummonDeviant(player); return; }

            // This check relies on the five equipment slots being the consecutive range 20 to 24.
            if (slot >= SLOT_HELMET && slot <= SLOT_WEAPON) {
                handleEquipmentClick(player, slot);
                return;
            }

        } else if (title.equals("§aBuy Deviant")) {
            // All clicks on this screen are cancelled, and clicks in the player's own inventory or
            // on empty slots then stop here.
            e.setCancelled(true);
            if (e.getClickedInventory() != e.getView().getTopInventory()) return;
            if (e.getCurrentItem() == null || e.getCurrentItem().getType() == Material.AIR) return;
            // Guide button (SLOT_GUIDE) — open the global deviant guide instead of purchasing
            if (e.getSlot() == SLOT_GUIDE) {
                var gui = DeviantRegistrar.getStatInfoGui();
                // When the registrar has no guide screen the click does nothing.
                if (gui != null) gui.openMain(player);
                return;
            }
            // Any other non-empty slot is a head; handleBuyDeviant itself rejects items whose name
            // is not a sellable type.
            handleBuyDeviant(player, e.getCurrentItem());
        }
    }

    private void handleSummonDeviant(Player player) {
        // Without an editing entry the button does nothing.
        Deviant deviant = editingDeviant.get(player.getUniqueId());
        if (deviant == null) return;

        DeviantSummonService.Result result = summonService.summon(player, deviant);
        // Only a successful summon writes the deviant back to the skull, while the message and
        // redraw happen for every result, with the owner's active count taken after the attempt.
        if (result == DeviantSummonService.Result.SUCCESS) {
            DeviantSkullItem.flushToOwner(player, deviant);
        }
        int nowActive = DeviantSkullRegistry.countActiveForOwner(player.getUniqueId());
        player.sendMessage(DeviantSummonService.messageFor(result, deviant, nowActive));
        refreshInfoGui(player, deviant);
    }

    private void refreshInfoGui(Player player, Deviant deviant) {
        // Stats are recalculated even when the info screen is no longer open, so the Deviant
        // object stays current for other callers.
        DeviantStatCalculator.updateStats(deviant);
        InventoryView openView = player.getOpenInventory();
        String title = openView.getTitle();
        // The view is left alone when the player has moved to another screen, such as the delete
        // confirmation.
        if (!title.startsWith("§8Deviant: ")) return;

        // Only slots whose contents can change are rewritten in place; the border and the back,
        // delete and despawn buttons stay as openDeviantInfoGui built them, and the screen is not
        // reopened.
        Inventory topInv = openView.getTopInventory();
        topInv.setItem(SLOT_HELMET,     buildEquipSlot(SLOT_HELMET, deviant));
        topInv.setItem(SLOT_CHESTPLATE, buildEquipSlot(SLOT_CHESTPLATE, deviant));
        topInv.setItem(SLOT_LEGGINGS,   buildEquipSlot(SLOT_LEGGINGS, deviant));
        topInv.setItem(SLOT_BOOTS,      buildEquipSlot(SLOT_BOOTS, deviant));
        topInv.setItem(SLOT_WEAPON,     buildEquipSlot(SLOT_WEAPON, deviant));
        topInv.setItem(SLOT_INFO, buildInfoItem(deviant));

        boolean isSummoned = deviant.getEntityUUID() != null
                && Bukkit.getEntity(deviant.getEntityUUID()) != null;
        if (!isSummoned) {
            topInv.setItem(SLOT_SUMMON, makeButton(Material.SPAWNER, "§a§lSummon Deviant",
                    java.util.Arrays.asList("§7Summon this deviant to follow you", "§eDoes not close this GUI")));
        } else {
            topInv.setItem(SLOT_SUMMON, makeButton(Material.LIME_DYE, "§a§lAlready Summoned",
                    java.util.Arrays.asList("§7This deviant is already following you", "§eUse Despawn to recall it")));
        }
        // Pushes the changed top-inventory slots to the client.
        player.updateInventory();
    }

    /**
     * Allows a drag to equip only when it touches exactly one top-inventory slot, that slot is an
     * equipment slot and the dragged item fits it. Raw slots below the top size belong to this
     * screen, and since the top inventory comes first its raw indices equal the slot constants.
     * Example: a drag over raw slots 21 and 60 touches one top slot, 21, and goes on to
     * validation; a drag over 21 and 30 is cancelled because 30 is a border slot.
     */
    @EventHandler
    public void onInventoryDrag(InventoryDragEvent e) {
        if (!(e.getWhoClicked() instanceof Player player)) return;
        if (!e.getView().getTitle().startsWith("§8Deviant: ")) return;

        Set<Integer> rawSlots = e.getRawSlots();
        int topSize = e.getView().getTopInventory().getSize();

        boolean anyInTop = rawSlots.stream().anyMatch(s -> s < topSize);
        if (!anyInTop) return;

        boolean allEquipSlots = rawSlots.stream()
                .filter(s -> s < topSize)
                .allMatch(s -> s >= SLOT_HELMET && s <= SLOT_WEAPON);
        if (!allEquipSlots) { e.setCancelled(true); return; }

        // Spreading a stack over two equipment slots is cancelled here, since each slot takes a
        // single item.
        long topCount = rawSlots.stream().filter(s -> s < topSize).count();
        if (topCount != 1) { e.setCancelled(true); return; }

        int slot = rawSlots.stream().filter(s -> s < topSize).findFirst().get();
        // The old cursor is the stack being dragged, as it was before the drag split it across
        // slots.
        ItemStack cursor = e.getOldCursor();
        if (cursor == null || cursor.getType() == Material.AIR) { e.setCancelled(true); return; }
        if (!isValidForSlot(slot, cursor, player)) {
            e.setCancelled(true);
            player.sendMessage(buildRejectMessage(slot, player));
            return;
        }
        // The drag is cancelled even when the item is valid. applyEquipment takes one item and
        // rewrites the cursor itself on the next tick, after the cancelled drag has restored the
        // cursor, so vanilla must not place the stack as well.
        e.setCancelled(true);
        Bukkit.getScheduler().runTask(plugin, () -> {
            // The cursor is read and checked again on the next tick because it may have changed,
            // and isValidForSlot also fails if the editing entry was cleared in between.
            ItemStack current = player.getItemOnCursor();
            if (isValidForSlot(slot, current, player)) applyEquipment(player, slot, current);
        });
    }

    /**
     * Ends the editing session when either screen closes. Closing the info screen keeps the
     * editing entry while a delete is pending, because that close comes from opening the
     * confirmation screen; closing the confirmation screen by any route clears both maps.
     */
    @EventHandler
    public void onInventoryClose(InventoryCloseEvent e) {
        UUID uuid = e.getPlayer().getUniqueId();
        String title = e.getView().getTitle();
        if (title.startsWith("§8Deviant: ")) {
            if (!pendingDelete.containsKey(uuid)) {
                editingDeviant.remove(uuid);
            }
        } else if (title.equals(CONFIRM_DELETE_TITLE)) {
            pendingDelete.remove(uuid);
            editingDeviant.remove(uuid);
        }
    }

    // ── Handlers ──────────────────────────────────────────────────────────────

    private void handleEquipmentClick(Player player, int slot) {
        // Whether this click equips or unequips is decided purely from what the player holds on
        // the cursor.
        Deviant deviant = editingDeviant.get(player.getUniqueId());
        if (deviant == null) return;

        ItemStack cursor = player.getItemOnCursor();
        boolean isEquipping = cursor != null && cursor.getType() != Material.AIR;

        if (isEquipping) {
            // Cursor-hold path: player has an item on their cursor, try to equip it
            if (!isValidForSlot(slot, cursor, player)) {
                // A rejected item stays on the cursor and the deviant is not changed.
                player.sendMessage(buildRejectMessage(slot, player));
                return;
            }
            applyEquipment(player, slot, cursor);
        } else {
            // Unequip path: cursor is empty — pull the stored item out and put it on
            // the cursor so the player can drop it anywhere (ground, another slot, etc.)
            ItemStack stored = getStoredItem(deviant, slot);
            // Returns early for an empty slot, so clicking an empty placeholder with an empty
            // cursor does nothing; a stored item of the guide material is treated as empty too.
            if (stored == null || stored.getType() == Material.AIR || isGuidePane(stored)) return;

            // The stored slot is cleared before the cursor is set, and the player receives a clone
            // rather than the reference that was stored.
            clearStoredItem(deviant, slot);
            // Clear the live entity's equipment slot so visuals update immediately
            updateLiveEntityEquip(deviant, slot, null);
            player.setItemOnCursor(stored.clone());
            // Stats, the owner's skull and the screen are refreshed in the same order as after
            // equipping.
            DeviantStatCalculator.updateStats(deviant);
            DeviantSkullItem.flushToOwner(player, deviant);
            refreshInfoGui(player, deviant);
        }
    }

    /**
     * Equips exactly one item from the cursor stack. Example: a cursor of 3 iron helmets stores
     * one helmet with amount 1, leaves 2 on the cursor and sends any previously stored helmet to
     * the player's inventory; with a cursor of 1 the remainder is 0 and the cursor is set to null.
     */
    private void applyEquipment(Player player, int slot, ItemStack cursorItem) {
        Deviant deviant = editingDeviant.get(player.getUniqueId());
        if (deviant == null) return;

        // Cloning keeps the stored item separate from the cursor stack whose amount is changed
        // below.
        ItemStack toEquip = cursorItem.clone();
        toEquip.setAmount(1);

        // Ignore the placeholder pane — it's not a real equipped item
        ItemStack oldItem = getStoredItem(deviant, slot);
        // An item of the guide material is not handed back to the player.
        if (oldItem != null && isGuidePane(oldItem)) oldItem = null;

        setStoredItem(deviant, slot, toEquip);
        // The live entity receives its own unbreakable copy while the stored item keeps its
        // original meta.
        updateLiveEntityEquip(deviant, slot, toEquip);

        ItemStack remaining = cursorItem.clone();
        remaining.setAmount(cursorItem.getAmount() - 1);
        player.setItemOnCursor(remaining.getAmount() > 0 ? remaining : null);

        if (oldItem != null && oldItem.getType() != Material.AIR) {
            // The item that was replaced goes into the player's inventory, not onto the cursor,
            // because the cursor may still hold the rest of the stack. Whatever does not fit is
            // dropped at the player's feet.
            for (ItemStack leftover : player.getInventory().addItem(oldItem).values()) {
                player.getWorld().dropItemNaturally(player.getLocation(), leftover);
            }
        }

        DeviantStatCalculator.updateStats(deviant);
        DeviantSkullItem.flushToOwner(player, deviant);
        refreshInfoGui(player, deviant);
    }

    /**
     * Maps a GUI slot to the matching Deviant getter; any other slot yields null, which callers
     * treat as empty.
     */
    private ItemStack getStoredItem(Deviant d, int slot) {
        return switch (slot) {
            case SLOT_HELMET     -> d.getHelmet();
            case SLOT_CHESTPLATE -> d.getChestplate();
            case SLOT_LEGGINGS   -> d.getLeggings();
            case SLOT_BOOTS      -> d.getBoots();
            case SLOT_WEAPON     -> d.getWeapon();
            default              -> null;
        };
    }

    /**
     * Slots outside the five equipment slots match no case and leave the deviant unchanged.
     */
    private void setStoredItem(Deviant d, int slot, ItemStack item) {
        switch (slot) {
            case SLOT_HELMET     -> d.setHelmet(item);
            case SLOT_CHESTPLATE -> d.setChestplate(item);
            case SLOT_LEGGINGS   -> d.setLeggings(item);
            case SLOT_BOOTS      -> d.setBoots(item);
            case SLOT_WEAPON     -> d.setWeapon(item);
        }
    }

    private void clearStoredItem(Deviant d, int slot) {
        setStoredItem(d, slot, null);
    }

    /**
     * Mirrors one equipment change onto the summoned entity so its look updates without
     * respawning. Does nothing when the deviant has no entity id, the id no longer resolves, or
     * the entity is not a valid living entity; a null item clears the slot.
     */
    private void updateLiveEntityEquip(Deviant deviant, int slot, ItemStack item) {
        if (deviant.getEntityUUID() == null) return;
        Entity entity = Bukkit.getEntity(deviant.getEntityUUID());
        if (!(entity instanceof LivingEntity living) || !living.isValid()) return;
        ItemStack unbreakable = makeUnbreakable(item);
        // Each slot's drop chance is set to 0 so the entity does not drop the equipped copy when
        // it dies.
        switch (slot) {
            case SLOT_HELMET -> {
                living.getEquipment().setHelmet(unbreakable);
                living.getEquipment().setHelmetDropChance(0f);
            }
            case SLOT_CHESTPLATE -> {
                living.getEquipment().setChestplate(unbreakable);
                living.getEquipment().setChestplateDropChance(0f);
            }
            case SLOT_LEGGINGS -> {
                living.getEquipment().setLeggings(unbreakable);
                living.getEquipment().setLeggingsDropChance(0f);
            }
            case SLOT_BOOTS -> {
                living.getEquipment().setBoots(unbreakable);
                living.getEquipment().setBootsDropChance(0f);
            }
            case SLOT_WEAPON -> {
                living.getEquipment().setItemInMainHand(unbreakable);
                living.getEquipment().setItemInMainHandDropChance(0f);
            }
        }
    }

    /**
     * Armour slots accept a fixed set of materials and the weapon slot defers to the deviant's
     * type. Returns false for empty items or when the player has no editing deviant, so a
     * scheduled equip that runs after the session ended changes nothing.
     */
    private boolean isValidForSlot(int slot, ItemStack item, Player player) {
        if (item == null || item.getType() == Material.AIR) return false;
        Deviant deviant = editingDeviant.get(player.getUniqueId());
        if (deviant == null) return false;
        return switch (slot) {
            case SLOT_HELMET     -> isHelmet(item);
            case SLOT_CHESTPLATE -> isChestplate(item);
            case SLOT_LEGGINGS   -> isLeggings(item);
            case SLOT_BOOTS      -> isBoots(item);
            case SLOT_WEAPON     -> deviant.getType().isWeaponAllowed(item);
            default              -> false;
        };
    }

    private String buildRejectMessage(int slot, Player player) {
        Deviant deviant = editingDeviant.get(player.getUniqueId());
        // The weapon slot gets a type-specific message listing what the type accepts; the generic
        // weapon text below is reached only when no editing deviant is found.
        if (deviant != null && slot == SLOT_WEAPON) {
            return "§c" + deviant.getType().name() + " can only wield: §f"
                    + weaponAcceptedText(deviant.getType());
        }
        return switch (slot) {
            case SLOT_HELMET     -> "§cThat item cannot go in the Helmet slot.";
            case SLOT_CHESTPLATE -> "§cThat item cannot go in the Chestplate slot.";
            case SLOT_LEGGINGS   -> "§cThat item cannot go in the Leggings slot.";
            case SLOT_BOOTS      -> "§cThat item cannot go in the Boots slot.";
            case SLOT_WEAPON     -> "§cThis deviant cannot wield that weapon.";
            default              -> "§cInvalid slot.";
        };
    }

    private void handleDeleteDeviant(Player player) {
        Deviant deviant = editingDeviant.get(player.getUniqueId());
        if (deviant == null) return;
        // Recorded before the confirmation screen opens, because opening it closes the info screen
        // and onInventoryClose checks this map to decide whether to keep the editing entry.
        pendingDelete.put(player.getUniqueId(), deviant);

        Inventory confirm = Bukkit.createInventory(null, 27, CONFIRM_DELETE_TITLE);
        ItemStack confirmBtn = new ItemStack(Material.LIME_STAINED_GLASS_PANE);
        var confirmMeta = confirmBtn.getItemMeta();
        confirmMeta.setDisplayName("§a§lYes, Delete");
        confirmMeta.setLore(java.util.Arrays.asList(
                "§7Deviant: §e" + deviant.getName(),
                "§cThis cannot be undone!",
                "§7Equipment will be returned to your inventory."));
        confirmBtn.setItemMeta(confirmMeta);

        ItemStack cancelBtn = new ItemStack(Material.RED_STAINED_GLASS_PANE);
        var cancelMeta = cancelBtn.getItemMeta();
        cancelMeta.setDisplayName("§c§lCancel");
        cancelMeta.setLore(java.util.Arrays.asList("§7Go back without deleting."));
        cancelBtn.setItemMeta(cancelMeta);

        // Slots 11 and 15 are the positions onInventoryClick treats as Yes and Cancel.
        confirm.setItem(11, confirmBtn);
        confirm.setItem(15, cancelBtn);
        player.openInventory(confirm);
    }

    private void confirmDeleteDeviant(Player player) {
        // Removing the entry here means a second click on Yes finds nothing and returns, so the
        // deletion and equipment return run at most once per request.
        Deviant deviant = pendingDelete.remove(player.getUniqueId());
        if (deviant == null) return;

        // Each non-null equipment piece is returned, and overflow from a full inventory is dropped
        // at the player's feet.
        List<ItemStack> equipment = new ArrayList<>();
        if (deviant.getHelmet() != null) equipment.add(deviant.getHelmet());
        if (deviant.getChestplate() != null) equipment.add(deviant.getChestplate());
        if (deviant.getLeggings() != null) equipment.add(deviant.getLeggings());
        if (deviant.getBoots() != null) equipment.add(deviant.getBoots());
        if (deviant.getWeapon() != null) equipment.add(deviant.getWeapon());

        for (ItemStack item : equipment) {
            var leftovers = player.getInventory().addItem(item);
            for (ItemStack leftover : leftovers.values()) {
                player.getWorld().dropItemNaturally(player.getLocation(), leftover);
            }
        }

        // The entity is removed and unregistered before the skull is taken from the owner.
        despawnEntity(deviant);
        // Remove the deviant's skull from the owner by id.
        DeviantSkullItem.removeFromOwner(player, deviant.getId());
        // closeInventory below fires onInventoryClose for the confirmation title, which also
        // clears the player's entries.
        editingDeviant.remove(player.getUniqueId());
        player.sendMessage("§cDeviant deleted. Equipment has been returned.");
        player.closeInventory();
    }

    private void handleDespawnDeviant(Player player) {
        Deviant deviant = editingDeviant.get(player.getUniqueId());
        if (deviant == null) return;
        // Recall is refused while the combat listener reports a target for the entity; in every
        // branch the screen is redrawn so the summon button shows the outcome.
        if (deviant.getEntityUUID() == null) {
            player.sendMessage("§cThat deviant is not currently summoned.");
        } else if (DeviantRpgCombatListener.getDeviantTarget(deviant.getEntityUUID()) != null) {
            player.sendMessage("§cYou can't recall " + deviant.getName() + " while it's in combat!");
        } else {
            despawnEntity(deviant);
            // Write the now-unsummoned deviant back to the owner's skull.
            DeviantSkullItem.flushToOwner(player, deviant);
            player.sendMessage("§a" + deviant.getName() + " has been recalled.");
        }
        refreshInfoGui(player, deviant);
    }

    /**
     * Tears down what is tied to a summoned entity: the world entity if still valid, its
     * DeviantFollowTask task, both listener registrations and the skull registry entry. The id is
     * captured first and cleared last, so later saves write the deviant as unsummoned; with no id
     * there is nothing to do.
     */
    private void despawnEntity(Deviant deviant) {
        if (deviant.getEntityUUID() == null) return;
        UUID entityUUID = deviant.getEntityUUID();
        Entity entity = Bukkit.getEntity(entityUUID);
        if (entity != null && entity.isValid()) entity.remove();
        DeviantFollowTask.cancelTaskForEntity(entityUUID);
        DeviantEntityListener.unregisterEntity(entityUUID);
        DeviantRpgCombatListener.unregisterDeviant(entityUUID);
        DeviantSkullRegistry.unregister(entityUUID);
        deviant.setEntityUUID(null);
    }

    private void handleBuyDeviant(Player player, ItemStack clicked) {
        DeviantType type = null;
        // The type is recovered from the clicked head's name with colour codes removed; a head
        // named ZOMBIE with gold bold formatting strips to ZOMBIE and matches that constant.
        // PIGLIN is skipped so it cannot be bought even if its name appears.
        if (clicked.hasItemMeta()) {
            String displayName = ChatColor.stripColor(clicked.getItemMeta().getDisplayName());
            for (DeviantType t : DeviantType.values()) {
                if (t == DeviantType.PIGLIN) continue; // unsellable type
                if (displayName.equals(t.name())) { type = t; break; }
            }
        }
        if (type == null) return;

        // Affordability is checked before charging, so a player short of 64 emeralds is told their
        // count and nothing is taken.
        if (!DeviantEmeraldPayment.canAfford(player, 64)) {
            player.sendMessage("§cYou need §264 emeralds§c to buy a deviant. You have: §f"
                    + DeviantEmeraldPayment.countInventoryEmeralds(player));
            return;
        }
        DeviantEmeraldPayment.charge(player, 64);

        // The new deviant exists only on its skull item; it is not summoned or registered here.
        Deviant newDeviant = DeviantGenerator.generateRandomDeviant(type);
        ItemStack skull = DeviantSkullItem.create(newDeviant);
        // A full inventory drops the skull at the player's feet instead of losing it.
        Map<Integer, ItemStack> leftovers = player.getInventory().addItem(skull);
        for (ItemStack leftover : leftovers.values()) {
            player.getWorld().dropItemNaturally(player.getLocation(), leftover);
        }

        player.sendMessage("§aYou purchased §e" + newDeviant.getName() + " §a(" + type.name() + ")!");
        player.sendMessage("§7Behavior: §f" + newDeviant.getBehavior().getDisplayName());
        player.closeInventory();
    }

    // ── GUI Builders ──────────────────────────────────────────────────────────

    private ItemStack buildEquipSlot(int slot, Deviant deviant) {
        // Shows the stored item itself when a real item is equipped, otherwise a tinted
        // placeholder of the slot's kind.
        ItemStack stored  = getStoredItem(deviant, slot);
        String slotLabel  = slotLabel(slot);

        if (stored != null && stored.getType() != Material.AIR
                && stored.getType() != GUIDE_MAT) {
            // Equipped — show with unequip hint prepended to lore.
            ItemStack display = stored.clone();
            // Works on a clone, so the unequip hint added to the lore is never written into the
            // stored item.
            var meta = display.getItemMeta();
            if (meta != null) {
                List<String> lore = meta.getLore();
                if (lore == null) lore = new java.util.ArrayList<>();
                // Three inserts at index 0 in reverse order leave the hint first, then the slot
                // label, then a divider, above the item's own lore.
                lore.add(0, "§8────────────────");
                lore.add(0, "§7" + slotLabel);
                lore.add(0, "§eClick to unequip");
                meta.setLore(lore);
                display.setItemMeta(meta);
            }
            return display;
        } else {
            // Empty — show a labelled placeholder
            ItemStack pane = makeSlotPlaceholder(slot, deviant);
            var meta = pane.getItemMeta();
            // The placeholder carries the slot label with an empty marker and lists what the slot
            // accepts.
            meta.setDisplayName(slotLabel + " §8— Empty");
            meta.setLore(java.util.Arrays.asList(
                    acceptedTypesLine(slot, deviant),
                    "§8Pick up an item, then click here to equip"
            ));
            pane.setItemMeta(meta);
            return pane;
        }
    }

    /**
     * Label shared by the equipped and empty views of a slot; an unknown slot gets a generic
     * label.
     */
    private static String slotLabel(int slot) {
        return switch (slot) {
            case SLOT_HELMET     -> "§e⬡ Helmet";
            case SLOT_CHESTPLATE -> "§e⬡ Chestplate";
            case SLOT_LEGGINGS   -> "§e⬡ Leggings";
            case SLOT_BOOTS      -> "§e⬡ Boots";
            case SLOT_WEAPON     -> "§e⬡ Weapon";
            default              -> "§e⬡ Slot";
        };
    }

    /**
     * Armour slots use leather pieces dyed gray and the weapon slot shows a material typical of
     * the deviant's type. Only leather items carry LeatherArmorMeta, so the tint reaches armour
     * placeholders alone.
     */
    private static ItemStack makeSlotPlaceholder(int slot, Deviant deviant) {
        Material mat = switch (slot) {
            case SLOT_HELMET     -> Material.LEATHER_HELMET;
            case SLOT_CHESTPLATE -> Material.LEATHER_CHESTPLATE;
            case SLOT_LEGGINGS   -> Material.LEATHER_LEGGINGS;
            case SLOT_BOOTS      -> Material.LEATHER_BOOTS;
            case SLOT_WEAPON     -> weaponPlaceholderMaterial(deviant.getType());
            default              -> GUIDE_MAT;
        };
        ItemStack item = new ItemStack(mat);
        var meta = item.getItemMeta();
        if (meta instanceof LeatherArmorMeta lam) {
            lam.setColor(Color.fromRGB(0x4A4A4A)); // gray placeholder tint
            item.setItemMeta(lam);
        }
        return item;
    }

    /**
     * The switch lists every DeviantType with no default, so adding a type to the enum stops this
     * from compiling until a case is added here, in weaponAcceptedText and in getDeviantHead.
     */
    private static Material weaponPlaceholderMaterial(DeviantType type) {
        return switch (type) {
            case SKELETON, STRAY -> Material.BOW;
            case ZOMBIE, ZOMBIE_PIGLIN -> Material.IRON_SWORD;
            case PIGLIN -> Material.CROSSBOW;
        };
    }

    /**
     * Text only; the real acceptance test is isValidForSlot, and the weapon wording comes from
     * weaponAcceptedText.
     */
    private static String acceptedTypesLine(int slot, Deviant deviant) {
        return switch (slot) {
            case SLOT_HELMET     -> "§7Accepts: §fAny Helmet §8(Leather–Netherite, Turtle)";
            case SLOT_CHESTPLATE -> "§7Accepts: §fAny Chestplate §8(Leather–Netherite)";
            case SLOT_LEGGINGS   -> "§7Accepts: §fAny Leggings §8(Leather–Netherite)";
            case SLOT_BOOTS      -> "§7Accepts: §fAny Boots §8(Leather–Netherite)";
            case SLOT_WEAPON     -> "§7Accepts: §f" + weaponAcceptedText(deviant.getType());
            default              -> "";
        };
    }

    /**
     * Wording shown for the weapon slot and in the rejection message; it is not consulted when
     * checking an item.
     */
    private static String weaponAcceptedText(DeviantType type) {
        return switch (type) {
            case SKELETON, STRAY       -> "Bow only";
            case ZOMBIE, ZOMBIE_PIGLIN -> "Iron/Diamond/Netherite Sword, Diamond/Netherite Axe";
            case PIGLIN                -> "Crossbow only";
        };
    }

    /**
     * Paper item for the info slot whose lore is the shared stat block.
     */
    private ItemStack buildInfoItem(Deviant d) {
        ItemStack info = new ItemStack(Material.PAPER);
        var meta = info.getItemMeta();
        meta.setDisplayName("§6§l" + d.getName());
        meta.setLore(buildStatLoreLines(d));
        info.setItemMeta(meta);
        return info;
    }

    /**
     * Builds the stat lore block for a deviant — type, preset, stats,
     * behavior, and the arena-targeting summary.
     */
    static List<String> buildStatLoreLines(Deviant d) {
        // Unassigned is shown for a missing preset or behavior, and the stats line appears only
        // when a preset exists.
        List<String> lore = new ArrayList<>();
        lore.add("§7Type: §f" + d.getType().name());
        lore.add("§8────────────────────");
        lore.add("§7Preset: §d" + (d.getPreset() != null ? d.getPreset().getDisplayName() : "Unassigned"));
        if (d.getPreset() != null) {
            lore.add("§7Stats: §f" + presetStatsText(d.getPreset()));
        }
        lore.add("§7Behavior: §b" + (d.getBehavior() != null ? d.getBehavior().getDisplayName() : "Unassigned"));
        lore.addAll(getArenaTargetingLore(d.getType()));
        return lore;
    }

    /**
     * Lists the preset's stats in VanillaStat declaration order rather than the order the preset
     * holds them, joined by a gray slash. A preset with two stats gives the first declared name,
     * the separator, then the second; an empty preset gives an empty string.
     */
    private static String presetStatsText(DeviantPreset preset) {
        StringBuilder sb = new StringBuilder();
        for (VanillaStat stat : VanillaStat.values()) {
            if (preset.getStats().contains(stat)) {
                if (sb.length() > 0) sb.append(" §7/ §f");
                sb.append(stat.name());
            }
        }
        return sb.toString();
    }

    /**
     * Both the buy screen and the info item append this block. Each of the four sellable types
     * names a favoured opponent and a fallback; the default branch covers only PIGLIN, since the
     * other switches here list exactly five types.
     */
    private static List<String> getArenaTargetingLore(DeviantType type) {
        List<String> lines = new ArrayList<>();
        lines.add("§8────────────────────");
        lines.add("§6⚔ Arena Targeting");
        switch (type) {
            case ZOMBIE -> {
                lines.add("§7Favors: §bStray");
                lines.add("§7Fallback: §fClosest opponent");
            }
            case SKELETON -> {
                lines.add("§7Favors: §cZombie Piglin");
                lines.add("§7Fallback: §fClosest opponent");
            }
            case STRAY -> {
                lines.add("§7Favors: §eSkeleton");
                lines.add("§7Fallback: §fLowest HP opponent");
            }
            case ZOMBIE_PIGLIN -> {
                lines.add("§7Favors: §cZombie");
                lines.add("§7Fallback: §fLowest HP opponent");
            }
            default -> lines.add("§7Targets: §fRandom opponent");
        }
        return lines;
    }

    /**
     * A null lore leaves the item without lore rather than setting an empty list.
     */
    private ItemStack makeButton(Material mat, String name, List<String> lore) {
        ItemStack btn = new ItemStack(mat);
        var meta = btn.getItemMeta();
        meta.setDisplayName(name);
        if (lore != null) meta.setLore(lore);
        btn.setItemMeta(meta);
        return btn;
    }

    /**
     * The single-space name hides the pane's default name in its tooltip.
     */
    private ItemStack makeBorderPane() {
        ItemStack pane = new ItemStack(Material.BLACK_STAINED_GLASS_PANE);
        var meta = pane.getItemMeta();
        meta.setDisplayName(" ");
        pane.setItemMeta(meta);
        return pane;
    }

    /**
     * True for the gray pane material only; the empty-slot placeholders built here are leather or
     * weapon items, not this material.
     */
    private boolean isGuidePane(ItemStack item) {
        return item != null && item.getType() == GUIDE_MAT;
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    public static ItemStack getDeviantHead(DeviantType type) {
        // Zombie piglins share the zombie head and strays share the skeleton skull, so on the buy
        // screen these pairs differ only by their names.
        Material mat = switch (type) {
            case ZOMBIE, ZOMBIE_PIGLIN -> Material.ZOMBIE_HEAD;
            case SKELETON, STRAY       -> Material.SKELETON_SKULL;
            case PIGLIN                -> Material.PIGLIN_HEAD;
        };
        return new ItemStack(mat);
    }

    /**
     * The helmet slot also accepts the turtle helmet, while the other three armour checks accept
     * leather, chainmail, iron, golden, diamond and netherite only.
     */
    private static boolean isHelmet(ItemStack item) {
        if (item == null) return false;
        Material m = item.getType();
        return m == Material.LEATHER_HELMET || m == Material.CHAINMAIL_HELMET
                || m == Material.IRON_HELMET || m == Material.GOLDEN_HELMET
                || m == Material.DIAMOND_HELMET || m == Material.NETHERITE_HELMET
                || m == Material.TURTLE_HELMET;
    }

    private static boolean isChestplate(ItemStack item) {
        if (item == null) return false;
        Material m = item.getType();
        return m == Material.LEATHER_CHESTPLATE || m == Material.CHAINMAIL_CHESTPLATE
                || m == Material.IRON_CHESTPLATE || m == Material.GOLDEN_CHESTPLATE
                || m == Material.DIAMOND_CHESTPLATE || m == Material.NETHERITE_CHESTPLATE;
    }

    private static boolean isLeggings(ItemStack item) {
        if (item == null) return false;
        Material m = item.getType();
        return m == Material.LEATHER_LEGGINGS || m == Material.CHAINMAIL_LEGGINGS
                || m == Material.IRON_LEGGINGS || m == Material.GOLDEN_LEGGINGS
                || m == Material.DIAMOND_LEGGINGS || m == Material.NETHERITE_LEGGINGS;
    }

    private static boolean isBoots(ItemStack item) {
        if (item == null) return false;
        Material m = item.getType();
        return m == Material.LEATHER_BOOTS || m == Material.CHAINMAIL_BOOTS
                || m == Material.IRON_BOOTS || m == Material.GOLDEN_BOOTS
                || m == Material.DIAMOND_BOOTS || m == Material.NETHERITE_BOOTS;
    }

    /**
     * Clears all editing sessions first, then closes info and buy screens for online players, so
     * the close events that follow find no editing entry to remove.
     */
    public void cleanup() {
        editingDeviant.clear();
        for (Player p : Bukkit.getOnlinePlayers()) {
            String title = p.getOpenInventory().getTitle();
            if (title.startsWith("§8Deviant: ") || title.equals("§aBuy Deviant")) {
                p.closeInventory();
            }
        }
    }

    /**
     * Returns a marked copy so only the entity's item is unbreakable; null passes through, which
     * clears the entity's slot, and an item without meta is copied unchanged.
     */
    private ItemStack makeUnbreakable(ItemStack item) {
        if (item == null) return null;
        ItemStack copy = item.clone();
        var meta = copy.getItemMeta();
        if (meta != null) { meta.setUnbreakable(true); copy.setItemMeta(meta); }
        return copy;
    }

    /**
     * Refreshes the live entity of a deviant via {@link DeviantEntityRefresher}.
     */
    public void refreshDeviantEntity(Deviant deviant) {
        DeviantEntityRefresher.refresh(plugin, deviant);
    }
}
