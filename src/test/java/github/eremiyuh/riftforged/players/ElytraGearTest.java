/*
 * Covers the /elytragear loadout as the player meets it: stacks move in by clicks from hotbar 0,
 * and the test checks that they survive a restart. A boost with an empty hand refills rockets from
 * the loadout. A sneaking right click with a rocket swaps the chest slot with the stored elytra. A
 * themed elytra leaves a dust trail in its colour. elytra() takes real items from the boss drop
 * table, and PlayerLifecycleTest reuses it together with HOTBAR_0.
 */
package github.eremiyuh.riftforged.players;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.destroystokyo.paper.event.player.PlayerElytraBoostEvent;
import github.eremiyuh.riftforged.PluginTestBase;
import github.eremiyuh.riftforged.elytragear.ElytraGearGui;
import github.eremiyuh.riftforged.playerrpg.ElytraSkinTheme;
import github.eremiyuh.riftforged.playerrpg.WorldBossElytraDropTable;
import java.util.List;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.standin.PlayerState;
import org.bukkit.standin.Stand;
import org.bukkit.standin.StandInServer;
import org.bukkit.standin.WorldState;
import org.junit.jupiter.api.Test;

/** /elytragear: the loadout GUI, its rocket refill after a boost, the ground swap, and the themed trail. */
class ElytraGearTest extends PluginTestBase {

    /** Hotbar slot 0 as a raw slot of the open loadout view (36 top slots, then storage 9-35, then the hotbar). */
    static final int HOTBAR_0 = ElytraGearGui.GUI_SIZE + 27;

    /** A boss-dropped elytra of that skin, as the drop table makes it. */
    static ItemStack elytra(String skin) {
        // Scans every entity type's drops and returns the first whose skin id matches; it throws
        // when no boss drops that skin.
        for (EntityType boss : EntityType.values()) {
            for (ItemStack drop : WorldBossElytraDropTable.getDrops(boss, true)) {
                if (skin.equals(ElytraSkinTheme.getSkinId(drop))) return drop;
            }
        }
        throw new IllegalArgumentException(skin);
    }

    /** The player puts the item into the loadout through /elytragear: hotbar → GUI slot, then closes it. */
    private void stow(Player player, ItemStack item, int guiSlot) {
        // Hotbar 0 is overwritten, and closing the view afterwards is what ends each stow.
        player.getInventory().setItem(0, item);
        command(player, "/elytragear");
        PlayerState state = StandInServer.state(player);
        state.click(HOTBAR_0, ClickType.LEFT);
        state.click(guiSlot, ClickType.LEFT);
        tick(1);
        player.closeInventory();
    }

    private PlayerInteractEvent rightClickAir(Player player) {
        // A right click in the air with no block or face; the event is returned so its
        // cancellation can be checked.
        return server.callEvent(new PlayerInteractEvent(player, Action.RIGHT_CLICK_AIR,
                player.getInventory().getItemInMainHand(), null, null, EquipmentSlot.HAND));
    }

    @Test
    void loadoutStoresElytraAndRocketsAcrossARestart() {
        Player steve = join("Steve");
        stow(steve, elytra("sumeru"), ElytraGearGui.SLOT_ELYTRA);
        stow(steve, new ItemStack(Material.FIREWORK_ROCKET, 16), ElytraGearGui.ROCKET_SLOTS[0]);
        // Dirt is rejected with the chat message, so rocket slot 1 stays empty after the restart.
        stow(steve, new ItemStack(Material.DIRT), ElytraGearGui.ROCKET_SLOTS[1]);
        assertTrue(messages(steve).contains("§cOnly firework rockets can go here."));

        restart();
        Player back = join("Steve");
        command(back, "/elytragear");
        var top = back.getOpenInventory().getTopInventory();
        assertEquals("sumeru", ElytraSkinTheme.getSkinId(top.getItem(ElytraGearGui.SLOT_ELYTRA)));
        assertEquals(16, top.getItem(ElytraGearGui.ROCKET_SLOTS[0]).getAmount());
        assertNull(top.getItem(ElytraGearGui.ROCKET_SLOTS[1]));
    }

    @Test
    void boostWithEmptyHandRefillsRocketsFromTheLoadout() {
        Player steve = join("Steve");
        stow(steve, new ItemStack(Material.FIREWORK_ROCKET, 16), ElytraGearGui.ROCKET_SLOTS[0]);
        steve.getInventory().setChestplate(elytra("mondstadt"));
        // Elytra worn and hand empty: the boost can only be answered from the 16 rockets in the
        // loadout.
        steve.getInventory().setItem(0, null);

        server.callEvent(new PlayerElytraBoostEvent(steve, EquipmentSlot.HAND));
        tick(1);
        assertEquals(new ItemStack(Material.FIREWORK_ROCKET, 16), steve.getInventory().getItemInMainHand());

        // The loadout slot was emptied, so the next boost has nothing to refill from.
        steve.getInventory().setItemInMainHand(null);
        server.callEvent(new PlayerElytraBoostEvent(steve, EquipmentSlot.HAND));
        tick(1);
        // The second boost finds the loadout slot empty and leaves the hand empty too.
        assertTrue(steve.getInventory().getItemInMainHand().getType().isAir());
    }

    @Test
    void sneakRightClickWithARocketSwapsTheChestSlotAsTheGuiSays() {
        Player steve = join("Steve");
        ItemStack chestplate = new ItemStack(Material.DIAMOND_CHESTPLATE);
        stow(steve, elytra("liyue"), ElytraGearGui.SLOT_ELYTRA);
        command(steve, "/elytragear");
        // GUI slot 4's lore holds the instructions, which ties the behaviour tested below to what
        // the view tells the player.
        List<String> instructions = steve.getOpenInventory().getTopInventory().getItem(4).getItemMeta().getLore();
        assertTrue(String.join(" ", instructions).contains("Sneak + right-click holding a rocket"), instructions.toString());
        steve.closeInventory();

        steve.getInventory().setChestplate(chestplate);
        steve.getInventory().setItemInMainHand(new ItemStack(Material.FIREWORK_ROCKET));
        StandInServer.<PlayerState>state(steve).setSneaking(true);
        // Cancelling stops the rocket from launching, and the stored liyue elytra takes the chest
        // slot.
        assertTrue(rightClickAir(steve).isCancelled(), "the rocket is not launched");
        assertEquals("liyue", ElytraSkinTheme.getSkinId(steve.getInventory().getChestplate()));

        // The same gesture again puts the diamond chestplate back.
        rightClickAir(steve);
        assertEquals(chestplate, steve.getInventory().getChestplate(), "swapped back");
    }

    @Test
    void glidingWithAThemedElytraLeavesItsTrail() {
        Player steve = join("Steve");
        steve.getInventory().setChestplate(elytra("sumeru"));
        StandInServer.<PlayerState>state(steve).glide(true);
        WorldState world = Stand.state(steve.getWorld());
        // The particle count is read before ticking, so only the particles spawned during the four
        // glide ticks are inspected.
        int before = world.particles().size();
        tick(4);
        List<WorldState.SpawnedParticle> trail = world.particles().subList(before, world.particles().size());
        assertTrue(trail.stream().anyMatch(p -> p.particle() == Particle.DUST
                && ((Particle.DustOptions) p.data()).getColor().equals(ElytraSkinTheme.trailColorOf("sumeru"))), trail.toString());
    }

    @Test
    void everySkinThatCanDropHasATrailColour() {
        // For every skin the drop table can produce, there must be a skin id and a trail colour.
        for (EntityType boss : EntityType.values()) {
            for (ItemStack drop : WorldBossElytraDropTable.getDrops(boss, true)) {
                String skin = ElytraSkinTheme.getSkinId(drop);
                assertNotNull(skin);
                assertNotNull(ElytraSkinTheme.trailColorOf(skin), skin + " has no trail colour");
            }
        }
    }
}
