/*
 * Checks what the plugin does to a player at join, quit, level change and death, reading its
 * results back through the profile manager, attributes, chat messages and files in the data
 * folder. profileWithStrength writes a profile file before the first join, so the allocation is
 * read from disk on join and either kept or reset against the level's point pool. Quit must save
 * the profile and the elytra loadout and unload the profile. Death must break socketable gear,
 * shatter part of its stones, reset stats and respawn the player at full health, dropping the
 * items where the player died.
 */
package github.eremiyuh.riftforged.players;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import github.eremiyuh.riftforged.PluginTestBase;
import github.eremiyuh.riftforged.elytragear.ElytraGearGui;
import github.eremiyuh.riftforged.playerrpg.ElytraSkinTheme;
import github.eremiyuh.riftforged.playerrpg.GearLevelSystem;
import github.eremiyuh.riftforged.playerrpg.RollableStat;
import github.eremiyuh.riftforged.utils.GearCatalog;
import github.eremiyuh.riftforged.utils.GearRegistry;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.attribute.Attribute;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.player.PlayerLevelChangeEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.standin.PlayerState;
import org.bukkit.standin.StandInServer;
import org.junit.jupiter.api.Test;

/** Join, quit and death: what the plug-in does to a player's place, profile, loadout and gear. */
class PlayerLifecycleTest extends PluginTestBase {

    /** A profile on disk, as the plug-in writes it, with this many STR points allocated. */
    private void profileWithStrength(String name, int points) throws Exception {
        // A minimal YAML profile with only playerName and vStr; it must exist before join for the
        // plugin to load it.
        File file = new File(plugin.getDataFolder(), "profiles/" + name + ".yml");
        Files.writeString(file.toPath(), "playerName: " + name + "\nvStr: " + points + "\n");
    }

    @Test
    void joinLeavesRiftsClearsInvulnerabilityAndResetsOverAllocatedPoints() throws Exception {
        // 8 points against a pool of 2, so everything is reset to 0, attack damage falls back to
        // the base 1.0 and the player is told about the 2 free points.
        profileWithStrength("Steve", 8); // a level-0 player's pool is 2 points
        Player steve = join("Steve");
        assertEquals(0, plugin.getProfileManager().getProfile("Steve").getTotalVanillaAllocatedPoints());
        assertTrue(messages(steve).contains(ChatColor.RED + "Your allocated stats no longer matched your level and were"
                + " reset. You have 2 points to reallocate — /updatestats."), messages(steve).toString());
        assertEquals(1.0, steve.getAttribute(Attribute.ATTACK_DAMAGE).getValue(), 1e-9, "no STR bonus left");

        // Quits from a rift world while invulnerable; the rejoin must land at the first world's
        // spawn with invulnerability off.
        steve.teleport(server.createWorld(new WorldCreator("rift_dynamic_overworld")).getSpawnLocation());
        steve.setInvulnerable(true);
        server.quit(steve);
        Player back = join("Steve");
        assertEquals(server.getWorlds().get(0).getSpawnLocation(), back.getLocation());
        assertFalse(back.isInvulnerable());
    }

    @Test
    void allocationWithinThePoolIsKeptAndApplied() throws Exception {
        profileWithStrength("Steve", 2);
        Player steve = join("Steve");
        assertEquals(2, plugin.getProfileManager().getProfile("Steve").getVStr());
        // 2 STR points fit the pool and are kept: 1.0 + 10.0·2/99 ≈ 1.2020 attack damage.
        assertEquals(1.0 + 10.0 * 2 / 99, steve.getAttribute(Attribute.ATTACK_DAMAGE).getValue(), 1e-9);
    }

    @Test
    void onlyARiseInRpgLevelIsAnnounced() {
        Player steve = join("Steve");
        // 19→35 gives one announcement, RPG level 3 with +4 points. The test expects neither the
        // fall 35→30 nor the change 20→29 to be announced.
        server.callEvent(new PlayerLevelChangeEvent(steve, 19, 35));
        server.callEvent(new PlayerLevelChangeEvent(steve, 35, 30));
        server.callEvent(new PlayerLevelChangeEvent(steve, 20, 29));
        assertEquals(List.of(ChatColor.GOLD + "You are now RPG level 3! (+4 attribute points — /updatestats)"),
                messages(steve).stream().filter(m -> m.contains("RPG level")).toList());
    }

    @Test
    void quitSavesAndUnloadsProfileAndLoadout() {
        Player steve = join("Steve");
        steve.getInventory().setItem(0, new ItemStack(Material.FIREWORK_ROCKET, 5));
        command(steve, "/elytragear");
        PlayerState state = StandInServer.state(steve);
        state.click(ElytraGearTest.HOTBAR_0, ClickType.LEFT);
        state.click(ElytraGearGui.ROCKET_SLOTS[0], ClickType.LEFT);
        // A profile change that only a save on quit can carry to disk.
        plugin.getProfileManager().getProfile("Steve").setVDex(1);

        server.quit(steve); // the loadout view is still open
        // Saves may run off the main thread, so the test waits for them before reading the files.
        server.scheduler().awaitAsync();
        assertFalse(plugin.getProfileManager().getLoadedProfiles().containsKey("Steve"));
        File data = plugin.getDataFolder();
        assertEquals(1, YamlConfiguration.loadConfiguration(new File(data, "profiles/Steve.yml")).getInt("vDex", 0));
        Object stored = YamlConfiguration.loadConfiguration(new File(data, "elytra_gear/Steve.yml")).get("loadout.1");
        assertEquals(new ItemStack(Material.FIREWORK_ROCKET, 5), stored);
    }

    @Test
    void deathShattersStonesBreaksGearAndResetsStats() throws Exception {
        profileWithStrength("Steve", 2);
        Player steve = join("Steve");
        // Five Lv 1 lines of the first stat; on four swords that makes 20 socketed stones.
        List<RollableStat.Line> fiveStones = Collections.nCopies(5, new RollableStat.Line(RollableStat.values()[0], 1));
        for (ItemStack sword : GearCatalog.buildAllSwords().subList(0, 4)) {
            GearRegistry.setSocketCapacity(sword, 5);
            GearRegistry.setGearStatLines(sword, fiveStones);
            // The lore is redrawn after the sockets and lines are changed.
            GearLevelSystem.renderGearLore(sword);
            steve.getInventory().addItem(sword);
        }
        steve.getInventory().addItem(GearCatalog.buildByGearId("kalam0n_pa"));
        steve.getInventory().setChestplate(ElytraGearTest.elytra("mondstadt"));
        steve.setAbsorptionAmount(6);

        // Zero health runs the whole death and respawn path.
        steve.setHealth(0);

        List<ItemStack> drops = new ArrayList<>();
        for (Entity entity : steve.getWorld().getEntities()) {
            if (entity instanceof Item item) drops.add(item.getItemStack());
        }
        // 4 swords + the telekinesis tool + the elytra from the chest slot = 6 dropped stacks.
        assertEquals(6, drops.size());
        int stonesLeft = 0;
        for (ItemStack drop : drops) {
            String gearId = GearRegistry.getGearId(drop);
            if (drop.getType() == Material.ELYTRA) {
                assertNotNull(ElytraSkinTheme.getSkinId(drop));
                assertFalse(GearRegistry.isBroken(drop), "elytra never break");
            } else if ("kalam0n_pa".equals(gearId)) {
                assertFalse(GearRegistry.isBroken(drop), "telekinesis tools never break");
            } else {
                assertTrue(GearRegistry.isBroken(drop), gearId + " broke");
                stonesLeft += GearRegistry.getGearStatLines(drop).size();
            }
        }
        // Each stone shatters with chance 1/2: of 20, some (but not all) are gone.
        assertTrue(stonesLeft > 0 && stonesLeft < 20, stonesLeft + " stones left");
        // The count in the message is the stones lost; with 12 left, it reads 8.
        assertTrue(messages(steve).contains(ChatColor.RED + "" + (20 - stonesLeft) + " socketed stone(s) shattered from your gear!"));
        assertEquals(0, plugin.getProfileManager().getProfile("Steve").getTotalVanillaAllocatedPoints());
        assertEquals(1.0, steve.getAttribute(Attribute.ATTACK_DAMAGE).getValue(), 1e-9);
        assertEquals(0.0, steve.getAbsorptionAmount());
        // Full health, absorption at 0 and no STR bonus show that respawn reset the body as well
        // as the profile.
        assertEquals(steve.getAttribute(Attribute.MAX_HEALTH).getValue(), steve.getHealth(), "respawned at full health");
    }

    @Test
    void aDeathInAResourceWorldDropsThereAndRespawnsAtTheMainSpawn() {
        Player steve = join("Steve");
        // Items must drop in the resource world, while respawn goes to the first world's spawn.
        World resource = server.createWorld(new WorldCreator("resource_world"));
        steve.teleport(resource.getSpawnLocation());
        steve.getInventory().addItem(new ItemStack(Material.DIRT, 5));

        steve.setHealth(0);

        assertTrue(resource.getEntities().stream().anyMatch(e -> e instanceof Item item
                && item.getItemStack().getType() == Material.DIRT), "the drops did not land in the resource world");
        assertEquals(server.getWorlds().get(0).getSpawnLocation(), steve.getLocation());
    }
}
