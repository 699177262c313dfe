package github.eremiyuh.riftforged.deviant;

import github.eremiyuh.riftforged.PluginTestBase;
import github.eremiyuh.riftforged.playerrpg.GearLevelSystem;
import github.eremiyuh.riftforged.playerrpg.RollableStat;
import github.eremiyuh.riftforged.utils.GearRegistry;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.standin.PlayerState;
import org.bukkit.standin.StandInServer;
import org.junit.jupiter.api.BeforeEach;

/**
 * The deviant feature is off by default: before each test features.yml turns it on and the server
 * starts again. Helpers buy a deviant, right-click its skull and make rolled gear.
 */
abstract class DeviantTestBase extends PluginTestBase {

    @BeforeEach
    void turnDeviantsOn() throws IOException {
        Path features = dir.resolve("plugins/Riftforged/features.yml");
        Files.writeString(features, Files.readString(features).replace("deviant: false", "deviant: true"));
        restart();
    }

    protected static PlayerState state(Player player) {
        return StandInServer.state(player);
    }

    /** The player buys a deviant of that type in the /deviant GUI with 64 emeralds; returns its skull (the first one is held). */
    protected ItemStack buy(Player player, DeviantType type) {
        player.getInventory().addItem(new ItemStack(Material.EMERALD, 64));
        command(player, "/deviant buy");
        for (int slot = 0; slot < 27; slot++) {
            ItemStack item = player.getOpenInventory().getTopInventory().getItem(slot);
            if (item != null && item.getItemMeta().getDisplayName().equals("§6§l" + type.name())) {
                state(player).click(slot, ClickType.LEFT);
                break;
            }
        }
        for (ItemStack item : player.getInventory().getContents()) {
            if (DeviantSkullItem.isDeviantSkull(item) && DeviantSkullItem.read(item).getType() == type) return item;
        }
        throw new AssertionError("no " + type + " deviant bought: " + messages(player));
    }

    /** The deviant skull in the player's main hand. */
    protected static ItemStack held(Player player) {
        ItemStack item = player.getInventory().getItemInMainHand();
        if (!DeviantSkullItem.isDeviantSkull(item)) throw new AssertionError("no deviant skull in hand: " + item);
        return item;
    }

    /** Sets the behaviour and preset on the held skull (they are random when bought). */
    protected static void setTraits(Player player, DeviantBehavior behavior, DeviantPreset preset) {
        Deviant deviant = DeviantSkullItem.read(held(player));
        deviant.setBehavior(behavior);
        deviant.setPreset(preset);
        player.getInventory().setItemInMainHand(DeviantSkullItem.write(held(player), deviant));
    }

    /** The player right-clicks the air with what they hold in the main hand. */
    protected void rightClick(Player player) {
        server.callEvent(new PlayerInteractEvent(player, Action.RIGHT_CLICK_AIR,
                player.getInventory().getItemInMainHand(), null, null, EquipmentSlot.HAND));
    }

    /** The summoned entity of the skull's deviant, or null. */
    protected static LivingEntity summoned(ItemStack skull) {
        UUID entity = DeviantSkullRegistry.getEntityForDeviantId(DeviantSkullItem.readId(skull));
        return entity == null ? null : (LivingEntity) Bukkit.getEntity(entity);
    }

    /** Rolled gear of that material: a gear id and one socketed stone line per stat, at level 20. */
    protected static ItemStack gear(Material material, RollableStat... stats) {
        ItemStack item = GearRegistry.tag(new ItemStack(material), "test_" + material.name().toLowerCase());
        for (RollableStat stat : stats) GearLevelSystem.socketStone(item, new RollableStat.Line(stat, 20));
        return item;
    }

    /** The player's raw view slot of their own inventory slot (0-8 hotbar, 9-35 storage) under a top of that size. */
    protected static int ownSlot(int topSize, int slot) {
        return slot < 9 ? topSize + 27 + slot : topSize + slot - 9;
    }
}
