/*
 * Tests how enchantment stones work on gear. One test picks up a stack of stones in the player's
 * own inventory and clicks it onto rolled gear. It expects one stone to be socketed and a stone no
 * higher than the socketed one to be refused. The other test opens a crafting table, anvil,
 * grindstone and smithing table in turn and expects the stones to produce or yield nothing at any
 * of them. The player fields are filled again before each test, and raw() and place() turn
 * inventory slots into the raw view slots that clicks need.
 */
package github.eremiyuh.riftforged.items;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import github.eremiyuh.riftforged.PluginTestBase;
import github.eremiyuh.riftforged.playerrpg.RollableStat;
import github.eremiyuh.riftforged.utils.EnchantmentStoneItem;
import github.eremiyuh.riftforged.utils.GearRegistry;
import github.eremiyuh.riftforged.utils.ItemUtils;
import java.util.List;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.ShapelessRecipe;
import org.bukkit.standin.PlayerState;
import org.bukkit.standin.StandInServer;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Enchantment stones: socketed by clicking them onto gear in the inventory, refused on every crafting surface. */
class EnchantmentStoneTest extends PluginTestBase {

    private Player player;
    private PlayerState state;

    @BeforeEach
    void playerJoins() {
        player = join("Gemma");
        state = StandInServer.state(player);
    }

    private static ItemStack stones(int amount) {
        // Every stone these tests use carries MELEE_DAMAGE at level 5.
        ItemStack stones = EnchantmentStoneItem.create(RollableStat.MELEE_DAMAGE, 5);
        stones.setAmount(amount);
        return stones;
    }

    /** The raw slot of the player's inventory slot (0-8 hotbar) under the open menu. */
    private int raw(int inventorySlot) {
        int top = player.getOpenInventory().getTopInventory().getSize();
        // Storage slots 9 to 35 come right after the top inventory and the hotbar follows them;
        // under a 10-slot crafting table, hotbar slot 0 is raw 37 and storage slot 9 is raw 10.
        return top + (inventorySlot < 9 ? 27 + inventorySlot : inventorySlot - 9);
    }

    /** The player picks up what they carry in that inventory slot and drops all of it into the menu's slot. */
    private void place(int inventorySlot, int menuSlot) {
        // A left click picks up the whole stack and a second left click drops all of it into the
        // menu slot.
        state.click(raw(inventorySlot), ClickType.LEFT);
        state.click(menuSlot, ClickType.LEFT);
    }

    @Test
    void aStoneOnTheCursorSocketsIntoTheClickedGear() {
        ItemStack gear = ItemUtils.getDragonSlayer();
        // A socket capacity of 1 leaves room for exactly one stone.
        GearRegistry.setSocketCapacity(gear, 1);
        player.getInventory().setItem(0, gear);
        // Two stones are used so that one left on the cursor shows that a socket consumes only a
        // single stone.
        player.getInventory().setItem(1, stones(2));

        // Picking the stones onto the cursor and then clicking the gear is what triggers
        // socketing.
        state.click(raw(1), ClickType.LEFT);
        state.click(raw(0), ClickType.LEFT);

        // The gear ends up with exactly one line, the stone's stat at the stone's level.
        assertEquals(List.of(new RollableStat.Line(RollableStat.MELEE_DAMAGE, 5)),
                GearRegistry.getGearStatLines(player.getInventory().getItem(0)));
        assertEquals(1, player.getItemOnCursor().getAmount(), "one stone is used");
        assertEquals("§aSocketed! Melee Damage is now Lv 5.", messages(player).get(0));

        // A stone no higher than the one socketed for its stat stays on the cursor.
        state.click(raw(0), ClickType.LEFT);
        assertEquals(1, player.getItemOnCursor().getAmount());
        // The second message is used as the failure text, so a mismatch shows what was sent
        // instead.
        assertTrue(messages(player).get(1).contains("isn't higher"), messages(player).get(1));
    }

    @Test
    void stonesAreRefusedInCraftingAnvilGrindstoneAndSmithing() {
        // A recipe of vanilla's (the stand-in carries none) that takes the stone's material.
        Bukkit.addRecipe(new ShapelessRecipe(NamespacedKey.minecraft("magma_block"), new ItemStack(Material.MAGMA_BLOCK))
                .addIngredient(Material.MAGMA_CREAM));
        // A plain magma cream is crafted first, so the empty result for the stone shows the
        // refusal comes from the stone itself and not from the recipe.
        state.openStation(InventoryType.WORKBENCH);
        Inventory menu = player.getOpenInventory().getTopInventory();
        player.getInventory().setItem(0, new ItemStack(Material.MAGMA_CREAM));
        place(0, 1);
        assertEquals(new ItemStack(Material.MAGMA_BLOCK), menu.getItem(0), "plain magma cream crafts");
        // Slot 1 is cleared so that only the stone lies in the grid.
        menu.setItem(1, null);
        player.getInventory().setItem(0, stones(1));
        place(0, 1);
        assertNull(menu.getItem(0), "a stone crafts nothing");

        state.openStation(InventoryType.ANVIL);
        player.getInventory().setItem(0, new ItemStack(Material.NETHERITE_SWORD));
        player.getInventory().setItem(1, stones(1));
        // The sword goes into the anvil's first slot and the stone into the second.
        place(0, 0);
        place(1, 1);
        // prepareResult passes the result the game would offer and returns what is left after the
        // plugin's handling; null means the result was cleared.
        assertNull(state.prepareResult(new ItemStack(Material.NETHERITE_SWORD)));

        state.openStation(InventoryType.GRINDSTONE);
        player.getInventory().setItem(0, stones(1));
        place(0, 0);
        // At the grindstone the stone alone is put in, and its output is cleared as well.
        assertNull(state.prepareResult(new ItemStack(Material.MAGMA_CREAM)));

        state.openStation(InventoryType.SMITHING);
        player.getInventory().setItem(0, new ItemStack(Material.NETHERITE_SWORD));
        player.getInventory().setItem(1, stones(1));
        place(0, 1);
        place(1, 2);
        // At the smithing table the result may still be shown, so the test checks that taking it
        // is cancelled, the cursor stays empty and the shown result stays in slot 3.
        ItemStack shown = state.prepareResult(new ItemStack(Material.NETHERITE_SWORD));
        assertTrue(state.click(3, ClickType.LEFT).isCancelled(), "the smithed result can't be taken");
        assertTrue(player.getItemOnCursor().getType().isAir(), "nothing was taken");
        assertEquals(shown, player.getOpenInventory().getTopInventory().getItem(3));
    }
}
