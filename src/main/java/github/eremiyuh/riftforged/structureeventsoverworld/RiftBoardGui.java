package github.eremiyuh.riftforged.structureeventsoverworld;

import github.eremiyuh.riftforged.rifttest.RiftDynamicMapFeature;
import github.eremiyuh.riftforged.rifttest.RiftDynamicMapManager;
import github.eremiyuh.riftforged.utils.WorldBossEpithets;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

/**
 * A paged "rift board" inventory listing every discovered structure from
 * {@link OverworldStructureEventRegistry}. Each entry shows the structure's
 * world, location, level, boss type + variant, status, cooldown and
 * world-boss drop chances. Clicking an entry gives a tracking compass for
 * that structure.
 */
public class RiftBoardGui implements CommandExecutor, Listener {

    /** Title prefix; slots 0-44 hold content, row 6 holds the navigation buttons when paged. */
    private static final String BASE_TITLE_TEXT = "Rift Board";
    /**
     * Content fills slots 0-44, the first five rows. The navigation constants below must stay
     * inside the sixth row (45-53), because onClick treats any slot of 45 or more in a 54-slot
     * board as navigation.
     */
    private static final int CONTENT_SLOTS_PER_PAGE = 45;
    private static final int PREV_SLOT = 45;
    private static final int PAGE_INDICATOR_SLOT = 49;
    private static final int NEXT_SLOT = 53;

    /** Maps a rift boss's mob type to a representative icon, used to visually
     * distinguish the boss on each entry. Any mob type not in this map just
     * falls back to {@link Material#COMPASS}. */
    private static final Map<EntityType, Material> BOSS_ICONS = Map.of(
            EntityType.PIGLIN_BRUTE,     Material.PIGLIN_BRUTE_SPAWN_EGG,
            EntityType.ZOMBIFIED_PIGLIN, Material.ZOMBIFIED_PIGLIN_SPAWN_EGG,
            EntityType.WARDEN,           Material.SCULK_SHRIEKER,
            EntityType.WITCH,            Material.WITCH_SPAWN_EGG,
            EntityType.RAVAGER,          Material.RAVAGER_SPAWN_EGG,
            EntityType.EVOKER,           Material.EVOKER_SPAWN_EGG
    );

    private final NamespacedKey entryKeyTag;
    /**
     * Last page index shown to each player, used to turn Previous/Next clicks into a target page.
     * It is cleared on quit.
     */
    private final Map<UUID, Integer> openPage = new HashMap<>();
    /** Provides the world-boss drop chances shown on each entry. */
    private final OverworldStructureEventConfig config;

    public RiftBoardGui(Plugin plugin, OverworldStructureEventConfig config) {
        // Tag carrying the serialized structure key on each entry item. Clicks are resolved only
        // through this tag, so a barrier notice or a nav button, which lack it, never gives a
        // compass.
        this.entryKeyTag = new NamespacedKey(plugin, "territory_board_entry_key");
        this.config = config;
        // The instance registers itself as a listener, so the click and quit handlers work without
        // a separate registration.
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage("Only players can use this command.");
            return true;
        }
        openPage(player, 0);
        return true;
    }

    /**
     * Loads all discovered records and sorts them alphabetically by structure
     * name (friendly form). If a rift is currently ongoing its entry is
     * pulled to the front of the list so it's immediately visible on page 1.
     */
    private List<Map.Entry<OverworldStructureEventRegistry.Key, OverworldStructureEventRegistry.StructureRecord>>
     loadSortedEntries(RiftDynamicMapFeature.OngoingRiftSnapshot ongoing) {
        // Copied into a new list because the registry's entry set is sorted in place below.
        List<Map.Entry<OverworldStructureEventRegistry.Key,
         OverworldStructureEventRegistry.StructureRecord>> entries =
          new ArrayList<>(OverworldStructureEventRegistry.allRecords().entrySet());
        // Alphabetical by structure name
        entries.sort(Comparator.comparing(
         e -> StructureEventCompassGiver.friendlyStructureName(e.getKey().structureKey())));
        // Float the ongoing rift entry to the top (stable, so alphabetical order
        // is preserved among the non-ongoing entries)
        if (ongoing != null) {
            // List.sort is stable, so sorting on this boolean key (false before true) moves only
            // the ongoing entry first and keeps the alphabetical order of the rest.
            entries.sort(Comparator.comparing(
             e -> !e.getKey().equals(ongoing.key())));
        }
        return entries;
    }

    private void openPage(Player player, int requestedPage) {
        RiftDynamicMapFeature.OngoingRiftSnapshot ongoing =
         RiftDynamicMapFeature.getOngoingSnapshot();

        List<Map.Entry<OverworldStructureEventRegistry.Key, OverworldStructureEventRegistry.StructureRecord>> entries =
         loadSortedEntries(ongoing);
        // Ceiling division, with at least one page even when nothing is discovered: 0 entries
        // gives 1 page, 45 gives 1, 46 gives 2. An empty board still opens, showing the notice.
        int totalPages = Math.max(1, (entries.size() + CONTENT_SLOTS_PER_PAGE - 1) / CONTENT_SLOTS_PER_PAGE);
        // Clamps the requested page into range, so a stale or out-of-range page number from a
        // click or a shrunken registry lands on the nearest valid page.
        int pageIndex = Math.max(0, Math.min(requestedPage, totalPages - 1));
        List<Map.Entry<OverworldStructureEventRegistry.Key, OverworldStructureEventRegistry.StructureRecord>> pageContent =
         entries.subList(pageIndex * CONTENT_SLOTS_PER_PAGE,
                             Math.min(entries.size(), (pageIndex + 1) * CONTENT_SLOTS_PER_PAGE));

        boolean paginated = totalPages > 1;
        // Paged boards always use all six rows so the navigation slots 45-53 exist. A single page
        // shrinks to whole rows of nine: 10 entries gives 18 slots, and an empty page still gets 9
        // for the notice.
        int size = paginated
         ? 54
         : Math.max(9, ((Math.max(1, pageContent.size()) + 8) / 9) * 9);

        Component title = paginated
         ? Component.text(BASE_TITLE_TEXT + " (" + (pageIndex + 1) + "/" + totalPages + ")")
               .color(NamedTextColor.GOLD)
         : Component.text(BASE_TITLE_TEXT).color(NamedTextColor.GOLD);

        Inventory inv = Bukkit.createInventory(null, size, title);

        if (pageContent.isEmpty()) {
            inv.setItem(0, emptyBoardNotice());
        } else {
            for (int i = 0; i < pageContent.size(); i++) {
                inv.setItem(i, buildEntryItem(pageContent.get(i), ongoing));
            }
        }

        // Navigation row
        if (paginated) {
            if (pageIndex > 0) {
                inv.setItem(PREV_SLOT, navButton(Material.ARROW, "Previous Page"));
            }
            inv.setItem(PAGE_INDICATOR_SLOT, navButton(Material.PAPER,
             "Page " + (pageIndex + 1) + "/" + totalPages));
            if (pageIndex < totalPages - 1) {
                inv.setItem(NEXT_SLOT, navButton(Material.ARROW, "Next Page"));
            }
        }

        openPage.put(player.getUniqueId(), pageIndex);
        player.openInventory(inv);
    }

    private ItemStack emptyBoardNotice() {
        ItemStack item = new ItemStack(Material.BARRIER);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(ChatColor.RED + "No structures found yet");
        meta.setLore(List.of(ChatColor.GRAY + "Trigger a rift near an eligible structure",
         ChatColor.GRAY + "to discover one!"));
        item.setItemMeta(meta);
        return item;
    }

    private static final Map<String, String> ONGOING_PHASE_LABELS = Map.of(
     "LOADING",        "Opening...",
     "AWAITING_ENTRY", "Awaiting Entry",
     "PHASE1",         "In Progress",
     "PHASE2",         "In Progress",
     "PHASE3",         "In Progress"
    );

    private ItemStack buildEntryItem(
     Map.Entry<OverworldStructureEventRegistry.Key, OverworldStructureEventRegistry.StructureRecord>
      entry,
     RiftDynamicMapFeature.OngoingRiftSnapshot ongoing) {

        OverworldStructureEventRegistry.Key key = entry.getKey();
        OverworldStructureEventRegistry.StructureRecord record = entry.getValue();

        String friendlyName = StructureEventCompassGiver.friendlyStructureName(key.structureKey());
        boolean cleared = record.cleared;
        // Only the single structure whose key matches the current snapshot is marked ongoing. A
        // null snapshot means no entry is.
        boolean isOngoing = ongoing != null && ongoing.key().equals(key);

        ItemStack item = new ItemStack(BOSS_ICONS.getOrDefault(record.bossType,
         Material.COMPASS));
        ItemMeta meta = item.getItemMeta();

        // Gold display name for the ongoing rift; otherwise green if cleared, red if not.
        ChatColor nameColor = isOngoing
         ? ChatColor.GOLD
         : (cleared ? ChatColor.GREEN : ChatColor.RED);
        meta.setDisplayName(nameColor + friendlyName);

        List<String> lore = new ArrayList<>();
        lore.add(ChatColor.GRAY + "World: " + ChatColor.WHITE + key.world());
        lore.add(ChatColor.GRAY + "Location: " + ChatColor.WHITE
         + record.anchorX + ", " + record.anchorY + ", " + record.anchorZ);
        lore.add(ChatColor.GRAY + "Level: " + ChatColor.WHITE + "Lvl " + record.level);
        lore.add(ChatColor.GRAY + "Boss: " + ChatColor.WHITE
         + WorldBossEpithets.nameFor(record.bossType, record.bossVariant)
         + " (" + WorldBossEpithets.mobTypeName(record.bossType) + ")");

        // Ongoing rift gets a distinct status line; all others show the normal
        // Cleared / Not Cleared line and the cooldown timer if applicable.
        if (isOngoing) {
            // Phases not listed fall back to "In Progress".
            String phaseLabel = ONGOING_PHASE_LABELS.getOrDefault(ongoing.phase(), "In Progress");
            lore.add(ChatColor.GOLD + "Status: "
             + ChatColor.GOLD + "Rift Ongoing! (" + phaseLabel + ")");
            lore.add(ChatColor.GRAY
             + (ongoing.playersInside() > 0
             ? ongoing.playersInside() + " player(s) inside!"
             : "Awaiting Entry"));
            // Show the name of the player who triggered the rift, if online
            Player triggeringPlayer = Bukkit.getPlayer(ongoing.triggeringPlayerId());
            // The name is shown only while the triggering player is online.
            if (triggeringPlayer != null) {
                lore.add(ChatColor.GRAY + "Triggered by: " + ChatColor.WHITE + triggeringPlayer.getName());
            }
        } else {
            lore.add(ChatColor.GRAY + "Status: "
             + (cleared ? ChatColor.GREEN + "Cleared" : ChatColor.RED + "Not Cleared"));
            if (OverworldStructureEventRegistry.isOnCooldown(key)) {
                long remaining = OverworldStructureEventRegistry.cooldownRemainingMillis(key);
                lore.add(ChatColor.GRAY + "Cooldown: "
                 + ChatColor.RED + formatDuration(remaining) + " remaining");
            } else {
                lore.add(ChatColor.GRAY + "Cooldown: "
                 + ChatColor.GREEN + "Ready to enter");
            }
        }
        // A null timestamp means the structure has never been cleared.
        lore.add(ChatColor.GRAY + "Last Cleared: " + ChatColor.WHITE
         + (record.lastClearedAtMillis != null
         ? formatDate(record.lastClearedAtMillis)
         : "Never"));

        // --- World-boss drop chances, scaled by structure level -----
        double coreChance = RiftDynamicMapManager.scaleChancePerLevel(
         config.getWorldBossCoreChance(), record.level);
        double matChance = RiftDynamicMapManager.scaleChancePerLevel(
         config.getWorldBossMaterialChance(), record.level);
        double stoneChance = RiftDynamicMapManager.scaleChancePerLevel(
         config.getWorldBossSocketStoneChance(), record.level);

        lore.add("");
        lore.add(ChatColor.AQUA + "Drop Chances (Lvl " + record.level + "):");
        lore.add(ChatColor.GRAY + "Gear Core: " + ChatColor.WHITE
         + formatPercent(coreChance));
        lore.add(ChatColor.GRAY + "Crafting Material (each): " + ChatColor.WHITE
         + formatPercent(matChance));
        lore.add(ChatColor.GRAY + "Socket Stone: " + ChatColor.WHITE
         + formatPercent(stoneChance));

        lore.add("");
        lore.add(ChatColor.YELLOW + "Click to receive a tracking compass!");
        meta.setLore(lore);

        // Hidden enchantment gives the ongoing rift entry a glint.
        if (isOngoing) {
            // Level 1 Unbreaking is added only for its glint, with the enchant line hidden from
            // the tooltip.
            meta.addEnchant(Enchantment.UNBREAKING, 1, true);
            meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
        }
        meta.getPersistentDataContainer().set(entryKeyTag,
         PersistentDataType.STRING, key.serialize());
        item.setItemMeta(meta);
        return item;
    }

    private static String formatDate(long millis) {
        // A new formatter is built on each call because SimpleDateFormat is not thread-safe.
        // Output uses the server's default time zone.
        return new SimpleDateFormat("MMM d, yyyy HH:mm").format(new Date(millis));
    }

    /** Formats a duration in milliseconds as a human-readable remaining-time
     * string, e.g. {@code "4m 32s"} or {@code "23s"}. Rounds up to the
     * nearest second so it never shows "0s" while the cooldown is still
     * technically active. */
    private static String formatDuration(long millis) {
        // Rounds up to whole seconds, so 1 ms shows "1s" and 60 001 ms shows "1m 1s". Negative
        // input is clamped to "0s".
        long totalSeconds = Math.max(0, (millis + 999L) / 1000L);
        long minutes = totalSeconds / 60L;
        long seconds = totalSeconds % 60L;
        return minutes > 0 ? minutes + "m " + seconds + "s" : seconds + "s";
    }

    /** Formats a 0..1 chance as a percentage, e.g. {@code 0.05} -> {@code "5.0%"}. */
    private static String formatPercent(double chance) {
        // 0.05 becomes "5.0%" and 0.1234 becomes "12.3%". Values above 1 are not capped.
        return String.format("%.1f%%", chance * 100.0);
    }

    private static ItemStack navButton(Material material, String name) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        meta.displayName(Component.text(name).color(NamedTextColor.YELLOW));
        item.setItemMeta(meta);
        return item;
    }

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        Inventory clickedInv = event.getClickedInventory();
        Inventory topInv = event.getView().getTopInventory();

        // Match by title prefix so paged titles ("Rift Board (x/y)") match too.
        String title = PlainTextComponentSerializer
         .plainText().serialize(event.getView().title());
        // The board is recognized by its title text only, so any other inventory whose title
        // begins with this text would also be cancelled and handled here.
        if (!title.startsWith(BASE_TITLE_TEXT)) return;

        // Only clicks in the board itself are handled. Clicks in the player's own inventory pass
        // through, except shift-clicks, which would move items into the board.
        if (clickedInv == null || !clickedInv.equals(topInv)) {
            if (event.isShiftClick()) event.setCancelled(true);
            return;
        }

        // Cancelled before any other check so items can never be taken out of or placed into the
        // board.
        event.setCancelled(true);
        if (!(event.getWhoClicked() instanceof Player player)) return;

        int slot = event.getSlot();

        // Navigation
        if (topInv.getSize() == 54 && slot >= CONTENT_SLOTS_PER_PAGE) {
            int currentPage = openPage.getOrDefault(player.getUniqueId(), 0);
            // If no page was stored it defaults to page 0. A target of -1 or one past the end is
            // clamped back by openPage.
            if      (slot == PREV_SLOT) openPage(player, currentPage - 1);
            else if (slot == NEXT_SLOT) openPage(player, currentPage + 1);
            return;
        }

        // Click an entry to receive a tracking compass for that structure
        ItemStack clicked = event.getCurrentItem();
        if (clicked == null || !clicked.hasItemMeta()) return;
        String raw = clicked.getItemMeta().getPersistentDataContainer()
         .get(entryKeyTag, PersistentDataType.STRING);
        if (raw == null) return;
        // The key is resolved again against the live registry, so a record removed since the board
        // opened gives nothing instead of a compass built from stale data.
        OverworldStructureEventRegistry.Key key = OverworldStructureEventRegistry.Key.deserialize(raw);
        if (key == null) return;
        OverworldStructureEventRegistry.StructureRecord record =
         OverworldStructureEventRegistry.allRecords().get(key);
        if (record == null) return;
        StructureEventCompassGiver.give(player, key, record);
    }

    /** Drags that touch any board slot are cancelled so items cannot be placed into the board. */
    @EventHandler
    public void onDrag(InventoryDragEvent event) {
        String title = PlainTextComponentSerializer
         .plainText().serialize(event.getView().title());
        if (!title.startsWith(BASE_TITLE_TEXT)) return;
        int topSize = event.getView().getTopInventory().getSize();
        for (int rawSlot : event.getRawSlots()) {
            if (rawSlot < topSize) {
                event.setCancelled(true);
                return;
            }
        }
    }

    /**
     * Clears the player's open-page state and compass cooldown on logout.
     */
    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        UUID playerId = event.getPlayer().getUniqueId();
        openPage.remove(playerId);
        StructureEventCompassGiver.clearCooldown(playerId);
    }
}
