package github.eremiyuh.riftforged.bosses;

import github.eremiyuh.riftforged.PluginTestBase;
import github.eremiyuh.riftforged.playerrpg.MonsterStatCalculator;
import github.eremiyuh.riftforged.playerrpg.WorldBossRegistry;
import org.bukkit.attribute.Attribute;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataType;

/** The world-boss tests: a player at the spawn and a world boss marked as the rift marks one. */
abstract class WorldBossTestBase extends PluginTestBase {

    protected Player player;

    /** A player with 1000 health, standing at the spawn. */
    protected Player tankyPlayer() {
        player = join("Steve");
        player.getAttribute(Attribute.MAX_HEALTH).setBaseValue(1000);
        player.setHealth(1000);
        return player;
    }

    /** A level-1 world boss of 500 health (4 melee damage), 4 blocks east of the player, targeting them. */
    protected <T extends Monster> T boss(Class<T> type) {
        T boss = player.getWorld().spawn(player.getLocation().add(4, 0, 0), type);
        MonsterStatCalculator.setLevelOnly(boss, 1);
        boss.getPersistentDataContainer().set(MonsterStatCalculator.MELEE_DMG_KEY, PersistentDataType.DOUBLE, 4.0);
        boss.getAttribute(Attribute.MAX_HEALTH).setBaseValue(500);
        boss.setHealth(500);
        MonsterStatCalculator.setTier(boss, "WORLD_BOSS");
        MonsterStatCalculator.setVariant(boss, false);
        WorldBossRegistry.register(boss);
        ((Mob) boss).setTarget(player);
        return boss;
    }
}
