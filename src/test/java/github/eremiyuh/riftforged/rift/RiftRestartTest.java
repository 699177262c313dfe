/*
 * Checks what a server restart does to rift records. A rift open at shutdown is failed, and a
 * record saved while in progress is failed at start-up. A rift whose boss fell stays cleared even
 * when the restart comes during the grace. After a restart the village and frame are built again,
 * so walking into the frame returns the cooldown message to compare.
 */
package github.eremiyuh.riftforged.rift;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/** The structure records, their frames and cooldowns across a restart of the server. */
class RiftRestartTest extends RiftTestBase {

    /** The lore of the board's first entry, as the player sees it. */
    private List<String> boardEntry(Player player) {
        command(player, "/riftboard");
        List<String> lore = player.getOpenInventory().getTopInventory().getItem(0).getItemMeta().getLore();
        // Closing the board returns the player to a normal view before the next step.
        player.closeInventory();
        return lore;
    }

    @Test
    void aLitFrameAndItsRiftsOutcomeSurviveARestart() {
        openRift(join("Steve"));

        restart(); // the open rift fails as the plug-in disables
        placeVillage();
        buildFrame();
        Player steve = join("Steve");

        List<String> entry = boardEntry(steve);
        assertTrue(entry.contains("§7Status: §cNot Cleared"), entry.toString());
        assertTrue(entry.stream().anyMatch(l -> l.startsWith("§7Cooldown: §c")), entry.toString());
        server.move(steve, inFrame());
        // A failed rift's cooldown is reported as about 1 minute, against 5 for a cleared one.
        assertEquals("§cThis rift is still regathering its strength after its last defeat — try again in about 1 minute.",
                messages(steve).get(messages(steve).size() - 1), "the frame is known, the rift on its cooldown");
        assertEquals(List.of(), server.severe);
    }

    @Test
    void aRecordLeftInProgressIsFailedAtStartUp() throws Exception {
        server.stop(); // (its last save written) a crash mid-rift leaves the record in progress:
        // record() writes "in-progress: false"; the replace flips it to true for a level-3 record.
        writeState(Map.of(VILLAGE_KEY, record(3, "").replace("in-progress: false", "in-progress: true")));

        restart();
        Player steve = join("Steve");

        List<String> entry = boardEntry(steve);
        // Failing at start-up lowers the level from 3 to 2.
        assertTrue(entry.contains("§7Level: §fLvl 2"), entry.toString());
        assertTrue(entry.contains("§7Status: §cNot Cleared"), entry.toString());
        assertTrue(entry.stream().anyMatch(l -> l.startsWith("§7Cooldown: §c")), entry.toString());
        assertEquals(List.of(), server.severe);
    }

    @Test
    void aRiftWhoseBossFellStaysClearedThoughTheServerRestartsDuringTheGrace() throws Exception {
        server.stop();
        writeState(Map.of(VILLAGE_KEY, record(3, "")));
        restart();
        Player steve = join("Steve");
        // The boss is killed on a fresh level-3 record, then restart comes inside the grace.
        kill(steve, fightToTheBoss(steve));

        restart(); // within the 60-second grace
        placeVillage();
        buildFrame();
        steve = join("Steve");

        List<String> entry = boardEntry(steve);
        assertTrue(entry.contains("§7Status: §aCleared"), entry.toString());
        // The level was not lowered to 2, as a failure would have done.
        assertFalse(entry.contains("§7Level: §fLvl 2"), entry.toString());
        server.move(steve, inFrame());
        assertEquals("§cThis rift is still regathering its strength after its last defeat — try again in about 5 minutes.",
                messages(steve).get(messages(steve).size() - 1), "the cleared rift's cooldown");
        assertEquals(List.of(), server.severe);
    }
}
