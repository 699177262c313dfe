/*
 * Checks that a telekinesis pickaxe sends a broken block's drops into the breaker's inventory. It
 * also covers the three cases that don't: creative mode, a plain pickaxe, and a rift world, where
 * nothing drops at all. breakStone places and breaks a stone block through the server, then
 * returns every item entity lying in the player's world.
 */
package github.eremiyuh.riftforged.items;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import github.eremiyuh.riftforged.PluginTestBase;
import github.eremiyuh.riftforged.utils.ItemUtils;
import java.util.List;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.block.Block;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.standin.PlayerState;
import org.bukkit.standin.StandInServer;
import org.junit.jupiter.api.Test;

/** Telekinesis tools: a broken block's drops go straight into the inventory, except in creative and in rift worlds (which drop nothing). */
class TelekinesisTest extends PluginTestBase {

    /** The player breaks the stone under (x, z) in their world; returns the item entities lying there afterwards. */
    private List<ItemStack> breakStone(Player player, int x) {
        // The stone sits at height 60 and z 0; only x varies, so each call breaks a fresh block.
        Block block = player.getWorld().getBlockAt(x, 60, 0);
        block.setType(Material.STONE);
        server.breakBlock(player, block);
        assertTrue(block.getType().isAir());
        // All item entities in the world, not just the ones at this block, so drops from earlier
        // calls are counted again.
        return player.getWorld().getEntities().stream().filter(Item.class::isInstance)
                .map(entity -> ((Item) entity).getItemStack()).toList();
    }

    @Test
    void aTelekinesisPickaxeSendsTheDropsIntoTheInventory() {
        Player player = join("Miner");
        player.getInventory().setItemInMainHand(ItemUtils.getKalPa());

        assertEquals(List.of(), breakStone(player, 1));
        // The drop went to slot 1, the first free slot beside the pickaxe.
        assertEquals(new ItemStack(Material.STONE), player.getInventory().getItem(1));
    }

    @Test
    void dropsFallAsUsualInCreativeInRiftWorldsAndForOtherTools() {
        Player player = join("Miner");
        player.getInventory().setItemInMainHand(ItemUtils.getKalPa());
        StandInServer.<PlayerState>state(player).setGameMode(GameMode.CREATIVE);
        assertEquals(1, breakStone(player, 1).size());
        StandInServer.<PlayerState>state(player).setGameMode(GameMode.SURVIVAL);

        player.getInventory().setItemInMainHand(new ItemStack(Material.DIAMOND_PICKAXE));
        // Two, not one: the creative drop from x=1 still lies in the world beside the plain
        // pickaxe's drop.
        assertEquals(2, breakStone(player, 2).size());

        // A new world holds no item entities, so any drop would show up in the list.
        World rift = server.createWorld(new WorldCreator("rift_dynamic_overworld"));
        player.teleport(new Location(rift, 0.5, 65, 0.5));
        player.getInventory().setItemInMainHand(ItemUtils.getKalPa());
        assertEquals(List.of(), breakStone(player, 3), "rift worlds drop nothing");
        assertNull(player.getInventory().getItem(1), "nothing came into the inventory");
    }
}
