/*
 * Runs a chest-style GUI for six gear and stone operations: levelling a stone, repairing,
 * refining, removing a socketed stone, unlocking a socket and socketing a stone. Each click in the
 * GUI is first cancelled, then routed by the GUI's mode: input slots are reopened and a refresh of
 * that mode's button or preview is scheduled for the next tick, while a confirm or preview slot
 * runs a handler. The handler checks the inputs, changes the original item in place in its slot,
 * uses up the materials and messages the player. Closing the GUI, quitting or disabling the plugin
 * hands every input item back to the player, using the static openGUIs map to find the inventory
 * when the event does not carry one.
 */
package github.eremiyuh.riftforged.itemascend;

import github.eremiyuh.riftforged.Riftforged;
import github.eremiyuh.riftforged.playerrpg.GearLevelSystem;
import github.eremiyuh.riftforged.playerrpg.RollableStat;
import github.eremiyuh.riftforged.utils.CraftingMaterialRegistry;
import github.eremiyuh.riftforged.utils.EnchantmentStoneItem;
import github.eremiyuh.riftforged.utils.GearRecipeRegistry;
import github.eremiyuh.riftforged.utils.GearRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Handles all click events in the Ascending GUI for every sub-mode.
 * ALL clicks inside the top inventory are cancelled by default — a handler calls
 * {@code event.setCancelled(false)} only for input slots that are safe to place/remove
 * items in.
 */
public class AscendingGUIListener implements Listener {

    /**
     * Owns the one-tick refresh tasks and is compared against the plugin in the disable event.
     */
    private final Riftforged plugin;
    /**
     * Static, so it is shared by every instance of this listener. Keyed by player UUID and filled
     * on each click inside a GUI, not when the GUI opens. Closing or disabling removes the
     * entries. Quit and disable read it to find inputs that still have to be returned.
     */
    private static final HashMap<UUID, Inventory> openGUIs = new HashMap<>();
    /**
     * One generator serves both the Level-a-Stone trials and the refine roll passed to
     * GearLevelSystem.refineItem.
     */
    private final Random random = new Random();
    /**
     * Fixed cost of removing one socketed stone. All three amounts are checked in full before any
     * of them is taken.
     */
    private static final int REMOVE_COST_GLOWSTONE = 64;
    private static final int REMOVE_COST_REDSTONE = 64;
    private static final int REMOVE_COST_BLAZE_ROD = 10;

    public AscendingGUIListener(Riftforged plugin) {
        this.plugin = plugin;
    }

    // Intentionally a no-op; call sites pass the broadcast text for upgrades.
    private void announce(String body) {
    }

    /**
     * The item must be registered gear and, for {@code requireUnbroken} callers, must not be
     * currently broken. {@code role} makes the message specific enough that a player knows
     * which item is the problem.
     */
    private boolean checkGearEligible(Player player, ItemStack item, String role, boolean requireUnbroken) {
        // The registry check runs first, so an item that is not gear gets the "isn't recognized
        // gear" message rather than a broken-state message. Callers return at once on false; the
        // player has already been told why.
        if (!GearRegistry.isGearItem(item)) {
            player.sendMessage(ChatColor.RED + "The " + role + " item isn't recognized gear.");
            return false;
        }
        if (requireUnbroken && GearRegistry.isBroken(item)) {
            player.sendMessage(ChatColor.RED + "The " + role + " item is broken — Repair it first.");
            return false;
        }
        return true;
    }

    /** Reject stacked items (amount != 1) outright — the GUI only ever acts on a single item. */
    private boolean checkSingleItem(Player player, ItemStack item, String role) {
        // Handlers change and write back the stack in a slot as a single object, so allowing only
        // an amount of 1 keeps one operation tied to one item.
        if (item.getAmount() != 1) {
            player.sendMessage(ChatColor.RED + "Place only 1 " + role + " — stacks aren't supported here.");
            return false;
        }
        return true;
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onInventoryClick(InventoryClickEvent event) {
        // The holder pattern both picks out this plugin's GUI among all inventories and binds it
        // as gui for the mode switch below.
        if (!(event.getInventory().getHolder() instanceof AscendingGUI gui)) return;
        if (!(event.getWhoClicked() instanceof Player player)) return;

        Inventory inv = event.getInventory();
        int rawSlot = event.getRawSlot();
        int guiSize = inv.getSize();
        // Refreshed on every click so quit and plugin-disable handling can later find this
        // inventory for the player.
        openGUIs.put(player.getUniqueId(), inv);

        // Clicks in the player inventory part (slot >= guiSize) are generally allowed,
        // except shift-clicking *into* the top inventory.
        if (rawSlot >= guiSize) {
            if (event.getClick() == ClickType.SHIFT_LEFT || event.getClick() == ClickType.SHIFT_RIGHT) {
                event.setCancelled(true);
                player.sendMessage(ChatColor.RED + "Shift-clicking is not allowed here!");
            }
            return;
        }

        // Top inventory (GUI) — lock down everything by default; an explicit case
        // below re-opens a slot (setCancelled(false)) only if safe to interact with.
        event.setCancelled(true);
        if (event.getClick() == ClickType.SHIFT_LEFT || event.getClick() == ClickType.SHIFT_RIGHT) {
            player.sendMessage(ChatColor.RED + "Shift-clicking is not allowed!");
            return;
        }
        // A number key swaps a hotbar item into the clicked GUI slot, so it is kept cancelled even
        // on input slots.
        if (event.getClick() == ClickType.NUMBER_KEY) {
            player.sendMessage(ChatColor.RED + "Number key swapping is not allowed!");
            return;
        }
        // Double-click could collect matching stacks out of the GUI's input slots; keep it cancelled.
        if (event.getClick() == ClickType.DOUBLE_CLICK) {
            return;
        }
        // Covers both single and whole-stack drops from the clicked GUI slot.
        if (event.getClick() == ClickType.DROP || event.getClick() == ClickType.CONTROL_DROP) {
            player.sendMessage(ChatColor.RED + "Cannot drop items here!");
            return;
        }

        // Back button
        if (rawSlot == AscendingGUI.SLOT_BACK) {
            // The slots are emptied here before the mode menu opens. Any later close handling of
            // this inventory therefore finds them empty and gives nothing back twice.
            returnAllInputs(player, gui);
            AscendingModeSelectGUI.open(player, gui.getProfileManager());
            return;
        }

        // Input slots: 11 and 15 (plus feed slots / cost slots per mode); execute buttons: 13 or 26.
        switch (gui.getMode()) {
            case LEVEL_STONE -> {
                if (rawSlot == AscendingGUI.SLOT_LEVEL_DONOR || rawSlot == AscendingGUI.SLOT_LEVEL_TARGET) {
                    // Uncancelling lets Bukkit carry out the click itself. The refresh runs one
                    // tick (1L) later because the slot contents change only after this handler
                    // returns, so reading them now would show the old item.
                    event.setCancelled(false);
                    Bukkit.getScheduler().runTaskLater(plugin, gui::refreshLevelStoneButton, 1L);
                } else if (rawSlot == AscendingGUI.SLOT_LEVEL_CONFIRM) {
                    handleLevelStone(player, gui);
                }
            }
            case REPAIR -> {
                if (rawSlot == AscendingGUI.SLOT_ORIGINAL || rawSlot == AscendingGUI.SLOT_REPAIR_MATERIAL) {
                    event.setCancelled(false);
                    Bukkit.getScheduler().runTaskLater(plugin, gui::refreshRepairButton, 1L);
                } else if (rawSlot == AscendingGUI.SLOT_REPAIR_CONFIRM) {
                    handleRepair(player, gui);
                }
            }
            case REFINE -> {
                if (rawSlot == AscendingGUI.SLOT_ORIGINAL || rawSlot == AscendingGUI.SLOT_REFINE_MATERIAL) {
                    event.setCancelled(false);
                    Bukkit.getScheduler().runTaskLater(plugin, gui::refreshRefineButton, 1L);
                } else if (rawSlot == AscendingGUI.SLOT_REFINE_CONFIRM) {
                    handleRefine(player, gui);
                }
            }
            case REMOVE_STONE -> {
                if (rawSlot == AscendingGUI.SLOT_ORIGINAL) {
                    event.setCancelled(false);
                    // Only a change to the original item rebuilds the socket preview. The cost
                    // slots below reopen without scheduling a refresh.
                    Bukkit.getScheduler().runTaskLater(plugin, gui::refreshRemoveStonePreview, 1L);
                } else if (rawSlot == AscendingGUI.SLOT_REMOVE_GLOWSTONE || rawSlot == AscendingGUI.SLOT_REMOVE_REDSTONE || rawSlot == AscendingGUI.SLOT_REMOVE_BLAZE_ROD) {
                    // Cost slots (glowstone, redstone, blaze rods) are free to interact with.
                    event.setCancelled(false);
                } else {
                    for (int i = 0; i < AscendingGUI.SLOTS_REMOVE_SOCKET_PREVIEW.length; i++) {
                        if (rawSlot == AscendingGUI.SLOTS_REMOVE_SOCKET_PREVIEW[i]) {
                            handleRemoveStone(player, gui, i);
                            break;
                        }
                    }
                }
            }
            case SOCKET_UNLOCK -> {
                // Both the gear slot and any feed slot can change the progress display, so either
                // one schedules the refresh.
                if (rawSlot == AscendingGUI.SLOT_ORIGINAL || isSocketFeedSlot(rawSlot)) {
                    event.setCancelled(false);
                    Bukkit.getScheduler().runTaskLater(plugin, gui::refreshSocketProgress, 1L);
                } else if (rawSlot == AscendingGUI.SLOT_UNLOCK_CONFIRM) {
                    handleSocketUnlock(player, gui);
                }
            }
            case SOCKET_STONE -> {
                if (rawSlot == AscendingGUI.SLOT_ORIGINAL || rawSlot == AscendingGUI.SLOT_STONE) {
                    event.setCancelled(false);
                    Bukkit.getScheduler().runTaskLater(plugin, gui::refreshSocketStoneButton, 1L);
                } else if (rawSlot == AscendingGUI.SLOT_SOCKET_CONFIRM) {
                    // This handler takes the inventory straight from the event; the other handlers
                    // read it from gui.getInventory().
                    handleSocketStone(player, inv, gui);
                }
            }
            default -> {}
        }
    }

    /**
     * Linear scan of the feed slot array, shared by the click and drag handlers so both accept the
     * same slots.
     */
    private boolean isSocketFeedSlot(int slot) {
        for (int s : AscendingGUI.SLOTS_SOCKET_FEED) {
            if (s == slot) return true;
        }
        return false;
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onInventoryDrag(InventoryDragEvent event) {
        if (!(event.getInventory().getHolder() instanceof AscendingGUI gui)) return;

        int guiSize = event.getInventory().getSize();
        // Every slot the drag touches is checked. A single disallowed top slot cancels the whole
        // drag, even if the other slots it covers are valid inputs.
        for (int slot : event.getRawSlots()) {
            if (slot >= guiSize) continue; // drags entirely within the player's own inventory are fine
            boolean allowed = switch (gui.getMode()) {
                case LEVEL_STONE -> slot == AscendingGUI.SLOT_LEVEL_DONOR || slot == AscendingGUI.SLOT_LEVEL_TARGET;
                case REPAIR -> slot == AscendingGUI.SLOT_ORIGINAL || slot == AscendingGUI.SLOT_REPAIR_MATERIAL;
                case REFINE -> slot == AscendingGUI.SLOT_ORIGINAL || slot == AscendingGUI.SLOT_REFINE_MATERIAL;
                case REMOVE_STONE -> slot == AscendingGUI.SLOT_ORIGINAL || slot == AscendingGUI.SLOT_REMOVE_GLOWSTONE || slot == AscendingGUI.SLOT_REMOVE_REDSTONE || slot == AscendingGUI.SLOT_REMOVE_BLAZE_ROD;
                case SOCKET_UNLOCK -> slot == AscendingGUI.SLOT_ORIGINAL || isSocketFeedSlot(slot);
                case SOCKET_STONE -> slot == AscendingGUI.SLOT_ORIGINAL || slot == AscendingGUI.SLOT_STONE;
                default -> throw new MatchException(null, null);
            };
            if (!allowed) {
                event.setCancelled(true);
                if (event.getWhoClicked() instanceof Player p) {
                    p.sendMessage(ChatColor.RED + "You can only drag items into the item slots!");
                }
                return;
            }
        }
        // Reached only when every top slot in the drag is an input for this mode. Setting false
        // also lifts a cancel set by any listener of lower priority.
        event.setCancelled(false);
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        if (!(event.getInventory().getHolder() instanceof AscendingGUI gui)) return;
        if (!(event.getPlayer() instanceof Player player)) return;
        // Inputs go back before the map entry is dropped, so the player gets their items whatever
        // state the GUI was left in.
        returnAllInputs(player, gui);
        openGUIs.remove(player.getUniqueId());
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        // The quit event carries no inventory, so the map is the only link. An entry exists only
        // if the player clicked inside the GUI after opening it, and the holder check confirms it
        // is still an ascending GUI.
        Inventory inv = openGUIs.get(player.getUniqueId());
        if (inv != null && inv.getHolder() instanceof AscendingGUI gui) {
            returnAllInputs(player, gui);
            openGUIs.remove(player.getUniqueId());
        }
    }

    @EventHandler
    public void onPluginDisable(PluginDisableEvent event) {
        // Every plugin's disable fires this event; only this plugin's own disable triggers the
        // return.
        if (!event.getPlugin().equals(plugin)) return;
        // The map is only read while looping and cleared afterwards. Removing entries inside the
        // loop would throw ConcurrentModificationException.
        for (UUID uuid : openGUIs.keySet()) {
            Player player = Bukkit.getPlayer(uuid);
            if (player != null && player.isOnline() && openGUIs.get(uuid).getHolder() instanceof AscendingGUI gui) {
                returnAllInputs(player, gui);
            }
        }
        openGUIs.clear();
    }

    /**
     * Gives back only the slots a player can fill in the current mode; button and preview slots
     * belong to the GUI and are left alone. These lists must match the slots reopened in
     * onInventoryClick and onInventoryDrag: an input slot missing here would keep its item when
     * the GUI closes.
     */
    private void returnAllInputs(Player player, AscendingGUI gui) {
        Inventory inv = gui.getInventory();
        switch (gui.getMode()) {
            case LEVEL_STONE -> {
                returnItem(player, inv, AscendingGUI.SLOT_LEVEL_DONOR);
                returnItem(player, inv, AscendingGUI.SLOT_LEVEL_TARGET);
            }
            case REPAIR -> {
                returnItem(player, inv, AscendingGUI.SLOT_ORIGINAL);
                returnItem(player, inv, AscendingGUI.SLOT_REPAIR_MATERIAL);
            }
            case REFINE -> {
                returnItem(player, inv, AscendingGUI.SLOT_ORIGINAL);
                returnItem(player, inv, AscendingGUI.SLOT_REFINE_MATERIAL);
            }
            case REMOVE_STONE -> {
                returnItem(player, inv, AscendingGUI.SLOT_ORIGINAL);
                returnItem(player, inv, AscendingGUI.SLOT_REMOVE_GLOWSTONE);
                returnItem(player, inv, AscendingGUI.SLOT_REMOVE_REDSTONE);
                returnItem(player, inv, AscendingGUI.SLOT_REMOVE_BLAZE_ROD);
            }
            case SOCKET_UNLOCK -> {
                returnItem(player, inv, AscendingGUI.SLOT_ORIGINAL);
                for (int slot : AscendingGUI.SLOTS_SOCKET_FEED) {
                    returnItem(player, inv, slot);
                }
            }
            case SOCKET_STONE -> {
                returnItem(player, inv, AscendingGUI.SLOT_ORIGINAL);
                returnItem(player, inv, AscendingGUI.SLOT_STONE);
            }
            default -> {}
        }
    }

    // ── Handlers ─────────────────────────────────────────────────────────

    private void handleSocketStone(Player player, Inventory inv, AscendingGUI gui) {
        ItemStack targetItem = inv.getItem(AscendingGUI.SLOT_ORIGINAL);
        ItemStack stoneItem = inv.getItem(AscendingGUI.SLOT_STONE);

        // Null and air are rejected before the amount checks, since checkSingleItem reads
        // getAmount on the stack.
        if (targetItem == null || targetItem.getType().isAir() || stoneItem == null || stoneItem.getType().isAir()) {
            player.sendMessage(ChatColor.RED + "Place the gear and a stone first.");
            return;
        }
        if (!checkSingleItem(player, targetItem, "gear item")) return;
        if (!checkSingleItem(player, stoneItem, "stone")) return;
        // Order of checks: one gear, one stone, gear recognized and not broken, then the stone
        // must carry a stat line.
        if (!checkGearEligible(player, targetItem, "original", true)) return;

        RollableStat.Line stoneLine = EnchantmentStoneItem.getLine(stoneItem);
        if (stoneLine == null) {
            player.sendMessage(ChatColor.RED + "The material must be an Enchantment Stone.");
            return;
        }

        // Only ALREADY_HIGHER and FULL are handled as refusals. Any other result counts as
        // success, and the stone is then used up.
        GearLevelSystem.SocketResult result = GearLevelSystem.socketStone(targetItem, stoneLine);
        if (result == GearLevelSystem.SocketResult.ALREADY_HIGHER) {
            // Finds the level of the same stat already on the gear for the message. It stays 0 if
            // no matching line is found.
            int existingLevel = 0;
            for (RollableStat.Line line : GearRegistry.getGearStatLines(targetItem)) {
                if (line.stat() == stoneLine.stat()) {
                    existingLevel = line.level();
                    break;
                }
            }
            player.sendMessage(ChatColor.RED + "This gear already has a " + stoneLine.stat().displayName()
                    + " stone socketed at Lv " + existingLevel + " — your stone (Lv " + stoneLine.level()
                    + ") isn't higher. Level it up more first (Level a Stone).");
            return;
        }
        if (result == GearLevelSystem.SocketResult.FULL) {
            int capacity = GearRegistry.getSocketCapacity(targetItem);
            // Each stat line counts as one filled socket. For example, 3 lines on a capacity of 3
            // shows "3/3".
            int filled = GearRegistry.getGearStatLines(targetItem).size();
            player.sendMessage(ChatColor.RED + "This item's sockets are full (" + filled + "/" + capacity
                    + "). Unlock more sockets first.");
            return;
        }

        // Socketed into the ORIGINAL item in place.
        inv.setItem(AscendingGUI.SLOT_ORIGINAL, targetItem);
        inv.setItem(AscendingGUI.SLOT_STONE, null); // consume the stone

        // Falls back to the material enum name, for example DIAMOND_SWORD, in white when the item
        // has no custom name.
        String targetName = targetItem.getItemMeta().hasDisplayName()
                ? targetItem.getItemMeta().getDisplayName()
                : ChatColor.WHITE + targetItem.getType().name();
        player.sendMessage(ChatColor.GREEN + "Socketed! " + stoneLine.stat().displayName()
                + " is now Lv " + stoneLine.level() + ".");
        announce(ChatColor.WHITE + player.getName() + ChatColor.GRAY + " socketed " + ChatColor.AQUA
                + stoneLine.stat().displayName() + ChatColor.GRAY + " (Lv " + stoneLine.level() + ") into "
                + targetName + ChatColor.GRAY + "!");
        gui.refreshSocketStoneButton();
    }

    private void handleSocketUnlock(Player player, AscendingGUI gui) {
        Inventory inv = gui.getInventory();
        ItemStack target = inv.getItem(AscendingGUI.SLOT_ORIGINAL);

        if (target == null || target.getType().isAir() || !target.hasItemMeta()) {
            player.sendMessage(ChatColor.RED + "Place the original item first.");
            return;
        }
        if (!checkSingleItem(player, target, "original item")) return;
        if (!checkGearEligible(player, target, "original", true)) return;

        int capacity = GearRegistry.getSocketCapacity(target);
        // The cap comes from GearRegistry.MAX_SOCKET_CAPACITY; the message text states 5.
        if (capacity >= GearRegistry.MAX_SOCKET_CAPACITY) {
            player.sendMessage(ChatColor.RED + "This item is already at max sockets (5).");
            return;
        }

        // Each new socket needs a stone of exactly one tier above the current capacity. With
        // capacity 2, only a Tier 3 Socket Stone is accepted; feed stones of other tiers are
        // skipped and stay in place.
        int requiredTier = capacity + 1;
        // Find a feed stone of the exact next tier and consume exactly one, then unlock a socket.
        for (int slot : AscendingGUI.SLOTS_SOCKET_FEED) {
            ItemStack item = inv.getItem(slot);
            if (item == null || item.getType().isAir()) continue;
            int tier = CraftingMaterialRegistry.getSocketStoneTier(item);
            if (tier != requiredTier) continue;

            // An amount of 1 empties the slot; larger stacks lose one.
            if (item.getAmount() <= 1) {
                inv.setItem(slot, null);
            } else {
                item.setAmount(item.getAmount() - 1);
            }

            // Capacity is raised first and the lore then re-rendered, so the tooltip reflects the
            // new socket count.
            GearRegistry.setSocketCapacity(target, capacity + 1);
            GearLevelSystem.renderGearLore(target);
            // Unlocked socket in place on the ORIGINAL item.
            inv.setItem(AscendingGUI.SLOT_ORIGINAL, target);

            player.sendMessage(ChatColor.GREEN + "Socket unlocked! Capacity is now " + (capacity + 1) + ".");
            String targetName = target.getItemMeta().hasDisplayName()
                    ? target.getItemMeta().getDisplayName()
                    : ChatColor.WHITE + target.getType().name();
            announce(ChatColor.WHITE + player.getName() + ChatColor.GRAY + " unlocked a new socket on "
                    + targetName + ChatColor.GRAY + " (" + capacity + " ➜ " + ChatColor.GREEN + (capacity + 1) + ChatColor.GRAY + ")!");
            gui.refreshSocketProgress();
            return;
        }

        // Reached only when no feed slot held a stone of the required tier; nothing has been
        // consumed.
        player.sendMessage(ChatColor.RED + "Feed a Tier " + requiredTier + " Socket Stone to unlock this slot.");
    }

    private void handleLevelStone(Player player, AscendingGUI gui) {
        Inventory inv = gui.getInventory();
        ItemStack donor = inv.getItem(AscendingGUI.SLOT_LEVEL_DONOR);
        ItemStack target = inv.getItem(AscendingGUI.SLOT_LEVEL_TARGET);

        if (donor == null || donor.getType().isAir() || target == null || target.getType().isAir()) {
            player.sendMessage(ChatColor.RED + "Place both a donor stone and a target stone first.");
            return;
        }
        if (!checkSingleItem(player, donor, "donor stone")) return;
        if (!checkSingleItem(player, target, "target stone")) return;

        RollableStat.Line donorLine = EnchantmentStoneItem.getLine(donor);
        RollableStat.Line targetLine = EnchantmentStoneItem.getLine(target);
        if (donorLine == null || targetLine == null) {
            player.sendMessage(ChatColor.RED + "Both items must be Enchantment Stones.");
            return;
        }
        // The stats are compared by identity, so the two stones must carry the same stat constant.
        if (donorLine.stat() != targetLine.stat()) {
            player.sendMessage(ChatColor.RED + "Both stones must be the same stat type.");
            return;
        }
        // 20 is the cap here and in the Math.min below.
        if (targetLine.level() >= 20) {
            player.sendMessage(ChatColor.RED + "This stone is already at max Level (20).");
            return;
        }

        // Up to <donor stone's Level> independent 50% trials, each +1, never exceeding 20.
        // The donor stone item is consumed; its Level never carries over.
        int trials = donorLine.level();
        // Example: a Lv 5 donor on a Lv 17 target gives 5 trials. With 2 successes the result is
        // min(20, 19) = 19; with 4 it is min(20, 21) = 20, so any gain past 20 is lost.
        int successes = 0;
        for (int i = 0; i < trials; i++) {
            if (random.nextDouble() < 0.5) successes++;
        }
        int newLevel = Math.min(20, targetLine.level() + successes);
        // Rewrites the stat line on the target stack; the donor's own line is never read again.
        EnchantmentStoneItem.setLine(target, targetLine.stat(), newLevel);

        inv.setItem(AscendingGUI.SLOT_LEVEL_TARGET, target);
        // The donor is consumed even when there were zero successes or the gain was capped.
        inv.setItem(AscendingGUI.SLOT_LEVEL_DONOR, null); // consume the donor stone

        player.sendMessage(ChatColor.GREEN + "Level up! " + ChatColor.YELLOW + targetLine.stat().displayName()
                + ChatColor.GREEN + " stone is now Lv " + newLevel + ChatColor.GRAY + " (+" + successes
                + " from " + trials + " trials at 50% each).");
        // targetLine was read before setLine, so it still holds the old level shown on the left of
        // the arrow.
        announce(ChatColor.WHITE + player.getName() + ChatColor.GRAY + " leveled up a " + ChatColor.AQUA
                + targetLine.stat().displayName() + ChatColor.GRAY + " stone! (Lv " + targetLine.level()
                + " ➜ " + ChatColor.GREEN + newLevel + ChatColor.GRAY + ")");
        gui.refreshLevelStoneButton();
    }

    /**
     * socketIndex is the position of the clicked preview slot in SLOTS_REMOVE_SOCKET_PREVIEW.
     */
    private void handleRemoveStone(Player player, AscendingGUI gui, int socketIndex) {
        Inventory inv = gui.getInventory();
        ItemStack target = inv.getItem(AscendingGUI.SLOT_ORIGINAL);

        if (target == null || target.getType().isAir() || !target.hasItemMeta()) {
            player.sendMessage(ChatColor.RED + "Place the gear item first.");
            return;
        }
        if (!checkSingleItem(player, target, "gear item")) return;
        if (!checkGearEligible(player, target, "original", true)) return;

        // Copied into a new ArrayList so the index removal below works on a list this method owns.
        List<RollableStat.Line> lines = new ArrayList<>(GearRegistry.getGearStatLines(target));
        // An index at or past the number of lines is an empty socket. With 2 lines, the third
        // preview slot (index 2) is empty.
        if (socketIndex >= lines.size()) {
            player.sendMessage(ChatColor.RED + "That socket is empty.");
            return;
        }

        // Validate all three fixed-cost stacks before consuming anything, so a mismatch never
        // wastes half the cost.
        ItemStack glowstone = inv.getItem(AscendingGUI.SLOT_REMOVE_GLOWSTONE);
        ItemStack redstone = inv.getItem(AscendingGUI.SLOT_REMOVE_REDSTONE);
        ItemStack blazeRod = inv.getItem(AscendingGUI.SLOT_REMOVE_BLAZE_ROD);
        List<String> missing = new ArrayList<>();
        if (glowstone == null || glowstone.getType() != Material.GLOWSTONE_DUST || glowstone.getAmount() < REMOVE_COST_GLOWSTONE) {
            // A wrong material counts as 0 held. Example: 40 Glowstone Dust reports "24 more"; a
            // slot holding redstone instead reports the full 64.
            int have = glowstone != null && glowstone.getType() == Material.GLOWSTONE_DUST ? glowstone.getAmount() : 0;
            missing.add((REMOVE_COST_GLOWSTONE - have) + " more Glowstone Dust");
        }
        if (redstone == null || redstone.getType() != Material.REDSTONE || redstone.getAmount() < REMOVE_COST_REDSTONE) {
            int have = redstone != null && redstone.getType() == Material.REDSTONE ? redstone.getAmount() : 0;
            missing.add((REMOVE_COST_REDSTONE - have) + " more Redstone");
        }
        if (blazeRod == null || blazeRod.getType() != Material.BLAZE_ROD || blazeRod.getAmount() < REMOVE_COST_BLAZE_ROD) {
            int have = blazeRod != null && blazeRod.getType() == Material.BLAZE_ROD ? blazeRod.getAmount() : 0;
            missing.add((REMOVE_COST_BLAZE_ROD - have) + " more Blaze Rods");
        }
        if (!missing.isEmpty()) {
            player.sendMessage(ChatColor.RED + "Missing: " + String.join(", ", missing));
            return;
        }

        // Runs only once all three checks have passed, so either the full cost is paid or nothing
        // is taken.
        consumeExact(inv, AscendingGUI.SLOT_REMOVE_GLOWSTONE, REMOVE_COST_GLOWSTONE);
        consumeExact(inv, AscendingGUI.SLOT_REMOVE_REDSTONE, REMOVE_COST_REDSTONE);
        consumeExact(inv, AscendingGUI.SLOT_REMOVE_BLAZE_ROD, REMOVE_COST_BLAZE_ROD);

        // Removed in place on the ORIGINAL item.
        RollableStat.Line removed = lines.remove(socketIndex);
        GearRegistry.setGearStatLines(target, lines);
        GearLevelSystem.renderGearLore(target);
        inv.setItem(AscendingGUI.SLOT_ORIGINAL, target);

        // Return a Level-preserved stone of the removed stat to the player's inventory
        // (dropped at their feet if full — never silently lost).
        ItemStack returnedStone = EnchantmentStoneItem.create(removed.stat(), removed.level());
        // addItem returns whatever did not fit; each leftover stack is dropped at the player's
        // location.
        HashMap<Integer, ItemStack> leftover = player.getInventory().addItem(returnedStone);
        for (ItemStack drop : leftover.values()) {
            player.getWorld().dropItem(player.getLocation(), drop);
        }

        String targetName = target.getItemMeta().hasDisplayName()
                ? target.getItemMeta().getDisplayName()
                : ChatColor.WHITE + target.getType().name();
        player.sendMessage(ChatColor.GREEN + "Removed " + removed.stat().displayName() + " (Lv " + removed.level()
                + ") from " + targetName + ChatColor.GREEN + " — the stone was returned to you.");
        announce(ChatColor.WHITE + player.getName() + ChatColor.GRAY + " removed a " + ChatColor.AQUA
                + removed.stat().displayName() + ChatColor.GRAY + " stone from " + targetName + ChatColor.GRAY + "!");
        gui.refreshRemoveStonePreview();
    }

    /** Consumes exactly {@code amount} from {@code slot}, or clears it entirely if the stack is not larger. */
    private void consumeExact(Inventory inv, int slot, int amount) {
        // An empty slot is left as it is. A stack at or below the amount is cleared, so an amount
        // of 64 against a stack of exactly 64 empties the slot.
        ItemStack item = inv.getItem(slot);
        if (item == null) return;
        if (item.getAmount() <= amount) {
            inv.setItem(slot, null);
        } else {
            item.setAmount(item.getAmount() - amount);
        }
    }

    private void handleRepair(Player player, AscendingGUI gui) {
        Inventory inv = gui.getInventory();
        ItemStack target = inv.getItem(AscendingGUI.SLOT_ORIGINAL);
        ItemStack material = inv.getItem(AscendingGUI.SLOT_REPAIR_MATERIAL);

        if (target == null || target.getType().isAir() || !target.hasItemMeta()) {
            player.sendMessage(ChatColor.RED + "Place the broken item first.");
            return;
        }
        if (!checkSingleItem(player, target, "broken item")) return;
        // Passing false skips the broken check, since repair needs a broken item; the separate
        // check below gives the "isn't broken" message.
        if (!checkGearEligible(player, target, "original", false)) return;
        if (!GearRegistry.isBroken(target)) {
            player.sendMessage(ChatColor.RED + "This item isn't broken.");
            return;
        }

        // The accepted materials come from the gear's crafting recipe by gear id; an empty list
        // means no recipe is known.
        List<ItemStack> accepted = GearRecipeRegistry.repairMaterialsFor(GearRegistry.getGearId(target));
        if (accepted.isEmpty()) {
            player.sendMessage(ChatColor.RED + "This item has no known crafting recipe — it can't be repaired this way.");
            return;
        }
        // isSimilar compares type and metadata but not amount, so any stack of a matching material
        // passes and only one item is taken from it.
        if (material == null || material.getType().isAir() || accepted.stream().noneMatch(material::isSimilar)) {
            player.sendMessage(ChatColor.RED + "The repair material must match one of this item's own crafting-recipe materials (shown as previews beside the slot).");
            return;
        }

        // The broken flag is cleared and the material consumed with no early return in between, so
        // a repair never happens without its cost.
        GearLevelSystem.setBrokenState(target, false);
        inv.setItem(AscendingGUI.SLOT_ORIGINAL, target);

        // Consume exactly one material.
        if (material.getAmount() <= 1) {
            inv.setItem(AscendingGUI.SLOT_REPAIR_MATERIAL, null);
        } else {
            material.setAmount(material.getAmount() - 1);
        }

        String targetName = target.getItemMeta().hasDisplayName()
                ? target.getItemMeta().getDisplayName()
                : ChatColor.WHITE + target.getType().name();
        player.sendMessage(ChatColor.GREEN + "Repaired! " + targetName + ChatColor.GREEN + " is ready to use again.");
        announce(ChatColor.WHITE + player.getName() + ChatColor.GRAY + " repaired " + targetName + ChatColor.GRAY + "!");
        gui.refreshRepairButton();
    }

    private void handleRefine(Player player, AscendingGUI gui) {
        Inventory inv = gui.getInventory();
        ItemStack target = inv.getItem(AscendingGUI.SLOT_ORIGINAL);
        ItemStack material = inv.getItem(AscendingGUI.SLOT_REFINE_MATERIAL);

        if (target == null || target.getType().isAir() || !target.hasItemMeta()) {
            player.sendMessage(ChatColor.RED + "Place the item to refine first.");
            return;
        }
        if (!checkSingleItem(player, target, "item")) return;
        if (!checkGearEligible(player, target, "original", true)) return;

        int currentRefine = GearRegistry.getRefineLevel(target);
        // The cap comes from GearRegistry.MAX_REFINE; the messages give it as 12.
        if (currentRefine >= GearRegistry.MAX_REFINE) {
            player.sendMessage(ChatColor.RED + "This item is already at MAX Refine (12/12).");
            return;
        }

        // Refining accepts the same recipe materials as repair.
        List<ItemStack> accepted = GearRecipeRegistry.repairMaterialsFor(GearRegistry.getGearId(target));
        if (accepted.isEmpty()) {
            player.sendMessage(ChatColor.RED + "This item has no known crafting recipe — it can't be refined this way.");
            return;
        }
        if (material == null || material.getType().isAir() || accepted.stream().noneMatch(material::isSimilar)) {
            player.sendMessage(ChatColor.RED + "The refine material must match one of this item's own crafting-recipe materials (shown as previews beside the slot).");
            return;
        }

        // Material is always consumed, on success or failure.
        if (material.getAmount() <= 1) {
            inv.setItem(AscendingGUI.SLOT_REFINE_MATERIAL, null);
        } else {
            material.setAmount(material.getAmount() - 1);
        }

        // The roll uses the listener's shared Random. Only SUCCESS is treated as an upgrade; any
        // other result goes to the failure message.
        GearLevelSystem.RefineResult result = GearLevelSystem.refineItem(target, random);
        inv.setItem(AscendingGUI.SLOT_ORIGINAL, target);

        String targetName = target.getItemMeta().hasDisplayName()
                ? target.getItemMeta().getDisplayName()
                : ChatColor.WHITE + target.getType().name();
        if (result == GearLevelSystem.RefineResult.SUCCESS) {
            // Read after the roll so the message shows the level refineItem left on the item.
            int newRefine = GearRegistry.getRefineLevel(target);
            player.sendMessage(ChatColor.GREEN + "Refine successful! " + targetName + ChatColor.GREEN + " is now Refine "
                    + newRefine + "/12.");
            announce(ChatColor.WHITE + player.getName() + ChatColor.GRAY + " refined " + targetName + ChatColor.GRAY
                    + " to Refine " + ChatColor.GREEN + newRefine + ChatColor.GRAY + "!");
        } else {
            // currentRefine was read before the attempt, so the message shows the pre-roll level.
            player.sendMessage(ChatColor.RED + "Refine failed. " + targetName + ChatColor.RED + " stays at Refine "
                    + currentRefine + "/12" + ChatColor.GRAY + " — the material was still consumed.");
        }
        gui.refreshRefineButton();
    }

    private void returnItem(Player player, Inventory inv, int slot) {
        ItemStack item = inv.getItem(slot);
        if (item != null && !item.getType().isAir()) {
            // A clone is added because the slot is cleared right after; leftovers that do not fit
            // are dropped at the player's feet.
            HashMap<Integer, ItemStack> leftover = player.getInventory().addItem(item.clone());
            if (!leftover.isEmpty()) {
                for (ItemStack drop : leftover.values()) {
                    player.getWorld().dropItem(player.getLocation(), drop);
                }
                player.sendMessage(ChatColor.RED + "Inventory full! Items dropped on ground.");
            }
            // Cleared whether or not everything fit, since anything that did not fit has already
            // been dropped.
            inv.setItem(slot, null);
        }
    }
}
