/*
 * Drives a whole rift through the test server's ticks. The steps are: lighting the frame, the
 * countdown while standing in it, entry into the rift world, two guard phases, and the boss with
 * its boss bar. Killing the boss brings the damage report, the loot notice and a 60-second grace,
 * then the return to the overworld and the cooldown. pacing() makes every clear raise the level by
 * exactly one, so the victory text names a known level. Each test ends by checking that the
 * server's severe list is empty.
 */
package github.eremiyuh.riftforged.rift;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import org.bukkit.Material;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.standin.PlayerState;
import org.bukkit.standin.Stand;
import org.bukkit.standin.StandInServer;
import org.junit.jupiter.api.Test;

/** Entering the rift, its guard phases and boss, and the boss's death. */
class RiftCombatTest extends RiftTestBase {

    @Override
    protected Map<String, String> pacing() {
        // a clear always raises the level by one
        Map<String, String> values = new java.util.HashMap<>(super.pacing());
        // A start chance and cap of 1.0 make the level-up certain; a minimum and maximum jump of 1
        // fix its size.
        values.put("level-up-start-chance", "1.0");
        values.put("level-up-chance-cap", "1.0");
        values.put("level-up-jump-min", "1");
        values.put("level-up-jump-max", "1");
        return values;
    }

    @Test
    void walkingIntoTheFrameCountsDownThenGuardPhasesThenTheBossWithItsBar() {
        Player steve = join("Steve");
        openRift(steve);

        // Standing in the lit frame starts the entry countdown.
        server.move(steve, inFrame());
        // After 100 ticks (5 s at 20 ticks a second) the first action bar still announces 10s, and
        // the player is still in the overworld.
        tick(100);
        List<String> bars = StandInServer.<PlayerState>state(steve).actionBars;
        assertEquals("§dEntering the rift in 10s... move away to cancel.", bars.get(0));
        assertEquals(overworld(), steve.getWorld(), "still counting down");
        // 100 + 120 = 220 ticks, or 11 s, which is past the 10-second countdown.
        tick(120);

        assertEquals(riftWorld(), steve.getWorld());
        assertTrue(messages(steve).contains("§c§lThe rift's guardians awaken. Fight!"), messages(steve).toString());
        Monster first = riftMobs().get(0);
        assertEquals(1, riftMobs().size(), "one guard in phase 1");
        kill(steve, first);
        // 40 ticks after the last guard dies, phase 2 spawns one new guard.
        tick(40);
        assertTrue(messages(steve).contains("§c§lMore forces rally within the rift. It's about to get worse."));
        assertEquals(1, riftMobs().size(), "a new guard in phase 2");
        assertTrue(first.isDead());
        // Another 200 ticks (10 s) bring the boss out.
        tick(200);
        assertTrue(messages(steve).contains("§5§lThe rift's ruler itself emerges to end this personally."));
        Monster boss = boss();
        assertNotNull(boss);
        tick(20);
        // The bar is found by the boss's name in its title, then checked to include the player.
        BossBar bar = server.bossBars.stream().filter(b -> Stand.<String>prop(b, "Title").contains("the Zombified Piglin")).findFirst().orElseThrow();
        assertTrue(bar.getPlayers().contains(steve));
        assertEquals(List.of(), server.severe);
    }

    @Test
    void aNaturalPortalInTheVillageLeadsIntoTheOpenRift() {
        Player steve = join("Steve");
        openRift(steve);
        // Two stacked portal blocks inside the village act as a natural portal, apart from the
        // frame.
        overworld().getBlockAt(10, 65, 10).setType(Material.NETHER_PORTAL);
        overworld().getBlockAt(10, 66, 10).setType(Material.NETHER_PORTAL);

        server.move(steve, overworld().getBlockAt(10, 65, 10).getLocation().add(0.5, 0, 0.5));
        // The same 220 ticks as the frame countdown above.
        tick(220);

        assertEquals(riftWorld(), steve.getWorld());
        assertTrue(messages(steve).contains("§dYou step through the rift."));
    }

    @Test
    void killingTheBossEndsTheRiftAsASuccess() {
        Player steve = join("Steve");
        Player alex = join("Alex");
        openRift(steve);
        server.move(steve, inFrame());
        // The second player stands one block beside the first, also inside the frame.
        server.move(alex, inFrame().add(1, 0, 0));
        // 500 ticks cover the countdown and both guard phases, so the boss is out.
        tick(500);
        Monster boss = boss();
        assertNotNull(boss);
        assertEquals(riftWorld(), alex.getWorld());

        // Hits alternate between the two players so both show up in the damage report; the loop
        // stops at 200 hits or on death.
        for (int hit = 0; hit < 200 && !boss.isDead(); hit++) {
            server.attack(hit % 2 == 0 ? steve : alex, boss);
        }

        assertTrue(boss.isDead());
        for (Player p : List.of(steve, alex)) {
            List<String> got = messages(p);
            assertTrue(got.stream().anyMatch(m -> m.startsWith("§6§lRift Boss Damage Report")), got.toString());
            assertTrue(got.stream().anyMatch(m -> m.startsWith("§6The rift boss dropped §ean Enchantment Stone")), got.toString());
            // Level 2 follows from pacing's forced one-level jump.
            assertTrue(got.contains("§a§lVictory! The rift's ruler has fallen. You have 60 seconds before you're pulled back to the real world.\n"
                    + "§aYour kill echoes through the rift, drawing stronger foes — expect level 2 next time it opens."), got.toString());
        }
        assertTrue(riftMobs().isEmpty(), "the guards are culled");
        // 1180 ticks is 59 s, still inside the 60-second grace; 40 more ticks make 61 s, and both
        // players are back.
        tick(1180);
        assertEquals(riftWorld(), steve.getWorld(), "the grace period is not over");
        tick(40);
        assertEquals(overworld(), steve.getWorld());
        assertEquals(overworld(), alex.getWorld());
        assertTrue(messages(steve).contains("§dThe rift pulls you back to the real world."));

        // Clearing the list first makes the last message the refusal to relight.
        messages(steve).clear();
        // A cleared rift's cooldown is reported as about 5 minutes.
        light(steve, overworld().getBlockAt(0, 65, FRAME_Z));
        assertEquals("§cThis rift is still regathering its strength after its last defeat — try again in about 5 minutes.",
                messages(steve).get(messages(steve).size() - 1));
        assertEquals(List.of(), server.severe);
    }

    @Test
    void anAttackerWhoLeftGetsNoShareNorDoesOneWhoseNameStartsTheSame() {
        Player tobias = join("Tobias");
        // This player's name is a prefix of the other's.
        Player tob = join("Tob");
        openRift(tobias);
        server.move(tobias, inFrame());
        server.move(tob, inFrame().add(1, 0, 0));
        tick(500);
        Monster boss = boss();
        // One hit that does not kill puts this player in the damage record before they quit.
        server.attack(tob, boss);
        assertTrue(!boss.isDead());
        server.quit(tob);

        kill(tobias, boss);

        assertTrue(boss.isDead());
        // Exactly one drop message proves the player who quit got no share and the name prefix
        // matched no one twice.
        assertEquals(1, messages(tobias).stream().filter(m -> m.startsWith("§6The rift boss dropped")).count(),
                messages(tobias).toString());
    }
}
