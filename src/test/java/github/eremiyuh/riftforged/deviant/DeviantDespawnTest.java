/*
 * Tests the ways a summoned deviant leaves the world, and what is written back to the skull in
 * Steve's main hand. A second right click recalls it. A teleport far enough away or a logout
 * removes the entity, clears the entity UUID stored in the skull and marks it Not Summoned. Bed
 * entry is cancelled only while a deviant is out. Renaming the skull in an anvil renames the live
 * entity too, so the save made on recall keeps the new name.
 */
package github.eremiyuh.riftforged.deviant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerBedEnterEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.Test;

/** Out of the world again: no sleeping while summoned, a far teleport or a logout saves it to its skull; an anvil renames it. */
class DeviantDespawnTest extends DeviantTestBase {

    @Test
    void sleepingIsRefusedWhileADeviantIsOut() {
        Player steve = join("Steve");
        buy(steve, DeviantType.ZOMBIE);
        rightClick(steve);
        // callEvent hands back the event, so its cancelled flag shows the listener's decision.
        assertTrue(server.callEvent(new PlayerBedEnterEvent(steve)).isCancelled());
        assertTrue(messages(steve).contains("§cYou cannot sleep while your deviant is summoned!"));

        // A second right click recalls the deviant, after which bed entry is allowed again.
        rightClick(steve);
        assertFalse(server.callEvent(new PlayerBedEnterEvent(steve)).isCancelled());
    }

    @Test
    void aFarTeleportDespawnsItAndSavesItToItsSkull() {
        Player steve = join("Steve");
        buy(steve, DeviantType.ZOMBIE);
        rightClick(steve);
        LivingEntity deviant = summoned(held(steve));

        steve.teleport(steve.getLocation().add(50, 0, 0));
        // Two ticks pass after each teleport, so the despawn need not happen inside the teleport
        // call itself.
        tick(2);
        // A 50-block jump leaves the deviant in the world; the next jump of 150 more does not.
        assertTrue(deviant.isValid(), "50 blocks is near");

        steve.teleport(steve.getLocation().add(150, 0, 0));
        tick(2);
        assertFalse(deviant.isValid());
        assertNull(summoned(held(steve)));
        // The skull's entity UUID is cleared, so it no longer points at the removed entity.
        assertNull(DeviantSkullItem.read(held(steve)).getEntityUUID());
        assertTrue(held(steve).getItemMeta().getLore().contains("§7● Not Summoned"));
        assertTrue(messages(steve).contains("§eYour summoned deviants have been despawned due to teleport."));
    }

    @Test
    void aLogoutDespawnsItAndSavesItToItsSkull() {
        Player steve = join("Steve");
        buy(steve, DeviantType.STRAY);
        rightClick(steve);
        LivingEntity deviant = summoned(held(steve));

        server.quit(steve);
        // Quitting removes the deviant at once, with no ticks in between.
        assertFalse(deviant.isValid());
        assertNull(summoned(held(steve)));
        assertTrue(held(steve).getItemMeta().getLore().contains("§7● Not Summoned"));
    }

    @Test
    void theTeleportAndLogoutListenersAreRegisteredOnce() {
        // Exactly one handler of each listener class is registered; a second registration would
        // handle every teleport or quit twice.
        assertEquals(1, server.listeners(PlayerTeleportEvent.class).stream()
                .filter(l -> l.getListener() instanceof DeviantTeleportListener).count());
        assertEquals(1, server.listeners(PlayerQuitEvent.class).stream()
                .filter(l -> l.getListener() instanceof DeviantLogoutListener).count());
    }

    @Test
    void anAnvilRenamesTheDeviantTheLiveOneTooSoTheNextSaveKeepsTheName() {
        Player steve = join("Steve");
        buy(steve, DeviantType.ZOMBIE);
        rightClick(steve);
        LivingEntity deviant = summoned(held(steve));

        ItemStack skull = held(steve);
        // The hand is emptied so the skull moves into the anvil's input slot instead of being in
        // two places.
        steve.getInventory().setItemInMainHand(null);
        state(steve).openStation(InventoryType.ANVIL).getTopInventory().setItem(0, skull);
        ItemStack renamed = skull.clone();
        ItemMeta meta = renamed.getItemMeta();
        meta.setDisplayName("Rex");                             // typed into the anvil
        renamed.setItemMeta(meta);
        // prepareResult fills result slot 2 as the anvil would after the name is typed.
        state(steve).prepareResult(renamed);
        state(steve).click(2, ClickType.LEFT);                 // take the renamed skull
        // The cursor item is moved back into the hand, so the next right click acts on the renamed
        // skull.
        steve.getInventory().setItemInMainHand(steve.getItemOnCursor());
        steve.setItemOnCursor(null);
        steve.closeInventory();

        assertTrue(deviant.getCustomName().startsWith("§eRex "), deviant.getCustomName()); // then its health tag
        rightClick(steve);                                      // recall: the live deviant is saved
        assertFalse(deviant.isValid());
        // The stored name is the plain "Rex", and the item shows it as "§eRex".
        assertEquals("Rex", DeviantSkullItem.read(held(steve)).getName());
        assertEquals("§eRex", held(steve).getItemMeta().getDisplayName());
    }
}
