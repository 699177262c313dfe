/*
 * Tests /givegear and /givebossloot, reading results from the target's storage slots and from item
 * entities lying at their feet. Given all swords by the console, Steve's 36 storage slots fill and
 * the rest are dropped, and the success message's count must equal both together. The permission
 * test writes admin_commands.yml into the plugin's data folder and restarts so the file is read.
 * It then shows that being an op alone is not enough, that a listed name without op is refused,
 * that the listed "alex" admits the player Alex, and that each command has its own list.
 */
package github.eremiyuh.riftforged.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import github.eremiyuh.riftforged.PluginTestBase;
import github.eremiyuh.riftforged.playerrpg.RollableStat;
import github.eremiyuh.riftforged.playerrpg.WorldBossGearDropTable;
import github.eremiyuh.riftforged.utils.EnchantmentStoneItem;
import github.eremiyuh.riftforged.utils.GearRegistry;
import github.eremiyuh.riftforged.utils.ItemUtils;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

/** /givegear and /givebossloot: admin gifts, gated to ops named in admin_commands.yml (the console passes). */
class GiveGearCommandsTest extends PluginTestBase {

    private static List<ItemStack> carried(Player player) {
        // Only the 36 storage slots count (armour and off-hand are excluded), and null slots are
        // removed, so the size is the number of occupied slots.
        return Arrays.stream(player.getInventory().getStorageContents()).filter(Objects::nonNull).toList();
    }

    private static List<ItemStack> droppedAtFeet(Player player) {
        // Item entities closer than one block to the player count as dropped for them; items
        // anywhere else in the world are ignored.
        List<ItemStack> dropped = new ArrayList<>();
        for (Entity entity : player.getWorld().getEntities()) {
            if (entity instanceof Item item && entity.getLocation().distance(player.getLocation()) < 1) dropped.add(item.getItemStack());
        }
        return dropped;
    }

    private static boolean holds(Player player, ItemStack wanted) {
        // isSimilar ignores amount, so any stack of the same type and meta counts as held.
        return carried(player).stream().anyMatch(wanted::isSimilar);
    }

    @Test
    void giveGearGivesRolledGearAndDropsWhatDoesNotFit() {
        Player steve = join("Steve");
        server.command(server.getConsoleSender(), "/givegear Steve allswords");

        List<ItemStack> carried = carried(steve);
        List<ItemStack> dropped = droppedAtFeet(steve);
        // Swords do not stack, so 36 entries means every storage slot holds one sword and anything
        // more had to be dropped.
        assertEquals(36, carried.size());
        assertTrue(!dropped.isEmpty(), "the overflow was not dropped at Steve's feet");
        // The reported total is carried plus dropped; for example, 4 swords on the ground require
        // the message to start "Gave Steve all 40 swords".
        assertTrue(server.consoleMessages.getLast().startsWith("§aGave Steve all " + (36 + dropped.size()) + " swords"),
                server.consoleMessages.getLast());
        List<ItemStack> all = new ArrayList<>(carried);
        all.addAll(dropped);
        for (ItemStack sword : all) {
            // A gear id together with the socket format marks each given sword as already rolled,
            // whether it landed in the inventory or on the ground.
            assertTrue(GearRegistry.getGearId(sword) != null && GearRegistry.isConvertedToSocketFormat(sword),
                    "not rolled: " + sword);
        }
    }

    @Test
    void giveBossLootGivesCoreMaterialsSocketStonesAndEnchantmentStones() {
        Player steve = join("Steve");
        server.command(server.getConsoleSender(), "/givebossloot Steve");

        assertTrue(holds(steve, ItemUtils.getGearCoreItem()), "no Gear Core");
        // For every boss type with material drops, each supplier builds one expected material, and
        // a similar stack must be in Steve's inventory.
        for (EntityType boss : WorldBossGearDropTable.materialBossTypes()) {
            for (Supplier<ItemStack> material : WorldBossGearDropTable.materialsFor(boss)) {
                assertTrue(holds(steve, material.get()), "missing " + boss + " material " + material.get());
            }
        }
        // Tiers 1 to 5 each need their own socket stone.
        for (int tier = 1; tier <= 5; tier++) assertTrue(holds(steve, ItemUtils.getSocketStone(tier)), "no tier " + tier + " stone");
        for (RollableStat stat : RollableStat.values()) {
            // Every rollable stat must come with an enchantment stone built at value 20.
            assertTrue(holds(steve, EnchantmentStoneItem.create(stat, 20)), "no " + stat + " enchantment stone");
        }
        assertTrue(messages(steve).getLast().startsWith("§aYou received 1 Gear Core"), messages(steve).getLast());
    }

    @Test
    void onlyOpsNamedInAdminCommandsYmlMayGive() throws Exception {
        Player alex = joinOp("Alex");
        // Alex is an op, yet both commands are refused before any list names him, and nothing is
        // given.
        command(alex, "/givegear Alex fox");
        command(alex, "/givebossloot Alex");
        assertEquals(List.of("§cYou don't have permission to use this command.",
                "§cYou don't have permission to use this command."), messages(alex));
        assertEquals(List.of(), carried(alex));

        Files.writeString(Path.of(plugin.getDataFolder().getPath(), "admin_commands.yml"),
                "givegear: [alex, Bob]\ngivebossloot: []\n");
        // The plugin must restart to read the new file, and the players join again afterwards.
        restart();
        alex = joinOp("Alex");
        Player bob = join("Bob");
        command(bob, "/givegear Bob fox");
        assertEquals("§cYou don't have permission to use this command.", messages(bob).getLast());
        // A refused player also gets no tab completions for the command.
        assertEquals(List.of(), server.tabComplete(bob, "/givegear Bob fo"));

        assertEquals(List.of("Alex"), server.tabComplete(alex, "/givegear Al"));
        // An allowed player gets player-name completion in the first argument and item or set
        // names in the second.
        assertTrue(server.tabComplete(alex, "/givegear Alex fo").contains("fox"));
        command(alex, "/givegear Alex fox");
        // "fox" results in four occupied storage slots.
        assertEquals(4, carried(alex).size());
        command(alex, "/givegear Alex nosuchthing");
        // An unknown name is answered with an error, and the unchanged count below confirms
        // nothing was given.
        assertTrue(messages(alex).getLast().startsWith("§cUnknown item or set \"nosuchthing\""), messages(alex).getLast());
        command(alex, "/givebossloot Alex");
        assertEquals("§cYou don't have permission to use this command.", messages(alex).getLast());
        // Neither the unknown name nor the still-refused /givebossloot added anything to the four
        // stacks.
        assertEquals(4, carried(alex).size());
    }
}
