/*
 * Checks the potion_totem_stacking feature from the player's side by merging two single stacks
 * through clicks. With the default features.yml the potions do not merge and carry no use
 * cooldown. The test then stops the server, switches the flag in the file and starts a new server
 * on the same folder. After that it expects potions and totems to stack to 64, and every potion to
 * share one cooldown group.
 */
package github.eremiyuh.riftforged.items;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import github.eremiyuh.riftforged.PluginTestBase;
import github.eremiyuh.riftforged.Riftforged;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.standin.PlayerState;
import org.bukkit.standin.StandInServer;
import org.junit.jupiter.api.Test;

/** Feature potion_totem_stacking: potions and totems stack to 64 and potions share one cooldown, only while it is on. */
class PotionStackingTest extends PluginTestBase {

    /** The player holds the item in inventory slots 0 and 1 and tries to put the second onto the first. */
    private static ItemStack stackTwo(Player player, Material type) {
        PlayerState state = StandInServer.state(player);
        player.getInventory().setItem(0, new ItemStack(type));
        player.getInventory().setItem(1, new ItemStack(type));
        // Raw slot of hotbar 0: past the top inventory and the 27 storage slots.
        int hotbar = player.getOpenInventory().getTopInventory().getSize() + 27;
        // Slot 0 is lifted and put back, then slot 1 is carried onto slot 0. If the two stacks
        // can't merge, the last left click swaps them, so slot 0 still holds an amount of 1.
        state.click(hotbar, ClickType.LEFT);
        state.click(hotbar, ClickType.LEFT);
        state.click(hotbar + 1, ClickType.LEFT);
        state.click(hotbar, ClickType.LEFT);
        return player.getInventory().getItem(0);
    }

    @Test
    void potionsAndTotemsStackAndShareACooldownWhileTheFeatureIsOn() throws IOException {
        Player player = join("Brewer");
        assertEquals(1, stackTwo(player, Material.POTION).getAmount(), "off by default");
        assertFalse(stackTwo(player, Material.SPLASH_POTION).getItemMeta().hasUseCooldown());

        // The admin turns the feature on in features.yml and restarts.
        server.stop();
        Path features = dir.resolve("plugins/Riftforged/features.yml");
        // A plain text replace; if the line is absent the file stays as it was, and the later
        // amount checks fail.
        Files.writeString(features, Files.readString(features)
                .replace("potion_totem_stacking: false", "potion_totem_stacking: true"));
        // The inherited server and plugin fields are replaced, so join and the key below use the
        // restarted instance.
        server = StandInServer.start(dir.toFile(), null);
        plugin = (Riftforged) server.plugin();
        player = join("Brewer");

        ItemStack potions = stackTwo(player, Material.POTION);
        assertEquals(2, potions.getAmount());
        assertEquals(64, potions.getMaxStackSize());
        ItemMeta splash = stackTwo(player, Material.SPLASH_POTION).getItemMeta();
        // The expected cooldown group is a key in the plugin's namespace.
        NamespacedKey group = new NamespacedKey(plugin, "potion_stacking");
        assertEquals(group, potions.getItemMeta().getUseCooldown().getCooldownGroup());
        assertEquals(group, splash.getUseCooldown().getCooldownGroup(), "one cooldown for every potion");
        assertEquals(1.0f, splash.getUseCooldown().getCooldownSeconds());
        ItemStack totems = stackTwo(player, Material.TOTEM_OF_UNDYING);
        assertEquals(2, totems.getAmount());
        assertFalse(totems.getItemMeta().hasUseCooldown(), "totems only stack");
    }
}
