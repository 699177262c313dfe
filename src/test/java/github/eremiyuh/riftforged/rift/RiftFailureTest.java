/*
 * Tests the two ways a level-5 rift fails: its only player walks out, or nobody enters before the
 * timeout. Both cases must leave the board at level 4, not cleared, with a cooldown remaining, and
 * no rift mobs left. beforeStart writes the village record before the plug-in loads it.
 */
package github.eremiyuh.riftforged.rift;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/** A rift at level 5 (as an earlier run left its record) failing: everyone leaves, or nobody enters in time. */
class RiftFailureTest extends RiftTestBase {

    @Override
    protected void beforeStart() throws Exception {
        super.beforeStart();
        // The only record is the village at level 5, with no extra fields.
        writeState(Map.of(VILLAGE_KEY, record(5, "")));
    }

    /** The lore of the board's first entry, as the player sees it. */
    private List<String> boardEntry(Player player) {
        command(player, "/riftboard");
        // Index 0 is that single village, since it is the only record.
        return player.getOpenInventory().getTopInventory().getItem(0).getItemMeta().getLore();
    }

    @Test
    void everyoneLeavingFailsTheRiftAndLowersItsLevel() throws InterruptedException {
        Player steve = join("Steve");
        openRift(steve);
        enterRift(steve);
        assertEquals(riftWorld(), steve.getWorld());
        assertTrue(boardEntry(steve).contains("§7Level: §fLvl 5"));
        steve.closeInventory();

        Thread.sleep(800); // moves right after an entry are not taken as leaving (0.75 s, by the clock)
        // A 60-block move takes the player out of the rift's area, which sends them back to the
        // overworld.
        server.move(steve, steve.getLocation().add(60, 0, 0));
        assertEquals(overworld(), steve.getWorld());
        assertTrue(messages(steve).contains("§dYou slip back out of the rift."));
        // 400 ticks (20 s) give the now empty rift time to be failed.
        tick(400);

        assertTrue(messages(steve).contains("§c§lThe rift has failed — everyone left before it could be cleared."), messages(steve).toString());
        List<String> entry = boardEntry(steve);
        // Failing lowers the level by one, from 5 to 4.
        assertTrue(entry.contains("§7Level: §fLvl 4"), entry.toString());
        assertTrue(entry.contains("§7Status: §cNot Cleared"), entry.toString());
        assertTrue(entry.stream().anyMatch(l -> l.startsWith("§7Cooldown: §c") && l.endsWith("remaining")), entry.toString());
        assertTrue(riftMobs().isEmpty());
        assertEquals(List.of(), server.severe);
    }

    @Test
    void nobodyEnteringBeforeTheTimeoutFailsTheRift() {
        Player steve = join("Steve");
        openRift(steve);
        assertTrue(boardEntry(steve).contains("§6Status: §6Rift Ongoing! (Awaiting Entry)"));

        // 1200 ticks (60 s) pass with the rift open and no one inside.
        tick(1200);

        List<String> entry = boardEntry(steve);
        assertTrue(entry.contains("§7Level: §fLvl 4"), entry.toString());
        assertTrue(entry.contains("§7Status: §cNot Cleared"), entry.toString());
        assertTrue(entry.stream().anyMatch(l -> l.startsWith("§7Cooldown: §c")), entry.toString());
        assertEquals(List.of(), server.severe);
    }
}
