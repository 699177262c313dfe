/*
 * Drives a deviant skull through player actions and checks both the skull's data and the world. A
 * plain right-click summons or recalls the deviant. Sneaking and right-clicking, or /deviant
 * equip, opens a GUI whose slots equip gear and delete the deviant after a confirmation. An admin
 * toggle can switch the whole feature off. Each test joins a fresh player, buys a deviant through
 * the base class's helpers and sends clicks and events. It then checks the lore, the live entity
 * found through DeviantSkullRegistry, the chat messages and the inventory.
 */
package github.eremiyuh.riftforged.deviant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import github.eremiyuh.riftforged.playerrpg.RollableStat;
import github.eremiyuh.riftforged.playerrpg.VanillaAttributeSystem;

import java.util.Arrays;
import java.util.Map;
import org.bukkit.Material;
import org.bukkit.attribute.Attribute;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

/** The skull: right-click summons and recalls, sneak + right-click manages the gear, delete returns it. */
class DeviantSkullTest extends DeviantTestBase {

    @Test
    void rightClickSummonsWithTheOwnersPresetStatsAndAgainRecalls() {
        Player steve = join("Steve");
        state(steve).setLevel(50); // RPG level 5: a pool of 10 points
        buy(steve, DeviantType.ZOMBIE);
        // The preset decides how the 10-point pool is spent; under JUGGERNAUT it gives the STR 5
        // and VIT 5 checked below.
        setTraits(steve, DeviantBehavior.GUARDIAN, DeviantPreset.JUGGERNAUT);

        rightClick(steve);
        LivingEntity zombie = summoned(held(steve));
        // The player's messages serve as the failure text, so a refused summon shows its reason.
        assertNotNull(zombie, String.valueOf(messages(steve)));
        assertEquals(EntityType.ZOMBIE, zombie.getType());
        assertTrue(zombie.getLocation().distance(steve.getLocation()) <= 3);
        // The registry maps the spawned entity's UUID back to the Deviant that is live in the
        // world.
        Deviant live = DeviantSkullRegistry.getDeviant(zombie.getUniqueId());
        assertEquals("§e" + live.getName(), zombie.getCustomName());
        assertEquals(5, live.getVStr());
        assertEquals(5, live.getVVit());
        // Max health is the base 20 plus what VanillaAttributeSystem.scaled gives for VIT 5 with
        // factor 10.0.
        assertEquals(20 + VanillaAttributeSystem.scaled(5, 10.0), zombie.getAttribute(Attribute.MAX_HEALTH).getValue(), 1e-9);
        assertTrue(held(steve).getItemMeta().getLore().contains("§a● Currently Summoned"));

        // A second right-click on the same skull recalls instead of summoning, removes the entity
        // and flips the lore line.
        rightClick(steve);
        assertFalse(zombie.isValid());
        assertNull(summoned(held(steve)));
        assertTrue(messages(steve).contains("§a" + live.getName() + " has been recalled."));
        assertTrue(held(steve).getItemMeta().getLore().contains("§7● Not Summoned"));
    }

    @Test
    void gearIsEquippedAndUnequippedInTheGuiAndTheSkullKeepsItAcrossRecallAndRestart() {
        Player steve = join("Steve");
        buy(steve, DeviantType.ZOMBIE);
        setTraits(steve, DeviantBehavior.GUARDIAN, DeviantPreset.MARKSMAN); // no VIT: max health is 20 + gear
        ItemStack helmet = gear(Material.DIAMOND_HELMET, RollableStat.MAX_HEALTH);
        // Slot 9 is the first storage slot, so under the 54-slot deviant GUI ownSlot gives raw
        // slot 54 + 9 - 9 = 54.
        steve.getInventory().setItem(9, helmet);
        rightClick(steve);
        LivingEntity zombie = summoned(held(steve));

        // While sneaking, a right-click opens the gear GUI instead of summoning or recalling.
        state(steve).setSneaking(true);
        rightClick(steve);
        assertTrue(steve.getOpenInventory().getTitle().startsWith("§8Deviant: "));
        state(steve).click(ownSlot(54, 9), ClickType.LEFT);   // the helmet onto the cursor
        state(steve).click(20, ClickType.LEFT);               // into the helmet slot
        double bonus = RollableStat.MAX_HEALTH.valueAtLevel(20);
        // The bonus of the one MAX_HEALTH stone at level 20 is stored on the held skull as soon as
        // the helmet is equipped.
        assertEquals(bonus, DeviantSkullItem.read(held(steve)).getEquipBonusHealth(), 1e-9);
        // The zombie that is already out gets the helmet too, without a recall.
        assertEquals(Material.DIAMOND_HELMET, zombie.getEquipment().getHelmet().getType());
        assertTrue(steve.getItemOnCursor().getType().isAir());

        state(steve).click(20, ClickType.LEFT);               // unequipped onto the cursor
        assertEquals(Material.DIAMOND_HELMET, steve.getItemOnCursor().getType());
        assertEquals(0, DeviantSkullItem.read(held(steve)).getEquipBonusHealth());
        state(steve).click(20, ClickType.LEFT);               // and back on
        // The helmet goes back on before closing, because the checks after the restart expect to
        // find it.
        steve.closeInventory();

        // Sneaking is turned off so that this right-click recalls instead of opening the GUI.
        state(steve).setSneaking(false);
        rightClick(steve);                                    // recall
        assertNull(summoned(held(steve)));
        byte[] saved = held(steve).serializeAsBytes();        // the skull as the server saves it

        // The restart drops all in-memory state, so after it the gear can only come from the saved
        // skull bytes.
        restart();
        Player again = join("Steve");
        again.getInventory().setItemInMainHand(ItemStack.deserializeBytes(saved));
        // /deviant equip opens the same GUI without a summon; slot 20 is the helmet slot used
        // above.
        command(again, "/deviant equip");
        ItemStack shown = again.getOpenInventory().getTopInventory().getItem(20);
        assertEquals(Material.DIAMOND_HELMET, shown.getType());
        assertEquals(bonus, DeviantSkullItem.read(held(again)).getEquipBonusHealth(), 1e-9);
        again.closeInventory();
        rightClick(again);
        // MARKSMAN adds no VIT, so the resummoned zombie's health is exactly 20 plus the helmet's
        // bonus.
        assertEquals(20 + bonus, summoned(held(again)).getAttribute(Attribute.MAX_HEALTH).getValue(), 1e-9);
    }

    @Test
    void deleteAsksToConfirmThenReturnsTheGearAndTakesTheSkull() {
        Player steve = join("Steve");
        buy(steve, DeviantType.SKELETON);
        Deviant deviant = DeviantSkullItem.read(held(steve));
        deviant.setWeapon(new ItemStack(Material.BOW));
        steve.getInventory().setItemInMainHand(DeviantSkullItem.write(held(steve), deviant));

        command(steve, "/deviant equip");
        // Slot 49 of the info GUI is the delete button, which opens the confirmation GUI.
        state(steve).click(49, ClickType.LEFT);
        assertEquals("§cConfirm Delete Deviant", steve.getOpenInventory().getTitle());
        state(steve).click(15, ClickType.LEFT);               // cancel: the info GUI comes back
        // The title is checked after a tick, which gives a reopen scheduled for the next tick time
        // to run.
        tick(1);
        assertTrue(steve.getOpenInventory().getTitle().startsWith("§8Deviant: "));

        state(steve).click(49, ClickType.LEFT);
        // Slot 11 of the confirmation GUI deletes the deviant; the bow is returned and the skull
        // is removed.
        state(steve).click(11, ClickType.LEFT);
        assertTrue(messages(steve).contains("§cDeviant deleted. Equipment has been returned."));
        assertTrue(Arrays.stream(steve.getInventory().getContents()).anyMatch(i -> i != null && i.getType() == Material.BOW));
        assertFalse(Arrays.stream(steve.getInventory().getContents()).anyMatch(DeviantSkullItem::isDeviantSkull));
    }

    @Test
    void aClickOnSlot11OfTheOwnInventoryDoesNotConfirmTheDelete() {
        Player steve = join("Steve");
        buy(steve, DeviantType.ZOMBIE);
        // Putting dirt in the player's own slot 11 makes a click there land on a real item with
        // the same slot index as the confirm button.
        steve.getInventory().setItem(11, new ItemStack(Material.DIRT));

        command(steve, "/deviant equip");
        state(steve).click(49, ClickType.LEFT);
        assertEquals("§cConfirm Delete Deviant", steve.getOpenInventory().getTitle());
        // Under the 27-slot confirmation GUI, ownSlot(27, 11) = 27 + 11 - 9 = 29, so the click
        // hits the lower inventory and must not delete.
        state(steve).click(ownSlot(27, 11), ClickType.LEFT);  // slot 11 of Steve's own inventory
        assertFalse(messages(steve).contains("§cDeviant deleted. Equipment has been returned."));
        assertTrue(Arrays.stream(steve.getInventory().getContents()).anyMatch(DeviantSkullItem::isDeviantSkull));
    }

    @Test
    void rightClickSummonsNothingWhileTheFeatureIsTurnedOff() {
        Player steve = join("Steve");
        buy(steve, DeviantType.ZOMBIE);
        // Op rights are given because the toggle command is for admins.
        state(steve).setOp(true);
        command(steve, "/featuretoggle");
        // The toggle dialog is answered with Save and the deviant feature set off.
        state(steve).answerDialog("Save", Map.of("deviant", false));

        rightClick(steve);
        assertNull(summoned(held(steve)));
        assertTrue(messages(steve).contains("§cThe Deviant system has been disabled by an admin."));
    }
}
