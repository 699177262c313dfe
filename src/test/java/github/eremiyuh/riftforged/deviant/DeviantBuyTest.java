/*
 * Tests the /deviant buy GUI, the guide, tab completion and the feature switch, using
 * DeviantTestBase helpers such as buy and state. A purchase takes 64 emeralds and yields a head
 * whose stored deviant has the bought type and is marked Not Summoned. With one emerald short, the
 * click is refused with the count shown and nothing changes. Turning the deviant feature off
 * through the /featuretoggle dialog makes both /deviant and /deviantduel answer with the disabled
 * message.
 */
package github.eremiyuh.riftforged.deviant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

/** /deviant: the buy GUI, the guide, the feature switch and tab completion. */
class DeviantBuyTest extends DeviantTestBase {

    @Test
    void buyingTakes64EmeraldsAndGivesAnUnsummonedSkull() {
        Player steve = join("Steve");
        // Six emeralds sit apart in slot 5, so the count left afterwards shows that only 64 were
        // taken rather than everything.
        steve.getInventory().setItem(5, new ItemStack(Material.EMERALD, 6));
        ItemStack skull = buy(steve, DeviantType.ZOMBIE);

        assertEquals(Material.ZOMBIE_HEAD, skull.getType());
        // The deviant is decoded from the head itself, so type and name come from what was written
        // into the item.
        Deviant deviant = DeviantSkullItem.read(skull);
        assertEquals(DeviantType.ZOMBIE, deviant.getType());
        assertTrue(skull.getItemMeta().getLore().contains("§7● Not Summoned"));
        assertEquals(6, emeralds(steve), "64 of 70 emeralds are spent");
        assertTrue(messages(steve).contains("§aYou purchased §e" + deviant.getName() + " §a(ZOMBIE)!"));
    }

    @Test
    void tooFewEmeraldsAreRefusedWithTheCount() {
        Player steve = join("Steve");
        // 63 is one short of the price.
        steve.getInventory().addItem(new ItemStack(Material.EMERALD, 63));
        command(steve, "/deviant");
        // Slot 10 of the buy GUI starts a purchase attempt.
        state(steve).click(10, ClickType.LEFT);

        assertTrue(messages(steve).contains("§cYou need §264 emeralds§c to buy a deviant. You have: §f63"));
        assertEquals(63, emeralds(steve));
        // No deviant skull may appear in any slot, armour and off-hand included.
        assertFalse(Arrays.stream(steve.getInventory().getContents()).anyMatch(DeviantSkullItem::isDeviantSkull));
    }

    @Test
    void guideOpensTheStatGuideAndTabCompletionOffersTheSubcommands() {
        Player steve = join("Steve");
        command(steve, "/deviant guide");
        assertEquals("§8§l⚔ DEVIANT STAT GUIDE §8§l⚔", steve.getOpenInventory().getTitle());
        // The subcommands come back in alphabetical order, and the upper-case "E" still matches
        // "equip".
        assertEquals(List.of("buy", "equip", "guide"), server.tabComplete(steve, "/deviant "));
        assertEquals(List.of("equip"), server.tabComplete(steve, "/deviant E"));
    }

    @Test
    void withTheFeatureTurnedOffDeviantCommandsAreRefused() {
        Player admin = joinOp("Admin");
        command(admin, "/featuretoggle");
        // Saving the dialog with "deviant" false switches the feature off before the next
        // commands.
        state(admin).answerDialog("Save", Map.of("deviant", false));

        command(admin, "/deviant");
        command(admin, "/deviantduel Steve");
        List<String> got = messages(admin);
        assertEquals(List.of("§cThe Deviant system has been disabled by an admin.",
                "§cThe Deviant system has been disabled by an admin."), got.subList(got.size() - 2, got.size()));
        // The refused /deviant opens no deviant GUI.
        assertFalse(admin.getOpenInventory().getTitle().contains("Deviant"));
    }

    private static int emeralds(Player player) {
        // Amounts are summed over all stacks, so emeralds split across slots still count as one
        // total.
        return Arrays.stream(player.getInventory().getContents())
                .filter(i -> i != null && i.getType() == Material.EMERALD).mapToInt(ItemStack::getAmount).sum();
    }
}
