/*
 * Spawns Evoker and Witch world bosses through WorldBossTestBase, clears the target that setup
 * gave them, ticks the server, then checks which player the plug-in makes them target and how they
 * move. One test gives the boss the vanilla avoid_entity and random_stroll goals and expects only
 * avoid_entity to be left out. The other shows that creative players and players past a range
 * lying between 25 and 31 blocks are not picked.
 */
package github.eremiyuh.riftforged.bosses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.destroystokyo.paper.entity.ai.Goal;
import com.destroystokyo.paper.entity.ai.GoalKey;
import java.util.List;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Evoker;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.entity.Witch;
import org.bukkit.standin.EntityState;
import org.bukkit.standin.PlayerState;
import org.bukkit.standin.StandInServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** Evoker and Witch world bosses chase the nearest player instead of keeping away. */
class BossAggressionTest extends WorldBossTestBase {

    @ParameterizedTest
    @ValueSource(classes = {Evoker.class, Witch.class})
    void chasesTheNearestPlayerInsteadOfKeepingAway(Class<? extends Monster> type) {
        tankyPlayer();
        Mob boss = (Mob) boss(type);
        // The boss is 10 blocks from Steve at the spawn and about 22 from Alex at (10, 20), so
        // Steve is the nearest.
        boss.teleport(at(10, 0));
        Player far = join("Alex");
        far.teleport(at(10, 20));
        // Clearing the target that boss() set means the target read after the ticks must come from
        // the plug-in's own pick.
        boss.setTarget(null);
        Goal<Mob> avoid = goal("avoid_entity");
        Goal<Mob> stroll = goal("random_stroll");
        StandInServer.<EntityState>state(boss).goals.addAll(List.of(avoid, stroll));

        tick(5);
        assertEquals(player, boss.getTarget());
        // From 10 blocks away the boss must have moved at least 7 blocks toward Steve within 5
        // ticks.
        assertTrue(boss.getLocation().distance(player.getLocation()) <= 3);
        assertEquals(List.of(stroll), StandInServer.<EntityState>state(boss).goals);
    }

    @Test
    void ignoresCreativePlayersAndThoseOutOfRange() {
        tankyPlayer();
        Mob boss = (Mob) boss(Witch.class);
        boss.setTarget(null);
        StandInServer.<PlayerState>state(player).setGameMode(GameMode.CREATIVE);
        Player alex = join("Alex");
        // Alex stands 31 blocks south of the boss at (4, 0), and Steve is in creative, so no one
        // may be picked.
        alex.teleport(at(4, 31));

        tick(5);
        assertNull(boss.getTarget());
        assertEquals(at(4, 0), boss.getLocation());

        // At 25 blocks Alex is in range and becomes the target.
        alex.teleport(at(4, 25));
        tick(5);
        assertEquals(alex, boss.getTarget());
    }

    /** A spot {@code dx} east, {@code dz} south of the player's spawn. */
    private Location at(double dx, double dz) {
        return player.getWorld().getSpawnLocation().add(dx, 0, dz);
    }

    /**
     * Each call makes a new goal object keyed by the minecraft name, and the remaining goal list
     * is compared against these same objects.
     */
    private static Goal<Mob> goal(String key) {
        return () -> GoalKey.of(Mob.class, NamespacedKey.minecraft(key));
    }
}
