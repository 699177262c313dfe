/*
 * Tests how gear behaves at the anvil and the smithing table. At the anvil, gear accepts enchanted
 * books and keeps its own name, even when the game's result renames it. A diamond repair there is
 * refused, and a try to take the result closes the anvil with a message. Skinned elytra get
 * Protection and Thorns from a book that the game alone would not apply. A smithing upgrade keeps
 * the gear's id, stone lines, socket capacity and refine level. put() moves a stack into a menu
 * slot through real clicks, and prepareResult hands in the result the game would show.
 */
package github.eremiyuh.riftforged.items;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import github.eremiyuh.riftforged.PluginTestBase;
import github.eremiyuh.riftforged.playerrpg.ElytraSkinTheme;
import github.eremiyuh.riftforged.playerrpg.RollableStat;
import github.eremiyuh.riftforged.playerrpg.WorldBossElytraDropTable;
import github.eremiyuh.riftforged.utils.GearRegistry;
import github.eremiyuh.riftforged.utils.ItemUtils;
import java.util.List;
import java.util.Map;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.view.AnvilView;
import org.bukkit.standin.PlayerState;
import org.bukkit.standin.StandInServer;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Gear at the anvil (enchanted books only, name kept), skinned elytra's Protection and Thorns, and smithing upgrades. */
class GearAnvilSmithingTest extends PluginTestBase {

    private Player player;
    private PlayerState state;

    @BeforeEach
    void playerJoins() {
        player = join("Anvila");
        state = StandInServer.state(player);
    }

    /** The player takes the stack, given into their first hotbar slot, and drops it into the menu's slot. */
    private void put(int menuSlot, ItemStack item) {
        player.getInventory().setItem(0, item);
        // Hotbar slot 0 sits right after the top inventory and the 27 storage slots, so its raw
        // slot is the top size plus 27.
        state.click(player.getOpenInventory().getTopInventory().getSize() + 27, ClickType.LEFT);
        state.click(menuSlot, ClickType.LEFT);
    }

    private static ItemStack book(Map<Enchantment, Integer> enchants) {
        ItemStack book = new ItemStack(Material.ENCHANTED_BOOK);
        EnchantmentStorageMeta meta = (EnchantmentStorageMeta) book.getItemMeta();
        // false keeps the normal level limits, so only legal levels can be stored.
        enchants.forEach((enchant, level) -> meta.addStoredEnchant(enchant, level, false));
        book.setItemMeta(meta);
        return book;
    }

    private static ItemStack renamed(ItemStack item, String name) {
        // The copy leaves the gear passed in unchanged, so it can still be compared by name.
        ItemStack copy = item.clone();
        ItemMeta meta = copy.getItemMeta();
        meta.setDisplayName(name);
        copy.setItemMeta(meta);
        return copy;
    }

    private static String name(ItemStack item) {
        return item.getItemMeta().getDisplayName();
    }

    @Test
    void gearTakesOnlyEnchantedBooksAtTheAnvilAndKeepsItsName() {
        ItemStack gear = ItemUtils.getDragonSlayer();
        state.openStation(InventoryType.ANVIL);
        put(0, gear);
        put(1, book(Map.of(Enchantment.SHARPNESS, 5)));
        ItemStack vanilla = renamed(gear, "Cheap Blade");
        vanilla.addUnsafeEnchantment(Enchantment.SHARPNESS, 5);
        // The game's result is renamed "Cheap Blade" and has Sharpness 5; the plugin keeps the
        // enchantment but puts the gear's own name back.
        ItemStack result = state.prepareResult(vanilla);
        assertEquals(5, result.getEnchantmentLevel(Enchantment.SHARPNESS));
        assertEquals(name(gear), name(result));
        // Taking a book-enchanted result is allowed, unlike the diamond case below.
        assertFalse(state.click(2, ClickType.LEFT).isCancelled(), "the enchanted gear can be taken");

        // Repairing with a diamond (and renaming) is refused, and the anvil is closed on a take.
        state.openStation(InventoryType.ANVIL);
        put(0, gear);
        put(1, new ItemStack(Material.DIAMOND));
        assertNull(state.prepareResult(renamed(gear, "Cheap Blade")));
        // The take is cancelled, and the open view falls back to the player's own CRAFTING
        // inventory, which shows that the anvil was closed.
        assertTrue(state.click(2, ClickType.LEFT).isCancelled());
        assertEquals(InventoryType.CRAFTING, player.getOpenInventory().getTopInventory().getType(), "the anvil closed");
        assertTrue(messages(player).get(0).contains("Gear items cannot be modified"), messages(player).get(0));
    }

    @Test
    void skinnedElytraTakeProtectionAndThornsFromABook() {
        // The first piglin brute drop is used as a skinned elytra; the next line asserts that it
        // has a skin.
        ItemStack elytra = WorldBossElytraDropTable.getDrops(EntityType.PIGLIN_BRUTE, false).get(0);
        assertNotNull(ElytraSkinTheme.getSkinId(elytra));
        state.openStation(InventoryType.ANVIL);
        put(0, elytra);
        put(1, book(Map.of(Enchantment.PROTECTION, 4, Enchantment.THORNS, 3)));

        ItemStack result = state.prepareResult(null); // vanilla puts neither on an elytra
        assertEquals(4, result.getEnchantmentLevel(Enchantment.PROTECTION));
        assertEquals(3, result.getEnchantmentLevel(Enchantment.THORNS));
        assertEquals(name(elytra), name(result));
        // The cost is 4 times each level: 4 * 4 for Protection 4 plus 4 * 3 for Thorns 3, which is
        // 28.
        assertEquals(4 * 4 + 4 * 3, ((AnvilView) player.getOpenInventory()).getRepairCost());
    }

    @Test
    void aSmithingUpgradeKeepsTheGearsIdStonesSocketsAndRefine() {
        ItemStack gear = ItemUtils.getDragonSlayer();
        List<RollableStat.Line> lines = List.of(new RollableStat.Line(RollableStat.MELEE_DAMAGE, 4),
                new RollableStat.Line(RollableStat.CRIT_CHANCE, 2));
        GearRegistry.setSocketCapacity(gear, 3);
        GearRegistry.setGearStatLines(gear, lines);
        // Two stone lines, 3 sockets and refine 5 are the values the upgraded result must carry
        // over.
        GearRegistry.setRefineLevel(gear, 5);
        state.openStation(InventoryType.SMITHING);
        // Only the gear goes into slot 1, and the netherite sword passed next is the upgrade
        // result the game would show.
        put(1, gear);

        ItemStack result = state.prepareResult(new ItemStack(Material.NETHERITE_SWORD));
        assertEquals("dragon_slaying_blade", GearRegistry.getGearId(result));
        assertEquals(lines, GearRegistry.getGearStatLines(result));
        assertEquals(3, GearRegistry.getSocketCapacity(result));
        assertEquals(5, GearRegistry.getRefineLevel(result));
    }
}
