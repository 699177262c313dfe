/*
 * Drives the ascension forge as a player would: each test types /ascenditem, clicks a mode button
 * in the mode select view, then carries stacks from the player's inventory into forge slots with
 * raw-slot clicks and presses a confirm slot. All helpers act on the one player that smithJoins
 * sets before each test, and they read the view that is open at that moment, so openMode has to
 * run before place, put or slot. The first test chains all six modes on a single gear item. It
 * relies on every return to the mode select handing the gear back to the inventory, where
 * placeGear finds it again. The other tests check that placed stacks come back on close and on
 * quit, that refused work consumes nothing, and that a high refine spends its material either way.
 */
package github.eremiyuh.riftforged.items;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import github.eremiyuh.riftforged.PluginTestBase;
import github.eremiyuh.riftforged.itemascend.AscendingGUI;
import github.eremiyuh.riftforged.itemascend.AscendingModeSelectGUI;
import github.eremiyuh.riftforged.playerrpg.GearLevelSystem;
import github.eremiyuh.riftforged.playerrpg.RollableStat;
import github.eremiyuh.riftforged.utils.EnchantmentStoneItem;
import github.eremiyuh.riftforged.utils.GearRecipeRegistry;
import github.eremiyuh.riftforged.utils.GearRegistry;
import github.eremiyuh.riftforged.utils.ItemUtils;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.standin.PlayerState;
import org.bukkit.standin.StandInServer;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** /ascenditem: the Combine Forge's mode select and each of its six modes, as a player uses them. */
class ItemAscensionTest extends PluginTestBase {

    /**
     * A Lv 4 melee damage line: what socketing stone(4) puts on the gear, and what removing that
     * socket hands back.
     */
    private static final RollableStat.Line MELEE_4 = new RollableStat.Line(RollableStat.MELEE_DAMAGE, 4);

    /**
     * Set fresh before each test; every helper below clicks and reads through this player's open
     * view.
     */
    private Player player;

    @BeforeEach
    void smithJoins() {
        player = join("Smith");
    }

    private void click(int raw) {
        // A left click on a raw slot of the open view, which numbers the top inventory first and
        // the player's inventory after it.
        StandInServer.<PlayerState>state(player).click(raw, ClickType.LEFT);
    }

    private Inventory top() {
        return player.getOpenInventory().getTopInventory();
    }

    /** Types /ascenditem and clicks the mode's button. */
    private void openMode(int button) {
        command(player, "/ascenditem");
        // Fails here if the command opened some other view, instead of letting the button click
        // land on the wrong slot.
        assertInstanceOf(AscendingModeSelectGUI.class, top().getHolder());
        click(button);
    }

    /** The player picks up the stack in their inventory slot (0-8 hotbar) and places it in the forge slot. */
    private void place(int inventorySlot, int forgeSlot) {
        // Maps an inventory index to a raw view slot: after the top come storage slots 9-35, then
        // hotbar 0-8. With a 54-slot top, hotbar 8 becomes 54+27+8=89 and storage 9 becomes
        // 54+0=54. The first click lifts the stack onto the cursor and the second drops it into
        // the forge.
        click(top().getSize() + (inventorySlot < 9 ? 27 + inventorySlot : inventorySlot - 9));
        click(forgeSlot);
        // One tick runs so that anything the forge handles on a later tick has happened before the
        // caller's next click or check.
        tick(1);
    }

    /** The player places the gear they carry in the forge slot. */
    private void placeGear() {
        // Storage contents use the same indices that place expects (0-8 hotbar), so the first gear
        // found can be passed on unchanged. When none is carried, the AssertionError shows that
        // the gear did not come back.
        ItemStack[] contents = player.getInventory().getStorageContents();
        for (int i = 0; i < contents.length; i++) {
            if (GearRegistry.isGearItem(contents[i])) {
                place(i, AscendingGUI.SLOT_ORIGINAL);
                return;
            }
        }
        throw new AssertionError("no gear carried");
    }

    private ItemStack carriedGear() {
        // Unlike placeGear, this searches the full contents, armour and off hand included, and it
        // fails the test through orElseThrow when there is no gear.
        return carried().stream().filter(GearRegistry::isGearItem).findFirst().orElseThrow();
    }

    /** The player places a new stack (given into their last hotbar slot) in the forge slot. */
    private void put(int forgeSlot, ItemStack item) {
        // Slot 8 is overwritten each time, so each put gives one new stack, and place moves it out
        // again, which leaves slot 8 free for the next put.
        player.getInventory().setItem(8, item);
        place(8, forgeSlot);
    }

    /**
     * A Dragon Slayer with the given socket capacity and socketed lines; passing no lines leaves
     * every socket empty.
     */
    private static ItemStack gear(int sockets, RollableStat.Line... lines) {
        ItemStack gear = ItemUtils.getDragonSlayer();
        GearRegistry.setSocketCapacity(gear, sockets);
        GearRegistry.setGearStatLines(gear, List.of(lines));
        return gear;
    }

    private static ItemStack stone(int level) {
        return EnchantmentStoneItem.create(RollableStat.MELEE_DAMAGE, level);
    }

    /** The first material of the Dragon Slayer's recipe, which repairs and refines it. */
    private static ItemStack recipeMaterial(int amount) {
        // The amount is set on a clone, not on the stack that the registry's list holds.
        ItemStack material = GearRecipeRegistry.repairMaterialsFor("dragon_slaying_blade").get(0).clone();
        material.setAmount(amount);
        return material;
    }

    private ItemStack slot(int slot) {
        return top().getItem(slot);
    }

    private List<ItemStack> carried() {
        // Every occupied slot of the whole inventory, in slot order, nulls dropped.
        return Arrays.stream(player.getInventory().getContents()).filter(Objects::nonNull).toList();
    }

    private String lastMessage() {
        // The newest chat line sent to the player; it throws when nothing has been sent.
        return messages(player).get(messages(player).size() - 1);
    }

    @Test
    void eachModeOfTheForgeWorksOnTheGear() {
        // Socket mode: a gear item with one empty socket takes the Lv 4 stone on confirm.
        openMode(AscendingModeSelectGUI.SLOT_SOCKET_STONE);
        assertEquals(AscendingGUI.Mode.SOCKET_STONE, ((AscendingGUI) top().getHolder()).getMode());
        put(AscendingGUI.SLOT_ORIGINAL, gear(1));
        put(AscendingGUI.SLOT_STONE, stone(4));
        click(AscendingGUI.SLOT_SOCKET_CONFIRM);
        assertEquals(List.of(MELEE_4), GearRegistry.getGearStatLines(slot(AscendingGUI.SLOT_ORIGINAL)));
        assertNull(slot(AscendingGUI.SLOT_STONE), "the stone is consumed");

        // Leaving for another mode gives the gear back. Capacity 1 needs a Tier 2 socket stone.
        openMode(AscendingModeSelectGUI.SLOT_SOCKET_UNLOCK);
        // The gear is back in the inventory after the mode switch. Socket stones go into forge
        // slots 1 and 3, and only the one that matches capacity 1 may be spent.
        placeGear();
        put(1, ItemUtils.getSocketStone(3));
        put(3, ItemUtils.getSocketStone(2));
        click(AscendingGUI.SLOT_UNLOCK_CONFIRM);
        assertEquals(2, GearRegistry.getSocketCapacity(slot(AscendingGUI.SLOT_ORIGINAL)));
        assertNull(slot(3), "the Tier 2 stone is consumed");
        assertTrue(ItemUtils.getSocketStone(3).isSimilar(slot(1)), "the Tier 3 stone is left");

        // The two bounds of the level assertion cover every outcome, so this step passes whatever
        // the rolls give.
        openMode(AscendingModeSelectGUI.SLOT_LEVEL_STONE);
        put(AscendingGUI.SLOT_LEVEL_DONOR, stone(3));
        put(AscendingGUI.SLOT_LEVEL_TARGET, stone(1));
        click(AscendingGUI.SLOT_LEVEL_CONFIRM);
        assertNull(slot(AscendingGUI.SLOT_LEVEL_DONOR), "the donor is consumed");
        int level = EnchantmentStoneItem.getLine(slot(AscendingGUI.SLOT_LEVEL_TARGET)).level();
        assertTrue(level >= 1 && level <= 4, "three 50% trials on a Lv 1 stone gave Lv " + level);

        // The gear still carries MELEE_4 from the first step. The three cost stacks are 64
        // glowstone, 64 redstone and 10 blaze rods, and all three slots end empty. Clicking
        // preview 0 unsocketes the first line.
        openMode(AscendingModeSelectGUI.SLOT_REMOVE_STONE);
        placeGear();
        put(AscendingGUI.SLOT_REMOVE_GLOWSTONE, new ItemStack(Material.GLOWSTONE_DUST, 64));
        put(AscendingGUI.SLOT_REMOVE_REDSTONE, new ItemStack(Material.REDSTONE, 64));
        put(AscendingGUI.SLOT_REMOVE_BLAZE_ROD, new ItemStack(Material.BLAZE_ROD, 10));
        click(AscendingGUI.SLOTS_REMOVE_SOCKET_PREVIEW[0]);
        assertEquals(List.of(), GearRegistry.getGearStatLines(slot(AscendingGUI.SLOT_ORIGINAL)));
        assertNull(slot(AscendingGUI.SLOT_REMOVE_GLOWSTONE));
        assertNull(slot(AscendingGUI.SLOT_REMOVE_REDSTONE));
        assertNull(slot(AscendingGUI.SLOT_REMOVE_BLAZE_ROD));
        assertTrue(carried().stream().anyMatch(item -> MELEE_4.equals(EnchantmentStoneItem.getLine(item))),
                "the Lv 4 stone comes back");

        openMode(AscendingModeSelectGUI.SLOT_REPAIR);
        // The broken flag is set while the gear sits in the inventory, before it is placed.
        GearLevelSystem.setBrokenState(carriedGear(), true);
        placeGear();
        put(AscendingGUI.SLOT_REPAIR_MATERIAL, recipeMaterial(2));
        click(AscendingGUI.SLOT_REPAIR_CONFIRM);
        assertFalse(GearRegistry.isBroken(slot(AscendingGUI.SLOT_ORIGINAL)));
        // Repair takes one of the two materials, so 1 is left.
        assertEquals(1, slot(AscendingGUI.SLOT_REPAIR_MATERIAL).getAmount());

        openMode(AscendingModeSelectGUI.SLOT_REFINE);
        placeGear();
        put(AscendingGUI.SLOT_REFINE_MATERIAL, recipeMaterial(1));
        click(AscendingGUI.SLOT_REFINE_CONFIRM);
        // The test demands success here, so a refine from level 0 to 1 is not left to chance.
        assertEquals(1, GearRegistry.getRefineLevel(slot(AscendingGUI.SLOT_ORIGINAL)));
        assertNull(slot(AscendingGUI.SLOT_REFINE_MATERIAL));
        assertTrue(lastMessage().contains("Refine successful!"), lastMessage());
    }

    @Test
    void placedItemsComeBackOnCloseAndOnQuit() {
        openMode(AscendingModeSelectGUI.SLOT_SOCKET_UNLOCK);
        put(AscendingGUI.SLOT_ORIGINAL, gear(1));
        put(AscendingGUI.SLOTS_SOCKET_FEED[5], ItemUtils.getSocketStone(2));
        player.closeInventory();
        // Exactly two stacks, the gear and the Tier 2 stone, so closing returned both and added
        // nothing.
        assertEquals(2, carried().size());
        assertTrue(carried().stream().anyMatch(GearRegistry::isGearItem));

        openMode(AscendingModeSelectGUI.SLOT_REMOVE_STONE);
        put(AscendingGUI.SLOT_REMOVE_GLOWSTONE, new ItemStack(Material.GLOWSTONE_DUST, 64));
        // Quitting with the forge still open must also return the cost stack to the player's
        // inventory.
        server.quit(player);
        assertTrue(carried().contains(new ItemStack(Material.GLOWSTONE_DUST, 64)), "the cost stack comes back");
    }

    @Test
    void refusedForgeWorkConsumesNothing() {
        // Removing a stone without the full cost takes nothing.
        openMode(AscendingModeSelectGUI.SLOT_REMOVE_STONE);
        put(AscendingGUI.SLOT_ORIGINAL, gear(1, MELEE_4));
        put(AscendingGUI.SLOT_REMOVE_GLOWSTONE, new ItemStack(Material.GLOWSTONE_DUST, 64));
        // One redstone short and no blaze rods at all. The message names each shortfall: 64-63=1
        // redstone and 10-0=10 rods.
        put(AscendingGUI.SLOT_REMOVE_REDSTONE, new ItemStack(Material.REDSTONE, 63));
        click(AscendingGUI.SLOTS_REMOVE_SOCKET_PREVIEW[0]);
        assertEquals(List.of(MELEE_4), GearRegistry.getGearStatLines(slot(AscendingGUI.SLOT_ORIGINAL)));
        assertEquals(64, slot(AscendingGUI.SLOT_REMOVE_GLOWSTONE).getAmount());
        assertEquals("§cMissing: 1 more Redstone, 10 more Blaze Rods", lastMessage());

        // A stone no higher than the socketed one of its stat is refused and kept.
        openMode(AscendingModeSelectGUI.SLOT_SOCKET_STONE);
        // This is the gear from the removal step above, brought back by the mode switch and still
        // holding MELEE_4, so the same Lv 4 stone is refused.
        placeGear();
        put(AscendingGUI.SLOT_STONE, stone(4));
        click(AscendingGUI.SLOT_SOCKET_CONFIRM);
        assertTrue(lastMessage().contains("isn't higher"), lastMessage());
        assertTrue(EnchantmentStoneItem.isStone(slot(AscendingGUI.SLOT_STONE)));

        // Broken gear is not refined; the material stays.
        openMode(AscendingModeSelectGUI.SLOT_REFINE);
        // Broken while carried, then placed, so the refine must refuse it.
        GearLevelSystem.setBrokenState(carriedGear(), true);
        placeGear();
        put(AscendingGUI.SLOT_REFINE_MATERIAL, recipeMaterial(1));
        click(AscendingGUI.SLOT_REFINE_CONFIRM);
        assertEquals(0, GearRegistry.getRefineLevel(slot(AscendingGUI.SLOT_ORIGINAL)));
        assertEquals(1, slot(AscendingGUI.SLOT_REFINE_MATERIAL).getAmount());
    }

    @Test
    void aHighRefineUsesItsMaterialWhetherItSucceedsOrFails() {
        openMode(AscendingModeSelectGUI.SLOT_REFINE);
        ItemStack gear = gear(0);
        // Refine 11 of a cap of 12: one of the three materials is spent, and the message branch
        // follows whichever way the roll went.
        GearRegistry.setRefineLevel(gear, 11);
        put(AscendingGUI.SLOT_ORIGINAL, gear);
        put(AscendingGUI.SLOT_REFINE_MATERIAL, recipeMaterial(3));
        click(AscendingGUI.SLOT_REFINE_CONFIRM);
        assertEquals(2, slot(AscendingGUI.SLOT_REFINE_MATERIAL).getAmount());
        boolean refined = GearRegistry.getRefineLevel(slot(AscendingGUI.SLOT_ORIGINAL)) == 12;
        assertTrue(lastMessage().contains(refined ? "is now Refine 12/12" : "stays at Refine 11/12"), lastMessage());
    }
}
