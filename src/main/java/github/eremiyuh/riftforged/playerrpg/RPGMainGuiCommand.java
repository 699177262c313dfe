/*
 * Serves an in-game RPG menu: the command opens a 27-slot root chest menu, and from there the
 * player reaches a read-only stats page or a page for spending attribute points. Every clickable
 * item stores an action string in its persistent data under actionKey, and the click listener
 * routes on that string together with the view title. An operator may open the menu against
 * another online player; adminEditTarget records that pairing, and resolveProfileName and
 * resolveTargetPlayer then make every page read and write the target's profile. All page changes
 * go through openSafe, which flags the player in navigating so that the close fired by reopening
 * does not end the edit session.
 */
package github.eremiyuh.riftforged.playerrpg;

import github.eremiyuh.riftforged.Riftforged;
import github.eremiyuh.riftforged.utils.GearRegistry;
import github.eremiyuh.riftforged.utils.WorldUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

/**
 * Acts as both the command executor and, because the constructor registers it, the listener for
 * its own menus' click, drag and close events.
 */
public class RPGMainGuiCommand implements CommandExecutor, Listener {
    private final PlayerProfileManager profileManager;
    /**
     * Key under which each routable menu item stores its action string; items without a value
     * under this key are ignored by both click paths.
     */
    private final NamespacedKey actionKey;

    // Titles of the RPG menu GUIs; clicks and drags are only cancelled
    // in inventories with one of these titles.
    private static final Set<String> VALID_GUI_TITLES = new HashSet<>(Arrays.asList(
            "§8RPG Menu",
            "§8Player Stats",
            "§8Attributes Update"
    ));
    // Admin-editing variant includes a player name, so it's matched by pattern
    private static final Pattern EDITING_TITLE_PATTERN = Pattern.compile("^§6Editing: §f.+$");

    // When an admin opens a target's menu via the two-argument command, remembers
    // who is editing whom so the Stats/Attribute GUIs reflect the TARGET's
    // profile instead of the admin's own.
    private final Map<String, String> adminEditTarget = new HashMap<>();
    // Tracks players whose GUI is currently being reopened programmatically.
    // Prevents onInventoryClose from wiping adminEditTarget during navigation.
    private final Set<String> navigating = new HashSet<>();

    /**
     * Registers itself with the plugin manager here, so the three handlers are live as soon as the
     * object exists; the action key is namespaced to the plugin instance passed in.
     */
    public RPGMainGuiCommand(Riftforged plugin, PlayerProfileManager profileManager) {
        this.profileManager = profileManager;
        this.actionKey = new NamespacedKey(plugin, "rpg_action");
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    /**
     * A null title never matches. Otherwise a title counts if it is one of the three fixed titles,
     * or if it is the editing prefix followed by at least one character, which is the form
     * openAdminMenu builds from the target's name.
     */
    private boolean isRPGMenuTitle(String title) {
        if (title == null) return false;
        if (VALID_GUI_TITLES.contains(title)) return true;
        return EDITING_TITLE_PATTERN.matcher(title).matches();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Non-player senders such as the console get no reply; returning true also keeps the
        // server from printing the command's usage text.
        if (!(sender instanceof Player player)) return true;

        // Two arguments are read as the target name followed by the caller's own name. That second
        // name must be an online operator who is the same player who ran the command, and must
        // pass the account check below. Any other argument count opens the caller's own menu.
        if (args.length == 2) {
            String targetName = args[0];
            String senderName = args[1];

            Player senderPlayer = Bukkit.getPlayerExact(senderName);
            if (senderPlayer == null || !senderPlayer.isOp() || !senderPlayer.equals(player)) {
                player.sendMessage("§cThe specified sender is not online or is not an OP.");
                return true;
            }

            // Hardcoded: only one account may open anyone's menu via this override
            if (!senderName.equalsIgnoreCase("Torvane")) {
                player.sendMessage("§cOnly Torvane can use this admin override.");
                return true;
            }

            // The exact-name lookup needs the target online; if it fails, no session is stored and
            // nothing opens.
            Player targetPlayer = Bukkit.getPlayerExact(targetName);
            if (targetPlayer == null) {
                player.sendMessage("§cPlayer §f" + targetName + " §cis not online.");
                return true;
            }

            // The session is keyed by the admin's name and stores the target's name as the server
            // reports it, so later lookups use that exact casing. It lasts until an RPG menu is
            // closed outside openSafe navigation.
            adminEditTarget.put(senderPlayer.getName(), targetPlayer.getName());
            senderPlayer.sendMessage("§aEditing profile of §f" + targetPlayer.getName() + "§a.");
            openAdminMenu(senderPlayer, targetPlayer.getName());
            return true;
        }

        openMainMenu(player);
        return true;
    }

    /**
     * Returns the name of whose profile this opener is actually editing — their own name normally,
     * or the edit-target's name if an admin is mid admin-edit session.
     */
    private String resolveProfileName(Player opener) {
        String target = adminEditTarget.get(opener.getName());
        return target != null ? target : opener.getName();
    }

    private Player resolveTargetPlayer(Player opener) {
        // Falls back to the opener when the target is no longer online. Live values such as level,
        // attributes and gear then come from the admin, while the profile is still the target's.
        Player p = Bukkit.getPlayerExact(resolveProfileName(opener));
        return p != null ? p : opener;
    }

    /**
     * Reopens the correct root menu for this opener — the admin-edit variant if they're mid admin-edit session, else the normal one.
     */
    private void openCorrectMenu(Player player) {
        // A present mapping means an edit session is running, so navigating back returns to the
        // editing-titled menu; that title must stay in place to keep isRPGMenuTitle matching.
        String target = adminEditTarget.get(player.getName());
        if (target != null) {
            openAdminMenu(player, target);
        } else {
            openMainMenu(player);
        }
    }

    // =======================================================================

    // MAIN MENU
    // =======================================================================

    private void openMainMenu(Player player) {
        // Three rows; slots 12 and 14 sit in the middle row on either side of the centre slot.
        Inventory gui = Bukkit.createInventory(null, 27, "§8RPG Menu");

        gui.setItem(12, menuItem(Material.ENCHANTING_TABLE, "§eAttributes Update", "ATTR_UPDATE"));
        gui.setItem(14, menuItem(Material.PLAYER_HEAD, "§fView Stats", "VIEW_STATS"));

        player.openInventory(gui);
    }

    private void openAdminMenu(Player player, String targetName) {
        // Holds the same two buttons as the main menu. Only the title differs, and the title is
        // what the click, drag and close handlers key on.
        Inventory gui = Bukkit.createInventory(null, 27, "§6Editing: §f" + targetName);

        gui.setItem(12, menuItem(Material.ENCHANTING_TABLE, "§eAttributes Update", "ATTR_UPDATE"));
        gui.setItem(14, menuItem(Material.PLAYER_HEAD, "§fView Stats", "VIEW_STATS"));

        player.openInventory(gui);
    }

    // =======================================================================

    // VIEW STATS GUI
    // =======================================================================

    private void openViewStatsGui(Player player) {
        // Opens nothing if no profile exists for the resolved name. Allocations come from that
        // profile, while live attributes and gear come from the resolved player.
        UserProfile profile = profileManager.getProfile(resolveProfileName(player));
        if (profile == null) return;
        Player target = resolveTargetPlayer(player);

        // Gear stone totals are summed once here and passed to each tile builder that needs them,
        // so the tiles do not rescan the equipment.
        EnumMap<RollableStat, Double> gearStats = vanillaEquipStats(target);

        // Six rows: slot 0 is top-left, slot 4 is top-centre, slots 19–25 fill the third row, and
        // slot 49 is bottom-centre.
        Inventory gui = Bukkit.createInventory(null, 54, "§8Player Stats");

        gui.setItem(4, buildStatSummaryItem(target, profile));
        gui.setItem(0, buildVanillaAttributesItem(target));

        gui.setItem(19, buildMeleeOffenseItem(target, profile, gearStats));
        gui.setItem(20, buildCombatDefenseItem(target, profile, gearStats));
        gui.setItem(21, buildCritItem(target, profile, gearStats));
        gui.setItem(22, buildSpeedItem(target, profile));
        gui.setItem(23, buildRangedItem(target, profile, gearStats));
        gui.setItem(24, buildSplashItem(target, profile, gearStats));
        gui.setItem(25, buildUtilityItem(target, profile, gearStats));

        gui.setItem(49, backButton());
        player.openInventory(gui);
    }

    // =======================================================================
    // ATTRIBUTES UPDATE GUI — 6 vanilla attribute tiles
    // =======================================================================

    private void openAttributesUpdateGui(Player player) {
        // As on the stats page, a missing profile opens nothing; allocations are read from the
        // resolved profile and level data from the resolved player.
        UserProfile profile = profileManager.getProfile(resolveProfileName(player));
        if (profile == null) return;
        Player target = resolveTargetPlayer(player);

        // Slot 45 is bottom-left and slot 49 bottom-centre; the six stat tiles skip slot 22 so it
        // stays empty between DEX and VIT.
        Inventory gui = Bukkit.createInventory(null, 54, "§8Attributes Update");
        gui.setItem(45, attrBackButton());
        gui.setItem(49, vAttrResetButton());

        gui.setItem(4, vAttrSummaryItem(target, profile));

        // STR=19, AGI=20, DEX=21, VIT=23, INT=24, LUK=25
        gui.setItem(19, vStatTile(Material.IRON_SWORD, "§c⚔ Strength", "VALLOC_STR",
                profile.getVStr(),
                "§7Generic damage — melee, arrows, and splash alike.",
                "§7At 99: §a+" + fmt(VanillaAttributeSystem.STR_GENERIC_DMG_AT_CAP) + " damage"));

        gui.setItem(20, vStatTile(Material.FEATHER, "§b⚡ Agility", "VALLOC_AGI",
                profile.getVAgi(),
                "§7Attack speed and move speed.",
                "§7At 99: §a+" + fmt(VanillaAttributeSystem.AGI_ATTACK_SPEED_AT_CAP) + " attack speed, §a+"
                        + fmt(10.0) + "% move speed"));

        gui.setItem(21, vStatTile(Material.SPECTRAL_ARROW, "§a🎯 Dexterity", "VALLOC_DEX",
                profile.getVDex(),
                "§7Bow/crossbow arrow damage.",
                "§7At 99: §a+" + fmt(VanillaAttributeSystem.DEX_ARROW_DMG_AT_CAP) + " arrow damage"));

        gui.setItem(23, vStatTile(Material.GOLDEN_APPLE, "§e❤ Vitality", "VALLOC_VIT",
                profile.getVVit(),
                "§7Max health — stacks with gear/stones.",
                "§7At 99: §a+" + fmt(VanillaAttributeSystem.VIT_MAX_HEALTH_AT_CAP) + " max health"));

        gui.setItem(24, vStatTile(Material.EXPERIENCE_BOTTLE, "§d✦ Intelligence", "VALLOC_INT",
                profile.getVInt(),
                "§7Splash dmg, healing, potion duration, elemental resist.",
                List.of(
                        "§7At 99: §a+" + fmt(VanillaAttributeSystem.INT_SPLASH_DMG_AT_CAP) + " splash damage",
                        "§7At 99: §a+" + fmt(VanillaAttributeSystem.INT_HEAL_AT_CAP) + " healing (players & Deviants)",
                        "§7At 99: §a+" + fmt(200.0) + "% potion duration",
                        "§7At 99: §a-" + fmt(VanillaAttributeSystem.INT_MAGIC_REDUCTION_AT_CAP * 100.0) + "% magic damage taken",
                        "§7At 99: §a-" + fmt(VanillaAttributeSystem.INT_ELEMENTAL_REDUCTION_AT_CAP * 100.0) + "% poison/fire/wither/cold damage taken"
                )));

        gui.setItem(25, vStatTile(Material.NETHER_STAR, "§6★ Luck", "VALLOC_LUK",
                profile.getVLuk(),
                "§7Crit chance — stacks with Crit Chance stones.",
                "§7At 99: §a+" + fmt(25.0) + "% crit chance"));

        player.openInventory(gui);
    }

    /**
     * The pattern "#.##" keeps at most two decimals and drops trailing zeros, so 12.5 prints as
     * "12.5" and 3.0 prints as "3".
     */
    private String fmt(double value) {
        return new DecimalFormat("#.##").format(value);
    }

    /**
     * Single-cap-line convenience that wraps the one line in a list for the general overload.
     */
    private ItemStack vStatTile(Material mat, String displayName, String action, int allocated,
                                String description, String capLine) {
        return vStatTile(mat, displayName, action, allocated, description, List.of(capLine));
    }

    /**
     * Lore runs: allocation out of the 99 cap, a divider, the description, one or more cap lines,
     * another divider, then the four click bindings that handleAttributeUpdateClick maps to ±1 and
     * ±10.
     */
    private ItemStack vStatTile(Material mat, String displayName, String action, int allocated,
                                String description, List<String> capLines) {
        List<String> lore = new ArrayList<>();
        lore.add("§7Allocated: §f" + allocated + " §7/ §f99");
        lore.add("§8─────────────────");
        lore.add(description);
        lore.addAll(capLines);
        lore.add("§8─────────────────");
        lore.add("§aLeft-click: §f+1     §aShift-Left: §f+10");
        lore.add("§cRight-click: §f-1     §cShift-Right: §f-10");
        return selectableItem(mat, displayName, lore, action);
    }

    private ItemStack vAttrSummaryItem(Player target, UserProfile profile) {
        // Level, pool and unspent points are computed each time the page is built, so they follow
        // the target's current vanilla level rather than a stored value.
        int rpgLevel = VanillaAttributeSystem.rpgLevel(target);
        int pool = VanillaAttributeSystem.pointPool(rpgLevel);
        int unspent = VanillaAttributeSystem.unspent(target, profile);

        ItemStack item = new ItemStack(Material.MAP);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName("§6📊 Attribute Points");
        meta.setLore(List.of(
                "§7RPG Level: §e" + rpgLevel + " §7(vanilla level " + target.getLevel() + ")",
                "§7Point Pool: §e" + pool + " §7(2 per level)",
                "§7Unspent: §a" + unspent,
                "§7Allocated: §f" + profile.getTotalVanillaAllocatedPoints(),
                "§8─────────────────",
                "§7You must allocate points manually —",
                "§7there are no presets. Dying resets",
                "§7all allocated points to 0."
        ));
        // Tagged NOOP so it carries an action string yet matches no case in
        // handleAttributeUpdateClick; clicking it only produces the cancelled click.
        meta.getPersistentDataContainer().set(actionKey, PersistentDataType.STRING, "NOOP");
        item.setItemMeta(meta);
        return item;
    }

    private ItemStack vAttrResetButton() {
        ItemStack item = new ItemStack(Material.MILK_BUCKET);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName("§c⚠ Reset Attributes");
        meta.setLore(List.of(
                "§7Resets all 6 allocated points",
                "§7back to 0 (fully refunded)",
                "§eClick to reset"
        ));
        // Handled by the VATTR_RESET branch of handleAttributeUpdateClick, which clears the
        // profile, saves it, reapplies modifiers and redraws the page.
        meta.getPersistentDataContainer().set(actionKey, PersistentDataType.STRING, "VATTR_RESET");
        item.setItemMeta(meta);
        return item;
    }

    // =======================================================================
    // CLICK HANDLER
    // =======================================================================

    @EventHandler
    public void onClick(InventoryClickEvent e) {
        if (!(e.getWhoClicked() instanceof Player player)) return;

        Inventory clickedInv = e.getClickedInventory();
        Inventory topInv = e.getView().getTopInventory();
        // A click outside every inventory window has no clicked inventory and is ignored.
        if (clickedInv == null) return;

        String title = e.getView().getTitle();

        // The title is the only thing that marks these menus, since each is created with a null
        // holder.
        if (!isRPGMenuTitle(title)) return;

        // Clicks in the player's own lower inventory are allowed, except shift-clicks and
        // collect-to-cursor, which can move items between the two inventories.
        if (!clickedInv.equals(topInv)) {
            if (e.isShiftClick() || e.getAction() == InventoryAction.COLLECT_TO_CURSOR) {
                e.setCancelled(true);
            }
            return;
        }

        // Every click in the top menu is cancelled before any routing, so items cannot be taken
        // out even when no action matches.
        e.setCancelled(true);

        // The stats page reacts only to its back arrow; every other tile is display-only.
        if (title.equals("§8Player Stats")) {
            ItemStack statsItem = e.getCurrentItem();

            if (statsItem == null || !statsItem.hasItemMeta()) return;

            String statsAction = statsItem.getItemMeta().getPersistentDataContainer()
                    .get(actionKey, PersistentDataType.STRING);

            if ("BACK".equals(statsAction)) {
                openSafe(player, () -> openCorrectMenu(player));
            }
            return;
        }

        // The attributes page has its own handler because its result depends on the click type as
        // well as the action.
        if (title.equals("§8Attributes Update")) {
            handleAttributeUpdateClick(e, player);
            return;
        }

        // Titles still unhandled here are the two root menus, normal or editing, whose buttons
        // carry the four actions below.
        ItemStack item = e.getCurrentItem();
        if (item == null || !item.hasItemMeta()) return;

        ItemMeta meta = item.getItemMeta();
        String action = meta.getPersistentDataContainer().get(actionKey, PersistentDataType.STRING);

        if (action == null) return;

        // Every branch opens the next page through openSafe; an unknown action string does
        // nothing.
        switch (action) {
            case "BACK" -> openSafe(player, () -> openCorrectMenu(player));
            case "VIEW_STATS" -> openSafe(player, () -> openViewStatsGui(player));
            case "ATTR_UPDATE" -> openSafe(player, () -> openAttributesUpdateGui(player));
            case "ATTR_BACK" -> openSafe(player, () -> openCorrectMenu(player));
        }
    }

    @EventHandler
    public void onInventoryDrag(InventoryDragEvent e) {
        if (!(e.getWhoClicked() instanceof Player)) return;

        Inventory topInv = e.getView().getTopInventory();
        if (topInv == null) return;

        String title = e.getView().getTitle();

        if (!isRPGMenuTitle(title)) return;

        // Raw slot numbers below the top inventory's size belong to the menu. A drag that touches
        // any of them is cancelled, while a drag wholly inside the player's own inventory goes
        // through.
        if (e.getInventorySlots().stream().anyMatch(slot -> slot < topInv.getSize())) {
            e.setCancelled(true);
        }
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent e) {
        if (!(e.getPlayer() instanceof Player player)) return;

        String title = e.getView().getTitle();

        if (!isRPGMenuTitle(title)) return;

        // The player is being moved to the next menu; keep the edit session.
        if (navigating.contains(player.getName())) return;

        // For preventing leftover edit session.
        if (adminEditTarget.containsKey(player.getName())) {
            adminEditTarget.remove(player.getName()); // Remove current admin edit session.
        }
    }

    /**
     * Runs only for the attributes page, after onClick has already cancelled the click.
     */
    private void handleAttributeUpdateClick(InventoryClickEvent e, Player player) {
        ItemStack item = e.getCurrentItem();
        if (item == null || !item.hasItemMeta()) return;

        ItemMeta meta = item.getItemMeta();
        String action = meta.getPersistentDataContainer().get(actionKey, PersistentDataType.STRING);
        if (action == null) return;

        // Uses the resolved profile, so an admin's clicks change the target's allocation rather
        // than the admin's own.
        UserProfile profile = profileManager.getProfile(resolveProfileName(player));
        if (profile == null) return;

        // Left gives +1, shift-left +10, right -1 and shift-right -10. Other click types, such as
        // middle-click, number keys or double-click, give null and skip the stat switch.
        Integer statDelta = (switch (e.getClick()) {
            case LEFT -> 1;
            case SHIFT_LEFT -> 10;
            case RIGHT -> -1;
            case SHIFT_RIGHT -> -10;
            default -> null;
        });

        // handled stays true only for the six VALLOC actions. Any other action falls to the second
        // switch, so back and reset respond to any click type, including those mapped to null.
        if (statDelta != null) {
            boolean handled = true;
            switch (action) {
                case "VALLOC_STR" -> profile.setVStr(adjustVanillaStat(player, profile, profile.getVStr(), statDelta));
                case "VALLOC_AGI" -> profile.setVAgi(adjustVanillaStat(player, profile, profile.getVAgi(), statDelta));
                case "VALLOC_DEX" -> profile.setVDex(adjustVanillaStat(player, profile, profile.getVDex(), statDelta));
                case "VALLOC_VIT" -> profile.setVVit(adjustVanillaStat(player, profile, profile.getVVit(), statDelta));
                case "VALLOC_INT" -> profile.setVInt(adjustVanillaStat(player, profile, profile.getVInt(), statDelta));
                case "VALLOC_LUK" -> profile.setVLuk(adjustVanillaStat(player, profile, profile.getVLuk(), statDelta));
                default -> handled = false;
            }
            if (handled) {
                // The order is save, then reapply attribute modifiers to the live target, then
                // redraw so the tiles and summary show the new numbers. Saving under the resolved
                // name keeps an admin's edit on the target's record.
                profileManager.saveProfile(resolveProfileName(player));
                VanillaAttributeSystem.refreshAttributeModifiers(resolveTargetPlayer(player), profile);
                openSafe(player, () -> openAttributesUpdateGui(player));
                return;
            }
        }

        switch (action) {
            case "ATTR_BACK" -> openSafe(player, () -> openCorrectMenu(player));
            case "VATTR_RESET" -> {
                // Clears all six allocations at once, then follows the same save, refresh and
                // redraw order as a single-stat change.
                profile.resetVanillaAttributes();
                profileManager.saveProfile(resolveProfileName(player));
                VanillaAttributeSystem.refreshAttributeModifiers(resolveTargetPlayer(player), profile);
                player.sendMessage("§aAll attribute points reset, points refunded.");
                openSafe(player, () -> openAttributesUpdateGui(player));
            }
        }
    }

    /**
     * An increase is clipped by both unspent points and the room left under 99. For example,
     * current 95, delta +10 and unspent 7 give min(10, min(7, 4)) = 4, so the stat becomes 99;
     * Math.max(0, …) keeps a negative unspent count from lowering the stat. A decrease needs no
     * pool check and only floors at 0, so 3 with -10 gives 0.
     */
    private int adjustVanillaStat(Player player, UserProfile profile, int current, int delta) {
        if (delta > 0) {
            int unspent = VanillaAttributeSystem.unspent(resolveTargetPlayer(player), profile);
            int increase = Math.min(delta, Math.min(unspent, 99 - current));
            return current + Math.max(0, increase);
        }
        return Math.max(0, current + delta);
    }

    // =======================================================================
    // HELPERS
    // =======================================================================

    private ItemStack backButton() {
        // BACK is the action used on the stats page; it leads to openCorrectMenu, so an admin
        // returns to the editing menu.
        ItemStack item = new ItemStack(Material.ARROW);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName("§c⬅ Back");
        meta.setLore(List.of("§7Return to RPG Menu"));
        meta.getPersistentDataContainer().set(actionKey, PersistentDataType.STRING, "BACK");
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Looks the same as backButton and only the stored action differs; ATTR_BACK is the value the
     * attributes-page handler recognises, and it also leads to openCorrectMenu.
     */
    private ItemStack attrBackButton() {
        ItemStack item = new ItemStack(Material.ARROW);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName("§c⬅ Back");
        meta.setLore(List.of("§7Return to RPG Menu"));
        meta.getPersistentDataContainer().set(actionKey, PersistentDataType.STRING, "ATTR_BACK");
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Root-menu buttons all share the same one-line lore.
     */
    private ItemStack menuItem(Material mat, String name, String action) {
        return selectableItem(mat, name, List.of("§7Click to open"), action);
    }

    /**
     * Builds an item with a display name, lore and the action string under actionKey; the stat
     * tiles and root buttons get their routing tag here.
     */
    private ItemStack selectableItem(Material mat, String name, List<String> lore, String action) {
        ItemStack item = new ItemStack(mat);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(name);
        meta.setLore(lore);
        meta.getPersistentDataContainer().set(actionKey, PersistentDataType.STRING, action);
        item.setItemMeta(meta);
        return item;
    }

    // Wraps a navigation open so the resulting onInventoryClose is ignored.
    private void openSafe(Player player, Runnable openAction) {
        // The flag is set before the open is deferred to the next server tick, which keeps the
        // inventory change out of the running click event. Opening the new inventory closes the
        // old one during openAction.run(), while the flag is still set, so onInventoryClose keeps
        // the edit session; the flag is cleared right afterwards.
        navigating.add(player.getName());

        // The scheduler needs the plugin, which is looked up by name here; requireNonNull throws
        // if no plugin by that name is loaded.
        Bukkit.getScheduler().runTask(Objects.requireNonNull(Bukkit.getPluginManager().getPlugin("Riftforged")), () -> {
            openAction.run();
            navigating.remove(player.getName());
        });
    }

    /**
     * The header and PVP line use the target's level and world, the six values come from the
     * profile, and the unspent/pool line uses the same VanillaAttributeSystem calls as the
     * attributes page.
     */
    private ItemStack buildStatSummaryItem(Player player, UserProfile profile) {
        ItemStack item = new ItemStack(Material.GOLDEN_HELMET);
        ItemMeta meta = item.getItemMeta();
        int rpgLevel = VanillaAttributeSystem.rpgLevel(player);

        meta.setDisplayName("§6✦ " + profile.getPlayerName() + " §7— §eRPG Lv." + rpgLevel);

        List<String> lore = new ArrayList<>();
        lore.add("§8────────────────────");
        lore.add("§7PVP: §c" + WorldUtils.isPvpEnabled(player.getWorld()));
        lore.add("§8────────────────────");
        lore.add("§7STR: §f" + profile.getVStr() + "  §7AGI: §f" + profile.getVAgi());
        lore.add("§7DEX: §f" + profile.getVDex() + "  §7INT: §f" + profile.getVInt());
        lore.add("§7VIT: §f" + profile.getVVit() + "  §7LUK: §f" + profile.getVLuk());
        lore.add("§7Unspent: §a" + VanillaAttributeSystem.unspent(player, profile)
                + " §7/ §f" + VanillaAttributeSystem.pointPool(rpgLevel)
                + " §7— §b/updatestats");

        meta.setLore(lore);
        // Hides the helmet's own built-in attribute lines so the tooltip shows only the custom
        // lore.
        meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Sums stone stats across the four armor slots and both hands; totals missing from the
     * returned map are treated as 0 by the tile builders.
     */
    private EnumMap<RollableStat, Double> vanillaEquipStats(Player player) {
        return GearRegistry.sumRollableStats(
                player.getInventory().getHelmet(),
                player.getInventory().getChestplate(),
                player.getInventory().getLeggings(),
                player.getInventory().getBoots(),
                player.getInventory().getItemInMainHand(),
                player.getInventory().getItemInOffHand()
        );
    }

    /**
     * A player without the requested attribute instance reads as 0, so the tiles still render.
     */
    private double attrValue(Player player, Attribute attribute) {
        AttributeInstance instance = player.getAttribute(attribute);
        return instance != null ? instance.getValue() : 0;
    }

    private ItemStack buildVanillaAttributesItem(Player player) {
        ItemStack item = new ItemStack(Material.NETHERITE_INGOT);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName("§f⚙ Vanilla Attributes");

        DecimalFormat df = new DecimalFormat("#.##");
        List<String> lore = new ArrayList<>();
        lore.add("§7Live values — held weapon/worn armor");
        lore.add("§7and their enchants already included:");
        lore.add("§8─────────────────");
        lore.add("§cAttack Damage: §f" + df.format(attrValue(player, Attribute.ATTACK_DAMAGE)));
        lore.add("§aArmor: §f" + df.format(attrValue(player, Attribute.ARMOR))
                + " §7(Toughness §f" + df.format(attrValue(player, Attribute.ARMOR_TOUGHNESS)) + "§7)");
        // Knockback resistance is a fraction, shown as a percentage; for example 0.1 displays as
        // "10%".
        lore.add("§9Knockback Resistance: §f" + df.format(attrValue(player, Attribute.KNOCKBACK_RESISTANCE) * 100) + "%");
        lore.add("§8─────────────────");
        lore.add("§7See the tiles below for the RPG");
        lore.add("§7attribute/gear-stone bonuses on top.");

        meta.setLore(lore);
        meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
        item.setItemMeta(meta);
        return item;
    }

    private ItemStack buildMeleeOffenseItem(Player player, UserProfile profile, EnumMap<RollableStat, Double> gearStats) {
        ItemStack item = new ItemStack(Material.NETHERITE_SWORD);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName("§c⚔ Melee");

        DecimalFormat df = new DecimalFormat("#.##");
        // The STR figure is printed alongside the live attack damage as a label and is not added
        // to it here.
        double strBonus = VanillaAttributeSystem.strGenericDamageBonus(profile);

        List<String> lore = new ArrayList<>();
        lore.add("§7Live Attack Damage: §f" + df.format(attrValue(player, Attribute.ATTACK_DAMAGE))
                + " §7(incl. §a+" + df.format(strBonus) + " STR§7, always-on)");
        lore.add("§8Bonus on a fully-charged swing:");
        // getOrDefault gives 0 for any stone stat that no equipped item rolled, so each line
        // always prints a number.
        lore.add("§a+" + df.format(gearStats.getOrDefault(RollableStat.MELEE_DAMAGE, 0.0)) + " §7(Melee Damage stones)");
        lore.add("§a+" + df.format(gearStats.getOrDefault(RollableStat.HIT_RATE, 0.0)) + " §7(Hit Rate stones)");
        lore.add("§8─────────────────");
        lore.add("§7Spam-clicked (uncharged) swings get");
        lore.add("§7none of the bonus above and deal §c¼ §7damage.");

        meta.setLore(lore);
        meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
        item.setItemMeta(meta);
        return item;
    }

    private ItemStack buildRangedItem(Player player, UserProfile profile, EnumMap<RollableStat, Double> gearStats) {
        ItemStack item = new ItemStack(Material.BOW);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName("§e🏹 Arrows");

        DecimalFormat df = new DecimalFormat("#.##");
        // Arrow lines are labels built from DEX and ranged stones only; no live attribute is read
        // for this tile.
        double dexBonus = VanillaAttributeSystem.dexArrowDamageBonus(profile);

        List<String> lore = new ArrayList<>();
        lore.add("§7Bonus per arrow hit:");
        lore.add("§a+" + df.format(dexBonus) + " §7(DEX)");
        lore.add("§a+" + df.format(gearStats.getOrDefault(RollableStat.RANGED_DAMAGE, 0.0)) + " §7(Ranged Damage stones)");
        lore.add("§8─────────────────");
        lore.add("§7Bows/crossbows have no swing-charge");
        lore.add("§7gate — every shot gets the full bonus.");

        meta.setLore(lore);
        item.setItemMeta(meta);
        return item;
    }

    private ItemStack buildSplashItem(Player player, UserProfile profile, EnumMap<RollableStat, Double> gearStats) {
        ItemStack item = new ItemStack(Material.SPLASH_POTION);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName("§d✷ Splash Potions");

        DecimalFormat df = new DecimalFormat("#.##");
        // Damage and heal bonuses are flat amounts, while the duration value is a multiplier
        // printed with an "x" prefix.
        double intDmgBonus = VanillaAttributeSystem.intSplashDamageBonus(profile);
        double healBonus = VanillaAttributeSystem.intHealBonus(profile);
        double durationMult = VanillaAttributeSystem.intPotionDurationMultiplier(profile);

        List<String> lore = new ArrayList<>();
        lore.add("§7Bonus per harmful splash hit:");
        lore.add("§a+" + df.format(intDmgBonus) + " §7(INT)");
        lore.add("§a+" + df.format(gearStats.getOrDefault(RollableStat.SPLASH_DAMAGE, 0.0)) + " §7(Splash Damage stones)");
        lore.add("§8─────────────────");
        lore.add("§7Beneficial potions (INT):");
        lore.add("§a+" + df.format(healBonus) + " §7healing dealt (players & Deviants)");
        lore.add("§ax" + df.format(durationMult) + " §7potion effect duration");

        meta.setLore(lore);
        item.setItemMeta(meta);
        return item;
    }

    private ItemStack buildCombatDefenseItem(Player player, UserProfile profile, EnumMap<RollableStat, Double> gearStats) {
        ItemStack item = new ItemStack(Material.NETHERITE_CHESTPLATE);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName("§a🛡 Defense");

        DecimalFormat df = new DecimalFormat("#.##");
        // The VIT bonus is recomputed from the allocation and the at-cap constant rather than read
        // from an attribute modifier, so it is shown only as a label beside the live max health.
        double vitBonus = VanillaAttributeSystem.scaled(profile.getVVit(), VanillaAttributeSystem.VIT_MAX_HEALTH_AT_CAP);
        // Flat reduction is the sum of two separate stone stats, Flee and Damage Reduction.
        double flatReduction = gearStats.getOrDefault(RollableStat.FLEE, 0.0) + gearStats.getOrDefault(RollableStat.DAMAGE_REDUCTION, 0.0);

        List<String> lore = new ArrayList<>();
        lore.add("§7Live Armor: §f" + df.format(attrValue(player, Attribute.ARMOR))
                + " §7(Toughness §f" + df.format(attrValue(player, Attribute.ARMOR_TOUGHNESS)) + "§7)");
        lore.add("§7Live Max Health: §a" + df.format(attrValue(player, Attribute.MAX_HEALTH))
                + " §7(includes §a+" + df.format(vitBonus) + " §7from VIT)");
        lore.add("§7Flat Dmg Reduction: §b-" + df.format(flatReduction) + " §7(Flee + Dmg Reduction stones)");
        // The INT reductions are fractions, multiplied by 100 for display; the elemental line
        // below uses the same scaling with its own cap constant.
        lore.add("§7Magic Dmg Taken: §c-" + df.format(VanillaAttributeSystem.scaled(profile.getVInt(), VanillaAttributeSystem.INT_MAGIC_REDUCTION_AT_CAP) * 100) + "% §7(INT)");
        lore.add("§7Poison/Fire/Wither/Cold Taken: §c-" + df.format(VanillaAttributeSystem.scaled(profile.getVInt(), VanillaAttributeSystem.INT_ELEMENTAL_REDUCTION_AT_CAP) * 100) + "% §7(INT)");

        meta.setLore(lore);
        meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
        item.setItemMeta(meta);
        return item;
    }

    private ItemStack buildCritItem(Player player, UserProfile profile, EnumMap<RollableStat, Double> gearStats) {
        ItemStack item = new ItemStack(Material.GLOWSTONE_DUST);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName("§e✦ Critical");

        DecimalFormat df = new DecimalFormat("#.##");
        double stoneCrit = gearStats.getOrDefault(RollableStat.CRIT_CHANCE, 0.0);
        double lukCrit = VanillaAttributeSystem.lukCritChanceBonus(profile);

        List<String> lore = new ArrayList<>();
        // Both chances are fractions and are added before converting to a percentage; for example
        // 0.05 from stones plus 0.1 from LUK shows "15%" with a "5% stones + 10% LUK" breakdown.
        lore.add("§7Crit Chance: §e" + df.format((stoneCrit + lukCrit) * 100) + "% §7(§f" + df.format(stoneCrit * 100) + "% §7stones §8+ §f" + df.format(lukCrit * 100) + "% §7LUK)");
        lore.add("§7Crit Dmg Bonus (stones): §e+" + df.format(gearStats.getOrDefault(RollableStat.CRIT_DAMAGE, 0.0)));
        lore.add("§8Only rolls on a fully-charged melee");
        lore.add("§8swing — ranged/splash always roll.");

        meta.setLore(lore);
        item.setItemMeta(meta);
        return item;
    }

    private ItemStack buildSpeedItem(Player player, UserProfile profile) {
        ItemStack item = new ItemStack(Material.FEATHER);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName("§b⚡ Speed");

        DecimalFormat df = new DecimalFormat("#.##");

        List<String> lore = new ArrayList<>();
        // The attack-speed bonus is a flat amount, while the move-speed bonus is a fraction
        // multiplied by 100 on the next line.
        double agiAtkBonus = VanillaAttributeSystem.scaled(profile.getVAgi(), VanillaAttributeSystem.AGI_ATTACK_SPEED_AT_CAP);
        double agiMoveBonus = VanillaAttributeSystem.scaled(profile.getVAgi(), VanillaAttributeSystem.AGI_MOVESPEED_PCT_AT_CAP);
        lore.add("§7Live Attack Speed: §a" + df.format(attrValue(player, Attribute.ATTACK_SPEED)) + " §7(includes §a+" + df.format(agiAtkBonus) + " §7from AGI)");
        lore.add("§7Live Move Speed: §a" + df.format(attrValue(player, Attribute.MOVEMENT_SPEED)) + " §7(includes §a+" + df.format(agiMoveBonus * 100) + "% §7from AGI)");

        meta.setLore(lore);
        item.setItemMeta(meta);
        return item;
    }

    private ItemStack buildUtilityItem(Player player, UserProfile profile, EnumMap<RollableStat, Double> gearStats) {
        ItemStack item = new ItemStack(Material.GLISTERING_MELON_SLICE);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName("§2✚ Utility");

        DecimalFormat df = new DecimalFormat("#.##");
        // Both stone values are fractions shown as percentages. The ATTACK_SPEED stone stat is
        // labelled here as an extra-attack chance, not as swing speed.
        double lifesteal = gearStats.getOrDefault(RollableStat.LIFESTEAL, 0.0);
        double extraAtkChance = gearStats.getOrDefault(RollableStat.ATTACK_SPEED, 0.0);

        List<String> lore = new ArrayList<>();
        lore.add("§7Lifesteal: §a" + df.format(lifesteal * 100) + "% §7(stones — heals on any hit)");
        lore.add("§7Extra Attack Chance: §d" + df.format(extraAtkChance * 100) + "% §7(stones, melee-only)");
        lore.add("§8Procs replay the same swing's damage");
        lore.add("§8as a follow-up hit — no crit reroll,");
        lore.add("§8no knockback.");

        meta.setLore(lore);
        item.setItemMeta(meta);
        return item;
    }
}
