package github.eremiyuh.riftforged.bosses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import github.eremiyuh.riftforged.playerrpg.WorldBossBarManager;
import java.util.List;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;
import org.bukkit.entity.Zombie;
import org.bukkit.standin.Stand;
import org.junit.jupiter.api.Test;

/** The boss bar of a world boss (the bar manager keeps static state, so one test in this JVM). */
class WorldBossBarTest extends WorldBossTestBase {

    @Test
    void playersNearTheBossSeeItsBarWhichFollowsItsHealthAndGoesWhenItDies() {
        tankyPlayer();
        Player far = join("Alex");
        far.teleport(player.getLocation().add(100, 0, 0));
        Zombie boss = boss(Zombie.class);
        WorldBossBarManager.register(plugin, boss); // as the rift does for the boss it spawns
        BossBar bar = server.bossBars.getLast();

        tick(20);
        assertEquals(List.of(player), bar.getPlayers());

        server.attack(player, boss);
        tick(20);
        assertTrue(boss.getHealth() < 500);
        assertEquals(boss.getHealth() / 500, Stand.<Double>prop(bar, "Progress"), 1e-9);

        boss.setHealth(0);
        tick(20);
        assertEquals(List.of(), bar.getPlayers());
    }
}
