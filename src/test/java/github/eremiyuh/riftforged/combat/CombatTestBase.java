package github.eremiyuh.riftforged.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;

import github.eremiyuh.riftforged.PluginTestBase;
import github.eremiyuh.riftforged.Riftforged;
import github.eremiyuh.riftforged.playerrpg.GearLevelSystem;
import github.eremiyuh.riftforged.playerrpg.MonsterStatCalculator;
import github.eremiyuh.riftforged.playerrpg.RollableStat;
import github.eremiyuh.riftforged.playerrpg.UserProfile;
import github.eremiyuh.riftforged.playerrpg.WorldBossBarManager;
import github.eremiyuh.riftforged.playerrpg.WorldBossRegistry;
import github.eremiyuh.riftforged.utils.GearRegistry;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.List;
import org.bukkit.attribute.Attribute;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.standin.StandInServer;
import org.junit.jupiter.api.AfterEach;

/** Shared setup of the combat tests: data files, profiles, stones, mobs and world bosses. */
abstract class CombatTestBase extends PluginTestBase {

    @AfterEach
    void noErrorsLogged() {
        assertEquals(List.of(), server.severe, "errors logged while the test ran");
    }

    /** The admin writes these lines into the plug-in's data file (features.yml, totem.yml) and restarts the server. */
    protected void restartWith(String file, String lines) {
        server.stop();
        try {
            Files.writeString(dir.resolve("plugins/Riftforged/" + file), lines);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server = StandInServer.start(dir.toFile(), null);
        plugin = (Riftforged) server.plugin();
    }

    protected UserProfile profile(Player player) {
        return plugin.getProfileManager().getProfile(player.getName());
    }

    /** The item with these stones socketed (each at that level). */
    protected static ItemStack stones(ItemStack item, int level, RollableStat... stats) {
        GearRegistry.setSocketCapacity(item, Math.max(GearRegistry.DEFAULT_SOCKET_CAPACITY, stats.length));
        for (RollableStat stat : stats) GearLevelSystem.socketStone(item, new RollableStat.Line(stat, level));
        return item;
    }

    /** A mob of that type at x (a few blocks from the spawn), with that much health. */
    protected LivingEntity mob(EntityType type, double x, double health) {
        LivingEntity mob = (LivingEntity) server.spawn(type, x, 65, 0.5);
        mob.getAttribute(Attribute.MAX_HEALTH).setBaseValue(health);
        mob.setHealth(health);
        return mob;
    }

    /** A monster marked a world boss the way the rift marks its ruler. */
    protected Monster worldBoss(EntityType type, double health) {
        Monster boss = (Monster) mob(type, 3.5, health);
        MonsterStatCalculator.setLevelOnly(boss, 10);
        MonsterStatCalculator.setTier(boss, "WORLD_BOSS");
        MonsterStatCalculator.setVariant(boss, false);
        WorldBossBarManager.register(plugin, boss);
        WorldBossRegistry.register(boss);
        return boss;
    }
}
