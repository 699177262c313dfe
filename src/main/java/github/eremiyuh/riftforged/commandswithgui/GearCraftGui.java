/*
 * Shows chest menus in which players browse world-boss weapons, armor, tools and elytra skins and
 * craft them with one click. onCommand opens a small main menu. Its icons open three paged 54-slot
 * views: all gear, only gear whose boss materials the player holds, and elytra skins with their
 * membrane intermediates. Each view is rebuilt from the drop tables every time it opens.
 * onInventoryClick knows these menus by their title and cancels every click in them. It sends
 * control-row slots to navigation and content slots to a craft method, which checks ingredients,
 * removes them, gives the recipe result and reopens the same page.
 */
package github.eremiyuh.riftforged.commandswithgui;

import github.eremiyuh.riftforged.playerrpg.ElytraSkinTheme;
import github.eremiyuh.riftforged.playerrpg.WorldBossElytraDropTable;
import github.eremiyuh.riftforged.playerrpg.WorldBossGearDropTable;
import github.eremiyuh.riftforged.utils.CraftingIngredientUtils;
import github.eremiyuh.riftforged.utils.CraftingMaterialRegistry;
import github.eremiyuh.riftforged.utils.ElytraRecipeRegistry;
import github.eremiyuh.riftforged.utils.GearRecipeRegistry;
import github.eremiyuh.riftforged.utils.GearRegistry;
import github.eremiyuh.riftforged.utils.ItemUtils;
import github.eremiyuh.riftforged.utils.PreviewInventoryHolder;
import github.eremiyuh.riftforged.utils.WorldBossEpithets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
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
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * The page maps are instance fields, so the same instance must serve as both command executor and
 * listener, or clicks will not see the page that onCommand's menus recorded.
 */
public class GearCraftGui implements CommandExecutor, Listener {

    /**
     * The titles also identify the menus: onInventoryClick compares the open view's title with
     * these strings exactly, so they must stay distinct from each other and from any other view's
     * title.
     */
    private static final String MAIN_TITLE  = "§8§l⚒ Gear Crafting §8§l⚒";
    private static final String GEAR_TITLE  = "§8§lCraftable Gear";
    private static final String ELYTRA_TITLE = "§8§lElytra Skins";
    private static final String READY_TITLE = "§8§lReady to Craft";

    /**
     * The order here sets the order in which gear and elytra skins appear across the pages of
     * every list view.
     */
    private static final EntityType[] BOSSES = {
        EntityType.PIGLIN_BRUTE, EntityType.ZOMBIFIED_PIGLIN,
        EntityType.RAVAGER, EntityType.EVOKER, EntityType.WARDEN, EntityType.WITCH
    };

    /** Geometry shared by every paged GUI: 45 content slots, controls on the last row. */
    private static final int GUI_SIZE = 54;
    /**
     * Content fills slots 0 to 44; onInventoryClick treats any slot at or above BACK_SLOT as a
     * control, so every control slot must stay in 45 to 53.
     */
    private static final int CONTENT_SLOTS_PER_PAGE = 45;
    private static final int BACK_SLOT = 45;
    private static final int PREV_SLOT = 48;
    private static final int PAGE_INDICATOR_SLOT = 49;
    private static final int NEXT_SLOT = 50;
    private static final int CLOSE_SLOT = 53;

    /**
     * Each open writes the clamped page shown, keyed by player UUID, and clicks read it back; a
     * player with no entry counts as page 0.
     */
    private final Map<UUID, Integer> gearPageByPlayer   = new HashMap<>();
    private final Map<UUID, Integer> elytraPageByPlayer = new HashMap<>();
    private final Map<UUID, Integer> readyPageByPlayer  = new HashMap<>();

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Only a Player can see an inventory, so other senders get a message instead; returning
        // true in both cases keeps Bukkit from printing the usage text.
        if (sender instanceof Player player) {
            openMain(player);
        } else {
            sender.sendMessage("Only players can use this command.");
        }
        return true;
    }

    private void openMain(Player player) {
        // A 27-slot menu with no holder. The click handler tells these icons apart only by
        // material (CHEST, EMERALD, ELYTRA, BARRIER), so each of those materials may appear here
        // once.
        Inventory gui = Bukkit.createInventory(null, 27, MAIN_TITLE);
        fillBorder(gui);
        gui.setItem(11, controlItem(Material.CHEST, "§6§lCraftable Gear",
                "§7Browse and instantly craft every",
                "§7world-boss weapon and armor piece."));
        gui.setItem(13, controlItem(Material.EMERALD, "§a§l✔ Ready to Craft",
                "§7Shows only gear whose boss",
                "§7materials you already have.",
                "§7(Core Item/currencies may still",
                "§7be missing — just for a quick look.)"));
        gui.setItem(15, controlItem(Material.ELYTRA, "§b§lElytra Skins",
                "§7Browse and instantly craft every",
                "§7themed elytra skin."));
        gui.setItem(22, controlItem(Material.BARRIER, "§c§lCLOSE", "§7Close this menu"));
        player.openInventory(gui);
    }

    // ── Gear list ──────────────────────────────────────────────────────────────

    private void openGear(Player player) { openGear(player, 0); }

    /**
     * Gathers every boss's gear in BOSSES order, splits it into pages of 45 and clamps the
     * requested page. For example, 100 items give pages of 45, 45 and 10; a request for page 5
     * shows page 2 and a request for page -1 shows page 0.
     */
    private void openGear(Player player, int pageIndex) {
        List<ItemStack> all = new ArrayList<>();
        for (EntityType boss : BOSSES) all.addAll(WorldBossGearDropTable.getDrops(boss));

        List<List<ItemStack>> pages = chunk(all, CONTENT_SLOTS_PER_PAGE);
        // chunk returns at least one page, so pages.size() - 1 is never negative and the clamp and
        // get cannot fail on an empty list.
        int page = Math.max(0, Math.min(pageIndex, pages.size() - 1));
        List<ItemStack> content = pages.get(page);

        Inventory gui = Bukkit.createInventory(PreviewInventoryHolder.INSTANCE, GUI_SIZE, GEAR_TITLE);
        // Content index i goes into slot i, so clicked slots below 45 always hold a gear icon or
        // are empty.
        for (int i = 0; i < content.size(); i++) gui.setItem(i, buildGearIcon(player, content.get(i)));
        setNavigation(gui, pages.size(), page, all.size(), "Total items: ");

        // The clamped page is stored, not the requested one, so PREV/NEXT later step from the page
        // actually shown.
        gearPageByPlayer.put(player.getUniqueId(), page);
        player.openInventory(gui);
    }

    /**
     * Builds a copy with lore: a weapon/armor recipe is tried first, then a tool recipe, and an
     * item that matches neither is returned as a plain copy.
     */
    private ItemStack buildGearIcon(Player player, ItemStack source) {
        ItemStack icon = source.clone();
        String gearId = GearRegistry.getGearId(icon);
        GearRecipeRegistry.RecipeInfo info = gearId != null ? GearRecipeRegistry.infoFor(gearId) : null;
        if (info != null) {
            // A single option, so the lore has no "Option A/B" labels; the two lists line up
            // because gearRequired and gearRequiredBosses add their entries in the same order.
            appendIngredientLore(icon, player, List.of(gearRequired(info)), List.of(gearRequiredBosses(info)));
            return icon;
        }

        GearRecipeRegistry.ToolRecipeInfo toolInfo = gearId != null ? GearRecipeRegistry.toolInfoFor(gearId) : null;
        if (toolInfo != null) {
            appendToolIngredientLore(icon, player, toolInfo);
        }
        return icon;
    }

    /** Core Item + boss materials + currencies for a weapon/armor recipe. */
    private List<ItemStack> gearRequired(GearRecipeRegistry.RecipeInfo info) {
        // The order is Core Item, then boss materials, then one of each currency;
        // gearRequiredBosses must mirror it entry for entry.
        List<ItemStack> required = new ArrayList<>();
        required.add(ItemUtils.getGearCoreItem());
        required.addAll(info.materials());
        for (Material currency : info.currencies()) required.add(new ItemStack(currency, 1));
        return required;
    }

    /** Null sources line up with the Core Item and currency entries above. */
    private List<EntityType> gearRequiredBosses(GearRecipeRegistry.RecipeInfo info) {
        // For 2 materials and 1 currency this gives [null, boss1, boss2, null], matching the 4
        // required items. That holds only when materialBosses has one entry per material.
        List<EntityType> bosses = new ArrayList<>();
        bosses.add(null); // Core Item is not boss-specific
        bosses.addAll(info.materialBosses());
        for (int i = 0; i < info.currencies().size(); i++) bosses.add(null);
        return bosses;
    }

    /**
     * Weapon and armor recipes are handled here; anything else goes to craftTool. The reopen
     * callback lets the gear view and the Ready view share this method and come back to their own
     * view.
     */
    private void craftGear(Player player, ItemStack clicked, int page, BiConsumer<Player, Integer> reopen) {
        String gearId = GearRegistry.getGearId(clicked);
        GearRecipeRegistry.RecipeInfo info = gearId != null ? GearRecipeRegistry.infoFor(gearId) : null;
        if (info != null) {
            List<ItemStack> required = gearRequired(info);
            // All ingredients are checked before any is removed, so a failed check leaves the
            // inventory untouched.
            if (!CraftingIngredientUtils.hasAll(player, required)) {
                player.sendMessage("§cMissing ingredients for that item.");
                return;
            }
            CraftingIngredientUtils.removeAll(player, required);
            ItemStack output = resolveRecipeOutput(info.key(), clicked);
            giveItem(player, output);
            player.sendMessage("§aCrafted " + itemDisplayName(output) + "!");
            // Reopening rebuilds the icons, so have/need counts show the items just used; in the
            // Ready view the list may shrink, and the reopen clamps the page.
            reopen.accept(player, page);
            return;
        }

        craftTool(player, clicked, page, reopen);
    }

    /**
     * A tool recipe always shows three rows: one diamond tool counted by material type, the boss
     * material with its boss suffix, and one netherite ingot. If any row falls short, the footer
     * reads "Missing ingredients".
     */
    private void appendToolIngredientLore(ItemStack icon, Player player, GearRecipeRegistry.ToolRecipeInfo info) {
        ItemMeta meta = icon.getItemMeta();
        if (meta == null) return;
        List<String> lore = meta.hasLore() ? new ArrayList<>(meta.getLore()) : new ArrayList<>();
        boolean craftable = true;

        lore.add("§8─────────────────");
        lore.add("§6Ingredients");

        int haveTool = CraftingIngredientUtils.countMaterial(player, info.diamondTool());
        boolean toolOk = haveTool >= 1;
        if (!toolOk) craftable = false;
        // With none of the tool the row ends in a red "0/1"; with one or more it shows a green
        // tick.
        lore.add("§7" + prettifyMaterial(info.diamondTool()) + " §f×1 §7("
                + (toolOk ? "§a✓" : "§c" + haveTool + "/1") + "§7)");

        int haveMaterial = CraftingIngredientUtils.countHave(player, info.material());
        boolean materialOk = haveMaterial >= info.material().getAmount();
        if (!materialOk) craftable = false;
        lore.add("§7" + ingredientName(info.material()) + " §f×" + info.material().getAmount() + " §7("
                + (materialOk ? "§a✓" : "§c" + haveMaterial + "/" + info.material().getAmount())
                + "§7) §8(" + WorldBossEpithets.nameFor(info.boss()) + ", "
                + WorldBossEpithets.mobTypeName(info.boss()) + ")");

        ItemStack netherite = new ItemStack(Material.NETHERITE_INGOT);
        int haveNetherite = CraftingIngredientUtils.countHave(player, netherite);
        boolean netheriteOk = haveNetherite >= 1;
        if (!netheriteOk) craftable = false;
        lore.add("§7Netherite Ingot §f×1 §7("
                + (netheriteOk ? "§a✓" : "§c" + haveNetherite + "/1") + "§7)");

        lore.add("§8─────────────────");
        lore.add(craftable ? "§aClick to craft instantly!" : "§cMissing ingredients");
        meta.setLore(lore);
        icon.setItemMeta(meta);
    }

    /**
     * The three checks run before any removal, so a player missing, say, the netherite ingot keeps
     * the diamond tool and material.
     */
    private void craftTool(Player player, ItemStack clicked, int page, BiConsumer<Player, Integer> reopen) {
        String gearId = GearRegistry.getGearId(clicked);
        GearRecipeRegistry.ToolRecipeInfo info = gearId != null ? GearRecipeRegistry.toolInfoFor(gearId) : null;
        // A clicked item with no weapon, armor or tool recipe is ignored without a message.
        if (info == null) return;

        ItemStack netherite = new ItemStack(Material.NETHERITE_INGOT);
        boolean hasAll = CraftingIngredientUtils.hasMaterial(player, info.diamondTool(), 1)
                && CraftingIngredientUtils.hasAll(player, List.of(info.material()))
                && CraftingIngredientUtils.hasAll(player, List.of(netherite));
        if (!hasAll) {
            player.sendMessage("§cMissing ingredients for that item.");
            return;
        }

        // The tool is taken by material type and count, while the other two use the same item
        // matching that hasAll checked.
        CraftingIngredientUtils.removeMaterial(player, info.diamondTool(), 1);
        CraftingIngredientUtils.removeAll(player, List.of(info.material()));
        CraftingIngredientUtils.removeAll(player, List.of(netherite));
        ItemStack output = resolveRecipeOutput(info.key(), clicked);
        giveItem(player, output);
        player.sendMessage("§aCrafted " + itemDisplayName(output) + "!");
        reopen.accept(player, page);
    }

    // ── Ready to Craft — boss materials present, core/currency not checked ──────

    private void openReady(Player player) { openReady(player, 0); }

    /**
     * Filters the full gear list to items whose boss materials the player holds; Core Item,
     * currencies, diamond tool and netherite are not checked, so a listed item can still fail to
     * craft.
     */
    private void openReady(Player player, int pageIndex) {
        List<ItemStack> all = new ArrayList<>();
        for (EntityType boss : BOSSES) all.addAll(WorldBossGearDropTable.getDrops(boss));

        List<ItemStack> ready = new ArrayList<>();
        for (ItemStack item : all) if (hasBossMaterials(player, item)) ready.add(item);

        List<List<ItemStack>> pages = chunk(ready, CONTENT_SLOTS_PER_PAGE);
        int page = Math.max(0, Math.min(pageIndex, pages.size() - 1));
        List<ItemStack> content = pages.get(page);

        Inventory gui = Bukkit.createInventory(PreviewInventoryHolder.INSTANCE, GUI_SIZE, READY_TITLE);
        for (int i = 0; i < content.size(); i++) gui.setItem(i, buildGearIcon(player, content.get(i)));
        // Nothing is ready means chunk returned one empty page, so slot 22 is free for this paper
        // placeholder; the click handler skips PAPER so it is never sent to craftGear.
        if (ready.isEmpty())
            gui.setItem(22, controlItem(Material.PAPER, "§7No gear ready yet",
                    "§7Gather boss materials from any",
                    "§7world boss, then check back here."));
        setNavigation(gui, pages.size(), page, ready.size(), "Ready items: ");

        readyPageByPlayer.put(player.getUniqueId(), page);
        player.openInventory(gui);
    }

    /**
     * Items without a gear id are never listed. For weapons and armor only the boss materials
     * count; for tools only the single boss material counts.
     */
    private boolean hasBossMaterials(Player player, ItemStack source) {
        String gearId = GearRegistry.getGearId(source);
        if (gearId == null) return false;
        GearRecipeRegistry.RecipeInfo info = GearRecipeRegistry.infoFor(gearId);
        if (info != null) return CraftingIngredientUtils.hasAll(player, info.materials());
        GearRecipeRegistry.ToolRecipeInfo toolInfo = GearRecipeRegistry.toolInfoFor(gearId);
        return toolInfo != null && CraftingIngredientUtils.hasAll(player, List.of(toolInfo.material()));
    }

    // ── Elytra list ────────────────────────────────────────────────────────────

    private void openElytra(Player player) { openElytra(player, 0); }

    /**
     * Order on the pages: membrane bundle, membrane case, then each boss's first-tier skins, then
     * each boss's second-tier skins.
     */
    private void openElytra(Player player, int pageIndex) {
        List<ItemStack> all = new ArrayList<>();
        all.add(ItemUtils.getPhantomMembraneBundle());
        all.add(ItemUtils.getPhantomMembraneCase());
        for (EntityType boss : BOSSES) all.addAll(WorldBossElytraDropTable.getDrops(boss, false));
        for (EntityType boss : BOSSES) all.addAll(WorldBossElytraDropTable.tier2Drops(boss));

        List<List<ItemStack>> pages = chunk(all, CONTENT_SLOTS_PER_PAGE);
        int page = Math.max(0, Math.min(pageIndex, pages.size() - 1));
        List<ItemStack> content = pages.get(page);

        Inventory gui = Bukkit.createInventory(PreviewInventoryHolder.INSTANCE, GUI_SIZE, ELYTRA_TITLE);
        for (int i = 0; i < content.size(); i++) {
            ItemStack source = content.get(i);
            // Items with a crafting-material id are the membrane intermediates and all others are
            // treated as skins; the click handler uses the same test, so the icon type and the
            // craft action always match.
            ItemStack icon = CraftingMaterialRegistry.getMaterialId(source) != null
                    ? buildMembraneIcon(player, source)
                    : buildElytraIcon(player, source);
            gui.setItem(i, icon);
        }
        setNavigation(gui, pages.size(), page, all.size(), "Total skins: ");

        elytraPageByPlayer.put(player.getUniqueId(), page);
        player.openInventory(gui);
    }

    private ItemStack buildElytraIcon(Player player, ItemStack source) {
        String skinId = ElytraSkinTheme.getSkinId(source);
        ElytraRecipeRegistry.SkinRecipeInfo info = skinId != null ? ElytraRecipeRegistry.infoFor(skinId) : null;
        // A skin with no recipe is shown without ingredient lore; clicking it does nothing,
        // because craftElytra returns early for it.
        if (info == null) return source.clone(); // no recipe for this skin

        // The icon is the elytra-path recipe's result, falling back to a copy of the drop-table
        // item, and it gets two ingredient options, A and B.
        ItemStack icon = resolveRecipeOutput(info.elytraPathKey(), source);

        // Boss-specific mats are the trailing entries; the leading ones are not boss-specific
        List<EntityType> elytraPathBosses  = pathBosses(info.elytraPathIngredients(),  info.materialBosses());
        List<EntityType> membranePathBosses = pathBosses(info.membranePathIngredients(), info.materialBosses());

        appendIngredientLore(icon, player,
                List.of(info.elytraPathIngredients(), info.membranePathIngredients()),
                List.of(elytraPathBosses, membranePathBosses));
        return icon;
    }

    /** Prepends one null per leading ingredient that has no boss source, then the material bosses. */
    private List<EntityType> pathBosses(List<ItemStack> ingredients, List<EntityType> materialBosses) {
        List<EntityType> bosses = new ArrayList<>();
        // The boss sources match the last ingredients. For example, 5 ingredients with 2 material
        // bosses give [null, null, null, boss1, boss2]; a negative count adds no nulls.
        int prefixCount = ingredients.size() - materialBosses.size();
        for (int i = 0; i < prefixCount; i++) bosses.add(null);
        bosses.addAll(materialBosses);
        return bosses;
    }

    // ── Membrane intermediates ─────────────────────────────────────────────────

    private ItemStack buildMembraneIcon(Player player, ItemStack source) {
        // A bundle takes 9 phantom membranes, and a case takes one bundle plus 3 membranes. These
        // lists must match the ones in craftMembraneIntermediate, or the lore will disagree with
        // what crafting takes.
        String materialId = CraftingMaterialRegistry.getMaterialId(source);
        ItemStack icon = source.clone();
        List<ItemStack> required;
        if ("phantom_membrane_bundle".equals(materialId)) {
            required = List.of(new ItemStack(Material.PHANTOM_MEMBRANE, 9));
        } else if ("phantom_membrane_case".equals(materialId)) {
            required = List.of(ItemUtils.getPhantomMembraneBundle(), new ItemStack(Material.PHANTOM_MEMBRANE, 3));
        } else {
            return icon;
        }
        appendIngredientLore(icon, player, List.of(required), List.of(nullBosses(required.size())));
        return icon;
    }

    /**
     * All-null sources, so none of these ingredient lines gets a boss suffix.
     */
    private List<EntityType> nullBosses(int count) {
        List<EntityType> bosses = new ArrayList<>();
        for (int i = 0; i < count; i++) bosses.add(null);
        return bosses;
    }

    /**
     * The elytra path is tried first and the membrane path only if it fails. The output comes from
     * the recipe key of the path actually used.
     */
    private void craftElytra(Player player, ItemStack clicked, int page) {
        String skinId = ElytraSkinTheme.getSkinId(clicked);
        ElytraRecipeRegistry.SkinRecipeInfo info = skinId != null ? ElytraRecipeRegistry.infoFor(skinId) : null;
        if (info == null) return;

        List<ItemStack> required;
        NamespacedKey usedKey;
        if (CraftingIngredientUtils.hasAll(player, info.elytraPathIngredients())) {
            required = info.elytraPathIngredients();
            usedKey = info.elytraPathKey();
        } else if (CraftingIngredientUtils.hasAll(player, info.membranePathIngredients())) {
            required = info.membranePathIngredients();
            usedKey = info.membranePathKey();
        } else {
            player.sendMessage("§cMissing ingredients for that item.");
            return;
        }

        CraftingIngredientUtils.removeAll(player, required);
        ItemStack output = resolveRecipeOutput(usedKey, clicked);
        giveItem(player, output);
        player.sendMessage("§aCrafted " + itemDisplayName(output) + "!");
        // Always returns to the elytra view on the same page, since no reopen callback is passed
        // here.
        openElytra(player, page);
    }

    private void craftMembraneIntermediate(Player player, ItemStack clicked, int page) {
        String materialId = CraftingMaterialRegistry.getMaterialId(clicked);
        NamespacedKey key;
        List<ItemStack> required;
        if ("phantom_membrane_bundle".equals(materialId)) {
            // The output comes from the registered bundle or case recipe, or a copy of the clicked
            // icon when that key has no recipe.
            key = ElytraRecipeRegistry.membraneBundleKey();
            required = List.of(new ItemStack(Material.PHANTOM_MEMBRANE, 9));
        } else if ("phantom_membrane_case".equals(materialId)) {
            key = ElytraRecipeRegistry.membraneCaseKey();
            required = List.of(ItemUtils.getPhantomMembraneBundle(), new ItemStack(Material.PHANTOM_MEMBRANE, 3));
        } else {
            return;
        }

        if (!CraftingIngredientUtils.hasAll(player, required)) {
            player.sendMessage("§cMissing ingredients for that item.");
            return;
        }
        CraftingIngredientUtils.removeAll(player, required);
        ItemStack output = resolveRecipeOutput(key, clicked);
        giveItem(player, output);
        player.sendMessage("§aCrafted " + itemDisplayName(output) + "!");
        openElytra(player, page);
    }

    // ── Shared helpers ─────────────────────────────────────────────────────────

    /** Uses the live recipe's result; falls back to the display item if the recipe is missing. */
    private ItemStack resolveRecipeOutput(NamespacedKey key, ItemStack fallback) {
        // Bukkit.getRecipe looks the recipe up by key. Both branches clone, so the returned stack
        // does not share state with the recipe result or the icon.
        Recipe recipe = key != null ? Bukkit.getRecipe(key) : null;
        return recipe != null ? recipe.getResult().clone() : fallback.clone();
    }

    private void giveItem(Player player, ItemStack item) {
        // addItem returns the stacks that did not fit; dropping them at the player's feet means a
        // full inventory does not destroy a crafted item.
        Map<Integer, ItemStack> leftover = player.getInventory().addItem(item);
        leftover.values().forEach(drop -> player.getWorld().dropItem(player.getLocation(), drop));
    }

    private String itemDisplayName(ItemStack item) {
        ItemMeta meta = item.getItemMeta();
        // Custom-named items keep their formatted name; plain items fall back to their prettified
        // material name.
        return meta != null && meta.hasDisplayName() ? meta.getDisplayName()
                : prettifyMaterial(item.getType());
    }

    /**
     * Appends an "Ingredients" block per option. bossesPerIngredient must align 1:1 with each
     * options list; a null source marks a field that is not boss-specific.
     */
    private void appendIngredientLore(ItemStack icon, Player player,
                                      List<List<ItemStack>> options,
                                      List<List<EntityType>> bossesPerIngredient) {
        // Items without meta get no lore and the icon is left as it is.
        ItemMeta meta = icon.getItemMeta();
        if (meta == null) return;
        List<String> lore = meta.hasLore() ? new ArrayList<>(meta.getLore()) : new ArrayList<>();
        boolean anyCraftable = false;

        // Each option gets its own block; a one-item options list gives a single unlabelled block.
        for (int o = 0; o < options.size(); o++) {
            List<ItemStack> required = options.get(o);
            List<EntityType> bosses = bossesPerIngredient.get(o);
            lore.add("§8─────────────────");
            // o = 0 gives 'A' and o = 1 gives 'B'; the label appears only when there are two or
            // more options.
            lore.add(options.size() > 1 ? "§6Ingredients §7— Option " + (char) ('A' + o) : "§6Ingredients");
            boolean optionCraftable = true;
            for (int i = 0; i < required.size(); i++) {
                ItemStack ingredient = required.get(i);
                String name = ingredientName(ingredient);
                int need = ingredient.getAmount();
                // For example, needing 9 membranes and holding 3 gives the row "×9 (§c3/9)", and
                // that option is not craftable.
                int have = CraftingIngredientUtils.countHave(player, ingredient);
                boolean ok = have >= need;
                if (!ok) optionCraftable = false;
                // The bosses list for an option must have at least as many entries as its
                // ingredient list, or this get throws.
                EntityType boss = bosses.get(i);
                String bossSuffix = boss != null
                        ? " §8(" + WorldBossEpithets.nameFor(boss) + ", "
                            + WorldBossEpithets.mobTypeName(boss) + ")"
                        : "";
                lore.add("§7" + name + " §f×" + need + " §7("
                        + (ok ? "§a✓" : "§c" + have + "/" + need) + "§7)" + bossSuffix);
            }
            // The footer invites a click if any single option is fully met, which matches
            // craftElytra taking whichever path the player can pay for.
            if (optionCraftable) anyCraftable = true;
        }

        lore.add("§8─────────────────");
        lore.add(anyCraftable ? "§aClick to craft instantly!" : "§cMissing ingredients");
        meta.setLore(lore);
        icon.setItemMeta(meta);
    }

    private String ingredientName(ItemStack item) {
        ItemMeta meta = item.getItemMeta();
        if (meta != null && meta.hasDisplayName()) return meta.getDisplayName();
        return prettifyMaterial(item.getType());
    }

    /** "NETHERITE_INGOT" -> "Netherite Ingot", used as a fallback when an item has no custom name. */
    private String prettifyMaterial(Material material) {
        // Empty pieces from doubled or edge underscores are skipped, and spaces go only between
        // words, so the result has no leading or trailing space.
        String[] words = material.name().toLowerCase().split("_");
        StringBuilder sb = new StringBuilder();
        for (String word : words) {
            if (word.isEmpty()) continue;
            if (!sb.isEmpty()) sb.append(' ');
            sb.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return sb.toString();
    }

    /**
     * Splits a list into pages of perPage. For example, 91 items give [0,45), [45,90) and [90,91).
     * Pages are subList views of flat, so flat must not be changed while they are used. An empty
     * list gives one empty page so callers can always clamp and index.
     */
    private static <T> List<List<T>> chunk(List<T> flat, int perPage) {
        List<List<T>> result = new ArrayList<>();
        if (flat.isEmpty()) { result.add(List.of()); return result; }
        for (int i = 0; i < flat.size(); i += perPage) {
            result.add(flat.subList(i, Math.min(i + perPage, flat.size())));
        }
        return result;
    }

    private void setNavigation(Inventory gui, int pageCount, int page, int totalItems, String totalLabel) {
        gui.setItem(BACK_SLOT, controlItem(Material.ARROW, "§e§lBACK", "§7Return to the main menu"));
        // With a single page, PREV, NEXT and the page indicator are all left out; clicks on their
        // empty slots stop at the null or air check in onInventoryClick.
        if (pageCount > 1) {
            // PREV appears only after page 0 and NEXT only before the last page.
            if (page > 0) gui.setItem(PREV_SLOT, controlItem(Material.ARROW, "§e§l« PREV PAGE", "§7View the previous page"));
            gui.setItem(PAGE_INDICATOR_SLOT, controlItem(Material.PAPER,
                    "§f§lPage " + (page + 1) + "/" + pageCount,
                    "§7" + totalLabel + totalItems));
            if (page < pageCount - 1) gui.setItem(NEXT_SLOT, controlItem(Material.ARROW, "§e§lNEXT PAGE »", "§7View the next page"));
        }
        gui.setItem(CLOSE_SLOT, controlItem(Material.BARRIER, "§c§lCLOSE", "§7Close this menu"));
    }

    // ── Shared GUI helpers ─────────────────────────────────────────────────────

    private void fillBorder(Inventory gui) {
        // The pane's blank name hides the tooltip. The pane has meta, so clicks on it pass the
        // hasItemMeta check but match no main-menu material.
        ItemStack border = new ItemStack(Material.BLACK_STAINED_GLASS_PANE);
        ItemMeta meta = border.getItemMeta();
        meta.setDisplayName(" ");
        border.setItemMeta(meta);
        // Border slots are the first and last rows and the first and last columns; in the 27-slot
        // main menu this leaves slots 10 to 16 free, where the three icons sit.
        for (int i = 0; i < gui.getSize(); i++)
            if (i < 9 || i >= gui.getSize() - 9 || i % 9 == 0 || i % 9 == 8) gui.setItem(i, border);
    }

    private ItemStack controlItem(Material mat, String name, String... lore) {
        ItemStack item = new ItemStack(mat);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(name);
        // The varargs array becomes the lore lines in order.
        meta.setLore(List.of(lore));
        item.setItemMeta(meta);
        return item;
    }

    // ── Click handler ──────────────────────────────────────────────────────────

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        // The title is read before anything else because it is the only test for whether this is
        // one of these menus.
        if (!(event.getWhoClicked() instanceof Player player)) return;
        String title = event.getView().getTitle();

        boolean isMain  = title.equals(MAIN_TITLE);
        boolean isGear  = title.equals(GEAR_TITLE);
        boolean isElytra = title.equals(ELYTRA_TITLE);
        boolean isReady = title.equals(READY_TITLE);
        if (!isMain && !isGear && !isElytra && !isReady) return;
        // Every click in a matching view is cancelled before any other check, including clicks in
        // the player's own inventory below, so no items can be moved in or out.
        event.setCancelled(true);

        ItemStack clicked = event.getCurrentItem();
        // Empty slots and items without meta do nothing, which covers the empty navigation slots.
        if (clicked == null || clicked.getType() == Material.AIR || !clicked.hasItemMeta()) return;

        if (isMain) {
            if (clicked.getType() == Material.CHEST) openGear(player);
            else if (clicked.getType() == Material.EMERALD) openReady(player);
            else if (clicked.getType() == Material.ELYTRA) openElytra(player);
            else if (clicked.getType() == Material.BARRIER) player.closeInventory();
            return;
        }

        // Slots below are slots of the menu itself; a click in the player's own inventory is not one.
        if (event.getClickedInventory() != event.getView().getTopInventory()) return;
        // getSlot is the index within the clicked inventory; after the top-inventory check it
        // matches the slots the open methods filled.
        int slot = event.getSlot();

        if (isGear) {
            int page = gearPageByPlayer.getOrDefault(player.getUniqueId(), 0);
            // Slots 45 to 53 are controls; the page indicator and the other unused slots there do
            // nothing in handleNav.
            if (slot >= BACK_SLOT) {
                handleNav(player, slot, page, this::openGear, this::openMain);
            } else {
                // this::openGear resolves to the two-argument overload, so a successful craft
                // reopens the same page.
                craftGear(player, clicked, page, this::openGear);
            }
            return;
        }

        if (isReady) {
            int page = readyPageByPlayer.getOrDefault(player.getUniqueId(), 0);
            if (slot >= BACK_SLOT) {
                handleNav(player, slot, page, this::openReady, this::openMain);
            } else if (clicked.getType() != Material.PAPER) {
                craftGear(player, clicked, page, this::openReady);
            }
            return;
        }

        if (isElytra) {
            int page = elytraPageByPlayer.getOrDefault(player.getUniqueId(), 0);
            if (slot >= BACK_SLOT) {
                // Navigation here reopens the combined skin and membrane list, so page numbers are
                // shared by both kinds of item.
                handleNav(player, slot, page, this::openElytra, this::openMain);
            } else if (CraftingMaterialRegistry.getMaterialId(clicked) != null) {
                // Membrane Bundle / Case
                craftMembraneIntermediate(player, clicked, page);
            } else {
                // Elytra skin
                craftElytra(player, clicked, page);
            }
        }
    }

    private void handleNav(Player player, int slot, int page,
                           BiConsumer<Player, Integer> openPage, Consumer<Player> back) {
        // PREV and NEXT pass page - 1 and page + 1 without bounds checks; the open methods clamp
        // them, and the buttons only appear where a neighbouring page exists.
        if (slot == BACK_SLOT) back.accept(player);
        else if (slot == PREV_SLOT) openPage.accept(player, page - 1);
        else if (slot == NEXT_SLOT) openPage.accept(player, page + 1);
        else if (slot == CLOSE_SLOT) player.closeInventory();
    }
}
