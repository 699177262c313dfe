/*
 * Builds a 27-slot chest menu for six gear and stone operations: socketing a stone, unlocking a
 * socket, levelling a stone, removing a stone, repairing and refining. The constructor picks a
 * layout from the mode. Each layout covers every slot with filler, clears the slots the player
 * fills to null, and draws labels, a back button and a confirm button. The public refresh methods
 * re-read the input slots, work out whether the operation can run, and redraw the confirm button,
 * progress book, previews or hints. Each refresh method returns at once unless the menu's mode
 * matches, so calling one from another mode changes nothing. All of them write to the one
 * Inventory created in the constructor.
 */
package github.eremiyuh.riftforged.itemascend;

import github.eremiyuh.riftforged.playerrpg.GearLevelSystem;
import github.eremiyuh.riftforged.playerrpg.PlayerProfileManager;
import github.eremiyuh.riftforged.playerrpg.RollableStat;
import github.eremiyuh.riftforged.utils.CraftingMaterialRegistry;
import github.eremiyuh.riftforged.utils.EnchantmentStoneItem;
import github.eremiyuh.riftforged.utils.GearRecipeRegistry;
import github.eremiyuh.riftforged.utils.GearRegistry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Acts as the holder of its own inventory, so code that has the Inventory can get back to this
 * object, its mode and its profile manager through getHolder().
 */
public class AscendingGUI implements InventoryHolder {

    /**
     * Each value selects one layout builder in the constructor and one title in modeTitle. Each
     * refresh method compares the stored mode against one of these values before it touches any
     * slot.
     */
    public enum Mode { SOCKET_STONE, SOCKET_UNLOCK, LEVEL_STONE, REMOVE_STONE, REPAIR, REFINE }

    /**
     * Covers all 27 slots before a layout clears its input slots, so any slot a layout does not
     * set reads as filler.
     */
    private static final Material FILLER           = Material.BLACK_STAINED_GLASS_PANE;
    // Placeholder shown in preview slots that have nothing to display.
    private static final Material EMPTY_SOCKET_PREVIEW = Material.GRAY_STAINED_GLASS_PANE;

    /** Back button — top-left corner, shared by all modes. */
    public static final int SLOT_BACK             = 0;

    // SOCKET_STONE input and confirm slots; SLOT_ORIGINAL also holds the gear
    // in the other gear-based modes.
    public static final int SLOT_ORIGINAL         = 11;
    /**
     * The middle of the second row (9 + 4). It sits between the input slots 11 and 15, and the
     * other modes reuse this index for their own confirm buttons.
     */
    public static final int SLOT_SOCKET_CONFIRM   = 13;
    public static final int SLOT_STONE            = 15;

    // SOCKET_UNLOCK: a feed-progress book, a grid of feed slots for socket stones,
    // and a Confirm button in the bottom-right corner.
    public static final int SLOT_SOCKET_PROGRESS   = 4;
    /** Slots on SOCKET_UNLOCK's grid that accept socket stones. */
    public static final int[] SLOTS_SOCKET_FEED    = { 1, 3,
                                                      5, 6, 7, 8, 9, 10,
                                                      12, 13, 14, 15, 16, 17,
                                                      18, 19, 20, 21, 22, 23, 24, 25 };
    /**
     * The last slot of the 27 (row 2, column 8). The feed grid leaves out 0, 2, 4, 11 and 26,
     * which are the back button, the label, the progress book, the gear slot and this button.
     */
    public static final int SLOT_UNLOCK_CONFIRM    = 26;

    // LEVEL_STONE-specific
    public static final int SLOT_LEVEL_DONOR       = 11;
    /**
     * Same index as SLOT_STONE, so the target stone sits under the orange label at slot 6.
     */
    public static final int SLOT_LEVEL_TARGET     = 15;
    /**
     * End of the second row, to the right of the target slot.
     */
    public static final int SLOT_LEVEL_INFO        = 17;
    /**
     * Sits between the donor slot at 11 and the target slot at 15, like the Socket button.
     */
    public static final int SLOT_LEVEL_CONFIRM     = 13;

    // REMOVE_STONE-specific
    public static final int SLOT_REMOVE_GLOWSTONE = 13;
    /**
     * The three cost slots 13, 14 and 15 sit side by side in row 1. Each is cleared to null so the
     * player can drop a material into it.
     */
    public static final int SLOT_REMOVE_REDSTONE  = 14;
    /**
     * Slot 15 sits directly under the removal-cost label at slot 6.
     */
    public static final int SLOT_REMOVE_BLAZE_ROD = 15;
    /** Row-2 slots where the gear's currently-socketed stones are laid out as
     * clickable previews, one per socketed stone. */
    public static final int[] SLOTS_REMOVE_SOCKET_PREVIEW = { 19, 20, 21, 22, 23 };

    // REPAIR-specific
    public static final int SLOT_REPAIR_MATERIAL   = 15;   // one slot — whichever of the two accepted items fills it
    public static final int SLOT_REPAIR_CONFIRM    = 13;   // the Repair button
    // One read-only preview per accepted material, beside the input slot, so the
    // player knows what belongs there.
    public static final int SLOT_REPAIR_HINT_A     = 14;
    /**
     * Slots 14 and 16 are on either side of input slot 15, so both previews sit next to the one
     * material slot.
     */
    public static final int SLOT_REPAIR_HINT_B     = 16;

    // REFINE-specific
    public static final int SLOT_REFINE_MATERIAL   = 15;
    public static final int SLOT_REFINE_CONFIRM    = 13;
    public static final int SLOT_REFINE_HINT_A     = 14;
    public static final int SLOT_REFINE_HINT_B     = 16;
    /** Read-only book showing the current refine level and the chance of the next refine. */
    public static final int SLOT_REFINE_INFO       = 17;

    /**
     * Created once in the constructor and never replaced. Every layout builder and refresh method
     * writes into this same inventory.
     */
    private final Inventory inventory;
    /**
     * This class only stores this and hands it back through the getter; nothing here reads it.
     */
    private final PlayerProfileManager profileManager;
    /**
     * Fixed for the life of the menu. It decides both the layout and which refresh methods do
     * anything.
     */
    private final Mode mode;

    /**
     * Private, so every menu is built through open(). The layout is complete before any player
     * sees the inventory.
     */
    private AscendingGUI(PlayerProfileManager profileManager, Mode mode) {
        this.profileManager = profileManager;
        this.mode = mode;
        // 27 slots are three rows of nine, and a slot's index is row × 9 + column. For example,
        // slot 2 (row 0, column 2) sits directly above slot 11 (row 1, column 2). Passing this as
        // the holder ties the inventory to this object.
        this.inventory = Bukkit.createInventory(this, 27,
                ChatColor.DARK_PURPLE + "✦ " + ChatColor.GOLD + modeTitle(mode) + ChatColor.DARK_PURPLE + " ✦");
        // The switch covers all six modes, so every menu gets exactly one layout.
        switch (mode) {
            case SOCKET_STONE   -> buildSocketStoneLayout();
            case SOCKET_UNLOCK  -> buildSocketUnlockLayout();
            case LEVEL_STONE    -> buildLevelStoneLayout();
            case REMOVE_STONE   -> buildRemoveStoneLayout();
            case REPAIR         -> buildRepairLayout();
            case REFINE         -> buildRefineLayout();
        }
    }

    /**
     * Builds a new menu every time and opens it for the player. Two players, or two openings by
     * one player, never share an inventory.
     */
    public static void open(Player player, PlayerProfileManager profileManager, Mode mode) {
        AscendingGUI gui = new AscendingGUI(profileManager, mode);
        player.openInventory(gui.getInventory());
    }

    @Override
    public Inventory getInventory() { return inventory; }

    public PlayerProfileManager getProfileManager() { return profileManager; }
    public Mode getMode() { return mode; }

    /**
     * Only the middle part of the title. The constructor wraps it in coloured ✦ marks.
     */
    private static String modeTitle(Mode mode) {
        return switch (mode) {
            case SOCKET_STONE  -> "Socket a Stone";
            case SOCKET_UNLOCK -> "Socket Unlock";
            case LEVEL_STONE   -> "Level a Stone";
            case REMOVE_STONE  -> "Remove Stone";
            case REPAIR        -> "Repair";
            case REFINE        -> "Refine";
        };
    }

    // ------------------------------------------------------------------
    // Layout builders
    // ------------------------------------------------------------------

    private void fillWithFiller() {
        // Writes filler into every index from 0 to 26. The builders then set individual slots back
        // to null or to labels, which only works because this runs first.
        ItemStack filler = makeFiller(FILLER, " ");
        for (int i = 0; i < 27; i++) inventory.setItem(i, filler);
    }

    /** Clears the two input slots and adds the two glowing labels above them. */
    private void buildSocketStoneLayout() {
        // Filling first and then clearing matters. The other way round, the filler would cover the
        // input slots the player must use.
        fillWithFiller();
        inventory.setItem(SLOT_ORIGINAL, null);
        inventory.setItem(SLOT_STONE,    null);
        // Slot 2 is directly above SLOT_ORIGINAL (2 + 9 = 11), and slot 6 is directly above
        // SLOT_STONE (6 + 9 = 15). That is why the lore says "directly below".
        inventory.setItem(2, makeGlowLabel(Material.CYAN_STAINED_GLASS_PANE,
                ChatColor.AQUA + "▼ Original Item ▼",
                ChatColor.GRAY + "The gear item that will", ChatColor.GRAY + "receive the stone.",
                ChatColor.DARK_GRAY + "Goes in the slot directly below."));
        inventory.setItem(6, makeGlowLabel(Material.ORANGE_STAINED_GLASS_PANE,
                ChatColor.GOLD + "▼ Enchantment Stone ▼",
                ChatColor.GRAY + "Must have an open socket for", ChatColor.GRAY + "this stat, OR a lower-Level stone",
                ChatColor.GRAY + "of the same stat already socketed", ChatColor.GRAY + "(upgraded in place, no extra cost).",
                ChatColor.GRAY + "Guaranteed. Always consumed.", ChatColor.DARK_GRAY + "Goes in the slot directly below."));
        // Starts greyed out, because both inputs are empty when the menu opens.
        inventory.setItem(SLOT_SOCKET_CONFIRM, makeSocketStoneButton(false));
        renderBackButton();
    }

    /** Clears the grid + feed slot and lays out SOCKET_UNLOCK's dedicated block layout. */
    private void buildSocketUnlockLayout() {
        fillWithFiller();
        inventory.setItem(SLOT_ORIGINAL, null);
        // Clears all 22 feed slots so each one can take a socket stone.
        for (int slot : SLOTS_SOCKET_FEED) inventory.setItem(slot, null);
        inventory.setItem(2, makeGlowLabel(Material.CYAN_STAINED_GLASS_PANE,
                ChatColor.AQUA + "▼ Original Item ▼",
                ChatColor.GRAY + "The item whose socket capacity", ChatColor.GRAY + "will be raised.",
                ChatColor.DARK_GRAY + "Goes in the slot directly below."));
        // Starts at "0 / 1". refreshSocketProgress replaces the lore once a gear item is placed.
        inventory.setItem(SLOT_SOCKET_PROGRESS, makeLabel(Material.BOOK,
                ChatColor.YELLOW + "Feed Progress",
                ChatColor.GRAY + "Feed exactly 1 Socket Stone whose",
                ChatColor.GRAY + "tier matches the next slot number",
                ChatColor.GRAY + "(Tier 1 unlocks slot 1, etc.).", "0 / 1"));
        // A fed count and threshold of 0 give the not-ready button. That version never shows those
        // numbers.
        inventory.setItem(SLOT_UNLOCK_CONFIRM, makeSocketUnlockButton(false, 0, 0));
        renderBackButton();
    }

    private void buildLevelStoneLayout() {
        fillWithFiller();
        inventory.setItem(SLOT_LEVEL_DONOR,  null);
        inventory.setItem(SLOT_LEVEL_TARGET, null);
        inventory.setItem(2, makeGlowLabel(Material.CYAN_STAINED_GLASS_PANE,
                ChatColor.AQUA + "▼ Donor Stone ▼",
                ChatColor.GRAY + "Same stat as the target stone.", ChatColor.GRAY + "No Level requirement.",
                ChatColor.GRAY + "Always consumed.", ChatColor.DARK_GRAY + "Goes in the slot directly below."));
        inventory.setItem(6, makeGlowLabel(Material.ORANGE_STAINED_GLASS_PANE,
                ChatColor.GOLD + "▼ Target Stone ▼",
                ChatColor.GRAY + "The stone that will grow.", ChatColor.GRAY + "Kept and returned to you,",
                ChatColor.GRAY + "leveled up.", ChatColor.DARK_GRAY + "Goes in the slot directly below."));
        // The book describes the same 50% per donor level that makeLevelStoneButton shows once the
        // button is ready.
        inventory.setItem(SLOT_LEVEL_INFO, makeLabel(Material.KNOWLEDGE_BOOK,
                ChatColor.YELLOW + "How It Works",
                ChatColor.GRAY + "For every Level on the donor", ChatColor.GRAY + "stone, one independent roll is",
                ChatColor.GRAY + "made to add +1 to the target:", ChatColor.WHITE + "50%" + ChatColor.GRAY + " chance per roll."));
        // The null stat and zero level are placeholders. makeLevelStoneButton reads them only when
        // ready is true.
        inventory.setItem(SLOT_LEVEL_CONFIRM, makeLevelStoneButton(false, null, 0));
        renderBackButton();
    }

    /** Clears the gear slot + cost slots and lays out a blank preview row. */
    private void buildRemoveStoneLayout() {
        fillWithFiller();
        inventory.setItem(SLOT_ORIGINAL, null);
        inventory.setItem(SLOT_REMOVE_GLOWSTONE, null);
        inventory.setItem(SLOT_REMOVE_REDSTONE,  null);
        inventory.setItem(SLOT_REMOVE_BLAZE_ROD, null);
        inventory.setItem(2, makeGlowLabel(Material.CYAN_STAINED_GLASS_PANE,
                ChatColor.AQUA + "▼ Original Item ▼",
                ChatColor.GRAY + "The gear item to remove", ChatColor.GRAY + "a socketed stone from.",
                ChatColor.DARK_GRAY + "Goes in the slot directly below."));
        inventory.setItem(6, makeGlowLabel(Material.ORANGE_STAINED_GLASS_PANE,
                ChatColor.GOLD + "▼ Removal Cost ▼",
                ChatColor.GRAY + "64 Glowstone Dust + 64 Redstone", ChatColor.GRAY + "+ 10 Blaze Rods, placed below.",
                ChatColor.GRAY + "Click a socketed stat below to", ChatColor.GRAY + "remove it and reclaim the stone.",
                ChatColor.DARK_GRAY + "One removal consumes the full cost."));
        // With the gear slot empty, the preview list is empty, so all five preview slots get the
        // grey placeholder.
        refreshRemoveStonePreview();
        renderBackButton();
    }

    private void buildRepairLayout() {
        fillWithFiller();
        inventory.setItem(SLOT_ORIGINAL, null);
        inventory.setItem(SLOT_REPAIR_MATERIAL, null);
        inventory.setItem(2, makeGlowLabel(Material.CYAN_STAINED_GLASS_PANE,
                ChatColor.AQUA + "▼ Broken Item ▼",
                ChatColor.GRAY + "The broken gear item", ChatColor.GRAY + "that will be repaired.",
                ChatColor.DARK_GRAY + "Goes in the slot directly below."));
        inventory.setItem(6, makeGlowLabel(Material.ORANGE_STAINED_GLASS_PANE,
                ChatColor.GOLD + "▼ Repair Material ▼",
                ChatColor.GRAY + "1 unit of either of this item's", ChatColor.GRAY + "own crafting-recipe materials —",
                ChatColor.GRAY + "shown as previews once you place", ChatColor.GRAY + "the broken item. Always consumed.",
                ChatColor.DARK_GRAY + "Goes in the slot directly below."));
        renderBackButton();
        // Draws the first button state and the two hint placeholders. Without this call, slots 13,
        // 14 and 16 would keep the black filler until the first refresh.
        refreshRepairButton();
    }

    private void buildRefineLayout() {
        fillWithFiller();
        inventory.setItem(SLOT_ORIGINAL, null);
        inventory.setItem(SLOT_REFINE_MATERIAL, null);
        inventory.setItem(2, makeGlowLabel(Material.CYAN_STAINED_GLASS_PANE,
                ChatColor.AQUA + "▼ Original Item ▼",
                ChatColor.GRAY + "The gear item to refine.", ChatColor.GRAY + "Refine 6 and 12 unlock",
                ChatColor.GRAY + "stronger gear-skill tiers.",
                ChatColor.DARK_GRAY + "Goes in the slot directly below."));
        inventory.setItem(6, makeGlowLabel(Material.ORANGE_STAINED_GLASS_PANE,
                ChatColor.GOLD + "▼ Refine Material ▼",
                ChatColor.GRAY + "1 unit of either of this item's", ChatColor.GRAY + "own crafting-recipe materials —",
                ChatColor.GRAY + "shown as previews once you place", ChatColor.GRAY + "the item. Always consumed, win or lose.",
                ChatColor.DARK_GRAY + "Goes in the slot directly below."));
        renderBackButton();
        // Also fills in the refine info book at slot 17, which otherwise would be plain filler.
        refreshRefineButton();
    }

    /**
     * Every layout calls this last so slot 0 always holds the barrier, even though fillWithFiller
     * covered it first.
     */
    private void renderBackButton() {
        inventory.setItem(SLOT_BACK, makeLabel(Material.BARRIER,
                ChatColor.RED + "" + ChatColor.BOLD + "← Back to Menu",
                ChatColor.GRAY + "Return to the mode-select screen.",
                ChatColor.DARK_GRAY + "Any placed items are returned to you."));
    }

    // ------------------------------------------------------------------
    // Live refresh
    // ------------------------------------------------------------------

    public void refreshSocketStoneButton() {
        // Does nothing outside SOCKET_STONE, so the caller can run it after any change without
        // checking the mode.
        if (mode != Mode.SOCKET_STONE) return;
        ItemStack target = inventory.getItem(SLOT_ORIGINAL);
        ItemStack stone  = inventory.getItem(SLOT_STONE);
        // Only checks that both slots hold something other than air. It does not check whether the
        // stone fits the gear.
        boolean ready = target != null && !target.getType().isAir()
                && stone  != null && !stone.getType().isAir();
        inventory.setItem(SLOT_SOCKET_CONFIRM, makeSocketStoneButton(ready));
    }

    /**
     * Counts the fed socket stones whose tier matches the gear's next socket
     * (current capacity + 1) and updates the progress book and Confirm button.
     */
    public void refreshSocketProgress() {
        if (mode != Mode.SOCKET_UNLOCK) return;
        ItemStack target = inventory.getItem(SLOT_ORIGINAL);
        // With no item placed, capacity defaults to 3. isGear is then false, so the else branch
        // shows "Place the original item first".
        int capacity = target != null ? GearRegistry.getSocketCapacity(target) : 3;
        // The next socket needs a stone of tier capacity + 1. For example, gear with 3 sockets
        // needs Tier 4 stones.
        int requiredTier = capacity + 1;
        boolean maxed = capacity >= GearRegistry.MAX_SOCKET_CAPACITY;
        boolean isGear = target != null && GearRegistry.isGearItem(target);

        int fed = 0;
        // Counts nothing for non-gear or maxed gear, so any stones in the feed grid count as zero
        // there.
        if (isGear && !maxed) {
            for (int slot : SLOTS_SOCKET_FEED) {
                ItemStack item = inventory.getItem(slot);
                // Stones of any other tier are ignored. Matching stacks are added up by stack
                // size, so one stack of 3 Tier-4 stones counts as 3.
                if (item != null && CraftingMaterialRegistry.getSocketStoneTier(item) == requiredTier) {
                    fed += item.getAmount();
                }
            }
        }
        if (target != null && isGear && !maxed) {
            // One matching stone is enough to unlock a socket.
            int threshold = 1;
            inventory.setItem(SLOT_SOCKET_PROGRESS, makeLabel(Material.BOOK,
                    ChatColor.YELLOW + "Feed Progress",
                    ChatColor.WHITE + String.valueOf(Math.min(fed, threshold)) + " / " + threshold,
                    ChatColor.GRAY + "Needs a Tier " + requiredTier + " Socket Stone."));
            // Ready as soon as at least one matching stone is fed. The button receives the capped
            // count.
            inventory.setItem(SLOT_UNLOCK_CONFIRM, makeSocketUnlockButton(fed >= threshold, Math.min(fed, threshold), threshold));
        } else {
            // Checks run in order: no item first, then not gear. Only gear that is already at
            // capacity reaches the max-sockets message.
            inventory.setItem(SLOT_SOCKET_PROGRESS, makeLabel(Material.BOOK,
                    ChatColor.YELLOW + "Feed Progress",
                    target == null ? ChatColor.RED + "Place the original item first."
                            : !isGear ? ChatColor.RED + "Not a recognized gear item."
                            : ChatColor.RED + "Already at max sockets (5)."));
            inventory.setItem(SLOT_UNLOCK_CONFIRM, makeSocketUnlockButton(false, 0, 0));
        }
    }

    public void refreshLevelStoneButton() {
        if (mode != Mode.LEVEL_STONE) return;
        ItemStack donor  = inventory.getItem(SLOT_LEVEL_DONOR);
        ItemStack target = inventory.getItem(SLOT_LEVEL_TARGET);
        // Each slot is read as an enchantment stone line. A null result for either slot keeps the
        // button not ready.
        var donorLine  = EnchantmentStoneItem.getLine(donor);
        var targetLine = EnchantmentStoneItem.getLine(target);
        // Both stones must carry the same stat, and the target must be below level 20. The donor's
        // level is not checked.
        boolean ready = donorLine != null && targetLine != null
                && donorLine.stat() == targetLine.stat()
                && targetLine.level() < 20;
        // When ready, the button shows the shared stat and the donor's level as the number of
        // trials. For example, a level 3 donor shows "3 trials at 50% each".
        inventory.setItem(SLOT_LEVEL_CONFIRM, makeLevelStoneButton(ready,
                ready ? targetLine.stat() : null, ready ? donorLine.level() : 0));
    }

    /**
     * Re-reads the gear placed in the REMOVE_STONE input slot and renders one
     * clickable preview per socketed stone, left to right in
     * {@link #SLOTS_REMOVE_SOCKET_PREVIEW}; the remaining slots get a placeholder.
     */
    public void refreshRemoveStonePreview() {
        if (mode != Mode.REMOVE_STONE) return;
        ItemStack target = inventory.getItem(SLOT_ORIGINAL);
        // With no item, the list is empty and every preview slot gets the placeholder.
        List<RollableStat.Line> lines = target != null ? GearRegistry.getGearStatLines(target) : List.of();
        for (int i = 0; i < SLOTS_REMOVE_SOCKET_PREVIEW.length; i++) {
            int slot = SLOTS_REMOVE_SOCKET_PREVIEW[i];
            // Stat lines fill the slots from left to right. Two socketed stats fill slots 19 and
            // 20, and slots 21 to 23 get "(no stone here)". Only the first five lines have a slot.
            if (i < lines.size()) {
                RollableStat.Line line = lines.get(i);
                // Each preview uses the stat's stone material and shows its level, so the player
                // can see which stone comes back.
                inventory.setItem(slot, makeLabel(line.stat().stoneMaterial(),
                        line.stat().color() + "" + ChatColor.BOLD + line.stat().displayName() + " (Lv " + line.level() + ")",
                        ChatColor.YELLOW + "Click to remove!",
                        ChatColor.GRAY + "Costs 64 Glowstone Dust + 64", ChatColor.GRAY + "Redstone + 10 Blaze Rods (above).",
                        ChatColor.GRAY + "Returns a Lv " + line.level() + " " + line.stat().displayName() + " stone."));
            } else {
                inventory.setItem(slot, makeFiller(EMPTY_SOCKET_PREVIEW, ChatColor.DARK_GRAY + "(no stone here)"));
            }
        }
    }

    /**
     * Gates on two things at once: the item actually being broken, AND having a
     * known crafting recipe to derive the material from (see
     * {@link GearRecipeRegistry}). The button says which condition is missing.
     */
    public void refreshRepairButton() {
        if (mode != Mode.REPAIR) return;
        ItemStack target = inventory.getItem(SLOT_ORIGINAL);
        ItemStack material = inventory.getItem(SLOT_REPAIR_MATERIAL);
        // An empty slot or an air stack both count as no target.
        boolean noTarget = target == null || target.getType().isAir();
        boolean targetBroken = !noTarget && GearRegistry.isBroken(target);
        // The recipe materials are looked up only for broken gear. An intact item gets an empty
        // list, which also leaves the hint slots as placeholders.
        List<ItemStack> accepted = targetBroken
                ? GearRecipeRegistry.repairMaterialsFor(GearRegistry.getGearId(target))
                : List.of();
        boolean hasRecipe = !accepted.isEmpty();
        // isSimilar ignores stack size, so a stack of any size of an accepted material counts as a
        // match.
        boolean ready = hasRecipe && material != null && !material.getType().isAir()
                && accepted.stream().anyMatch(material::isSimilar);
        // The hints are redrawn on every call, so taking the broken item out puts the placeholders
        // back.
        refreshRepairHints(accepted);
        inventory.setItem(SLOT_REPAIR_CONFIRM, makeRepairButton(ready, noTarget, targetBroken, hasRecipe));
    }

    /**
     * Renders one read-only preview item per accepted repair material, beside the
     * input slot — a single-item clone of the real material with a hint appended
     * to its lore; unused hint slots get a placeholder.
     */
    private void refreshRepairHints(List<ItemStack> accepted) {
        // There are only two hint slots, so at most the first two accepted materials are shown.
        int[] slots = { SLOT_REPAIR_HINT_A, SLOT_REPAIR_HINT_B };
        for (int i = 0; i < slots.length; i++) {
            if (i < accepted.size()) {
                // The lore is changed on a clone, so the stacks in the accepted list keep their
                // own lore and amount.
                ItemStack preview = accepted.get(i).clone();
                preview.setAmount(1);
                ItemMeta meta = preview.getItemMeta();
                if (meta != null) {
                    // The existing lore, or an empty list, is copied into an ArrayList so the hint
                    // lines can be appended.
                    List<String> lore = new ArrayList<>(meta.hasLore() ? meta.getLore() : List.of());
                    lore.add("");
                    lore.add(ChatColor.YELLOW + "Accepted repair material");
                    lore.add(ChatColor.GRAY + "(either one works)");
                    meta.setLore(lore);
                    preview.setItemMeta(meta);
                }
                inventory.setItem(slots[i], preview);
            } else {
                inventory.setItem(slots[i], makeFiller(EMPTY_SOCKET_PREVIEW,
                        ChatColor.DARK_GRAY + "(place the broken item first)"));
            }
        }
    }

    /**
     * Same shape as {@link #refreshRepairButton}, but requires a non-broken gear item
     * below max refine; also refreshes the material previews and the info book.
     */
    public void refreshRefineButton() {
        if (mode != Mode.REFINE) return;
        ItemStack target = inventory.getItem(SLOT_ORIGINAL);
        ItemStack material = inventory.getItem(SLOT_REFINE_MATERIAL);
        // Only null counts as no item here. Any non-gear item leaves isGear false and zeroes the
        // values that follow.
        boolean isGear = target != null && GearRegistry.isGearItem(target);
        boolean broken = isGear && GearRegistry.isBroken(target);
        // Non-gear reads as refine 0. Those values are only shown after the info book and button
        // have handled the not-gear case.
        int refine = isGear ? GearRegistry.getRefineLevel(target) : 0;
        boolean maxed = isGear && refine >= GearRegistry.MAX_REFINE;
        // Unlike repair, the materials are looked up even when the item is maxed. The hint
        // previews therefore stay visible at max refine.
        List<ItemStack> accepted = isGear && !broken
                ? GearRecipeRegistry.repairMaterialsFor(GearRegistry.getGearId(target))
                : List.of();
        boolean hasRecipe = !accepted.isEmpty();
        // Every condition has to hold, including a material that is similar to one of the accepted
        // stacks.
        boolean ready = isGear && !broken && !maxed && hasRecipe && material != null
                && !material.getType().isAir() && accepted.stream().anyMatch(material::isSimilar);
        refreshRefineHints(accepted);
        // The info book and the button receive the same flags, so their explanations always agree.
        refreshRefineInfo(target, isGear, broken, maxed, hasRecipe, refine);
        inventory.setItem(SLOT_REFINE_CONFIRM, makeRefineButton(ready, target == null, isGear, broken, maxed, hasRecipe, refine));
    }

    /**
     * Rewrites the info book: either why refining isn't possible, or the current
     * refine level and the chance of reaching the next one.
     */
    private void refreshRefineInfo(ItemStack target, boolean isGear, boolean broken, boolean maxed,
                                   boolean hasRecipe, int refine) {
        List<String> lines = new ArrayList<>();
        // The checks run in the same order as makeRefineButton: no item, not gear, broken, no
        // recipe, then maxed.
        if (target == null) {
            lines.add(ChatColor.RED + "Place the item to refine first.");
        } else if (!isGear) {
            lines.add(ChatColor.RED + "Not a recognized gear item.");
        } else if (broken) {
            lines.add(ChatColor.RED + "This item is broken — Repair it first.");
        } else if (!hasRecipe) {
            lines.add(ChatColor.RED + "This item has no known crafting recipe.");
        } else if (maxed) {
            lines.add(ChatColor.GREEN + "MAX REFINE (12/12)");
        } else {
            // The chance for the next step comes from GearLevelSystem.
            double chance = GearLevelSystem.chanceForNextRefine(refine);
            // The chance is rounded to a whole percent. For example, 0.355 becomes 35.5, which
            // rounds to 36.
            String percent = String.valueOf(Math.round(chance * 100));
            lines.add(ChatColor.GRAY + "Current: " + ChatColor.GOLD + refine + "/12");
            lines.add(ChatColor.GRAY + "Next Refine (" + refine + " → " + (refine + 1) + "): "
                    + ChatColor.WHITE + percent + "%" + ChatColor.GRAY + " chance");
        }
        // The collected lines become the book's lore, in the order they were added.
        inventory.setItem(SLOT_REFINE_INFO, makeLabel(Material.KNOWLEDGE_BOOK,
                ChatColor.YELLOW + "Refine Progress",
                lines.toArray(new String[0])));
    }

    /**
     * Works like refreshRepairHints, with refine wording in the appended lore and in the
     * placeholder.
     */
    private void refreshRefineHints(List<ItemStack> accepted) {
        int[] slots = { SLOT_REFINE_HINT_A, SLOT_REFINE_HINT_B };
        for (int i = 0; i < slots.length; i++) {
            if (i < accepted.size()) {
                ItemStack preview = accepted.get(i).clone();
                preview.setAmount(1);
                ItemMeta meta = preview.getItemMeta();
                if (meta != null) {
                    List<String> lore = new ArrayList<>(meta.hasLore() ? meta.getLore() : List.of());
                    lore.add("");
                    lore.add(ChatColor.YELLOW + "Accepted refine material");
                    lore.add(ChatColor.GRAY + "(either one works)");
                    meta.setLore(lore);
                    preview.setItemMeta(meta);
                }
                inventory.setItem(slots[i], preview);
            } else {
                inventory.setItem(slots[i], makeFiller(EMPTY_SOCKET_PREVIEW,
                        ChatColor.DARK_GRAY + "(place the item first)"));
            }
        }
    }

    // ------------------------------------------------------------------
    // Button factories
    // ------------------------------------------------------------------

    private static ItemStack makeSocketStoneButton(boolean ready) {
        // Lime dye means ready and grey dye means not ready. The name keeps the same text and only
        // changes colour.
        Material mat = ready ? Material.LIME_DYE : Material.GRAY_DYE;
        String name = ready
                ? ChatColor.GREEN + "" + ChatColor.BOLD + "▶  Socket  ◀"
                : ChatColor.GRAY  + "" + ChatColor.BOLD + "▶  Socket  ◀";
        // There is one reason for not being ready, because refreshSocketStoneButton only checks
        // that both slots are filled.
        if (!ready) {
            return makeLabel(mat, name, ChatColor.RED + "Place the gear and a stone first.");
        }
        return makeLabel(mat, name,
                ChatColor.YELLOW + "Click to socket!",
                ChatColor.GRAY   + "──────────────────",
                ChatColor.LIGHT_PURPLE + "Guaranteed — no chance involved.");
    }

    /**
     * The threshold appears in the ready lore as the number of items consumed.
     */
    private static ItemStack makeSocketUnlockButton(boolean ready, int fed, int threshold) {
        Material mat = ready ? Material.LIME_DYE : Material.GRAY_DYE;
        String name = ready
                ? ChatColor.GREEN + "" + ChatColor.BOLD + "▶  Unlock Socket  ◀"
                : ChatColor.GRAY  + "" + ChatColor.BOLD + "▶  Unlock Socket  ◀";
        if (!ready) {
            // Every not-ready case gets this same line, including no item, non-gear and maxed
            // gear.
            return makeLabel(mat, name, ChatColor.RED + "Not enough items fed yet.");
        }
        return makeLabel(mat, name,
                ChatColor.YELLOW + "Click to unlock the next socket!",
                ChatColor.GRAY   + "Consumes " + threshold + " items, guaranteed.",
                ChatColor.GRAY   + "Excess fed items are returned.");
    }

    /**
     * matchedStat is dereferenced only on the ready path, so the null passed by the layout builder
     * is never read.
     */
    private static ItemStack makeLevelStoneButton(boolean ready, RollableStat matchedStat, int donorLevel) {
        Material mat = ready ? Material.LIME_DYE : Material.GRAY_DYE;
        String name = ready
                ? ChatColor.GREEN + "" + ChatColor.BOLD + "▶  Level Up  ◀"
                : ChatColor.GRAY  + "" + ChatColor.BOLD + "▶  Level Up  ◀";
        if (!ready) {
            return makeLabel(mat, name,
                    ChatColor.RED + "Need two same-stat stones,", ChatColor.RED + "target not already maxed.");
        }
        return makeLabel(mat, name,
                ChatColor.YELLOW + "Click to level up!",
                ChatColor.GRAY   + "──────────────────",
                ChatColor.AQUA + matchedStat.displayName() + ChatColor.GRAY + ": " + donorLevel + " trials at "
                        + ChatColor.WHITE + "50%" + ChatColor.GRAY + " each");
    }

    /**
     * Each flag is checked in order, and the first one that fails picks the single red line. The
     * lime, ready version is reached only after all checks pass.
     */
    private static ItemStack makeRepairButton(boolean ready, boolean noTarget, boolean targetBroken, boolean hasRecipe) {
        Material mat = ready ? Material.LIME_DYE : Material.GRAY_DYE;
        String name = ready
                ? ChatColor.GREEN + "" + ChatColor.BOLD + "▶  Repair  ◀"
                : ChatColor.GRAY  + "" + ChatColor.BOLD + "▶  Repair  ◀";
        if (noTarget) {
            return makeLabel(mat, name, ChatColor.RED + "Place the broken item first.");
        }
        if (!targetBroken) {
            return makeLabel(mat, name, ChatColor.RED + "This item isn't broken.");
        }
        if (!hasRecipe) {
            return makeLabel(mat, name, ChatColor.RED + "This item has no known crafting recipe.");
        }
        // At this point the item is broken and has a recipe, so the only thing left is a missing
        // or wrong material.
        if (!ready) {
            return makeLabel(mat, name, ChatColor.RED + "Material must match one of the previews shown beside the slot.");
        }
        return makeLabel(mat, name,
                ChatColor.YELLOW + "Click to repair!",
                ChatColor.GRAY   + "Guaranteed — consumes 1 unit of the material.");
    }

    /**
     * Same layout as makeRepairButton, with extra checks for non-gear and maxed items. The refine
     * level is used only to show the chance.
     */
    private static ItemStack makeRefineButton(boolean ready, boolean noTarget, boolean isGear, boolean broken,
                                              boolean maxed, boolean hasRecipe, int refine) {
        Material mat = ready ? Material.LIME_DYE : Material.GRAY_DYE;
        String name = ready
                ? ChatColor.GREEN + "" + ChatColor.BOLD + "▶  Refine  ◀"
                : ChatColor.GRAY  + "" + ChatColor.BOLD + "▶  Refine  ◀";
        if (noTarget) {
            return makeLabel(mat, name, ChatColor.RED + "Place the item first.");
        }
        if (!isGear) {
            return makeLabel(mat, name, ChatColor.RED + "Not a recognized gear item.");
        }
        if (broken) {
            return makeLabel(mat, name, ChatColor.RED + "This item is broken — Repair it first.");
        }
        if (!hasRecipe) {
            return makeLabel(mat, name, ChatColor.RED + "This item has no known crafting recipe.");
        }
        // Max refine gets a green line, not red, because it marks a finished item and not a
        // mistake.
        if (maxed) {
            return makeLabel(mat, name, ChatColor.GREEN + "Already at MAX Refine.");
        }
        if (!ready) {
            return makeLabel(mat, name, ChatColor.RED + "Material must match one of the previews shown beside the slot.");
        }
        // Uses the same rounding as the info book, so the button and the book show the same
        // percent.
        double chance = GearLevelSystem.chanceForNextRefine(refine);
        String percent = String.valueOf(Math.round(chance * 100));
        return makeLabel(mat, name,
                ChatColor.YELLOW + "Click to refine!",
                ChatColor.GRAY   + percent + "% chance — consumes 1 material either way.");
    }

    // ------------------------------------------------------------------
    // Factory helpers
    // ------------------------------------------------------------------

    private static ItemStack makeFiller(Material material, String name) {
        // Sets only a display name, with no lore. It is used for the black background and the grey
        // placeholders.
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        // Checks that the meta is not null before setting the name. If it is null, the item keeps
        // its default name.
        if (meta != null) { meta.setDisplayName(name); item.setItemMeta(meta); }
        return item;
    }

    /**
     * The lore lines are given as varargs, so callers can pass any number of them, including none.
     */
    private static ItemStack makeLabel(Material material, String name, String... loreLines) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(name);
            // Lore is set only when at least one line is given, so a call without lines leaves the
            // item with no lore.
            if (loreLines.length > 0) meta.setLore(Arrays.asList(loreLines));
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * Builds a normal label first, then adds an enchantment to the meta that makeLabel already
     * wrote.
     */
    private static ItemStack makeGlowLabel(Material material, String name, String... loreLines) {
        ItemStack item = makeLabel(material, name, loreLines);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            // Unbreaking 1 is added with the level restriction ignored, only to make the item
            // glow. HIDE_ENCHANTS removes the enchantment line from the tooltip and leaves the
            // glint.
            meta.addEnchant(Enchantment.UNBREAKING, 1, true);
            meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
            item.setItemMeta(meta);
        }
        return item;
    }
}
